/*
 * Wraps a long, starting at 0, in a mutable object, so an element kept in a list can be updated
 * without replacing it.
 */
package com.lv2000.rep2excel.core.model;

/**
 * A mutable long, kept in lists that are updated in place.
 */
public class LongHolder {
    long value;

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
