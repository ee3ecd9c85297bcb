/*
 * A mutable width and left-edge pair for one column; only the width has a getter.
 */
package com.lv2000.rep2excel.core.model;

/**
 * A column of an HTML table: its width and left edge in pixels.
 */
public class ColumnInfo {
    private int width;
    private int left;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setLeft(int left) {
        this.left = left;
    }
}
