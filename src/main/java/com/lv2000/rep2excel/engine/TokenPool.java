/*
 * Gives out the small objects one conversion needs. Most are created fresh. Edges and layout nodes
 * come from the static free lists of their classes, so a caller returns them through those
 * classes' release methods. Attributes come from a ring of 64 owned by this instance.
 */
package com.lv2000.rep2excel.engine;

import com.lv2000.rep2excel.engine.model.BlockRect;
import com.lv2000.rep2excel.engine.model.ColumnEdge;
import com.lv2000.rep2excel.engine.model.GridSlot;
import com.lv2000.rep2excel.engine.model.HtmlAttribute;
import com.lv2000.rep2excel.engine.model.LayoutNode;
import com.lv2000.rep2excel.engine.model.LeftBucket;
import com.lv2000.rep2excel.engine.model.RowEdge;
import com.lv2000.rep2excel.engine.model.TableRegion;
import com.lv2000.rep2excel.engine.model.TopBucket;
import com.lv2000.rep2excel.engine.model.cell.TextCell;

/**
 * Hands out the small objects of a conversion. Edges and layout nodes come back from the pools their
 * classes keep of released ones; attributes are reused per tag from a small ring.
 */
public class TokenPool {
    static final int ATTRIBUTE_RING = 64;

    /**
     * Slots are filled lazily, so at most 64 attribute objects ever exist per pool.
     */
    final HtmlAttribute[] attributes = new HtmlAttribute[ATTRIBUTE_RING];
    int nextAttribute;

    public HtmlAttribute newAttribute() {
        HtmlAttribute a = attributes[nextAttribute];
        if (a == null) {
            a = new HtmlAttribute();
            attributes[nextAttribute] = a;
        }
        // Zeroing on every hand-out means a reused attribute carries no positions from its earlier
        // tag.
        a.set(0, 0, 0, 0);
        // The 65th call returns the same object as the first, zeroed again, so no more than 64
        // attributes may be held at once.
        nextAttribute = (nextAttribute + 1) % ATTRIBUTE_RING;
        return a;
    }

    public TopBucket newTopBucket() {
        return new TopBucket();
    }

    public LeftBucket newLeftBucket() {
        return new LeftBucket();
    }

    public GridSlot newSlot() {
        return new GridSlot();
    }

    public TableRegion newRegion() {
        return new TableRegion();
    }

    public BlockRect newBlockRect() {
        return new BlockRect();
    }

    public TextCell newTextCell() {
        return new TextCell();
    }

    public RowEdge newRowEdge() {
        return RowEdge.obtain();
    }

    public ColumnEdge newColumnEdge() {
        return ColumnEdge.obtain();
    }

    public LayoutNode newLayoutNode() {
        return LayoutNode.obtain();
    }
}
