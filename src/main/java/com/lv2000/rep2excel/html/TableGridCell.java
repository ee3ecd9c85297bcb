/*
 * Wraps a table cell read from the document as a grid cell, copying its text, type and spans into
 * the grid cell's own fields when it is built.
 */
package com.lv2000.rep2excel.html;

import com.lv2000.rep2excel.core.model.TableCell;
import com.lv2000.rep2excel.engine.model.cell.GridCell;

/**
 * A grid position holding a table cell read from the document.
 */
public class TableGridCell extends GridCell {
    /**
     * The source cell is kept so the grid position can be traced back to what was read.
     */
    TableCell cell;

    public TableGridCell(TableCell cell) {
        this.cell = cell;
        setText(cell.text);
        setCellType(cell.type);
        setRowSpan(cell.rowSpan);
        setColSpan(cell.getColSpan());
    }
}
