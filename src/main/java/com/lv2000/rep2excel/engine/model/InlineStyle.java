/*
 * Collects what a positioned element's style attribute sets, one field per property with plain
 * accessors. The fields are package-private, so code in this package may set them directly. clear
 * returns every field to its initial state, so one object can be reused for one element after
 * another.
 */
package com.lv2000.rep2excel.engine.model;

import com.lv2000.rep2excel.engine.model.enums.BorderStyle;

/**
 * The inline style attribute of a positioned element. Positions and sizes are in tenths of a
 * pixel; colours and keywords are kept as written (null when not given).
 */
public class InlineStyle {
    int top;
    int left;
    int width;
    int height;
    String color;
    /**
     * The background colour here is text as written, unlike the int colours of CssStyle and
     * ReportCell.
     */
    String backgroundColor;
    String textAlign;
    String decoration;
    String fontStyle;
    /**
     * borderStyle starts as none rather than null, so readers need no null test for it, while the
     * string fields use null for a property that is absent.
     */
    BorderStyle borderStyle = BorderStyle.none;
    String borderColor;

    public void clear() {
        // Every field returns to exactly its initial value, borderStyle none included, so a
        // cleared object matches a new one.
        top = left = width = height = 0;
        color = backgroundColor = textAlign = decoration = fontStyle = borderColor = null;
        borderStyle = BorderStyle.none;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public String getDecoration() {
        return decoration;
    }

    public void setDecoration(String decoration) {
        this.decoration = decoration;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    public BorderStyle getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(BorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }
}
