/*
 * Reusable container for one page or table of output. Its cells, row count and column count are
 * public fields that callers fill directly, and format holds the page's ruled boxes. clear empties
 * everything in place and keeps the allocated objects for the next page.
 */
package com.lv2000.rep2excel.core.model;

import com.lv2000.rep2excel.core.util.ObjectHolder;
import com.lv2000.rep2excel.engine.model.ReportCell;

import java.util.ArrayList;

/**
 * One page (or table) of output: its cells, placed relative to the page, the page's size in rows
 * and columns, and its ruled boxes.
 */
public class RowData implements ObjectHolder.Reusable {
    public ArrayList<ReportCell> cells = new ArrayList<>();
    public int rowCount;
    public int columnCount;
    RowFormat format = new RowFormat();

    public RowFormat getFormat() {
        return format;
    }

    @Override
    public void clear() {
        cells.clear();
        rowCount = 0;
        columnCount = 0;
        // format is cleared rather than replaced, so a reference taken through getFormat stays
        // valid after reuse.
        format.clear();
    }
}
