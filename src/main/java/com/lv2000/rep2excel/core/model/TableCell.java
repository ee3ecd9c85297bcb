/*
 * Mutable record of one td or th as parsed. Text, link, image, type, row span and height are
 * public fields, and the rest sit behind accessors. reset returns every field to its initial value
 * and hands back the same object, so a parser can reuse one instance per cell in a chained call.
 */
package com.lv2000.rep2excel.core.model;

import com.lv2000.rep2excel.engine.model.enums.Alignment;
import com.lv2000.rep2excel.engine.model.enums.CellType;

/**
 * A td/th of an HTML table as the parser reads it.
 */
public class TableCell {
    public String text;
    public String link;
    public String imagePath;
    public CellType type = CellType.text;
    /**
     * Both spans start at 1, while width and height stay 0 until set.
     */
    public int rowSpan = 1;
    public int height;
    private int colSpan = 1;
    private int width;
    /**
     * The background colour and the style index are -1 until set, both here and after reset.
     */
    private int backgroundColor = -1;
    private int styleIndex = -1;
    /**
     * Alignments start as undefined rather than null, so they can be compared without a null
     * check.
     */
    private Alignment align = Alignment.undefined;
    private Alignment verticalAlign = Alignment.undefined;

    /**
     * Must mirror the field initializers; a field missed here would carry the previous cell's
     * value into the next cell.
     */
    public TableCell reset() {
        text = null;
        link = null;
        imagePath = null;
        type = CellType.text;
        rowSpan = 1;
        height = 0;
        colSpan = 1;
        width = 0;
        backgroundColor = -1;
        styleIndex = -1;
        align = Alignment.undefined;
        verticalAlign = Alignment.undefined;
        return this;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getStyleIndex() {
        return styleIndex;
    }

    public void setStyleIndex(int styleIndex) {
        this.styleIndex = styleIndex;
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
}
