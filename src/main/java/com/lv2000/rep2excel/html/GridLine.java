/*
 * Holds one fixed size that cannot change after construction; the layout code creates one for each
 * grid row when it computes row heights.
 */
package com.lv2000.rep2excel.html;

/**
 * One row (or column) of the cell grid and its size.
 */
public class GridLine {
    private final int size;

    public GridLine(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
