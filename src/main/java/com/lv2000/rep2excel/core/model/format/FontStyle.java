/*
 * Mutable font state. copy makes an independent snapshot, so a change to the copy, for example
 * under a nested font or b/i tag, leaves the original untouched.
 */
package com.lv2000.rep2excel.core.model.format;

/**
 * The font of HTML text as the font tags and b/i set it: face (index into the parser's list of
 * faces, -1 none), size in points (0 none), colour (palette index, -1 none), bold, italic.
 */
public class FontStyle {
    private int faceIndex = -1;
    private int size;
    private int color = -1;
    private boolean bold;
    private boolean italic;

    /**
     * All five fields are primitives, so the field-by-field copy shares nothing with the original.
     * A new field must be added here as well, or copies would lose it.
     */
    public FontStyle copy() {
        FontStyle font = new FontStyle();
        font.faceIndex = faceIndex;
        font.size = size;
        font.color = color;
        font.bold = bold;
        font.italic = italic;
        return font;
    }

    public int getFaceIndex() {
        return faceIndex;
    }

    public void setFaceIndex(int faceIndex) {
        this.faceIndex = faceIndex;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }
}
