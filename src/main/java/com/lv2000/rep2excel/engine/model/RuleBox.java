/*
 * A filled rectangle kept in a doubly linked list.
 */
package com.lv2000.rep2excel.engine.model;

/**
 * A ruled (filled) rectangle in tenths of a pixel; ruleId is its fill colour. Linked by prev/next.
 */
public class RuleBox {
    public int top;
    public int bottom;
    public int left;
    public int right;
    public int ruleId = -1;
    public RuleBox prev;
    public RuleBox next;

    /** Unlinks the list from head on, so that no box keeps the others alive. */
    public static void release(RuleBox head) {
        // Only the links are cut: the coordinates and ruleId stay as they were, and nothing is
        // pooled.
        while (head != null) {
            RuleBox next = head.next;
            head.prev = null;
            head.next = null;
            head = next;
        }
    }
}
