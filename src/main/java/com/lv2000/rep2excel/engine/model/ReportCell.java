/*
 * One output cell with public placement fields and private content fields, all plain values with
 * no checks. The defaults are a 1x1 text cell with fill -1, undefined alignments, no border, and
 * null text, style, link and image. Several setters write the public fields under other names, so
 * a cell can be filled either way.
 */
package com.lv2000.rep2excel.engine.model;

import com.lv2000.rep2excel.engine.model.enums.Alignment;
import com.lv2000.rep2excel.engine.model.enums.CellAnchor;
import com.lv2000.rep2excel.engine.model.enums.CellType;

/**
 * A cell of the output: its place, spans, content and style, as the converters hand it to the
 * writers.
 */
public class ReportCell {
    public int rowIndex;
    public int colIndex;
    /**
     * Spans start at 1, not 0, so a cell that never sets them covers exactly one slot.
     */
    public int rowSpan = 1;
    public int colSpan = 1;
    public CellType cellType = CellType.text;
    public int fillColor = -1;
    public Alignment alignment = Alignment.undefined;

    private String text;
    private CssStyle style;
    /**
     * The anchor starts as citNotInit, the same as on a GridSlot.
     */
    private CellAnchor anchor = CellAnchor.citNotInit;
    private String link;
    private Alignment verticalAlign = Alignment.undefined;
    private int width;
    private int height;
    private String imagePath;
    private boolean border;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public CssStyle getStyle() {
        return style;
    }

    public void setStyle(CssStyle style) {
        this.style = style;
    }

    /**
     * The cell's font is its style.
     */
    public CssStyle getFont() {
        // Returns the same object as getStyle, so a change made through one is seen through the
        // other.
        return style;
    }

    public CellAnchor getAnchor() {
        return anchor;
    }

    public void setAnchor(CellAnchor anchor) {
        this.anchor = anchor;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setBackgroundColor(int color) {
        // Writes fillColor, the same field callers may set directly.
        this.fillColor = color;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public void setAlign(Alignment align) {
        // Writes the public alignment field; verticalAlign is kept separately in a private field.
        this.alignment = align;
    }

    public void setType(CellType type) {
        // Writes the public cellType field.
        this.cellType = type;
    }

    public Alignment getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(Alignment verticalAlign) {
        this.verticalAlign = verticalAlign;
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

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public boolean hasBorder() {
        return border;
    }

    public void setBorder(boolean border) {
        this.border = border;
    }
}
