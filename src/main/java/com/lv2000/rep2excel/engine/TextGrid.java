/*
 * Stores grid cells column by column and pads a column with nulls when a row beyond its end is
 * written. init must run before put or get, since both index the columns directly.
 */
package com.lv2000.rep2excel.engine;

import com.lv2000.rep2excel.engine.model.cell.GridCell;

import java.util.ArrayList;

/**
 * The cells of the positioned-text grid by column and row; columns are fixed by init, rows grow.
 */
public class TextGrid {
    final ArrayList<ArrayList<GridCell>> columns = new ArrayList<ArrayList<GridCell>>();

    public void init(int colCount) {
        columns.clear();
        for (int i = 0; i < colCount; i++) {
            columns.add(new ArrayList<GridCell>());
        }
    }

    public void clear() {
        columns.clear();
    }

    /**
     * A row past the column's end reads as null, but a column index outside the range throws.
     */
    public GridCell get(int col, int row) {
        ArrayList<GridCell> column = columns.get(col);
        return row < column.size() ? column.get(row) : null;
    }

    public boolean has(int col, int row) {
        // The column bound is checked first, so an out-of-range column answers false instead of
        // throwing.
        return col < columns.size() && get(col, row) != null;
    }

    public void put(int col, int row, GridCell cell) {
        ArrayList<GridCell> column = columns.get(col);
        while (column.size() <= row) {
            column.add(null);
        }
        column.set(row, cell);
    }
}
