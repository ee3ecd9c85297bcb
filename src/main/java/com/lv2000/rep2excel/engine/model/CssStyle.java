/*
 * Holds the style values a cell is drawn with, each behind a plain getter and setter with no
 * checks. The defaults are black text, weight 400, no background (-1), size 0 and undefined
 * alignments. clearStyle and clearColor each return one part of the style to those defaults.
 */
package com.lv2000.rep2excel.engine.model;

import com.lv2000.rep2excel.engine.model.enums.Alignment;

/**
 * The font, colours, size and alignment of a CSS rule or of an HTML font; the cells' font too.
 */
public class CssStyle {
    private String fontFace;
    private int size;
    private boolean bold;
    private boolean italic;
    /**
     * The text colour is kept as a string, while backgroundColor is an int with -1 for none, so
     * the two are set in different forms.
     */
    private String color = "#000000";
    /**
     * 400 is the default weight and clearStyle restores it, so a weight of 700 is dropped along
     * with bold.
     */
    private int fontWeight = 400;
    private int backgroundColor = -1;
    private int width;
    private int widthPercent;
    private Alignment align = Alignment.undefined;
    private Alignment verticalAlign = Alignment.undefined;

    public String getFontFace() {
        return fontFace;
    }

    public void setFontFace(String fontFace) {
        this.fontFace = fontFace;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getFontWeight() {
        return fontWeight;
    }

    public void setFontWeight(int fontWeight) {
        this.fontWeight = fontWeight;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidthPercent() {
        return widthPercent;
    }

    public void setWidthPercent(int widthPercent) {
        this.widthPercent = widthPercent;
    }

    public Alignment getAlign() {
        return align;
    }

    public void setAlign(Alignment align) {
        this.align = align;
    }

    public Alignment getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(Alignment verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    /**
     * Drops bold and italic, as when fonts are not kept.
     */
    public void clearStyle() {
        // Font face and size are left as they are; only the emphasis is reset.
        bold = false;
        italic = false;
        fontWeight = 400;
    }

    /**
     * Drops the colours, as when colours are not kept.
     */
    public void clearColor() {
        // Both colours return to their initial values, the same as on a new object.
        color = "#000000";
        backgroundColor = -1;
    }
}
