/*
 * Pairs a measured width and height so that one call can return both.
 */
package com.lv2000.rep2excel.engine.model.cell;

/**
 * The measured size of a text, in tenths of a pixel.
 */
public class TextSize {
    public int width;
    public int height;

    public TextSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
