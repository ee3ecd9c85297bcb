/*
 * Horizontal rules with a static free list shared across conversions, so obtain and release are
 * synchronized. release walks next between edges and nextSeg within one edge, and it clears every
 * field before pooling.
 */
package com.lv2000.rep2excel.engine.model;

import java.util.ArrayDeque;

/**
 * A horizontal rule at y = pos, from start to end (tenths of a pixel). Edges are kept in a list ordered
 * by pos (prev/next); the segments of one edge at the same pos hang on prevSeg/nextSeg.
 */
public class RowEdge {
    /**
     * Once 10000 edges are pooled, further released ones are dropped for the garbage collector.
     */
    static final int POOL_LIMIT = 10000;
    static final ArrayDeque<RowEdge> free = new ArrayDeque<RowEdge>();

    public int pos;
    public int start;
    public int end;
    public RowEdge prev;
    public RowEdge next;
    public RowEdge prevSeg;
    public RowEdge nextSeg;

    /** A released edge, cleared, or a new one. */
    public static synchronized RowEdge obtain() {
        RowEdge e = free.poll();
        return e != null ? e : new RowEdge();
    }

    /** Returns the edge list from head on, with all segments, to the pool. */
    public static synchronized void release(RowEdge head) {
        RowEdge e = head;
        while (e != null) {
            // Both links are read before clearing, because clearing nulls what the walk needs
            // next.
            RowEdge nextEdge = e.next;
            RowEdge seg = e;
            while (seg != null) {
                RowEdge nextSeg = seg.nextSeg;
                seg.pos = seg.start = seg.end = 0;
                seg.prev = seg.next = seg.prevSeg = seg.nextSeg = null;
                if (free.size() < POOL_LIMIT) {
                    free.push(seg);
                }
                seg = nextSeg;
            }
            e = nextEdge;
        }
    }
}
