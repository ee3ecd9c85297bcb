/*
 * A plain holder whose public fields the conversion fills in stages. Nothing here enforces that
 * rowLines, colLines or slots match rowCount and colCount. rowEdges and columnEdges head lists
 * taken from the edge pools.
 */
package com.lv2000.rep2excel.engine.model;

/**
 * A ruled region (a table drawn with boxes) of one page: its bounds (tenths of a pixel), its rules,
 * its grid of slots, the text blocks inside and around it, and its place in the output.
 */
public class TableRegion {
    public int page;
    public int top;
    public int left;
    public int bottom;
    public int right;

    public RowEdge rowEdges;
    public ColumnEdge columnEdges;
    public int rowCount;
    public int colCount;
    public int origColCount;
    public RowLine[] rowLines;
    public ColumnLine[] colLines;
    public GridSlot[] slots;

    public int blockCount;
    public TextBlock blocks;
    /**
     * Keeping the tail beside the head lets a new block be appended without walking the list.
     */
    public TextBlock blocksTail;
    public TextBlock aboveBlocks;
    public TextBlock belowBlocks;
    public TextBlock leftBlocks;
    public TextBlock rightBlocks;

    public int aboveRows;
    public int belowRows;
    public int rowTotal;
    public int firstCol;
    public int lastCol;
    public int rowOffset;
    public int colOffset;
}
