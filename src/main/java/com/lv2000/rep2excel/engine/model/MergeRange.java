/*
 * Ends are inclusive, so a block of 2 rows and 3 columns at row 4, column 1 covers rows 4 to 5 and
 * columns 1 to 3.
 */
package com.lv2000.rep2excel.engine.model;

/**
 * A rectangle of output cells (inclusive ends) and its number on the page.
 */
public class MergeRange {
    public int firstRow;
    public int lastRow;
    public int firstCol;
    public int lastCol;
    int index;

    public void setIndex(int index) {
        this.index = index;
    }
}
