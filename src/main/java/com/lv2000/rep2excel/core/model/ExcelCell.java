/*
 * A mutable cell record: the value is always text, and the type string says how it is to be read.
 * clear puts every field back to the state of a new object, so one instance can be refilled for
 * the next cell.
 */
package com.lv2000.rep2excel.core.model;

import com.lv2000.rep2excel.core.util.ObjectHolder;

/**
 * One cell as a writer puts it into a sheet: position, value text, data type ("String", "Number",
 * "DateTime"), style id and merge spans.
 */
public class ExcelCell implements ObjectHolder.Reusable {
    int row;
    int column;
    String value;
    String type;
    String styleId;
    /**
     * A span of 1 means a single, unmerged cell. For example, rowSpan 2 with columnSpan 3 covers a
     * 2-by-3 block starting at (row, column).
     */
    int rowSpan = 1;
    int columnSpan = 1;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStyleId() {
        return styleId;
    }

    public void setStyleId(String styleId) {
        this.styleId = styleId;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getColumnSpan() {
        return columnSpan;
    }

    public void setColumnSpan(int columnSpan) {
        this.columnSpan = columnSpan;
    }

    @Override
    public void clear() {
        row = 0;
        column = 0;
        value = null;
        type = null;
        styleId = null;
        rowSpan = 1;
        columnSpan = 1;
    }
}
