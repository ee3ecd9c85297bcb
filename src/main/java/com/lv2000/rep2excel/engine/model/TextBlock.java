/*
 * Holds one positioned element of a report page: its text, look and box, the edges derived from
 * them, and the links that thread it into row lists (next/prev) and column lists
 * (colNext/colPrev). The setters keep the derived fields in step. setLeft and setWidth recompute
 * right, setLeft also resets columnKey, and setText recomputes textLength. The derived fields are
 * public, so code that writes them directly bypasses these setters and nothing recomputes them
 * afterwards.
 */
package com.lv2000.rep2excel.engine.model;

import com.lv2000.rep2excel.engine.model.enums.Alignment;
import com.lv2000.rep2excel.engine.model.enums.BorderStyle;
import com.lv2000.rep2excel.engine.model.enums.CellType;

/**
 * A positioned element of the page (a text or a box). Positions and sizes are in tenths of a pixel.
 * Blocks are linked by next/prev (a row, or any list of blocks) and by colNext/colPrev (a column).
 */
public class TextBlock implements Cloneable {
    String text;
    CssStyle style;
    int top;
    int left;
    int width;
    int height;
    int fillColor = -1;
    int textColor = -1;
    int borderColor = -1;
    BorderStyle borderStyle = BorderStyle.none;
    Alignment alignment = Alignment.undefined;
    CellType cellType = CellType.text;
    String decoration;
    String fontStyle;
    TextBlock anchor;

    // the right side (left + width), the text's vertical centre and the left key of its column
    public int right;
    public int centerY;
    public int columnKey;
    // the top as read and the element's full height, before text measuring and row snapping
    public int origTop;
    public int fullHeight;
    /**
     * Maintained by setText as the length of text, 0 for null.
     */
    public int textLength;
    public int textWidth;
    public int page;

    // place in the output, relative to the region or page it is laid out in
    public int rowIndex;
    public int colIndex;
    /**
     * Spans start at 1, so a block covers at least its own row and column.
     */
    public int rowSpan = 1;
    public int colSpan = 1;

    public TextBlock prev;
    public TextBlock next;
    public TextBlock colPrev;
    public TextBlock colNext;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        // Null text gives 0. Writing the text field directly would leave textLength stale.
        textLength = text == null ? 0 : text.length();
    }

    public CssStyle getStyle() {
        return style;
    }

    public void setStyle(CssStyle style) {
        this.style = style;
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
        // Moving the block also moves its column key back to the new left, dropping any key set
        // before. Right follows from left + width, e.g. left 120 and width 300 give right 420.
        this.columnKey = left;
        this.right = left + width;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
        // Recomputing right here as well keeps right = left + width whichever of setLeft and
        // setWidth is called last.
        this.right = left + width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        // Only height changes. centerY, fullHeight and origTop are not recomputed here.
        this.height = height;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public BorderStyle getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(BorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    public CellType getCellType() {
        return cellType;
    }

    public void setCellType(CellType cellType) {
        this.cellType = cellType;
    }

    public void setDecoration(String decoration) {
        this.decoration = decoration;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    /** The block this one continues (a wrapped line), or null. */
    public TextBlock getAnchor() {
        return anchor;
    }

    public void setAnchor(TextBlock anchor) {
        this.anchor = anchor;
    }

    /** Takes the block out of every list. */
    public void resetLinks() {
        // Clears only this block's own pointers. Neighbours that still point at it are left as
        // they are, so the caller has to relink them itself.
        prev = null;
        next = null;
        colPrev = null;
        colNext = null;
    }

    /** A copy with the same position, text and style, linked into no list. */
    @Override
    public TextBlock clone() {
        try {
            // Object.clone copies every field, so the copy shares text, style and anchor with the
            // original and keeps its position, spans and indices.
            TextBlock copy = (TextBlock) super.clone();
            // Without this the copy would still point into the original's row and column lists.
            copy.resetLinks();
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable. Wrapping it spares callers a
            // checked exception.
            throw new IllegalStateException(e);
        }
    }
}
