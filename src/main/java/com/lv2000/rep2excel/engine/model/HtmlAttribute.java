/*
 * Stores an attribute as four offsets into the document text instead of copying strings, so it is
 * read against the same text it was parsed from.
 */
package com.lv2000.rep2excel.engine.model;

/**
 * One attribute of a tag, held as positions in the document text.
 */
public class HtmlAttribute {
    private int nameStart;
    private int nameLength;
    private int valueStart;
    private int valueLength;

    /**
     * Objects from TokenPool are reused, so these four values are overwritten on each reuse.
     */
    public void set(int nameStart, int nameLength, int valueStart, int valueLength) {
        this.nameStart = nameStart;
        this.nameLength = nameLength;
        this.valueStart = valueStart;
        this.valueLength = valueLength;
    }

    public int nameStart() {
        return nameStart;
    }

    public int nameLength() {
        return nameLength;
    }

    public int valueStart() {
        return valueStart;
    }

    public int valueLength() {
        return valueLength;
    }
}
