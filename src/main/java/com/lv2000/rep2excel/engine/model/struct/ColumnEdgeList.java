/*
 * Keeps the head of an ordered chain of vertical rules.
 */
package com.lv2000.rep2excel.engine.model.struct;

import com.lv2000.rep2excel.engine.model.ColumnEdge;

/**
 * The vertical rules of a page area, ordered by position.
 */
public class ColumnEdgeList {
    public ColumnEdge head;
}
