/*
 * Keeps inclusive rectangles as four-int arrays in the order firstRow, lastRow, firstCol, lastCol;
 * contains scans them one by one and stops at the first hit.
 */
package com.lv2000.rep2excel.core.model;

import java.util.ArrayList;

/**
 * The ruled (bordered) rectangles of a page, in the page's row and column indexes.
 */
public class RowFormat {
    ArrayList<int[]> boxes = new ArrayList<>();

    /** Adds a bordered rectangle; both ends are inclusive. */
    public void addBox(int firstRow, int lastRow, int firstCol, int lastCol) {
        // The order of the ends is not checked, and a box whose first row is greater than its last
        // row never contains any cell.
        boxes.add(new int[] {firstRow, lastRow, firstCol, lastCol});
    }

    /** True when (row, col) lies inside one of the rectangles. */
    public boolean contains(int row, int col) {
        for (int[] b : boxes) {
            // For example, box (2, 4, 1, 3) contains (4, 3) but not (5, 3), since both ends are
            // inclusive.
            if (row >= b[0] && row <= b[1] && col >= b[2] && col <= b[3]) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        boxes.clear();
    }
}
