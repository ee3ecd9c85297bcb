/*
 * Records occupied grid positions as packed 64-bit keys in a hash set, so a layout pass can mark
 * the positions a cell's spans cover and test them before placing later cells.
 */
package com.lv2000.rep2excel.core.html.layout;

import java.util.HashSet;

/**
 * The table positions already taken by a cell or covered by its row and column spans.
 */
public class SpanMap {
    private final HashSet<Long> occupied = new HashSet<Long>();

    public boolean isOccupied(int col, int row) {
        return occupied.contains(key(col, row));
    }

    public void markOccupied(int col, int row) {
        occupied.add(key(col, row));
    }

    private static long key(int col, int row) {
        // The row goes into the high 32 bits and the column, masked against sign extension, into
        // the low 32; for example, col 3 row 2 gives 0x0000000200000003.
        return ((long) row << 32) | (col & 0xffffffffL);
    }
}
