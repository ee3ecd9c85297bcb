/*
 * One slot of a region grid, which starts with anchor citNotInit, zero spans and fill -1.
 */
package com.lv2000.rep2excel.engine.model;

import com.lv2000.rep2excel.engine.model.enums.CellAnchor;

/**
 * A slot of a ruled region. A merge anchor holds its spans; a covered slot holds the row and column
 * of its anchor in rowSpan/colSpan.
 */
public class GridSlot {
    public CellAnchor anchor = CellAnchor.citNotInit;
    public int rowSpan;
    public int colSpan;
    public int fillColor = -1;
    public TextBlock blocks;
}
