/*
 * Groups the blocks that share one top position into a row list starting at head.
 */
package com.lv2000.rep2excel.engine.model;

/**
 * The blocks sharing one top position (key), linked by next in left order: a text row.
 */
public class TopBucket {
    public int key;
    public int index;
    public int count;
    public boolean anchored;
    public TextBlock head;
}
