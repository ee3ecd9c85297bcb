/*
 * Marks the role each grid position plays in a merged area.
 */
package com.lv2000.rep2excel.engine.model.enums;

/**
 * Where a grid position stands in a merged area: not set yet, the top left anchor, covered by an
 * anchor, or a cell on its own.
 */
public enum CellAnchor {
    citNotInit, citLeftTop, citNonLeftTop, citStandAlone
}
