/*
 * Holds the width read from a table tag; width stays 0 until setWidth is called.
 */
package com.lv2000.rep2excel.core.model.format;

/**
 * What is read from a table tag: its width.
 */
public class TableProperties {
    private int width;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
