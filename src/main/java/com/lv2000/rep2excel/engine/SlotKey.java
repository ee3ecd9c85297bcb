/*
 * Packs a grid row and column into one long key and unpacks them.
 */
package com.lv2000.rep2excel.engine;

/**
 * A slot of a region grid (row and column) packed into one long.
 */
public final class SlotKey {

    private SlotKey() {
    }

    public static long pack(int row, int col) {
        // The mask stops a negative column from sign-extending over the row bits. pack(2, 5) is
        // 0x0000000200000005, and rowOf shifts arithmetically, so a negative row comes back
        // intact.
        return ((long) row << 32) | (col & 0xffffffffL);
    }

    public static int rowOf(long key) {
        return (int) (key >> 32);
    }

    public static int colOf(long key) {
        return (int) key;
    }
}
