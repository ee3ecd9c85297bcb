package com.lv2000.rep2excel.engine.model.cell;

/**
 * A grid position without text (no text, no block, no column); one instance may fill many positions.
 */
public class EmptyCell extends GridCell {
}
