/*
 * Holds a column position and two markers, both starting at -1, so a new line has no owner and
 * maps to no output column.
 */
package com.lv2000.rep2excel.engine.model;

/**
 * A column line: the x position of a region's column line (tenths of a pixel), or a column of the
 * text grid (pos in pixels) with the output column it stands for (mappedIndex, -1 when it stands
 * for none) and the owner marker the column assignment uses.
 */
public class ColumnLine {
    public int pos;
    public int owner = -1;
    /**
     * Package-private, so code outside this package reaches it only through the accessors.
     */
    int mappedIndex = -1;

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public int getMappedIndex() {
        return mappedIndex;
    }

    public void setMappedIndex(int mappedIndex) {
        this.mappedIndex = mappedIndex;
    }
}
