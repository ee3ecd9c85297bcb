/*
 * Wraps one horizontal rule so that a callee can replace it for its caller.
 */
package com.lv2000.rep2excel.engine.model.struct;

import com.lv2000.rep2excel.engine.model.RowEdge;

/**
 * Holds the best horizontal rule found so far (a page's top or bottom table edge).
 */
public class RowEdgeHolder {
    public RowEdge edge;
}
