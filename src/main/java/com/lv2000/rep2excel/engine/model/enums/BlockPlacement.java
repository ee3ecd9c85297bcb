/*
 * Names the four sides a text block may take beside a region.
 */
package com.lv2000.rep2excel.engine.model.enums;

/**
 * Where a text block lies next to a ruled region.
 */
public enum BlockPlacement {
    dtrAboveTable, dtrUnderTable, dtrOnLeft, dtrOnRight
}
