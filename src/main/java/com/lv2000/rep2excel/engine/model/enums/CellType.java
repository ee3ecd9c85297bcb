/*
 * Tags what kind of content a cell holds.
 */
package com.lv2000.rep2excel.engine.model.enums;

/**
 * What a cell holds: text, a link, an image, or a place held by a span from above.
 */
public enum CellType {
    text, link, img, spaceHold
}
