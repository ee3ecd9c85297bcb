/*
 * Describes one output page. getMerges returns the live list, so changes made through it change
 * the page. merges is the only field created up front; cells starts as null.
 */
package com.lv2000.rep2excel.engine.model;

import java.util.ArrayList;

/**
 * One output page: its cells, size, the number of ruled regions on it and their rectangles.
 */
public class PageInfo {
    public ArrayList<ReportCell> cells;
    public int rowCount;
    public int colCount;
    public int regionCount;
    final ArrayList<MergeRange> merges = new ArrayList<MergeRange>();

    public int getMergeCount() {
        return merges.size();
    }

    public void addMerge(MergeRange m) {
        merges.add(m);
    }

    public ArrayList<MergeRange> getMerges() {
        return merges;
    }
}
