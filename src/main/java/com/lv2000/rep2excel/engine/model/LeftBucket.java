/*
 * Groups the blocks at one left position into a column list; keeping the tail spares an insert a
 * walk from the head.
 */
package com.lv2000.rep2excel.engine.model;

/**
 * The blocks sharing one left position (key), linked by colNext in top order: a text column.
 */
public class LeftBucket {
    public int key;
    public int index;
    public int count;
    public TextBlock head;
    TextBlock tail;

    /** The block inserted last, where the next insert starts looking. */
    public TextBlock getTail() {
        return tail;
    }

    public void setTail(TextBlock tail) {
        this.tail = tail;
    }
}
