/*
 * Adds to a grid position the look copied from a text block: merge anchor, style, fill, alignment
 * and size. It exposes setters only, and its fields are package-private.
 */
package com.lv2000.rep2excel.engine.model.cell;

import com.lv2000.rep2excel.engine.model.CssStyle;
import com.lv2000.rep2excel.engine.model.enums.Alignment;
import com.lv2000.rep2excel.engine.model.enums.CellAnchor;

/**
 * A grid position holding a text block, with the look taken from it (sizes in pixels).
 */
public class TextCell extends GridCell {
    /**
     * Starts in the not-set-yet state.
     */
    CellAnchor anchor = CellAnchor.citNotInit;
    CssStyle style;
    int fillColor = -1;
    Alignment alignment = Alignment.undefined;
    int height;
    int width;

    public void setAnchor(CellAnchor anchor) {
        this.anchor = anchor;
    }

    public void setStyle(CssStyle style) {
        this.style = style;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
