/*
 * Vertical rules with a static free list shared by every conversion in the process, which is why
 * obtain and release are synchronized. release walks next across edges and nextSeg within each
 * edge, and it clears every field before pooling, so obtain returns an edge like a new one.
 */
package com.lv2000.rep2excel.engine.model;

import java.util.ArrayDeque;

/**
 * A vertical rule at x = pos, from start to end (tenths of a pixel). Edges are kept in a list ordered
 * by pos (prev/next); the segments of one edge at the same pos hang on prevSeg/nextSeg.
 */
public class ColumnEdge {
    /**
     * Once 10000 edges are pooled, further released ones are dropped and left to the garbage
     * collector.
     */
    static final int POOL_LIMIT = 10000;
    static final ArrayDeque<ColumnEdge> free = new ArrayDeque<ColumnEdge>();

    public int pos;
    public int start;
    public int end;
    public ColumnEdge prev;
    public ColumnEdge next;
    public ColumnEdge prevSeg;
    public ColumnEdge nextSeg;

    /** A released edge, cleared, or a new one. */
    public static synchronized ColumnEdge obtain() {
        ColumnEdge e = free.poll();
        return e != null ? e : new ColumnEdge();
    }

    /** Returns the edge list from head on, with all segments, to the pool. */
    public static synchronized void release(ColumnEdge head) {
        ColumnEdge e = head;
        while (e != null) {
            // Both successors are read before the fields are cleared, since clearing nulls the
            // links the walk needs.
            ColumnEdge nextEdge = e.next;
            ColumnEdge seg = e;
            while (seg != null) {
                ColumnEdge nextSeg = seg.nextSeg;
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
