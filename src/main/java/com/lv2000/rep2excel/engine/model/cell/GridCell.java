package com.lv2000.rep2excel.engine.model.cell;

import com.lv2000.rep2excel.engine.model.enums.CellType;

/**
 * A position of a text grid: its text, kind and spans.
 */
public class GridCell implements Cloneable {
    private String text;
    private CellType cellType = CellType.text;
    private int rowSpan = 1;
    private int colSpan = 1;

    public String getText() {
        return text;
    }

    public void setText(String text) {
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

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
