/*
 * Tree nodes with a static free list shared by the whole process. Children form a list through
 * firstChild and nextSibling. obtain hands out a pooled node, and release frees a whole forest,
 * clearing every field first, so obtain returns a node like a new one.
 */
package com.lv2000.rep2excel.engine.model;

import java.util.ArrayDeque;

/**
 * A node of the layout tree of regions: a leaf stands for one region (cellIndex); an inner node for
 * a group laid out one below another (isVertical) or side by side. start/end is the node's extent
 * along its direction; the offsets and counts are its place in output rows and columns.
 */
public class LayoutNode {
    static final int POOL_LIMIT = 10000;
    static final ArrayDeque<LayoutNode> free = new ArrayDeque<LayoutNode>();

    public boolean isLeaf;
    public boolean isVertical;
    public int cellIndex = -1;
    public int start;
    public int end;
    public int rowOffset;
    public int colOffset;
    public int rowCount;
    public int colCount;
    public LayoutNode firstChild;
    public LayoutNode nextSibling;

    /** A released node, cleared, or a new one. */
    public static synchronized LayoutNode obtain() {
        LayoutNode n = free.poll();
        return n != null ? n : new LayoutNode();
    }

    /** Returns the node, its children and its following siblings to the pool. */
    public static synchronized void release(LayoutNode node) {
        while (node != null) {
            LayoutNode sibling = node.nextSibling;
            // Children are freed by recursion, so stack depth grows with tree depth, while
            // siblings are walked in the loop.
            release(node.firstChild);
            node.isLeaf = false;
            node.isVertical = false;
            node.cellIndex = -1;
            node.start = node.end = 0;
            node.rowOffset = node.colOffset = node.rowCount = node.colCount = 0;
            node.firstChild = null;
            node.nextSibling = null;
            // Once 10000 nodes are pooled, further released ones are left to the garbage
            // collector.
            if (free.size() < POOL_LIMIT) {
                free.push(node);
            }
            node = sibling;
        }
    }
}
