/*
 * Keeps the head of a next-linked chain of text blocks.
 */
package com.lv2000.rep2excel.engine.model.struct;

import com.lv2000.rep2excel.engine.model.TextBlock;

/**
 * A list of text blocks linked by next.
 */
public class BlockList {
    public TextBlock head;
}
