/*
 * Stores a sparse table of cells in a map whose key packs the row and column into one long.
 */
package com.lv2000.rep2excel.html;

import com.lv2000.rep2excel.engine.model.cell.GridCell;

import java.util.HashMap;

/**
 * The cells of a table by column and row; a position never set holds an empty cell (no text).
 */
public class CellGrid {
    private final HashMap<Long, GridCell> cells = new HashMap<Long, GridCell>();

    public GridCell getCell(int col, int row) {
        // The cell is created and stored on first read, so later reads of the same position return
        // the same instance.
        return cells.computeIfAbsent(key(col, row), k -> new GridCell());
    }

    public void setCell(int col, int row, GridCell cell) {
        cells.put(key(col, row), cell);
    }

    public void clear() {
        cells.clear();
    }

    private static Long key(int col, int row) {
        // The row fills the high 32 bits and col the low 32. Masking col stops a negative col from
        // overwriting the row bits, e.g. col 3 and row 2 give 0x0000000200000003.
        return ((long) row << 32) | (col & 0xffffffffL);
    }
}
