/*
 * A page rectangle whose bottom and right are fields of their own, not computed from width and
 * height; clear restores the initial values, including ruleId -1.
 */
package com.lv2000.rep2excel.engine.model;

/**
 * A rectangle of the page in tenths of a pixel; ruleId is the fill colour (palette index) or -1.
 */
public class BlockRect {
    public int top;
    public int left;
    public int width;
    public int height;
    public int bottom;
    public int right;
    public int ruleId = -1;

    public void clear() {
        top = 0;
        left = 0;
        width = 0;
        height = 0;
        bottom = 0;
        right = 0;
        ruleId = -1;
    }
}
