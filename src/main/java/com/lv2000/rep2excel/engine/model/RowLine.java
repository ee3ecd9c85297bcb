/*
 * A row position with a centre value, a count and a page, all starting at 0; count and page are
 * package-private and are reached through accessors.
 */
package com.lv2000.rep2excel.engine.model;

/**
 * A row line: the y position of a region's row line (tenths of a pixel), or a row of the text grid
 * (pos in pixels) with its page, the number of its cells and the smallest text centre in it.
 */
public class RowLine {
    public int pos;
    public int minCenter;
    int count;
    int page;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
