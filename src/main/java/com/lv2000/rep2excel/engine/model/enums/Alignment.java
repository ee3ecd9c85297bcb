/*
 * Maps alignment words onto one enum for both axes. Top, middle and bottom share the values of
 * left, center and right.
 */
package com.lv2000.rep2excel.engine.model.enums;

/**
 * Horizontal (or vertical) alignment of a cell's text.
 */
public enum Alignment {
    undefined, left, center, right;

    /**
     * Reads an HTML/CSS alignment value; anything else is undefined.
     */
    public static Alignment parse(String value) {
        if (value == null) {
            return undefined;
        }
        // Trimming and lower-casing first means " Center " and "CENTER" both give center.
        String v = value.trim().toLowerCase();
        if (v.equals("left") || v.equals("top")) {
            return left;
        }
        if (v.equals("center") || v.equals("middle")) {
            return center;
        }
        if (v.equals("right") || v.equals("bottom")) {
            return right;
        }
        return undefined;
    }
}
