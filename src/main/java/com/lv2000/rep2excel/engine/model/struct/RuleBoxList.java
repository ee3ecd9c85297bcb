/*
 * Keeps the head of a chain of ruled rectangles.
 */
package com.lv2000.rep2excel.engine.model.struct;

import com.lv2000.rep2excel.engine.model.RuleBox;

/**
 * The ruled (filled) rectangles found so far.
 */
public class RuleBoxList {
    public RuleBox head;
}
