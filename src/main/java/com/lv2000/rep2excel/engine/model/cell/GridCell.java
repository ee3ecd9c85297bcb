/*
 * Holds one position of a text grid. Its setters and getters store values as given, with no
 * checks. clone gives a shallow copy, so a copy and its original share the same TextBlock.
 */
package com.lv2000.rep2excel.engine.model.cell;

import com.lv2000.rep2excel.engine.model.TextBlock;
import com.lv2000.rep2excel.engine.model.enums.CellType;

/**
 * A position of a text grid: its text, kind and spans; in the positioned-text grid also the block
 * it shows, its text length, how far its text reaches right of its column (pixels) and the output
 * column it is assigned to (-1 while none).
 */
public class GridCell implements Cloneable {
    private String text;
    private CellType cellType = CellType.text;
    /**
     * Spans start at 1, meaning one row and one column.
     */
    private int rowSpan = 1;
    private int colSpan = 1;
    private int textLength;
    private int textWidth;
    private int column = -1;
    private TextBlock block;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Text and textLength are set separately, and setting the text does not update the length.
        this.text = text;
    }

    public CellType getCellType() {
        return cellType;
    }

    public void setCellType(CellType cellType) {
        this.cellType = cellType;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public int getTextLength() {
        return textLength;
    }

    public void setTextLength(int textLength) {
        this.textLength = textLength;
    }

    /**
     * The value set here is exactly what getIndent returns; there is no separate indent field.
     */
    public void setTextWidth(int textWidth) {
        this.textWidth = textWidth;
    }

    /** How far the text reaches right of the start of its grid column, in pixels. */
    public int getIndent() {
        return textWidth;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public TextBlock getBlock() {
        return block;
    }

    public void setBlock(TextBlock block) {
        this.block = block;
    }

    @Override
    public Object clone() {
        try {
            // Shallow copy: text and block are shared references, so changes made through the
            // copy's block are seen by the original too.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since GridCell implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
