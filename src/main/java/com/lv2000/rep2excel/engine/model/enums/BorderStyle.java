/*
 * Reduces CSS border-style keywords to five line styles.
 */
package com.lv2000.rep2excel.engine.model.enums;

/**
 * The line style of a CSS border.
 */
public enum BorderStyle {
    none, solid, dashed, dotted, doubled;

    /** Reads a CSS border-style keyword; "hidden" and unknown words are none. */
    public static BorderStyle parse(String value) {
        String v = value == null ? "" : value.trim().toLowerCase();
        // Groove, ridge, inset and outset have no style of their own and fall back to solid. Null
        // reads as an empty word and so gives none.
        if (v.equals("solid") || v.equals("groove") || v.equals("ridge") || v.equals("inset") || v.equals("outset")) {
            return solid;
        }
        if (v.equals("dashed")) {
            return dashed;
        }
        if (v.equals("dotted")) {
            return dotted;
        }
        if (v.equals("double")) {
            return doubled;
        }
        return none;
    }
}
