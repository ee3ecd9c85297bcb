/*
 * Converts absolutely positioned text blocks and bordered or filled boxes from an HTML page into
 * per-page spreadsheet cells and merge ranges. As boxes arrive, addBlock turns them into table
 * regions in gridCells, each with snapped row and column edge lists, plus global column edges and
 * filled rule boxes. Text waits in pendingBlocks. detectTable merges and judges the regions,
 * computeLayout builds a layout tree, and the placement steps hang each leftover block on a region
 * side. buildRegionGrids turns edges into slot grids with spans, arrangeRegions assigns offsets,
 * and buildExcelPages emits cells. Loose text is gridded through shared top and left buckets,
 * which clearBuckets must empty between uses.
 */
package com.lv2000.rep2excel.html;

import com.lv2000.rep2excel.engine.FontMeasurer;
import com.lv2000.rep2excel.engine.HttpFetcher;
import com.lv2000.rep2excel.engine.SlotKey;
import com.lv2000.rep2excel.engine.model.BlockRect;
import com.lv2000.rep2excel.engine.model.ColumnEdge;
import com.lv2000.rep2excel.engine.model.ColumnLine;
import com.lv2000.rep2excel.engine.model.GridSlot;
import com.lv2000.rep2excel.engine.model.HtmlAttribute;
import com.lv2000.rep2excel.engine.model.InlineStyle;
import com.lv2000.rep2excel.engine.model.LayoutNode;
import com.lv2000.rep2excel.engine.model.LeftBucket;
import com.lv2000.rep2excel.engine.model.MergeRange;
import com.lv2000.rep2excel.engine.model.PageInfo;
import com.lv2000.rep2excel.engine.model.ReportCell;
import com.lv2000.rep2excel.engine.model.RowEdge;
import com.lv2000.rep2excel.engine.model.RowLine;
import com.lv2000.rep2excel.engine.model.RuleBox;
import com.lv2000.rep2excel.engine.model.TableRegion;
import com.lv2000.rep2excel.engine.model.TextBlock;
import com.lv2000.rep2excel.engine.model.TopBucket;
import com.lv2000.rep2excel.engine.model.cell.EmptyCell;
import com.lv2000.rep2excel.engine.model.cell.GridCell;
import com.lv2000.rep2excel.engine.model.cell.TextCell;
import com.lv2000.rep2excel.engine.model.cell.TextSize;
import com.lv2000.rep2excel.engine.model.enums.Alignment;
import com.lv2000.rep2excel.engine.model.enums.BlockPlacement;
import com.lv2000.rep2excel.engine.model.enums.BorderStyle;
import com.lv2000.rep2excel.engine.model.enums.CellAnchor;
import com.lv2000.rep2excel.engine.model.enums.CellType;
import com.lv2000.rep2excel.engine.model.enums.ReportConstants;
import com.lv2000.rep2excel.engine.model.struct.BlockList;
import com.lv2000.rep2excel.engine.model.struct.ColumnEdgeList;
import com.lv2000.rep2excel.engine.model.struct.RowEdgeHolder;
import com.lv2000.rep2excel.engine.model.struct.RuleBoxList;
import com.lv2000.rep2excel.engine.model.tag.LinkTag;
import com.lv2000.rep2excel.engine.model.tag.TagAttributes;
import com.lv2000.rep2excel.util.exception.ConversionException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public abstract class HtmlTableConverter extends HtmlTableLayout {

    final int minBlockSize = 50;
    /**
     * Tolerance in findOrCreateCell: a block's center may lie up to this far outside a region's
     * sides and still count as inside it.
     */
    final int smallGap = 5;
    /**
     * Snap distance for edge segments. mergeColumnEdge and mergeRowEdge join a range to a segment
     * whose end lies within this distance. tryRefineGrid drops a global edge whose segments
     * average no more than this length.
     */
    final int snapGap = 30;
    final int cellPadding = 10;
    /**
     * Fraction of a block's width, measured from its left, that gives the horizontal probe point.
     * detectTable and findCellFor use it; for left 1000 and width 500 the probe is at 1150.
     */
    protected final double verticalCenterRatio = 0.3;
    /**
     * Minimum height or width for a box to produce edges or a new region. Thinner boxes yield only
     * one line or are ignored, depending on the caller.
     */
    final int minSpanSize = 50;
    /**
     * Regions wider than this bound the page-level top and bottom edges that extractLooseBlocks
     * uses to find text lying above or below the tables.
     */
    final int largeRegionWidth = 2000;
    /**
     * In finishBlocks, a gap to the next row larger than this, bridged by a tall block, keeps that
     * row's anchors in place.
     */
    final int maxLineGap = 70;

    /**
     * Restores all per-conversion state before a new run. Pooled edges, rule boxes and layout
     * nodes go back through their release methods before the heads are cleared, so the chains are
     * not lost. Regions drop their slot and line arrays so buildRegionGrids always allocates fresh
     * ones.
     */
    @Override
    protected void reset() {
        super.reset();

        // Text blocks awaiting placement into grid cells
        if (pendingBlocks != null)
            pendingBlocks.clear();
        else
            pendingBlocks = new ArrayList<TextBlock>();

        // Unlike the other collections, blockRects is replaced with a new list rather than
        // cleared.
        blockRects = new ArrayList<BlockRect>();

        // Return edges to pool and reset
        if (columnEdgeList != null) {
            // The whole chain is released from its head before the head is nulled; nulling first
            // would leave the pooled edges unreachable.
            ColumnEdge.release(columnEdgeList.head);
            columnEdgeList.head = null;
        } else {
            columnEdgeList = new ColumnEdgeList();
        }

        // Return rule boxes to pool and reset
        if (ruleBoxes != null) {
            RuleBox.release(ruleBoxes.head);
            ruleBoxes.head = null;
        } else {
            ruleBoxes = new RuleBoxList();
        }

        if (layoutTree != null) {
            // Return layout nodes to pool and reset
            LayoutNode.release(layoutTree);
            layoutTree = null;
        }
        // A fresh root is always created, so computeLayout can hang children under layoutTree
        // without a null check.
        layoutTree = newLayoutNode();
        // Temporary head for overflow blocks
        overflowHead = null;

        // Zero key counts make findOrAddTopBucket and findOrAddLeftBucket take their empty-list
        // branch, which clears the bucket lists and resets the search cursors.
        lastRowCount = 0;
        rowKeyCount = 0;
        columnKeyCount = 0;
        columnKeyCursor = 0;
        rowKeyCursor = 0;

        // Drop each region's grid arrays before clearing
        if (gridCells != null) {
            // Slot and line arrays are sized from rowCount and colCount, so stale arrays must not
            // survive into a new run.
            for (TableRegion a : gridCells) {
                a.slots = null;
                a.rowLines = null;
                a.colLines = null;
            }
            gridCells.clear();
        } else {
            gridCells = new ArrayList<TableRegion>();
        }
    }

    // Text blocks awaiting placement into grid cells
    ArrayList<TextBlock> pendingBlocks = new ArrayList<TextBlock>();

    /**
     * Rectangles of bordered or filled boxes that findOrCreateCell could not tie to any region;
     * they are kept here instead of becoming region borders.
     */
    ArrayList<BlockRect> blockRects = new ArrayList<BlockRect>();

    /**
     * Global vertical edges from every bordered or filled box, sorted by position, each with a
     * chain of segments. tryRefineGrid groups grid columns by them, and region removal deletes
     * matching segments.
     */
    ColumnEdgeList columnEdgeList = new ColumnEdgeList();

    // Rule boxes (ruled rectangles) encountered while building grid
    RuleBoxList ruleBoxes = new RuleBoxList();

    /**
     * Root of the layout tree built by computeLayout. Top-level children are ordered top to bottom
     * and carry vertical start and end values, which collectOutsideBlocks, locateBlock and
     * arrangeRegions read.
     */
    LayoutNode layoutTree = new LayoutNode();

    // Temporary head for overflow blocks
    TextBlock overflowHead = null;

    /**
     * Row count of the overflow grid, set by arrangeRegions when overflow blocks exist.
     */
    int lastRowCount = 0;

    /**
     * Table regions found so far. Indices are not stable: sortCellsByTop, sortCellsByLeft,
     * swapCells, mergeCells and removeCell reorder or shift them, so an index must be fetched
     * again after any of these calls.
     */
    ArrayList<TableRegion> gridCells = new ArrayList<TableRegion>();
    /**
     * One shared instance that buildGrid places at every grid position left without text.
     */
    EmptyCell defaultCell = new EmptyCell();
    /**
     * When set, parseStylesheetLink reads this path instead of resolving the link's href.
     */
    String uploadedCssPath = null;
    /**
     * Number of top buckets, which is the grid row count. Left buckets give the column count, so
     * buildGrid receives (columnKeyCount, rowKeyCount) as (rows, columns).
     */
    int columnKeyCount = 0;
    int rowKeyCount = 0;
    /**
     * Position of the last binary-search probe. The next lookup starts there, so runs of nearby
     * keys are found in few steps.
     */
    int columnKeyCursor = 0;
    int rowKeyCursor = 0;
    /**
     * Buckets keyed by block top, kept in ascending key order. Each bucket chains its blocks by
     * next and prev, ordered by left, and becomes one grid row in buildGrid.
     */
    ArrayList<TopBucket> columnBuckets = new ArrayList<TopBucket>();

    /**
     * Buckets keyed by block left, kept in ascending key order. Each chains its blocks by colNext
     * and colPrev, ordered by top, and becomes one grid column.
     */
    ArrayList<LeftBucket> rowBuckets = new ArrayList<LeftBucket>();

    /**
     * Out-parameter through which locateBlock reports on which side of a region a block lies. kind
     * stays null when no side applies.
     */
    class Placement {
        BlockPlacement kind;
    }

    /**
     * Out-parameter of layoutRange. It returns a finished group's extent along the split direction
     * so the caller can fold it into its own bounds.
     */
    class Bounds {
        public int min = 0;
        public int max = 0;
    }

    public HtmlTableConverter(String htmlText, String htmlCharsetName, boolean topRowIsFirstRow, String basePath,
                              boolean useCustomLogger) {
        super(htmlText, htmlCharsetName, topRowIsFirstRow, basePath, useCustomLogger);
        desFormat = ReportConstants.REPORT_DESFORMAT_HTMLCSS;
    }

    /**
     * Reads the element name and attributes at the reader's position and records where the id,
     * style and class values lie. It then styles the block in three steps: the id rule only if the
     * block has none yet, then the inline style for geometry, colors and alignment, then the class
     * rule, which overrides any id rule. Returns false for right-to-left elements and for unknown
     * classes not starting with "f". Unparsable inline styles, and unknown classes starting with
     * "f", throw.
     */
    protected boolean parseTagAttributes(TextBlock b, TagAttributes af, InlineStyle st) throws Exception {
        int iAttStartPos, iTagEndPos;
        HtmlAttribute attName;

        // The tag end is found before any attribute is consumed, so an attribute whose value would
        // run past the tag can be ignored.
        iTagEndPos = findTagEnd(reader.position());

        reader.readName();

        reader.skipSpaces();
        // Attributes are read until the next tag start, a self-closing end, the tag close, or the
        // end of input.
        while (!reader.atAnyOf(new String[]{"<", "/>", ">"}) && !reader.atEnd()) {
            iAttStartPos = reader.position();

            attName = tokenPool.newAttribute();

            if (parseAttribute(attName) == true) {
                // Only attributes whose value ends inside this tag are recorded.
                if (attName.valueStart() + attName.valueLength() <= iTagEndPos) {
                    if (Strings.strEqualsIgnoreCase(attName.nameStart(), attName.nameLength(), "id")) {
                        af.setIdStart(attName.valueStart());
                        af.setIdLength(attName.valueLength());
                    } else if (Strings.strEqualsIgnoreCase(attName.nameStart(), attName.nameLength(), "style")) {
                        af.setStyleStart(attName.valueStart());
                        af.setStyleLength(attName.valueLength());
                    } else if (Strings.strEqualsIgnoreCase(attName.nameStart(), attName.nameLength(), "class")) {
                        af.setClassStart(attName.valueStart());
                        af.setClassLength(attName.valueLength());
                    }
                    // The dir check stands apart from the id, style and class chain, so dir="rtl"
                    // is seen whatever other attributes the tag has.
                    if (Strings.strEqualsIgnoreCase(attName.nameStart(), attName.nameLength(), "dir")
                            && Strings.strEqualsIgnoreCase(attName.valueStart(), attName.valueLength(), "rtl")) {
                        af.setRtl(true);
                    }
                }
            } else {
                // When parseAttribute fails without moving the reader, one token is skipped so the
                // loop still makes progress.
                if (iAttStartPos == reader.position()) {
                    reader.skipToken(); // To avoid a dead loop
                }
            }

        }
        reader.expect(">");

        // An id rule is applied only when the block has no style yet. If the id has no rule, the
        // style becomes null.
        if (af.getIdStart() >= 0) {
            String cssId = Strings.getString(af.getIdStart(), af.getIdLength());
            if (b.getStyle() == null) {
                if (cssRules.get(cssId) != null) {
                    b.setStyle(cssRules.get(cssId));
                } else {
                    b.setStyle(null);
                }
            }
        }

        // Right-to-left elements return before the inline style and class are applied, so their
        // geometry is never set here.
        if (af.isRtl() == true)
            return false;

        if (af.getStyleStart() >= 0) { // inline style overrides the font definition from css

            if (parseStyle(st, af.getStyleStart(), af.getStyleStart() + af.getStyleLength()) == false) {
                throw new ConversionException(
                        "Unable to parse the style attribute in div/span, please contact the vendor, more info: position: "
                                + af.getStyleStart());
            }

            // Geometry comes straight from the inline style. measureText later overwrites height
            // and, for left or undefined alignment, width.
            b.setTop(st.getTop());
            b.setLeft(st.getLeft());
            b.setWidth(st.getWidth());
            b.setHeight(st.getHeight());

            b.setDecoration(st.getDecoration());

            b.setFontStyle(st.getFontStyle());
            // registerColor turns a CSS color into a writer index; the boolean separates fill
            // colors from text colors.
            if (st.getBackgroundColor() != null)
                b.setFillColor(writer.registerColor(st.getBackgroundColor(), true));

            if (st.getColor() != null)
                b.setTextColor(writer.registerColor(st.getColor(), false));

            // Only right, left, center and middle are recognised, with middle treated as center.
            // Any other value leaves the block's alignment unchanged.
            if (st.getTextAlign() != null) {
                if ("right".equalsIgnoreCase(st.getTextAlign()))
                    b.setAlignment(Alignment.right);
                else if ("left".equalsIgnoreCase(st.getTextAlign()))
                    b.setAlignment(Alignment.left);
                else if ("center".equalsIgnoreCase(st.getTextAlign()) || "middle".equalsIgnoreCase(st.getTextAlign()))
                    b.setAlignment(Alignment.center);
            }
        }

        // An unknown class first clears the style. Names starting with "f" then stop the
        // conversion, while other names make the method return false. A known class replaces any
        // style set from the id rule.
        if (af.getClassStart() >= 0) {
            String cssClass = Strings.getString(af.getClassStart(), af.getClassLength());
            if (cssRules.get(cssClass) == null) {
                b.setStyle(null);
                if (cssClass.startsWith("f")) {
                    throw new ConversionException(
                            "The conversion has to stop because the css class entry " + cssClass
                                    + " not found. Please contact the vendor support@vendor.example"
                    );
                } else {
                    return false;
                }
            }
            b.setStyle(cssRules.get(cssClass));
        }

        return true;
    }

    // Builds a rectangle from the block's position and size
    private BlockRect toBlockRect(TextBlock b) {
        BlockRect g = tokenPool.newBlockRect();

        g.top = b.getTop();
        g.left = b.getLeft();

        g.width = b.getWidth();
        g.height = b.getHeight();
        // Bottom and right are derived, for example top 1200 and height 300 give bottom 1500.
        g.bottom = g.top + g.height;
        g.right = g.left + g.width;
        // The fill color is carried as ruleId, so rule boxes and isInRuling can match boxes of the
        // same color. A value of -1 means not filled.
        g.ruleId = b.getFillColor();

        return g;
    }

    /**
     * Entry point for every box drawn on the page. A filled box first drops pending text it
     * covers. Only a box with a visible border or a visible fill becomes geometry. A fill-only box
     * inside an already recorded rule box of the same color adds nothing. Otherwise the box
     * becomes borders of the region found or created for it, or is kept in blockRects when it is
     * too small for a new region. In both cases it also adds to the global column edges.
     */
    protected void addBlock(TextBlock b, int layer) {
        BlockRect g = toBlockRect(b);

        if (b.getFillColor() != -1) {
            removeBlocksCovered(g);
        }

        if ((b.getBorderStyle() != BorderStyle.none && b.getBorderColor() != writer.noColor())
                || (b.getFillColor() != -1 && b.getFillColor() != writer.noColor())) {
            boolean isNeedAddSpan = true;
            // a filled block without border inside a known ruling adds nothing new
            if (b.getBorderStyle() == BorderStyle.none && b.getFillColor() != writer.noColor()) {
                if (isInRuling(g) == true) {
                    isNeedAddSpan = false;
                }
            }

            if (isNeedAddSpan == true) {
                // layer becomes the page of a new region; mergeAdjacentCells never joins regions
                // of different pages.
                int iCellIdx = findOrCreateCell(g, layer);

                if (iCellIdx >= 0) {
                    addCellBorders(iCellIdx, g);
                } else {
                    blockRects.add(g);
                }
                // Global spans are added even when the box matched no region, so tryRefineGrid
                // sees every vertical border.
                addCellEdgeSpans(columnEdgeList, g);
            }
        }
    }

    /**
     * Adds the vertical sides of a box to a global edge list. Boxes shorter than minSpanSize add
     * nothing. Boxes narrower than minSpanSize count as a single vertical rule and add only their
     * left side. For left 1000, right 1400, top 0 and bottom 600, edges at 1000 and 1400 each get
     * the range 0 to 600.
     */
    private void addCellEdgeSpans(ColumnEdgeList ew, BlockRect cblock) {

        if (cblock.height < minSpanSize) {
            return;
        }

        if (cblock.width < minSpanSize) {
            insertColumnEdge(ew, cblock.left, cblock.top, cblock.bottom);
        } else {
            insertColumnEdge(ew, cblock.left, cblock.top, cblock.bottom);
            insertColumnEdge(ew, cblock.right, cblock.top, cblock.bottom);
        }

    }


    /**
     * insertColumnEdge may replace the list head, so the region's head is wrapped in a temporary
     * list and written back afterwards.
     */
    private void addColumnEdge(int iCellIdx, int x, int y1, int y2) {
        ColumnEdgeList ew = new ColumnEdgeList();

        ew.head = cellAt(iCellIdx).columnEdges;
        insertColumnEdge(ew, x, y1, y2);
        cellAt(iCellIdx).columnEdges = ew.head;
    }

    // Edges are kept ordered by position; an edge close to an existing one
    // is merged into it, otherwise a new edge is linked in at its place.
    private void insertColumnEdge(ColumnEdgeList ew, int x, int y1, int y2) {
        ColumnEdge p;
        boolean isFound;

        isFound = false;

        // Edges are linked by next and prev at distinct positions. Each edge heads a chain of
        // segments, linked by nextSeg and prevSeg and ordered by start, that lie at nearly the
        // same position.
        p = ew.head;
        while (p != null) {
            // Within 35 units the range joins the existing edge. For example, an edge at 1000
            // takes a new line at 1020, and any new segment created there keeps its own position
            // of 1020.
            if (Math.abs(p.pos - x) < 35) {
                mergeColumnEdge(p, ew, x, y1, y2);
                isFound = true;
                break;
            } else if (p.pos > x) {
                break;
            }

            p = p.next;
        }

        if (isFound == false) {

            ColumnEdge pPrev, gNew;

            gNew = newColumnEdge();
            gNew.pos = x;
            gNew.start = y1;
            gNew.end = y2;
            gNew.prevSeg = null;
            gNew.nextSeg = null;

            // A second walk finds the slot after every edge whose position is at most x, which
            // keeps the list in ascending order.
            pPrev = null;
            p = ew.head;
            while (p != null && p.pos <= x) {
                pPrev = p;
                p = p.next;
            }

            if (pPrev != null) {
                pPrev.next = gNew;
            } else {
                ew.head = gNew;
            }

            gNew.prev = pPrev;
            if (p != null) {
                p.prev = gNew;
            }
            gNew.next = p;
        }

    }

    /**
     * Merges the vertical range y1 to y2 into the segment chain starting at gHead. A covered range
     * changes nothing. A range reaching within snapGap of a segment's start or end stretches it
     * and absorbs neighbours that now come within snapGap; otherwise a new segment is linked in.
     * With snapGap 30, segments 0–100 and 200–300 plus range 90–180 give 0–180, and since 180 is
     * at least 200 − 30, the result is one segment 0–300.
     */
    private void mergeColumnEdge(ColumnEdge gHead, ColumnEdgeList ew, int x, int y1, int y2) {
        boolean isFound;
        ColumnEdge p, pPrev, gNew;

        isFound = false;
        p = gHead;
        while (p != null) {

            if (p.start <= y1 && p.end >= y2) {
                // already covered
                return;
            }

            // do we need to extend the start of this segment?
            if (p.start > y1 && p.start - snapGap < y2) {
                p.start = y1;
                isFound = true;

                // If the stretched start now comes within snapGap of the previous segment, that
                // segment takes over this one's end and this one is unlinked. p steps back so the
                // end check below runs on the joined segment.
                if (p.prevSeg != null && p.start < p.prevSeg.end + snapGap) {
                    p.prevSeg.end = p.end;
                    p.prevSeg.nextSeg = p.nextSeg;
                    if (p.nextSeg != null) {
                        p.nextSeg.prevSeg = p.prevSeg;
                    }
                    p = p.prevSeg; // set p back up
                }
            }
            // do we need to extend the end ?
            if (p.end + snapGap > y1 && y2 > p.end) {
                p.end = y2;
                isFound = true;

                if (p.nextSeg != null) {
                    // clean up along the way
                    ColumnEdge pTemp, pTemp2;
                    pTemp2 = null;
                    pTemp = p.nextSeg;
                    // Walks forward over every later segment whose start lies within snapGap of
                    // the new end; pTemp2 ends on the last one absorbed.
                    while (pTemp != null && p.end >= pTemp.start - snapGap) {
                        pTemp2 = pTemp;
                        pTemp = pTemp.nextSeg;
                    }

                    if (pTemp2 != null) {

                        // The absorbed segment may reach further than the range, so the larger end
                        // is kept.
                        if (p.end < pTemp2.end) {
                            p.end = pTemp2.end;
                        }
                        p.nextSeg = pTemp2.nextSeg;
                        if (p.nextSeg != null) {
                            p.nextSeg.prevSeg = p;
                        }
                    }
                }
            }

            if (isFound == true) {
                break;
            }
            p = p.nextSeg;
        }

        // This new line doesn't overlap with any existing one in this row spot
        if (isFound == false) {
            // The new segment goes before the first segment that starts after y2.
            gNew = newColumnEdge();
            gNew.pos = x;
            gNew.start = y1;
            gNew.end = y2;

            p = gHead;
            pPrev = null;
            while (p != null && p.start <= y2) {
                pPrev = p;
                p = p.nextSeg;
            }
            // When it lands in front of the chain's head, it takes the head's place in the next
            // and prev edge list, because only chain heads are linked there. A head without a
            // predecessor makes the new segment the list head.
            if (p == gHead) {
                gNew.next = p.next;
                gNew.prev = p.prev;
                if (p.prev != null) {
                    p.prev.next = gNew;
                } else {
                    ew.head = gNew;
                }
                if (p.next != null) {
                    p.next.prev = gNew;
                }
            }
            if (pPrev != null) {
                pPrev.nextSeg = gNew;
            }
            gNew.prevSeg = pPrev;
            if (p != null) {
                p.prevSeg = gNew;
            }
            gNew.nextSeg = p;
        }

        return;

    }

    /**
     * Turns a box into borders of region iCellIdx. A box shorter than minSpanSize counts as a
     * horizontal rule and adds only its top. One narrower than minSpanSize counts as a vertical
     * rule and adds only its left side. Larger boxes add all four sides. A filled box is also
     * recorded as a rule box, which later gives the fill color of slots lying inside it.
     */
    private void addCellBorders(int iCellIdx, BlockRect cblock) {

        if (cblock.height < minSpanSize) {
            addRowEdge(iCellIdx, cblock.top, cblock.left, cblock.right);
        } else if (cblock.width < minSpanSize) {
            addColumnEdge(iCellIdx, cblock.left, cblock.top, cblock.bottom);
        } else {
            addRowEdge(iCellIdx, cblock.top, cblock.left, cblock.right);
            addRowEdge(iCellIdx, cblock.bottom, cblock.left, cblock.right);

            addColumnEdge(iCellIdx, cblock.left, cblock.top, cblock.bottom);
            addColumnEdge(iCellIdx, cblock.right, cblock.top, cblock.bottom);

            if (cblock.ruleId != -1) { // ruled
                RuleBox rbn = new RuleBox();
                rbn.top = cblock.top;
                rbn.bottom = cblock.bottom;
                rbn.left = cblock.left;
                rbn.right = cblock.right;
                rbn.ruleId = cblock.ruleId;
                addRuling(rbn);
            }
        }
    }

    // Add one more ruling (ruled rectangle) to the list if it does not
    // exist yet, otherwise extend the matching one.
    private boolean addRuling(RuleBox rbn) {
        // Merging keeps neighbouring filled boxes of one color as one rectangle, so fillColorAt
        // and isInRuling can test containment against a single box.
        boolean isFound;
        RuleBox p;

        p = ruleBoxes.head;
        isFound = false;
        while (p != null) {

            // Same color: boxes whose tops and bottoms match within 35 and that touch side by side
            // widen the existing box, for example 0–100 and 100–200 become 0–200. Boxes whose
            // lefts and rights match and that touch vertically lengthen it. A box of another color
            // over nearly the same area recolors the existing one, so the latest color wins.
            // Always returns true.
            if (p.ruleId == rbn.ruleId) {

                if ((Math.abs(p.top - rbn.top) < 35)
                        && (Math.abs(p.bottom - rbn.bottom) < 35)) {
                    // the two boxes are side by side horizontally
                    if (Math.abs(p.right - rbn.left) < 35) {
                        p.right = rbn.right;
                        isFound = true;
                        break;
                    } else if (Math.abs(p.left - rbn.right) < 35) {
                        p.left = rbn.left;
                        isFound = true;
                        break;
                    }
                }
                if ((Math.abs(p.left - rbn.left) < 35)
                        && (Math.abs(p.right - rbn.right) < 35)) {
                    // the two boxes are stacked vertically
                    if (Math.abs(p.bottom - rbn.top) < 35) {
                        p.bottom = rbn.bottom;
                        isFound = true;
                        break;
                    } else if (Math.abs(p.top - rbn.bottom) < 35) {
                        p.top = rbn.top;
                        isFound = true;
                        break;
                    }
                }
            } else {

                if ((Math.abs(p.top - rbn.top) < 35)
                        && (Math.abs(p.bottom - rbn.bottom) < 35)
                        && (Math.abs(p.right - rbn.right) < 35)
                        && (Math.abs(p.left - rbn.left) < 35)) {
                    // the two boxes cover virtually the same area
                    p.ruleId = rbn.ruleId;
                    isFound = true;
                    break;
                }

            }

            p = p.next;
        }

        if (isFound == false) {
            // link the new ruled rectangle at the head
            rbn.prev = null;
            rbn.next = ruleBoxes.head;
            if (ruleBoxes.head != null) {
                ruleBoxes.head.prev = rbn;
            }
            ruleBoxes.head = rbn;
        }

        return true;

    }

    /**
     * Horizontal counterpart of insertColumnEdge, kept directly on the region's rowEdges. An edge
     * within 35 units of y takes the range through mergeRowEdge; otherwise a new edge is linked in
     * ascending order. Always returns true.
     */
    private boolean addRowEdge(int iCellIdx, int y, int x1, int x2) {

        RowEdge pPrev, p, gNew;
        boolean isFound;

        p = gridCells.get(iCellIdx).rowEdges;
        isFound = false;
        while (p != null) {

            if (Math.abs(p.pos - y) < 35) {
                mergeRowEdge(p, iCellIdx, y, x1, x2);
                isFound = true;
                break;
            } else if (p.pos > y) {
                break;
            }
            p = p.next;
        }

        // didn't find a line within snapping distance, so add a new one
        if (isFound == false) {
            gNew = newRowEdge();
            gNew.pos = y;
            gNew.start = x1;
            gNew.end = x2;
            gNew.prevSeg = null;
            gNew.nextSeg = null;

            pPrev = null;
            p = cellAt(iCellIdx).rowEdges;
            while (p != null && p.pos <= y) {
                pPrev = p;
                p = p.next;
            }
            if (pPrev != null) {
                pPrev.next = gNew;
            } else {
                cellAt(iCellIdx).rowEdges = gNew;
            }
            gNew.prev = pPrev;
            if (p != null) {
                p.prev = gNew;
            }
            gNew.next = p;
        }

        return true;
    }

    /**
     * Mirror of mergeColumnEdge along x for horizontal segments. When a new segment replaces the
     * chain head, the region's rowEdges is updated instead of a list head. Always returns true.
     */
    private boolean mergeRowEdge(final RowEdge gHead, int iCellIdx, int y, int x1, int x2) {

        boolean isFound;
        RowEdge p, pPrev, gNew, pTemp, pTemp2;

        isFound = false;
        p = gHead;
        while (p != null) {

            if (p.start <= x1 && p.end >= x2) {
                // already covered
                return true;
            }

            // do we need to extend the start of this segment?
            if (p.start > x1 && p.start - snapGap < x2) {
                p.start = x1;
                isFound = true;

                if (p.prevSeg != null && p.start < p.prevSeg.end + snapGap) {
                    p.prevSeg.end = p.end;
                    p.prevSeg.nextSeg = p.nextSeg;
                    if (p.nextSeg != null) {
                        p.nextSeg.prevSeg = p.prevSeg;
                    }
                    p = p.prevSeg; // set p back up
                }
            }
            // do we need to extend the end ?
            if (p.end + snapGap > x1 && x2 > p.end) {
                p.end = x2;
                isFound = true;

                if (p.nextSeg != null) {
                    // clean up along the way
                    pTemp2 = null;
                    pTemp = p.nextSeg;
                    while (pTemp != null && p.end >= pTemp.start - snapGap) {
                        pTemp2 = pTemp;
                        pTemp = pTemp.nextSeg;
                    }

                    if (pTemp2 != null) {

                        if (p.end < pTemp2.end) {
                            p.end = pTemp2.end;
                        }
                        p.nextSeg = pTemp2.nextSeg;
                        if (p.nextSeg != null) {
                            p.nextSeg.prevSeg = p;
                        }
                    }
                }
            }

            if (isFound == true) {
                break;
            }
            p = p.nextSeg;

        }

        // This new line doesn't overlap with any existing one in this row spot
        if (isFound == false) {
            gNew = newRowEdge();
            gNew.pos = y;
            gNew.start = x1;
            gNew.end = x2;

            p = gHead;
            pPrev = null;
            while (p != null && p.start <= x2) {
                pPrev = p;
                p = p.nextSeg;
            }
            if (p == gHead) {
                gNew.next = p.next;
                gNew.prev = p.prev;
                if (p.prev != null) {
                    p.prev.next = gNew;
                } else {
                    cellAt(iCellIdx).rowEdges = gNew;
                }
                if (p.next != null) {
                    p.next.prev = gNew;
                }
            }
            if (pPrev != null) {
                pPrev.nextSeg = gNew;
            }
            gNew.prevSeg = pPrev;
            if (p != null) {
                p.prevSeg = gNew;
            }
            gNew.nextSeg = p;
        }

        return true;

    }

    /**
     * Indices shift after removals and sorts, so callers fetch the region again after any of those
     * calls.
     */
    private TableRegion cellAt(int iCellIdx) {
        return gridCells.get(iCellIdx);
    }

    private ColumnEdge newColumnEdge() {
        return tokenPool.newColumnEdge();
    }

    private RowEdge newRowEdge() {
        return tokenPool.newRowEdge();
    }

    /**
     * Picks the region for a box, or creates one. The box's center lying inside a region, widened
     * by smallGap, selects it. A box whose top and bottom match a region within 35 and that
     * touches its left or right side widens that region. For region x 0–1000, y 0–500 and box x
     * 1010–1500, y 5–495, the center 1255 is outside, but 1000 − 1010 is within 35, so the
     * region's right becomes 1500. Returns -1 when no region matches and the box is too small to
     * start one.
     */
    private int findOrCreateCell(BlockRect cblock, int layer) {

        boolean isFound;
        TableRegion gCur;
        int iCellIdx, iCurCellIdx;

        isFound = false;

        iCellIdx = 0;
        if (gridCells.size() > 0) {
            // use center of the block to decide which cell should it be.
            int iCenterX = cblock.left + cblock.width / 2;
            int iCenterY = cblock.top + cblock.height / 2;
            gCur = null;
            for (iCurCellIdx = 0; iCurCellIdx < gridCells.size(); iCurCellIdx++) {
                gCur = gridCells.get(iCurCellIdx);
                // The center test runs before the side-by-side test, so a box inside a region
                // never widens it.
                if (gCur.left - smallGap < iCenterX
                        && gCur.right + smallGap > iCenterX
                        && gCur.top - smallGap < iCenterY
                        && gCur.bottom + smallGap > iCenterY) {
                    isFound = true;
                    break;
                } // inside of tolerance
                else if (Math.abs(gCur.top - cblock.top) < 35
                        && Math.abs(gCur.bottom - cblock.bottom) < 35) {
                    if (Math.abs(gCur.left - cblock.right) < 35) {
                        gCur.left = cblock.left;
                        isFound = true;
                        break;
                    } else if (Math.abs(gCur.right - cblock.left) < 35) {
                        gCur.right = cblock.right;
                        isFound = true;
                        break;
                    }
                }
            }
            if (isFound == true) {
                iCellIdx = iCurCellIdx;
            }
        }

        if (isFound == false) {

            // this block is not well formed, skip it.
            if (cblock.height <= minSpanSize || cblock.width <= minSpanSize) {
                return -1;
            }

            gCur = tokenPool.newRegion();
            gCur.top = cblock.top;
            gCur.left = cblock.left;
            gCur.bottom = cblock.bottom;
            gCur.right = cblock.right;

            gCur.rowEdges = null;
            gCur.columnEdges = null;

            // The page index later selects page arrays of length columnCount, so layer must lie
            // below columnCount.
            gCur.page = layer;

            gridCells.add(gCur);
            iCellIdx = gridCells.size() - 1;
        }

        return iCellIdx;
    }

    /**
     * True when a recorded rule box of the same fill color fully contains the rectangle. addBlock
     * then skips fill-only boxes that would only repeat that rule box's borders.
     */
    private boolean isInRuling(BlockRect cblock) {
        RuleBox rb;
        boolean isFound;

        isFound = false;
        rb = ruleBoxes.head;

        while (rb != null) {
            if (rb.ruleId == cblock.ruleId && cblock.top >= rb.top && cblock.bottom <= rb.bottom
                    && cblock.left >= rb.left && cblock.right <= rb.right) {
                isFound = true;
                break;
            }
            rb = rb.next;
        }
        return isFound;
    }

    /**
     * Drops pending text blocks lying inside a filled box: their left and right strictly inside
     * its sides, and their vertical center strictly between its top and bottom. Boxes smaller than
     * minSpanSize in either direction remove nothing.
     */
    private void removeBlocksCovered(BlockRect cblock) {

        int iRemovedCnt = 0, i;

        // This new cell is not well constructed, skip it
        if (cblock.height < minSpanSize || cblock.width < minSpanSize) {
            return;
        }


        // The walk runs from the end, so removing an entry does not shift the entries still to be
        // visited.
        for (i = pendingBlocks.size() - 1; iRemovedCnt < 50
                && pendingBlocks.size() > 0 && i >= 0; i--) {

            TextBlock lb = pendingBlocks.get(i);

            if (lb.getLeft() > cblock.left && lb.right < cblock.right) {
                int iCenterY = lb.centerY;
                if (iCenterY > cblock.top && iCenterY < cblock.bottom) {
                    pendingBlocks.remove(i);
                }
            }
        }
    }

    /**
     * Sets a block's height, its vertical center and, for left or undefined alignment, its width
     * from the measured text. Other alignments keep the width from the style. Empty text is
     * measured as "0", so an empty block still gets one line's height. A null text leaves both
     * sizes at 0, so centerY equals top.
     */
    protected void measureText(TextBlock b) {

        int iThisWidth = 0;
        int iThisHeight = 0;
        if (b.getText() != null) {
            String sContent = b.getText();

            if ("".equals(sContent)) {
                sContent = "0";
            }

            String familyname;
            // The block must already have a style when it has text; the font face, size and weight
            // all come from it.
            familyname = b.getStyle().getFontFace();

            int fontsize = b.getStyle().getSize();


            // A non-zero result packs height above width in 16-bit halves. For 3 × 65536 + 40, the
            // height is 3 × 10 = 30 and the width is 40 × 10 = 400.
            int iPackedSize = FontMeasurer.getInstance().measure(sContent, fontsize, familyname);
            if (iPackedSize == 0) {
                // the font module cannot measure it, use the existing method
                TextSize st = measureText(familyname, b.getStyle().getFontWeight(), fontsize, sContent);

                iThisHeight = st.height;
                iThisWidth = st.width;

            } else {
                // height in the high part, width in the low part
                iThisHeight = iPackedSize / 65536 * 10; // user unit
                iThisWidth = iPackedSize % 65536 * 10; // user unit
            }
        }

        if (b.getAlignment() == Alignment.left || b.getAlignment() == Alignment.undefined) {
            b.setWidth(iThisWidth);
        }

        // centerY is what region tests and slot lookups use to place the block vertically.
        b.centerY = b.getTop() + iThisHeight / 2;

        b.setHeight(iThisHeight);

    }

    // Counts the row and column edges of every region
    private void countSpans() {
        // Counts start at -1 because N edge lines bound N − 1 rows or columns; for example four
        // row edges give rowCount 3. A region without edges of one kind gets -1.
        int iCellIdx;

        for (iCellIdx = 0; iCellIdx < gridCells.size(); iCellIdx++) {

            int iRowEdgeCnt, iColEdgeCnt;
            RowEdge rowEdgeCur;
            ColumnEdge colEdgeCur;

            rowEdgeCur = cellAt(iCellIdx).rowEdges;
            iRowEdgeCnt = -1;
            while (rowEdgeCur != null) {
                iRowEdgeCnt++;
                rowEdgeCur = rowEdgeCur.next;
            }

            colEdgeCur = cellAt(iCellIdx).columnEdges;
            iColEdgeCnt = -1;
            while (colEdgeCur != null) {
                iColEdgeCnt++;
                colEdgeCur = colEdgeCur.next;
            }

            cellAt(iCellIdx).rowCount = iRowEdgeCnt;
            cellAt(iCellIdx).colCount = iColEdgeCnt;
        }
    }

    /**
     * Selection sort over the inclusive index range, by top and then by left. Passing
     * gridCells.size() − 1 on an empty list runs no iterations.
     */
    private void sortCellsByTop(int iStart, int iEnd) {

        int i, j, iSmall;
        for (j = iStart; j < iEnd; j++) {
            iSmall = j;
            for (i = j + 1; i < iEnd + 1; i++) {
                if (cellAt(i).top < cellAt(iSmall).top) {
                    iSmall = i;
                } else {
                    if (cellAt(i).top == cellAt(iSmall).top) {
                        if (cellAt(i).left < cellAt(iSmall).left) {
                            iSmall = i;
                        }
                    }
                }
            }
            if (iSmall != j) {
                swapCells(j, iSmall);
            }
        }
    }

    // Swaps two regions in the list
    private void swapCells(int c1Idx, int c2Idx) {
        // Swapping changes which index refers to which region, so indices held by callers no
        // longer point to the same regions.
        TableRegion tmpRegion = gridCells.get(c1Idx);

        gridCells.set(c1Idx, gridCells.get(c2Idx));
        gridCells.set(c2Idx, tmpRegion);
    }

    // Merges region iIdx2 into region iIdx1 and deletes it.
    private void mergeCells(int iIdx1, int iIdx2) {
        // Every segment of region iIdx2 is re-added to region iIdx1, so close edges snap together
        // rather than being duplicated. The caller must already have widened iIdx1's bounds, as
        // canMergeCell does. Removing iIdx2 shifts every later index down by one.
        RowEdge p1, p2, seg;
        ColumnEdge hp1, hp2, hseg;

        p2 = cellAt(iIdx2).rowEdges;
        while (p2 != null) {
            // The next edge is saved first, then the inner loop walks that edge's segments through
            // nextSeg.
            p1 = p2;
            p2 = p2.next;
            while (p1 != null) {
                seg = p1;
                p1 = p1.nextSeg;
                addRowEdge(iIdx1, seg.pos, seg.start, seg.end);
            }
        }

        hp2 = cellAt(iIdx2).columnEdges;
        while (hp2 != null) {
            hp1 = hp2;
            hp2 = hp2.next;
            while (hp1 != null) {
                hseg = hp1;
                hp1 = hp1.nextSeg;
                addColumnEdge(iIdx1, hseg.pos, hseg.start, hseg.end);
            }
        }

        // accumulate block counts
        cellAt(iIdx1).blockCount += cellAt(iIdx2).blockCount;

        gridCells.remove(iIdx2);
    }

    /**
     * Repeats full pair scans until one pass merges nothing. After each merge both loops restart,
     * because removing the second region shifts indices. g is reused as a scratch rectangle
     * holding the second region's bounds.
     */
    private void mergeAdjacentCells() {

        int iCellIdx, iCellIdx2;
        BlockRect g = new BlockRect();

        boolean isFound = true;
        while (isFound == true) {
            isFound = false;
            for (iCellIdx = 0; iCellIdx < gridCells.size() - 1; iCellIdx++) {
                for (iCellIdx2 = iCellIdx + 1; iCellIdx2 < gridCells.size(); iCellIdx2++) {

                    // Regions on different pages are never merged.
                    if (cellAt(iCellIdx2).page != cellAt(iCellIdx).page) // not in the same page
                        continue;

                    g.clear();
                    g.bottom = cellAt(iCellIdx2).bottom;
                    g.top = cellAt(iCellIdx2).top;
                    g.left = cellAt(iCellIdx2).left;
                    g.right = cellAt(iCellIdx2).right;

                    g.width = g.right - g.left;
                    g.height = g.bottom - g.top;

                    if (canMergeCell(cellAt(iCellIdx), g) == true) {
                        mergeCells(iCellIdx, iCellIdx2);
                        isFound = true;
                        break;
                    }
                }
                if (isFound == true) {
                    break;
                }
            }
        }

    }

    /**
     * Tests whether rectangle rg touches region lg along a whole side, with a tolerance of 18, and
     * widens lg on success. For lg x 0–500, y 0–300 and rg x 505–900, y 10–290, tops and bottoms
     * differ by 10 and the gap is 5, so lg's right becomes 900. The stacked test is reached only
     * when the tops or bottoms differ by more than 18.
     */
    private boolean canMergeCell(TableRegion lg, BlockRect rg) {

        boolean canMerge = false;

        if ((Math.abs(lg.top - rg.top) <= 18)
                && (Math.abs(lg.bottom - rg.bottom) <= 18)) {
            if (Math.abs(lg.left - rg.right) <= 18) {
                lg.left = rg.left;
                canMerge = true;
            } else if (Math.abs(lg.right - rg.left) <= 18) {
                lg.right = rg.right;
                canMerge = true;
            }
        }

        // or if not, can we merge with the one next to it?
        else if ((Math.abs(lg.left - rg.left) <= 18)
                && (Math.abs(lg.right - rg.right) <= 18)) {
            if (Math.abs(lg.top - rg.bottom) <= 18) {
                lg.top = rg.top;
                canMerge = true;
            } else if (Math.abs(lg.bottom - rg.top) <= 18) {
                lg.bottom = rg.bottom;
                canMerge = true;
            }
        }

        return canMerge;
    }

    /**
     * Sorting, merging and filling gaps repeat while a gap region is created, because a new region
     * can merge with its neighbours. Edge counts are recomputed at the end, since merges changed
     * the edge lists.
     */
    private void mergeUntilStable() {

        boolean hasQuad = true;
        do {
            sortCellsByTop(0, gridCells.size() - 1);
            mergeAdjacentCells();

            hasQuad = formRegionBetweenFour();
        } while (hasQuad == true);

        countSpans();
    }

    // Looks for four consecutive regions that enclose a missing fifth one
    private boolean formRegionBetweenFour() {

        // Only windows of four consecutive regions in the current order are tried. The window's
        // first region supplies the page of any new region.
        if (gridCells.size() >= 4) {
            for (int iCellIdx = 0; iCellIdx < gridCells.size() - 3; iCellIdx++) {
                if (tryPermutations(iCellIdx + 2, iCellIdx + 3, iCellIdx + 1, iCellIdx,
                        cellAt(iCellIdx).page)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when a vertical line at na spanning a1 to a2 crosses a horizontal line at nb spanning
     * b1 to b2. For na 500 with b1–b2 of 400–900, and nb 300 with a1–a2 of 100–600, it is true.
     */
    private boolean inRange(int na, int a1, int a2, int nb, int b1, int b2) {
        if ((na >= b1) && (na <= b2)) {
            if ((nb >= a1) && (nb <= a2)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Tests whether the gap bounded by c on the left, a on the right, d above and b below is a
     * closed rectangle, that is, whether every pair of facing sides crosses. If so, a region with
     * that gap's bounds is added and bordered. The region is removed again when the bordering
     * produced no row or no column edge, for example for a gap only 40 tall, which gets a single
     * row edge.
     */
    private boolean tryFormCell(int iCellIdx1, int iCellIdx2, int iCellIdx3,
                                int iCellIdx4, int page) {
        TableRegion a, b, c, d;

        a = cellAt(iCellIdx1);
        b = cellAt(iCellIdx2);
        c = cellAt(iCellIdx3);
        d = cellAt(iCellIdx4);

        if (a.left <= c.right) {
            return false;
        }

        if (b.top <= d.bottom) {
            return false;
        }

        if (inRange(a.left, a.top, a.bottom, b.top, b.left, b.right) == false) {
            return false;
        }

        if (inRange(c.right, c.top, c.bottom, b.top, b.left, b.right) == false) {
            return false;
        }

        if (inRange(c.right, c.top, c.bottom, d.bottom, d.left, d.right) == false) {
            return false;
        }

        if (inRange(a.left, a.top, a.bottom, d.bottom, d.left, d.right) == false) {
            return false;
        }

        // Can make g from four cells
        TableRegion g = tokenPool.newRegion();

        g.top = d.bottom;
        g.left = c.right;
        g.bottom = b.top;
        g.right = a.left;
        g.rowEdges = null;
        g.columnEdges = null;
        g.page = page;

        gridCells.add(g);

        BlockRect cb = tokenPool.newBlockRect();
        cb.top = g.top;
        cb.left = g.left;
        cb.bottom = g.bottom;
        cb.right = g.right;

        cb.height = cb.bottom - cb.top;
        cb.width = cb.right - cb.left;
        // The fill is marked as no color, and addCellBorders records a rule box for it only when
        // that value differs from -1.
        cb.ruleId = writer.noColor();

        addCellBorders(gridCells.size() - 1, cb);

        boolean isSucceeded = true;

        if ((cellAt(gridCells.size() - 1).rowEdges == null)
                || (cellAt(gridCells.size() - 1).columnEdges == null)) {
            isSucceeded = false;
            gridCells.remove(gridCells.size() - 1);
        }

        return isSucceeded;
    }

    /**
     * Tries the four regions in every order until tryFormCell succeeds, walking permutations of
     * the positions in lexicographic order from 0,1,2,3. Returns false after the last order,
     * 3,2,1,0, also fails.
     */
    private boolean tryPermutations(int iCellIdx1, int iCellIdx2, int iCellIdx3,
                                    int iCellIdx4, int page) {
        int[] gCellArray = new int[4];
        gCellArray[0] = iCellIdx1;
        gCellArray[1] = iCellIdx2;
        gCellArray[2] = iCellIdx3;
        gCellArray[3] = iCellIdx4;

        int[] permCurrent = new int[4];
        int j, k, l, s;
        boolean swapped;

        for (k = 0; k < 4; k++) {
            permCurrent[k] = k;
        }
        while (tryFormCell(gCellArray[permCurrent[0]], gCellArray[permCurrent[1]],
                gCellArray[permCurrent[2]], gCellArray[permCurrent[3]], page) == false) {
            // Advance to the next permutation in lexicographic order.
            j = -1;
            // Finds the rightmost position j whose value is smaller than its right neighbour. None
            // exists only for the last permutation.
            for (k = 2; k >= 0; --k) {
                if (permCurrent[k] < permCurrent[k + 1]) {
                    j = k;
                    break;
                }
            }
            if (j < 0) {
                return false;
            }
            // Picks the smallest value to the right of j that exceeds permCurrent[j]; l is where
            // it sits.
            s = 4;
            l = 0;
            for (k = j + 1; k < 4; k++) {
                if ((permCurrent[j] < permCurrent[k])
                        && (permCurrent[k] < s)) {
                    s = permCurrent[k];
                    l = k;
                }
            }
            // Shifts positions j to l − 1 one step right and puts s at j. The bubble sort below
            // then puts the tail in ascending order. From 0,1,2,3 this gives 0,1,3,2, and from
            // 0,1,3,2 it gives 0,2,1,3.
            for (k = l; k > j; --k) {
                permCurrent[k] = permCurrent[k - 1];
            }
            permCurrent[j] = s;
            do {
                swapped = false;
                for (k = j + 1; k < 3; k++) {

                    if (permCurrent[k] > permCurrent[k + 1]) {
                        int t = permCurrent[k];
                        permCurrent[k] = permCurrent[k + 1];
                        permCurrent[k + 1] = t;
                        swapped = true;
                    }
                }
            } while (swapped);
        }

        return true;
    }

    /**
     * Decides whether the regions form a table. After merging, more than 15 regions per page
     * rejects the page layout. Each unanchored pending block is counted in the first region
     * holding its center and probe point. Regions with more than 5 blocks per slot are removed
     * together with their global edges. The rest is accepted when there are more regions than
     * pages, when any region has more than one row or column, or when some page holds two regions.
     * Otherwise all regions are cleared and false is returned.
     */
    protected boolean detectTable() {
        countSpans();

        if (gridCells.size() > 0) {

            mergeUntilStable();
            if (gridCells.size() == 0) {
                return false;
            }

            int i, j;

            // columnCount is the page count here; for example 32 regions on 2 pages give 16, above
            // the limit.
            float cellsPerPage = (float) gridCells.size() / columnCount;

            if (cellsPerPage > 15) {
                return false;
            }

            boolean isFound = false;

            for (i = 0; i < pendingBlocks.size(); i++) {
                TextBlock block = pendingBlocks.get(i);
                if (block.getAnchor() == null) {
                    for (j = 0; j < gridCells.size(); j++) {
                        if ((cellAt(j).top <= block.centerY && cellAt(j).bottom >= block.centerY)
                                && (cellAt(j).left <= block.getLeft() + block.textWidth * verticalCenterRatio
                                && cellAt(j).right >= block.getLeft() + block.textWidth * verticalCenterRatio)) {
                            cellAt(j).blockCount++;
                            break;
                        }
                    }
                }
            }

            for (i = 0; i < gridCells.size(); i++) {
                // For example a 1 × 1 region holding 6 blocks gives 6 > 5 and is dropped.
                if (((double) cellAt(i).blockCount /
                        ((double) cellAt(i).rowCount * cellAt(i).colCount)) > 5) {
                    removeEdgeSpans(columnEdgeList, cellAt(i));

                    removeCell(i);
                    // Stepping back re-examines the region that moved into this index.
                    i--;
                }
            }

            if (gridCells.size() > this.columnCount) {
                return true;
            } else {
                boolean haveSpan = false;
                for (j = 0; j < gridCells.size(); j++) {
                    if (cellAt(j).rowCount > 1 || cellAt(j).colCount > 1) {
                        haveSpan = true;
                        break;
                    }
                }
                if (haveSpan == true) {
                    return true;
                }

                // single-cell regions only count when a page holds more than one
                int[] firstCellOfPage = new int[this.columnCount];
                for (j = 0; j < this.columnCount; j++) {
                    firstCellOfPage[j] = -1;
                }
                isFound = false;

                for (j = 0; j < gridCells.size(); j++) {
                    // A second region on the same page is enough to accept.
                    if (firstCellOfPage[cellAt(j).page] != -1) {
                        isFound = true;
                        break;
                    } else {
                        firstCellOfPage[cellAt(j).page] = j;
                    }
                }
                firstCellOfPage = null;
                if (isFound == false) {
                    gridCells.clear();
                    return false;
                }
                return true;
            }
        }

        return false;

    }

    private void removeCell(int index) {
        gridCells.remove(index);
    }

    // Remove the edges of the region's left and right sides
    private void removeEdgeSpans(ColumnEdgeList ew, TableRegion g) {
        // Only the left and right sides are removed; row edges live on the region itself and go
        // away with it.
        removeEdgeSpansAt(ew, g.left, g.top, g.bottom);
        removeEdgeSpansAt(ew, g.right, g.top, g.bottom);
    }

    // Look for the edge at position x and unlink its segments that fall
    // inside the top to bottom range.
    private boolean removeEdgeSpansAt(ColumnEdgeList ew, int x, int top, int bottom) {
        // Only the first edge within 35 units of x is examined; the walk stops early once edges
        // lie beyond x. Segments lying wholly between top and bottom are unlinked. When the
        // removed segment heads its chain, the next segment takes its place in the edge list; when
        // it is the only segment, the edge itself leaves the list. Always returns true.
        ColumnEdge p = ew.head;
        while (p != null) {

            if (Math.abs(p.pos - x) < 35) {
                while (p != null) {
                    if (p.start >= top && p.end <= bottom) {
                        if (p.prevSeg != null) {
                            p.prevSeg.nextSeg = p.nextSeg;
                            if (p.nextSeg != null) {
                                p.nextSeg.prevSeg = p.prevSeg;
                            }
                        } else if (p.nextSeg != null) {
                            // the next segment becomes the head of this edge
                            p.nextSeg.prevSeg = p.prevSeg;
                            if (p.next != null) {
                                p.next.prev = p.nextSeg;
                                p.nextSeg.next = p.next;
                            }
                            if (p.prev != null) {
                                p.prev.next = p.nextSeg;
                                p.nextSeg.prev = p.prev;
                            } else {
                                ew.head = p.nextSeg;
                                p.nextSeg.prev = null;
                            }
                        } else {
                            // the whole edge is gone
                            if (p.next != null) {
                                p.next.prev = p.prev;
                            }
                            if (p.prev != null) {
                                p.prev.next = p.next;
                            } else {
                                ew.head = p.next;
                            }
                        }
                    }
                    p = p.nextSeg;
                }
                break;
            } else if (p.pos > x) {
                break;
            }

            p = p.next;
        }

        return true;
    }

    /**
     * Moves every pending block that findCellFor places into that region's block list, appended at
     * the tail, and returns the share placed. With no pending blocks the result is 0.0 / 0, which
     * is NaN.
     */
    protected double attachedRatio() {
        int attached = 0;
        int unattached = 0;

        // Are we going to be able to attach all of the text blocks?
        for (int i = 0; i < pendingBlocks.size(); ++i) {
            TextBlock l = pendingBlocks.get(i);
            int idx = findCellFor(l);
            if (idx != -1) {
                ++attached;
                // Removing shifts the list, so the index steps back to visit the next block.
                pendingBlocks.remove(i);
                if (cellAt(idx).blocksTail != null) {
                    cellAt(idx).blocksTail.next = l;
                } else if (cellAt(idx).blocks == null) {
                    cellAt(idx).blocks = l;
                }
                cellAt(idx).blocksTail = l;
                --i;
            } else
                ++unattached;
        }

        return (double) attached / (attached + unattached);
    }

    /**
     * Returns the first region whose top, raised by 20, to bottom holds the block's center, and
     * whose sides hold the probe point at left + 0.3 × width. For left 1000 and width 500 the
     * probe is 1150. Returns -1 when no region matches.
     */
    private int findCellFor(TextBlock l) {
        for (int i = 0; i < gridCells.size(); ++i) {
            TableRegion g = cellAt(i);
            if ((g.top - 20 <= l.centerY && g.bottom >= l.centerY)
                    && (g.left <= l.getLeft() + l.getWidth() * verticalCenterRatio
                    && g.right >= l.getLeft() + l.getWidth() * verticalCenterRatio)
            ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes regions with only one row or one column that hold fewer than 4 unanchored blocks.
     * Their global column edges are deleted and all their blocks go back to pendingBlocks for
     * other placement.
     */
    protected void dropSparseCells() {
        int counter = 0;
        for (int i = 0; i < gridCells.size(); ++i) {
            TableRegion g = cellAt(i);

            if (g.rowCount == 1 || g.colCount == 1) // one of them is one
            {
                TextBlock l = cellAt(i).blocks;
                counter = 0;
                while (l != null) {
                    if (l.getAnchor() == null) {
                        ++counter;
                    }
                    l = l.next;
                }

                // Too few to be a table
                if (counter < 4) {
                    // Drop the region's edges
                    removeEdgeSpans(columnEdgeList, cellAt(i));

                    // Pull blocks into main list
                    collectCellBlocks(i);

                    removeCell(i);
                    --i;
                }
            }
        }
    }

    /**
     * Concatenates the region's blocks, above, below, left and right lists into one chain, in that
     * order, clearing each list. Every block is then unlinked and appended to pendingBlocks. The
     * main list's tail comes from blocksTail, and the side lists' tails are found by walking.
     */
    private void collectCellBlocks(int i) {
        TextBlock head, tail;

        head = tail = null;
        if (cellAt(i).blocks != null) {
            if (tail != null) {
                tail.next = cellAt(i).blocks;
            } else {
                head = cellAt(i).blocks;
            }
            tail = cellAt(i).blocksTail;
            cellAt(i).blocks = null;
            cellAt(i).blocksTail = null;
        }
        if (cellAt(i).aboveBlocks != null) {
            if (tail != null) {
                tail.next = cellAt(i).aboveBlocks;
            } else {
                head = cellAt(i).aboveBlocks;
            }
            tail = lastBlock(cellAt(i).aboveBlocks);
            cellAt(i).aboveBlocks = null;
        }
        if (cellAt(i).belowBlocks != null) {
            if (tail != null) {
                tail.next = cellAt(i).belowBlocks;
            } else {
                head = cellAt(i).belowBlocks;
            }
            tail = lastBlock(cellAt(i).belowBlocks);
            cellAt(i).belowBlocks = null;
        }
        if (cellAt(i).leftBlocks != null) {
            if (tail != null) {
                tail.next = cellAt(i).leftBlocks;
            } else {
                head = cellAt(i).leftBlocks;
            }
            tail = lastBlock(cellAt(i).leftBlocks);
            cellAt(i).leftBlocks = null;
        }
        if (cellAt(i).rightBlocks != null) {
            if (tail != null) {
                tail.next = cellAt(i).rightBlocks;
            } else {
                head = cellAt(i).rightBlocks;
            }
            tail = lastBlock(cellAt(i).rightBlocks);
            cellAt(i).rightBlocks = null;
        }

        // De-link the list and put the blocks back into the pending list
        TextBlock l;
        l = head;
        while (l != null) {
            TextBlock prev = l;
            l = l.next;
            prev.resetLinks();
            pendingBlocks.add(prev);
        }
    }

    /**
     * Walks next links to the last block; returns null for an empty list.
     */
    private TextBlock lastBlock(TextBlock l) {
        if (l == null) {
            return null;
        }
        while (l != null) {
            if (l.next == null) {
                return l;
            }
            l = l.next;
        }

        return null;
    }

    /**
     * Builds the layout tree over all regions, splitting top to bottom first. The bounds start
     * with a large minimum and a zero maximum, so the first real coordinate replaces both. Returns
     * false when layoutRange finds a group it cannot split in either direction.
     */
    protected boolean computeLayout() {

        boolean isSuccess = true;
        layoutTree.isLeaf = false;
        Bounds bbPtr = new Bounds();
        bbPtr.min = 0x40000000;
        bbPtr.max = 0x00000000;


        if (layoutRange(0, gridCells.size() - 1,
                layoutTree, true,
                bbPtr, 0) == false) {
            isSuccess = false;
        }

        bbPtr = null;
        return isSuccess;
    }

    // Splits the regions iStart..iEnd into groups that do not overlap along
    // the current direction and recurses into every group with more than one
    // region, alternating the direction.
    private boolean layoutRange(int iStart, int iEnd, LayoutNode lnPtr,
                                boolean isVertical, Bounds bbPtr, int unsplitDepth) {
        // unsplitDepth counts consecutive levels at which the whole range formed a single group.
        // At 2, neither direction separated the regions, so the layout fails.
        if (unsplitDepth == 2) {
            return false;
        }

        // Horizontal levels always sort by left. Vertical levels re-sort by top only after an
        // unsplit level, when the previous horizontal sort changed the order.
        if (!isVertical) {
            sortCellsByLeft(iStart, iEnd);
        } else if (unsplitDepth > 0) {
            sortCellsByTop(iStart, iEnd);
        }

        LayoutNode chPtr = null;
        int nodeStart = 0x40000000;
        int nodeEnd = 0;
        int boundsMin = 0x40000000;
        int boundsMax = 0;
        int iNext;
        for (int i = iStart; i <= iEnd; i = iNext) {
            iNext = i + 1;
            boolean isMerged = false;
            if (isVertical) {
                int groupEnd = cellAt(i).bottom;
                // A region joins the group when it starts at least 50 units before the group's
                // current end. For example (0, 500) and (400, 900) merge, since 400 ≤ 450, and a
                // region starting at 1000 opens a new group, since 1000 > 850.
                for (int j = i + 1; j <= iEnd && cellAt(j).top <= groupEnd - 50; j++) {
                    if (cellAt(j).bottom > groupEnd) {
                        groupEnd = cellAt(j).bottom;
                    }
                    isMerged = true;
                    iNext = j + 1;
                }
            } else {
                int groupEnd = cellAt(i).right;
                for (int j = i + 1; j <= iEnd && cellAt(j).left <= groupEnd - 50; j++) {
                    if (cellAt(j).right > groupEnd) {
                        groupEnd = cellAt(j).right;
                    }
                    isMerged = true;
                    iNext = j + 1;
                }
            }

            // Every group becomes a child node: a leaf for a single region, otherwise an inner
            // node filled by recursion in the other direction.
            LayoutNode chNodePtr = newLayoutNode();
            chNodePtr.isVertical = isVertical;

            if (iNext == i + 1 && !isMerged) {
                // leaf node
                chNodePtr.isLeaf = true;
                chNodePtr.cellIndex = i;

                // A leaf's start and end run along the split direction. nodeStart and nodeEnd
                // collect the extent across it, which becomes the parent's own start and end.
                if (isVertical) {
                    chNodePtr.start = cellAt(i).top;
                    chNodePtr.end = cellAt(i).bottom;
                    if (cellAt(i).left < nodeStart) {
                        nodeStart = cellAt(i).left;
                    }
                    if (cellAt(i).right > nodeEnd) {
                        nodeEnd = cellAt(i).right;
                    }
                } else {
                    chNodePtr.start = cellAt(i).left;
                    chNodePtr.end = cellAt(i).right;
                    if (cellAt(i).top < nodeStart) {
                        nodeStart = cellAt(i).top;
                    }
                    if (cellAt(i).bottom > nodeEnd) {
                        nodeEnd = cellAt(i).bottom;
                    }
                }
                if (chNodePtr.start < boundsMin) {
                    boundsMin = chNodePtr.start;
                }
                if (chNodePtr.end > boundsMax) {
                    boundsMax = chNodePtr.end;
                }
            } else {

                chNodePtr.isLeaf = false;

                int childMin = 0x40000000;
                int childMax = 0;
                // A group covering the whole range is not a split, so the depth counter grows; any
                // real split resets it.
                if (iStart == i && iEnd == iNext - 1) {
                    unsplitDepth++;
                } else {
                    unsplitDepth = 0;
                }
                if (layoutRange(i, iNext - 1, chNodePtr, !isVertical, bbPtr, unsplitDepth) == false) {
                    return false;
                }
                // After the recursive call, bbPtr holds the child's extent along its own split
                // direction, which is this level's cross direction.
                childMin = bbPtr.min;
                childMax = bbPtr.max;

                if (childMin < nodeStart) {
                    nodeStart = childMin;
                }

                if (childMax > nodeEnd) {
                    nodeEnd = childMax;
                }

                if (chNodePtr.start < boundsMin) {
                    boundsMin = chNodePtr.start;
                }

                if (chNodePtr.end > boundsMax) {
                    boundsMax = chNodePtr.end;
                }
            }

            if (chPtr != null) {
                chPtr.nextSibling = chNodePtr;
            } else {
                lnPtr.firstChild = chNodePtr;
            }
            chPtr = chNodePtr;
        }

        // The node's own start and end are its extent across the split. bbPtr returns the extent
        // along it to the caller.
        lnPtr.start = nodeStart;
        lnPtr.end = nodeEnd;

        bbPtr.min = boundsMin;
        bbPtr.max = boundsMax;

        return true;
    }

    private LayoutNode newLayoutNode() {
        return tokenPool.newLayoutNode();
    }

    /**
     * Selection sort over the inclusive range by left, then by top, used before splitting side by
     * side.
     */
    private void sortCellsByLeft(int iStart, int iEnd) {

        int i, j, iSmall;
        for (j = iStart; j < iEnd; j++) {
            iSmall = j;

            for (i = j + 1; i < iEnd + 1; i++) {

                if (cellAt(i).left < cellAt(iSmall).left) {
                    iSmall = i;
                } else if (cellAt(i).left == cellAt(iSmall).left) {
                    if (cellAt(i).top < cellAt(iSmall).top) {
                        iSmall = i;
                    }
                }
            }
            if (iSmall != j) {
                swapCells(j, iSmall);
            }
        }
    }

    // Moves the pending blocks that lie between or outside the top level
    // layout nodes into the overflow list.
    protected void collectOutsideBlocks() {
        // A block is outside when its center lies strictly between one top-level node's end and
        // the next node's start, above the first node (prevEnd starts at -1), or below the last
        // node. Top-level nodes carry vertical extents, so centerY is compared directly. Outside
        // blocks are pushed onto the front of overflowHead.
        int i = 0;
        while (i < pendingBlocks.size()) {
            TextBlock y = pendingBlocks.get(i);
            boolean isOutside = false;
            LayoutNode node = layoutTree.firstChild;
            int prevEnd = -1;
            for (; node != null; node = node.nextSibling) {
                if (y.centerY < node.start && y.centerY > prevEnd) {
                    isOutside = true;
                    break;
                }
                prevEnd = node.end;
            }
            if (!isOutside && y.centerY > prevEnd) {
                isOutside = true;
            }
            if (isOutside) {
                pendingBlocks.remove(i);
                y.resetLinks();
                if (overflowHead != null) {
                    y.next = overflowHead;
                    overflowHead = y;
                    continue;
                }
                if (overflowHead == null) {
                    overflowHead = y;
                }
            } else {
                i++;
            }
        }
    }

    /**
     * Hangs every pending block on the region side reported by locateBlock; side lists receive
     * blocks at their head. A block for which no side is reported is removed from pendingBlocks
     * and added to no list.
     */
    protected void placeRemainingBlocks() {
        int i = 0;
        while (i < pendingBlocks.size()) {
            TextBlock y = pendingBlocks.get(i);
            pendingBlocks.remove(i);
            Placement placement = new Placement();
            int idx = locateBlock(layoutTree, y, placement);
            if (placement.kind == BlockPlacement.dtrOnRight) {
                addRightBlock(idx, y);
                continue;
            }
            if (placement.kind == BlockPlacement.dtrOnLeft) {
                addLeftBlock(idx, y);
                continue;
            }
            if (placement.kind == BlockPlacement.dtrAboveTable) {
                addAboveBlock(idx, y);
                continue;
            }
            if (placement.kind == BlockPlacement.dtrUnderTable) {
                addBelowBlock(idx, y);
            }
        }
    }

    /**
     * Side lists are singly linked through next and grow at the front, so they end up in reverse
     * order of arrival.
     */
    private void addLeftBlock(int idx, TextBlock y) {
        if (cellAt(idx).leftBlocks != null) {
            y.next = cellAt(idx).leftBlocks;
            cellAt(idx).leftBlocks = y;
        } else {
            cellAt(idx).leftBlocks = y;
        }
    }

    private void addRightBlock(int idx, TextBlock y) {
        if (cellAt(idx).rightBlocks != null) {
            y.next = cellAt(idx).rightBlocks;
            cellAt(idx).rightBlocks = y;
        } else {
            cellAt(idx).rightBlocks = y;
        }
    }

    private void addAboveBlock(int idx, TextBlock y) {
        if (cellAt(idx).aboveBlocks != null) {
            y.next = cellAt(idx).aboveBlocks;
            cellAt(idx).aboveBlocks = y;
        } else {
            cellAt(idx).aboveBlocks = y;
        }
    }

    private void addBelowBlock(int idx, TextBlock y) {
        if (cellAt(idx).belowBlocks != null) {
            y.next = cellAt(idx).belowBlocks;
            cellAt(idx).belowBlocks = y;
        } else {
            cellAt(idx).belowBlocks = y;
        }
    }

    // Walks down the layout tree to the region next to the block and
    // reports on which side of it the block lies.
    private int locateBlock(LayoutNode parent, TextBlock y, Placement placement) {
        // At each level, where = 1 means the block lies before a child, 2 means within its span,
        // and 3 means beyond the last child, in which case the last child is used. Vertical
        // children compare centerY and horizontal children compare left.
        assert !parent.isLeaf;
        LayoutNode node = parent.firstChild;
        LayoutNode found = null;
        LayoutNode last = null;
        int where = 0;
        for (; node != null; node = node.nextSibling) {
            if (node.isVertical) {
                if (y.centerY < node.start) {
                    found = node;
                    where = 1;
                    break;
                }
                if (node.start <= y.centerY && y.centerY <= node.end) {
                    found = node;
                    where = 2;
                    break;
                }
            } else {
                if (y.getLeft() < node.start) {
                    found = node;
                    where = 1;
                    break;
                }
                if (node.start <= y.getLeft() && y.getLeft() <= node.end) {
                    found = node;
                    where = 2;
                    break;
                }
            }
            last = node;
        }
        if (found == null) {
            where = 3;
        }
        if (found == null) {
            found = last;
        }
        // At a leaf, a block before the region lies above it or on its left. A block past it lies
        // below or on its right. A block within the span is compared with the cross extent. For a
        // vertical leaf with left 3000 and a block at left 1000 and width 500, 3000 > 1150, so the
        // block goes left.
        if (found.isLeaf) {
            if (where == 1) {
                if (found.isVertical) {
                    placement.kind = BlockPlacement.dtrAboveTable;
                } else {
                    placement.kind = BlockPlacement.dtrOnLeft;
                }
            } else if (where == 3) {
                if (found.isVertical) {
                    placement.kind = BlockPlacement.dtrUnderTable;
                } else {
                    placement.kind = BlockPlacement.dtrOnRight;
                }
            } else {
                // A block inside the region in both directions gets no kind.
                int idx = found.cellIndex;
                if (found.isVertical) {
                    if (cellAt(idx).left > y.getLeft() + y.getWidth() * 0.3) {
                        placement.kind = BlockPlacement.dtrOnLeft;
                    } else if (cellAt(idx).right < y.getLeft() + y.getWidth() * 0.3) {
                        placement.kind = BlockPlacement.dtrOnRight;
                    }
                } else {
                    if (cellAt(idx).top > y.centerY) {
                        placement.kind = BlockPlacement.dtrAboveTable;
                    }
                    if (cellAt(idx).bottom < y.centerY) {
                        placement.kind = BlockPlacement.dtrUnderTable;
                    }
                }
            }
            return found.cellIndex;
        }
        return locateBlock(found, y, placement);
    }

    /**
     * Takes out pending blocks lying above the topmost wide region or below the lowest one on
     * their page. On a page without wide regions, or where both bounds coincide, all its blocks
     * are taken. The removed blocks are gridded through the buckets and appended to blockList.
     * Blocks that extractRows leaves over return to pendingBlocks. Buckets are cleared and the
     * boundary edges released at the end.
     */
    protected void extractLooseBlocks(BlockList blockList) throws Exception {
        if (gridCells.size() == 0) {
            return;
        }
        RowEdgeHolder[] topEdges = new RowEdgeHolder[columnCount];
        RowEdgeHolder[] bottomEdges = new RowEdgeHolder[columnCount];
        for (int i = 0; i < columnCount; i++) {
            topEdges[i] = new RowEdgeHolder();
            bottomEdges[i] = new RowEdgeHolder();
        }
        for (int i = 0; i < gridCells.size(); i++) {
            int width = cellAt(i).right - cellAt(i).left;
            if (width > largeRegionWidth) {
                // Each page keeps the smallest top and the largest bottom among its regions wider
                // than largeRegionWidth.
                updateBoundaryEdge(cellAt(i).top, cellAt(i).left, cellAt(i).right, width, true, topEdges[cellAt(i).page]);
                updateBoundaryEdge(cellAt(i).bottom, cellAt(i).left, cellAt(i).right, width, false, bottomEdges[cellAt(i).page]);
            }
        }
        TextBlock outside = null;
        int i = 0;
        while (i < pendingBlocks.size()) {
            TextBlock y1 = pendingBlocks.get(i);
            boolean isOutside = false;
            if (topEdges[y1.page].edge != null && bottomEdges[y1.page].edge != null) {
                if (topEdges[y1.page].edge.pos != bottomEdges[y1.page].edge.pos) {
                    // A block counts as above by its center but as below by its top, so a block
                    // straddling the bottom edge stays.
                    if (y1.centerY < topEdges[y1.page].edge.pos) {
                        isOutside = true;
                    } else if (y1.getTop() > bottomEdges[y1.page].edge.pos) {
                        isOutside = true;
                    }
                } else {
                    isOutside = true;
                }
            } else {
                isOutside = true;
            }
            if (isOutside) {
                pendingBlocks.remove(i);
                if (outside == null) {
                    outside = y1;
                    y1.next = null;
                    continue;
                }
                y1.next = outside;
                outside = y1;
                continue;
            }
            i++;
        }
        TextBlock y1 = outside;
        while (y1 != null) {
            TextBlock y2 = y1;
            y1 = y1.next;
            y2.next = null;
            y2.prev = null;
            insertBlock(y2);
        }
        // Top buckets give the rows and left buckets give the columns.
        buildGrid(columnKeyCount, rowKeyCount);
        appendBlocks(blockList, collectBlocks(blockList));
        BlockList leftover = new BlockList();
        extractRows(0, gridRowCount, leftover);
        if (leftover.head != null) {
            TextBlock y2 = leftover.head;
            while (y2 != null) {
                TextBlock y3 = y2;
                y2 = y2.next;
                y3.resetLinks();
                pendingBlocks.add(y3);
            }
        }
        clearBuckets();
        for (int k = 0; k < columnCount; k++) {
            RowEdge.release(topEdges[k].edge);
            RowEdge.release(bottomEdges[k].edge);
        }
    }

    /**
     * Cursors are left as they are; the next lookup on an empty list resets them.
     */
    private void clearBuckets() {
        columnBuckets.clear();
        rowBuckets.clear();
        rowKeyCount = 0;
        columnKeyCount = 0;
        grid.clear();
        gridRowCount = 0;
        gridColCount = 0;
    }

    // Binary search for the bucket with the given key; a new bucket is
    // inserted at its sorted place when none exists.
    private TopBucket findOrAddTopBucket(int key) {
        // Starts from the cursor left by the previous call rather than the middle. After a miss
        // the cursor is the insertion point. For keys 100, 200, 300 with cursor 2 and key 250, the
        // probes visit 300, 100 and 200, the cursor ends at 2, and the new bucket goes between 200
        // and 300.
        TopBucket bucket = null;
        if (columnKeyCount != 0) {
            if (columnKeyCursor >= columnKeyCount) {
                columnKeyCursor = columnKeyCount - 1;
            }
            int lo = 0;
            int hi = columnKeyCount - 1;
            while (lo <= hi) {
                bucket = columnBuckets.get(columnKeyCursor);
                int bucketKey = bucket.key;
                if (bucketKey == key) {
                    break;
                }
                if (bucketKey < key) {
                    lo = columnKeyCursor + 1;
                    columnKeyCursor = lo + (hi - lo) / 2;
                    continue;
                }
                if (bucketKey > key) {
                    hi = columnKeyCursor - 1;
                    columnKeyCursor = lo + (hi - lo) / 2;
                }
            }
            // lo passing hi means no bucket has the key.
            if (lo > hi) {
                bucket = tokenPool.newTopBucket();
                if (columnKeyCursor == columnKeyCount) {
                    columnBuckets.add(bucket);
                } else {
                    columnBuckets.add(columnKeyCursor, bucket);
                }
                bucket.key = key;
            }
        } else {
            columnBuckets.clear();
            columnKeyCursor = 0;
            bucket = tokenPool.newTopBucket();
            bucket.key = key;
            columnBuckets.add(bucket);
        }
        // The count is always refreshed from the list, so callers can rely on columnKeyCount after
        // every lookup.
        columnKeyCount = columnBuckets.size();
        return bucket;
    }

    /**
     * Same cursor-started binary search as findOrAddTopBucket, keyed by left. The second
     * comparison detects equality, since smaller keys were handled just before. A miss inserts a
     * new bucket at the cursor.
     */
    private LeftBucket findOrAddLeftBucket(int key) {
        LeftBucket bucket = null;
        if (rowKeyCount != 0) {
            if (rowKeyCursor >= rowKeyCount) {
                rowKeyCursor = rowKeyCount - 1;
            }
            int lo = 0;
            int hi = rowKeyCount - 1;
            while (lo <= hi) {
                bucket = rowBuckets.get(rowKeyCursor);
                if (bucket.key < key) {
                    lo = rowKeyCursor + 1;
                    rowKeyCursor = lo + (hi - lo) / 2;
                    continue;
                }
                if (bucket.key <= key) {
                    break;
                }
                hi = rowKeyCursor - 1;
                rowKeyCursor = lo + (hi - lo) / 2;
            }
            if (lo > hi) {
                bucket = tokenPool.newLeftBucket();
                bucket.key = key;
                rowBuckets.add(rowKeyCursor, bucket);
            }
        } else {
            rowBuckets.clear();
            bucket = tokenPool.newLeftBucket();
            bucket.key = key;
            rowKeyCursor = 0;
            rowBuckets.add(bucket);
        }
        rowKeyCount = rowBuckets.size();
        return bucket;
    }

    // Links the block into its top bucket (ordered by left) and into its
    // left bucket (ordered by top).
    private void insertBlock(TextBlock b) {
        // The row chain (next, prev) is ordered by left, with equal lefts placed after existing
        // blocks. The column chain (colNext, colPrev) is ordered by top, and its walk starts at
        // the bucket's tail when the tail lies above the new block. The row bucket is flagged
        // anchored as soon as one anchored block joins it.
        b.prev = null;
        b.next = null;
        b.colPrev = null;
        b.colNext = null;
        TopBucket topBucket = findOrAddTopBucket(b.getTop());
        if (topBucket.head == null) {
            topBucket.head = b;
        } else {
            TextBlock cur = topBucket.head;
            TextBlock before = null;
            for (; cur != null && cur.getLeft() < b.getLeft(); cur = cur.next) {
                before = cur;
            }
            if (before != null) {
                before.next = b;
                b.prev = before;
            } else {
                topBucket.head = b;
            }
            b.next = cur;
            if (cur != null) {
                cur.prev = b;
            }
        }
        topBucket.count++;
        if (b.getAnchor() != null) {
            topBucket.anchored = true;
        }
        LeftBucket leftBucket = findOrAddLeftBucket(b.getLeft());
        if (leftBucket.head == null) {
            leftBucket.head = b;
        } else {
            TextBlock cur = leftBucket.head;
            if (leftBucket.getTail() != null && leftBucket.getTail().getTop() < b.getTop()) {
                cur = leftBucket.getTail();
            }
            TextBlock before = null;
            for (; cur != null && cur.getTop() < b.getTop(); cur = cur.colNext) {
                before = cur;
            }
            if (before != null) {
                before.colNext = b;
                b.colPrev = before;
            } else {
                leftBucket.head = b;
            }
            b.colNext = cur;
            if (cur != null) {
                cur.colPrev = b;
            }
            leftBucket.setTail(b);
        }
        leftBucket.count++;
    }

    /**
     * Keeps one edge per page: the smallest position for tops and the largest for bottoms. The
     * first qualifying region creates the edge from the pool, and later ones only move it. For
     * regions topping at 500 and then 300, the top edge ends at 300.
     */
    private void updateBoundaryEdge(int pos, int start, int end, int width, boolean isTop, RowEdgeHolder holder) {
        if (width < largeRegionWidth) {
            return;
        }
        if (holder.edge == null) {
            RowEdge edge = newRowEdge();
            edge.pos = pos;
            edge.start = start;
            edge.end = end;
            edge.prev = null;
            edge.next = null;
            edge.nextSeg = null;
            edge.prevSeg = null;
            holder.edge = edge;
        } else {
            boolean isBetter = false;
            if (isTop) {
                if (holder.edge.pos > pos) {
                    isBetter = true;
                }
            } else if (holder.edge.pos < pos) {
                isBetter = true;
            }
            if (isBetter) {
                holder.edge.pos = pos;
                holder.edge.start = start;
                holder.edge.end = end;
            }
        }
    }

    /**
     * Builds a rowCount × colCount grid from the buckets. Row and column positions are the bucket
     * keys divided by 10, so key 12345 gives 1234. Each block becomes a text cell at its left
     * bucket's column and its top bucket's row. Empty positions get defaultCell, then
     * fillSpaceHolders stretches cells down. A row whose first block is on an earlier page than
     * the row above throws.
     */
    protected void buildGrid(int rowCount, int colCount) throws Exception {
        this.gridColCount = colCount;
        this.gridRowCount = rowCount;
        allocateColumns();
        allocateRows();
        grid.clear();
        grid.init(colCount);
        for (int i = 0; i < colCount; i++) {
            rowBuckets.get(i).index = i;
            gridColumns[i].setPos(rowBuckets.get(i).key / 10);
        }
        for (int i = 0; i < rowCount; i++) {
            columnBuckets.get(i).index = i;
            gridRows[i].pos = columnBuckets.get(i).key / 10;
        }
        for (int i = 0; i < rowCount; i++) {
            if (columnBuckets.get(i).head != null) {
                TextBlock b = columnBuckets.get(i).head;
                int row = i;
                gridRows[row].setPage(b.page);
                // Page numbers must not decrease down the rows; the check compares only with the
                // directly preceding non-empty row.
                if (row > 0 && columnBuckets.get(i - 1).head != null && gridRows[row].getPage() < gridRows[row - 1].getPage()) {
                    throw new ConversionException("Encounter Wrong Page Code");
                }
                for (; b != null; b = b.next) {
                    int col = findOrAddLeftBucket(b.columnKey).index;
                    if (col >= 0 && col < colCount) {
                        TextCell g = tokenPool.newTextCell();
                        g.setAnchor(CellAnchor.citLeftTop);
                        g.setText(b.getText());
                        g.setTextLength(b.textLength);
                        g.setTextWidth(b.textWidth / 10);
                        g.setStyle(b.getStyle());
                        g.setBlock(b);
                        g.setCellType(b.getCellType());
                        // The fill color is sampled at the block's vertical center and horizontal
                        // midpoint.
                        g.setFillColor(fillColorAt(b.centerY, (int) (b.getLeft() + b.getWidth() * 0.5)));
                        g.setAlignment(b.getAlignment());
                        g.setHeight(b.getHeight() / 10);
                        g.setWidth(b.getWidth() / 10);
                        grid.put(col, row, g);
                    }
                }
            }
        }
        for (int i = 0; i < this.gridColCount; i++) {
            for (int j = 0; j < this.gridRowCount; j++) {
                if (!grid.has(i, j)) {
                    grid.put(i, j, defaultCell);
                }
            }
        }
        fillSpaceHolders();
    }

    // Stretches each text cell downwards over the empty rows it covers
    private void fillSpaceHolders() throws Exception {
        // The first pass stores, per row, the smallest block center divided by 10 among its text
        // cells; 0 means the row has no text.
        for (int row = 0; row < gridRowCount; row++) {
            gridRows[row].minCenter = 0;
            for (int col = 0; col < gridColCount; col++) {
                if (grid.get(col, row).getText() != null) {
                    TextBlock y = grid.get(col, row).getBlock();
                    if (gridRows[row].minCenter == 0) {
                        gridRows[row].minCenter = y.centerY / 10;
                    } else if (y.centerY / 10 < gridRows[row].minCenter) {
                        gridRows[row].minCenter = y.centerY / 10;
                    }
                }
            }
        }
        for (int row = 0; row < gridRowCount; row++) {
            for (int col = 0; col < gridColCount; col++) {
                if (grid.get(col, row).getText() != null && grid.get(col, row).getCellType() != CellType.spaceHold) {
                    TextBlock y = grid.get(col, row).getBlock();
                    int span = 1;
                    // Below a real text cell, rows without text are passed over without a holder.
                    // The walk stops at a row whose smallest center lies at or below the block's
                    // bottom. For top 1000 and height 300 the bottom is 130 after scaling, so a
                    // row centered at 115 gets a holder and one at 140 stops the walk.
                    for (int r = row + 1; r < gridRowCount && grid.get(col, r).getText() == null; r++) {
                        if (gridRows[r].minCenter != 0) {
                            if (gridRows[r].minCenter >= y.getTop() / 10 + y.getHeight() / 10) {
                                break;
                            }
                            // The holder is a clone marked spaceHold with empty text, so later
                            // steps can skip it while it still reserves the slot.
                            GridCell holder = (GridCell) grid.get(col, row).clone();
                            grid.put(col, r, holder);
                            holder.setCellType(CellType.spaceHold);
                            holder.setText("");
                            holder.setTextLength(0);
                            span++;
                        }
                    }
                    // Row spans count down the covered rows; a span of 3 gives 3, 2 and 1.
                    for (int r = row; r < row + span; r++) {
                        grid.get(col, r).setRowSpan(span + row - r);
                    }
                }
            }
        }
        mergeColumnSpans();
        finishRows();
    }

    /**
     * A region with R rows and C columns gets R + 1 row lines, C + 1 column lines and R × C slots,
     * stored row by row at index r × C + c.
     */
    private void allocateRegionCells() {
        for (int i = 0; i < gridCells.size(); i++) {
            int lineCount = cellAt(i).rowCount + 1;
            cellAt(i).rowLines = new RowLine[lineCount];
            for (int j = 0; j < lineCount; j++) {
                cellAt(i).rowLines[j] = new RowLine();
            }
            int colLineCount = cellAt(i).colCount + 1;
            cellAt(i).colLines = new ColumnLine[colLineCount];
            for (int j = 0; j < colLineCount; j++) {
                cellAt(i).colLines[j] = new ColumnLine();
            }
            int slotCount = cellAt(i).colCount * cellAt(i).rowCount;
            cellAt(i).slots = new GridSlot[slotCount];
            for (int j = 0; j < slotCount; j++) {
                GridSlot slot = tokenPool.newSlot();
                cellAt(i).slots[j] = slot;
            }
        }
    }

    /**
     * The edge lists hold exactly one entry per line, since countSpans derived the counts from
     * them, and are in ascending order.
     */
    private void fillRegionLines() {
        for (int i = 0; i < gridCells.size(); i++) {
            RowLine[] rowLines = cellAt(i).rowLines;
            ColumnLine[] colLines = cellAt(i).colLines;
            RowEdge rowEdge = cellAt(i).rowEdges;
            int r = 0;
            while (rowEdge != null) {
                rowLines[r].pos = rowEdge.pos;
                rowEdge = rowEdge.next;
                r++;
            }
            ColumnEdge colEdge = cellAt(i).columnEdges;
            int c = 0;
            while (colEdge != null) {
                colLines[c].pos = colEdge.pos;
                colEdge = colEdge.next;
                c++;
            }
        }
    }

    // Finds the line nearest to pos, starting the walk at index from.
    private int findColumnLine(ColumnLine[] lines, int pos, int from, int count, boolean nearest) {
        while (true) {
            if (from >= lines.length) {
                from = lines.length - 1;
            }
            if (lines[from].pos == pos) {
                return from;
            }
            if (lines[from].pos > pos) {
                if (from > 0) {
                    if (lines[from - 1].pos > pos) {
                        from--;
                        continue;
                    }
                    if (pos - lines[from - 1].pos > lines[from].pos - pos) {
                        return from;
                    }
                    from--;
                    return from;
                }
                return from;
            }
            if (from >= count - 1) {
                return from;
            }
            if (lines[from + 1].pos >= pos) {
                break;
            }
            from++;
        }
        if (nearest) {
            if (lines[from + 1].pos - pos > pos - lines[from].pos) {
                return from;
            }
            from++;
            return from;
        }
        if (lines[from + 1].pos < pos + 50) {
            from++;
        }
        for (; from > 0 && lines[from].pos == lines[from - 1].pos; from--) {
        }
        return from;
    }

    /**
     * Same search as findColumnLine over row lines.
     */
    private int findRowLine(RowLine[] lines, int pos, int from, int count, boolean nearest) {
        while (true) {
            if (from >= lines.length) {
                from = lines.length - 1;
            }
            if (lines[from].pos == pos) {
                return from;
            }
            if (lines[from].pos > pos) {
                if (from > 0) {
                    if (lines[from - 1].pos > pos) {
                        from--;
                        continue;
                    }
                    if (pos - lines[from - 1].pos > lines[from].pos - pos) {
                        return from;
                    }
                    from--;
                    return from;
                }
                return from;
            }
            if (from >= count - 1) {
                return from;
            }
            if (lines[from + 1].pos >= pos) {
                break;
            }
            from++;
        }
        if (nearest) {
            if (lines[from + 1].pos - pos > pos - lines[from].pos) {
                return from;
            }
            from++;
            return from;
        }
        if (lines[from + 1].pos < pos + 50) {
            from++;
        }
        for (; from > 0 && lines[from].pos == lines[from - 1].pos; from--) {
        }
        return from;
    }

    /**
     * Appends source text to target. A source starting with a character below U+0100 is joined
     * with a space, except after a trailing hyphen, or when both texts hold only capital letters
     * and digits and the target has at least 10 characters and is longer than the source. So
     * "Total" + "amount" gives "Total amount", "multi-" + "line" gives "multi-line", and
     * "ABC1234567" + "89" gives "ABC123456789". Other sources are joined directly. An empty source
     * changes nothing.
     */
    private void appendText(TextBlock target, TextBlock source) {
        if (source.getText() != null && source.getText().length() > 0) {
            if (target.getText() != null) {
                if (source.getText().charAt(0) < '\u0100') {
                    boolean isCode = false;
                    boolean hasOther = false;
                    for (int i = 0; i < target.getText().length(); i++) {
                        char charAt = target.getText().charAt(i);
                        if ((charAt < 'A' || charAt > 'Z') && (charAt < '0' || charAt > '9')) {
                            hasOther = true;
                            break;
                        }
                    }
                    if (!hasOther) {
                        for (int i = 0; i < source.getText().length(); i++) {
                            char charAt = source.getText().charAt(i);
                            if ((charAt < 'A' || charAt > 'Z') && (charAt < '0' || charAt > '9')) {
                                hasOther = true;
                                break;
                            }
                        }
                    }
                    // long upper case codes continue without a space
                    if (!hasOther && target.getText().length() >= 10 && source.getText().length() < target.getText().length()) {
                        isCode = true;
                    }
                    if (!isCode && !target.getText().endsWith("-")) {
                        target.setText(target.getText() + " " + source.getText());
                        return;
                    }
                    target.setText(target.getText() + source.getText());
                    return;
                }
                target.setText(target.getText() + source.getText());
            } else {
                target.setText(source.getText());
            }
        }
    }

    // Joins anchored follow-up blocks that fall into the same slot row
    private void mergeBlocksInSlots(TextBlock y, TableRegion o) {
        // A block merges into the current target when it falls in the same slot row and is
        // anchored to the target or to the block merged just before, which follows a chain of
        // continuation lines. Merged blocks are unlinked from the list. slotKey reads the slot
        // spans, so span marking must already be done.
        if (y == null) {
            return;
        }
        TextBlock cur = y.next;
        TextBlock target = y;
        TextBlock merged = null;
        while (cur != null) {
            long targetKey = slotKey(target, o);
            long curKey = slotKey(cur, o);
            if (SlotKey.rowOf(targetKey) == SlotKey.rowOf(curKey)
                    && (cur.getAnchor() == target || (cur.getAnchor() == merged && merged != null))) {
                appendText(target, cur);
                target.next = cur.next;
                TextBlock after = cur.next;
                merged = cur;
                cur = after;
                continue;
            }
            merged = null;
            target = cur;
            cur = cur.next;
        }
    }

    private long slotKey(TextBlock y, TableRegion o) {
        int row = o.rowCount;
        for (int i = 0; i < o.rowCount + 1; i++) {
            if (o.rowLines[i].pos > y.centerY) {
                row = i - 1;
                break;
            }
        }
        int colByCenter = o.colCount;
        for (int i = 0; i < o.colCount + 1; i++) {
            if (o.colLines[i].pos > y.getLeft() + y.getWidth() * 0.4) {
                colByCenter = i - 1;
                break;
            }
        }
        int colByLeft = o.colCount;
        for (int i = 0; i < o.colCount + 1; i++) {
            if (o.colLines[i].pos > y.getLeft()) {
                colByLeft = i - 1;
                break;
            }
        }
        int colByRight = o.colCount;
        for (int i = 0; i < o.colCount + 1; i++) {
            if (o.colLines[i].pos > y.right) {
                colByRight = i - 1;
                break;
            }
        }
        int col;
        if (colByCenter - colByLeft == 0) {
            col = colByCenter;
        } else if (colByLeft >= 0) {
            if ((y.getLeft() - o.colLines[colByLeft].pos > o.colLines[colByLeft + 1].pos - y.getLeft()
                    && o.colLines[colByLeft + 1].pos - y.getLeft() < 50) || colByRight > colByCenter) {
                col = colByCenter;
            } else {
                col = colByLeft;
            }
        } else {
            col = colByCenter;
        }
        // Rows are clamped into the region; a column index below 0 becomes 0.
        if (row < 0) {
            row = 0;
        }
        if (row >= o.rowCount) {
            row = o.rowCount - 1;
        }
        if (col < 0) {
            col = 0;
        }
        int keyRow = row;
        int keyCol = col;
        GridSlot[] hs = o.slots;
        // Slots covered by a span store their anchor's row and column in rowSpan and colSpan, so
        // blocks in them are keyed to the anchor slot.
        if (hs[row * o.colCount + col].anchor == CellAnchor.citNonLeftTop) {
            keyRow = hs[row * o.colCount + col].rowSpan;
            keyCol = hs[row * o.colCount + col].colSpan;
        }
        return SlotKey.pack(keyRow, keyCol);
    }

    /**
     * Detaches each block and appends it to its slot's list, so blocks keep their order within a
     * slot.
     */
    private void distributeBlocks(TextBlock l, TableRegion o) {
        GridSlot[] hs = o.slots;
        TextBlock next;
        for (; l != null; l = next) {
            next = l.next;
            l.next = null;
            long key = slotKey(l, o);
            int row = SlotKey.rowOf(key);
            int col = SlotKey.colOf(key);
            if (hs[row * o.colCount + col].blocks == null) {
                hs[row * o.colCount + col].blocks = l;
            } else {
                TextBlock tail;
                for (tail = hs[row * o.colCount + col].blocks; tail.next != null; tail = tail.next) {
                }
                tail.next = l;
            }
        }
    }

    /**
     * Returns the color of the first rule box that strictly contains the point. Boxes are kept
     * newest first, so the latest of overlapping boxes wins. Without a match it returns the
     * writer's no-color value.
     */
    private int fillColorAt(int y, int x) {
        for (RuleBox u = ruleBoxes.head; u != null; u = u.next) {
            if (x > u.left && x < u.right && y > u.top && y < u.bottom) {
                return u.ruleId;
            }
        }
        return writer.noColor();
    }

    /**
     * Turns each region's edges into a slot grid with spans. Slots are first marked by the column
     * edge to their right, and marks are then copied downwards where a row edge has a gap. Equal
     * marks become one spanned cell. Blocks are then merged and sorted into slots, and slots get
     * fill colors. Crowded slots are split afterwards. Above and below text is placed before left
     * and right text, because side placement reads the rowTotal and lastCol they leave.
     */
    protected void buildRegionGrids() throws Exception {
        allocateRegionCells();
        fillRegionLines();
        ArrayList<Integer> crowded = new ArrayList<Integer>();
        for (int regionIdx = 0; regionIdx < gridCells.size(); regionIdx++) {
            TableRegion o = cellAt(regionIdx);
            GridSlot[] hs = cellAt(regionIdx).slots;
            // The leftmost edge is skipped, because each run of slots is marked by the edge that
            // closes it on the right.
            ColumnEdge colEdge = o.columnEdges.next;
            int lastRow = 0;
            int col = 0;
            int stride = o.colCount;
            int rowLineCount = o.rowCount + 1;
            int colLineCount = o.colCount + 1;
            // Marks start above 0, so 0 still means a slot not yet marked.
            int marker = rowLineCount + 1;
            // mark the slots left of every column edge segment
            for (; colEdge != null; colEdge = colEdge.next) {
                for (ColumnEdge seg = colEdge; seg != null; seg = seg.nextSeg) {
                    // Segments are ordered by start, so each search begins one line past the last
                    // row found.
                    int from = (lastRow + 1) % rowLineCount;
                    int startRow = findRowLine(o.rowLines, seg.start, from, rowLineCount, true);
                    lastRow = findRowLine(o.rowLines, seg.end, startRow + 1, rowLineCount, true);
                    for (int r = startRow; r < lastRow; r++) {
                        // Marking runs left from the edge's column and stops at an already marked
                        // slot, so a run closed by an earlier edge keeps its own mark.
                        for (int c = col; c >= 0 && hs[r * stride + c].rowSpan == 0; c--) {
                            hs[r * stride + c].rowSpan = marker;
                        }
                        marker++;
                    }
                }
                col++;
            }
            int lastCol = 0;
            RowEdge rowEdge = cellAt(regionIdx).rowEdges.next;
            int row = 0;
            // copy marks downwards where no row edge separates the slots
            while (rowEdge != null) {
                // A row edge separates the slot row above it from the one below. Columns its
                // segments do not cover take the mark from above, joining the two slots. For a 2 ×
                // 2 region whose middle row edge covers only column 0, column 1's lower slot takes
                // the upper slot's mark and becomes part of a two-row span.
                int gapStart = 0;
                int curRow = row;
                for (RowEdge seg = rowEdge; seg != null; seg = seg.nextSeg) {
                    int from = (lastCol + 1) % colLineCount;
                    int startCol = findColumnLine(o.colLines, seg.start, from, colLineCount, true);
                    lastCol = findColumnLine(o.colLines, seg.end, startCol + 1, colLineCount, true);
                    for (int c = gapStart; c < startCol; c++) {
                        // The last row edge is the region's bottom border and has no slot row
                        // below it.
                        if (rowEdge.next != null) {
                            hs[(curRow + 1) * stride + c].rowSpan = hs[curRow * stride + c].rowSpan;
                        }
                    }
                    gapStart = lastCol;
                }
                if (gapStart < colLineCount - 1) {
                    for (int c = gapStart; c < colLineCount - 1; c++) {
                        if (rowEdge.next != null) {
                            hs[(curRow + 1) * stride + c].rowSpan = hs[curRow * stride + c].rowSpan;
                        }
                    }
                }
                rowEdge = rowEdge.next;
                row++;
            }
            // turn equal marks into spanned slots
            for (int r = 0; r < o.rowCount; r++) {
                for (int c = 0; c < o.colCount; c++) {
                    // An uninitialised slot starts a span. Its width comes from the run of equal
                    // marks along its row and its height from the run down its column. Covered
                    // slots store the anchor's row and column in rowSpan and colSpan.
                    if (hs[r * stride + c].anchor == CellAnchor.citNotInit) {
                        int mark = hs[r * stride + c].rowSpan;
                        int cEnd;
                        for (cEnd = c; cEnd < o.colCount && hs[r * stride + cEnd].rowSpan == mark; cEnd++) {
                        }
                        int rEnd;
                        for (rEnd = r; rEnd < o.rowCount && hs[rEnd * stride + c].rowSpan == mark; rEnd++) {
                        }
                        if (rEnd == r + 1 && cEnd == c + 1) {
                            hs[r * stride + c].anchor = CellAnchor.citStandAlone;
                            hs[r * stride + c].rowSpan = 1;
                            hs[r * stride + c].colSpan = 1;
                        } else {
                            for (int rr = r; rr < rEnd; rr++) {
                                for (int cc = c; cc < cEnd; cc++) {
                                    hs[rr * stride + cc].anchor = CellAnchor.citNonLeftTop;
                                    hs[rr * stride + cc].rowSpan = r;
                                    hs[rr * stride + cc].colSpan = c;
                                }
                            }
                            hs[r * stride + c].anchor = CellAnchor.citLeftTop;
                            hs[r * stride + c].rowSpan = rEnd - r;
                            hs[r * stride + c].colSpan = cEnd - c;
                        }
                    }
                }
            }
            // Continuation lines are merged before the blocks are distributed, so each slot
            // receives one joined block.
            mergeBlocksInSlots(o.blocks, o);
            distributeBlocks(o.blocks, o);
            // The column count before any splitting is kept; arrangeRegions uses it to pick the
            // widest region.
            o.origColCount = o.colCount;
            boolean isCrowded = false;
            for (int r = 0; r < o.rowCount; r++) {
                for (int c = 0; c < o.colCount; c++) {
                    if (hs[r * stride + c].blocks != null && hs[r * stride + c].blocks.next != null) {
                        isCrowded = true;
                    }
                }
            }
            if (isCrowded) {
                crowded.add(Integer.valueOf(regionIdx));
            }
            o.blocks = null;
            o.blocksTail = null;
            for (int r = 0; r < o.rowCount; r++) {
                for (int c = 0; c < o.colCount; c++) {
                    // Each slot takes the fill of the rule box under its midpoint, or no color
                    // when no rule boxes exist.
                    hs[r * o.colCount + c].fillColor = writer.noColor();
                    if (ruleBoxes.head != null) {
                        int midX = (o.colLines[c + 1].pos + o.colLines[c].pos) / 2;
                        int midY = (o.rowLines[r + 1].pos + o.rowLines[r].pos) / 2;
                        hs[r * o.colCount + c].fillColor = fillColorAt(midY, midX);
                    }
                }
            }
        }
        // Crowded slots are split only after every region has its grid.
        if (crowded.size() > 0) {
            for (Integer regionIdx : crowded) {
                splitCrowdedSlots(regionIdx.intValue());
            }
            crowded.clear();
        }
        // firstCol and lastCol will widen to take in side text, and rowTotal grows with mapped
        // side rows.
        for (int regionIdx = 0; regionIdx < gridCells.size(); regionIdx++) {
            TableRegion o = cellAt(regionIdx);
            o.lastCol = o.colCount - 1;
            o.firstCol = 0;
            o.rowTotal = o.rowCount;
        }
        placeVerticalBlocks();
        for (int regionIdx = 0; regionIdx < gridCells.size(); regionIdx++) {
            TableRegion o = cellAt(regionIdx);
            TextBlock[] sides = new TextBlock[2];
            sides[0] = o.leftBlocks;
            sides[1] = o.rightBlocks;
            for (int side = 0; side < 2; side++) {
                TextBlock y = sides[side];
                if (y != null) {
                    // Each side list is loaded into freshly cleared buckets so it can be gridded
                    // on its own.
                    clearBuckets();
                    while (y != null) {
                        TextBlock y1 = y;
                        y = y.next;
                        y1.next = null;
                        insertBlock(y1);
                    }
                    if (side == 0) {
                        o.leftBlocks = null;
                    } else {
                        o.rightBlocks = null;
                    }
                    BlockPlacement placement = BlockPlacement.dtrOnRight;
                    if (side == 0) {
                        placement = BlockPlacement.dtrOnLeft;
                    }
                    placeSideBlocks(regionIdx, placement);
                }
            }
        }
    }

    // Maps every non-empty grid row to a row of the region
    private int mapRowsToRegion(int regionIdx, int rowTotal, HashMap<Integer, Integer> map) {
        // Maps each grid row with cells to a region row. Mapped rows start at the grid index and
        // strictly increase. Rows lying within the region, with 50 units of slack above its top,
        // are raised to the region line under them. When that line lies more than 35 below the
        // row, the line above is used. Returns rowTotal grown to cover every mapped row.
        assert rowKeyCount > 0;
        assert columnKeyCount > 0;
        TableRegion o = cellAt(regionIdx);
        int lastMapped = -1;
        int line = 0;
        for (int row = 0; row < gridRowCount; row++) {
            if (gridRows[row].getCount() > 0) {
                int mapped = row;
                if (lastMapped >= mapped) {
                    mapped = lastMapped + 1;
                }
                if (gridRows[row].pos * 10 + 50 >= o.top && gridRows[row].pos * 10 < o.bottom) {
                    line = findRowLine(o.rowLines, gridRows[row].pos * 10, line, o.rowCount + 1, false);
                    if (o.rowLines[line].pos > gridRows[row].pos * 10 + 35 && line > 0) {
                        line--;
                    }
                    if (line > mapped) {
                        mapped = line;
                    }
                }
                lastMapped = mapped;
                if (rowTotal < mapped + 1) {
                    rowTotal = mapped + 1;
                }
                map.put(row, mapped);
            }
        }
        return rowTotal;
    }

    /**
     * Grids the side blocks already in the buckets and places them beside the region. Left blocks
     * get negative columns, so with mappedColCount 2 column 0 becomes -2 and firstCol becomes -2.
     * Right blocks start after lastCol, so with lastCol 4 column 1 becomes 6 and lastCol becomes
     * 6. Each placed block leaves the buckets and rejoins the region's side list with row, column
     * and spans set.
     */
    private void placeSideBlocks(int regionIdx, BlockPlacement placement) throws Exception {
        TableRegion o = cellAt(regionIdx);
        alignRowKeys();
        computeRowSpans();
        buildGrid(columnKeyCount, rowKeyCount);
        assignColumns(true);
        HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
        int rowTotal = mapRowsToRegion(regionIdx, gridRowCount, map);
        int firstRightCol = o.lastCol + 1;
        for (int row = 0; row < gridRowCount; row++) {
            for (int col = 0; col < gridColCount; col++) {
                GridCell cell = grid.get(col, row);
                if (cell.getTextLength() > 0 && cell.getBlock() != null && cell.getCellType() != CellType.spaceHold && cell.getColumn() >= 0) {
                    TextBlock y = cell.getBlock();
                    y.rowIndex = map.get(row);
                    if (placement == BlockPlacement.dtrOnLeft) {
                        y.colIndex = cell.getColumn() - mappedColCount;
                    } else if (placement == BlockPlacement.dtrOnRight) {
                        y.colIndex = cell.getColumn() + firstRightCol;
                    }
                    y.colSpan = cell.getColSpan();
                    y.rowSpan = cell.getRowSpan();
                    removeBlock(y);
                    y.next = null;
                    if (placement == BlockPlacement.dtrOnRight) {
                        addRightBlock(regionIdx, y);
                    } else if (placement == BlockPlacement.dtrOnLeft) {
                        addLeftBlock(regionIdx, y);
                    }
                }
            }
        }
        map.clear();
        if (rowTotal > o.rowTotal) {
            o.rowTotal = rowTotal;
        }
        if (placement == BlockPlacement.dtrOnRight) {
            if (o.lastCol < firstRightCol - 1 + mappedColCount) {
                o.lastCol = firstRightCol - 1 + mappedColCount;
            }
        } else {
            int first = 0 - mappedColCount;
            if (o.firstCol > first) {
                o.firstCol = first;
            }
        }
    }

    /**
     * Grids each region's above and below text and aligns its columns with the region's column
     * lines. Above rows get negative indices counted back from the region's first row, so two rows
     * become -2 and -1. Below rows follow the region, so with rowTotal 5 they become 5 and 6.
     * aboveRows, belowRows and lastCol widen to cover them.
     */
    private void placeVerticalBlocks() throws Exception {
        for (int regionIdx = 0; regionIdx < gridCells.size(); regionIdx++) {
            TableRegion o = cellAt(regionIdx);
            TextBlock[] sides = new TextBlock[2];
            sides[0] = o.aboveBlocks;
            sides[1] = o.belowBlocks;
            for (int side = 0; side < 2; side++) {
                TextBlock y = sides[side];
                if (y != null) {
                    clearBuckets();
                    while (y != null) {
                        TextBlock y1 = y;
                        y = y.next;
                        y1.next = null;
                        insertBlock(y1);
                    }
                    boolean isAbove = side == 0;
                    if (isAbove) {
                        o.aboveBlocks = null;
                    } else {
                        o.belowBlocks = null;
                    }
                    alignRowKeys();
                    computeRowSpans();
                    buildGrid(columnKeyCount, rowKeyCount);
                    assignColumns(true);
                    mapColumnsToRegion(regionIdx, 0);
                    int rowBase = this.gridRowCount;
                    if (isAbove) {
                        if (this.gridRowCount > o.aboveRows) {
                            o.aboveRows = this.gridRowCount;
                        }
                    } else {
                        rowBase = -o.rowTotal;
                        if (this.gridRowCount > o.belowRows) {
                            o.belowRows = this.gridRowCount;
                        }
                    }
                    for (int row = 0; row < this.gridRowCount; row++) {
                        for (int col = 0; col < gridColCount; col++) {
                            GridCell cell = grid.get(col, row);
                            if (cell.getTextLength() > 0 && cell.getBlock() != null && cell.getCellType() != CellType.spaceHold
                                    && cell.getColumn() >= 0) {
                                TextBlock y1 = cell.getBlock();
                                y1.colIndex = cell.getColumn();
                                y1.colSpan = cell.getColSpan();
                                y1.rowSpan = cell.getRowSpan();
                                removeBlock(y1);
                                y1.next = null;
                                y1.rowIndex = row - rowBase;
                                if (y1.colIndex > o.lastCol) {
                                    o.lastCol = y1.colIndex;
                                }
                                if (isAbove) {
                                    addAboveBlock(regionIdx, y1);
                                } else {
                                    addBelowBlock(regionIdx, y1);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Maps the grid columns onto the column lines of the region
    private void mapColumnsToRegion(int regionIdx, int colBase) throws Exception {
        // Columns that have a mapped index keep strictly increasing indices. Those lying over the
        // region, with 50 units of slack, are raised to the region line under them plus colBase.
        // mappedColCount is only ever raised here. Text cells then take their mapped column. A
        // real cell reaching a later column line through its indent widens to that column, capped
        // before the next mapped column, but only when the span reaches 3.
        assert rowKeyCount > 0;
        assert columnKeyCount > 0;
        TableRegion o = cellAt(regionIdx);
        HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
        int lastMapped = -1;
        int line = 0;
        for (int col = 0; col < gridColCount; col++) {
            if (gridColumns[col].getMappedIndex() >= 0) {
                int key = gridColumns[col].getMappedIndex();
                if (lastMapped >= gridColumns[col].getMappedIndex()) {
                    gridColumns[col].setMappedIndex(lastMapped + 1);
                }
                if (gridColumns[col].getPos() * 10 + 50 >= o.left && gridColumns[col].getPos() * 10 < o.right) {
                    line = findColumnLine(o.colLines, gridColumns[col].getPos() * 10, line, o.colCount + 1, false);
                    int mapped = line + colBase;
                    if (mapped > gridColumns[col].getMappedIndex()) {
                        gridColumns[col].setMappedIndex(mapped);
                    }
                }
                lastMapped = gridColumns[col].getMappedIndex();
                if (mappedColCount < gridColumns[col].getMappedIndex() + 1) {
                    mappedColCount = gridColumns[col].getMappedIndex() + 1;
                }
                map.put(key, gridColumns[col].getMappedIndex());
            }
        }
        for (int row = 0; row < gridRowCount; row++) {
            for (int col = 0; col < gridColCount; col++) {
                GridCell cell = grid.get(col, row);
                if (cell.getTextLength() > 0 && cell.getBlock() != null && cell.getColumn() >= 0) {
                    int oldCol = cell.getColumn();
                    cell.setColumn(map.get(oldCol).intValue());
                    if (cell.getCellType() != CellType.spaceHold) {
                        line = findColumnLine(o.colLines, (gridColumns[col].getPos() + cell.getIndent()) * 10, line, o.colCount + 1, false);
                        int endCol = line + colBase;
                        if (endCol - cell.getColumn() + 1 > cell.getColSpan()) {
                            Integer nextMapped = map.get(oldCol + cell.getColSpan());
                            if (nextMapped != null && endCol >= nextMapped.intValue()) {
                                endCol = nextMapped.intValue() - 1;
                            }
                            int span = endCol - cell.getColumn() + 1;
                            if (span >= 3) {
                                cell.setColSpan(span);
                            }
                        }
                    }
                }
            }
        }
        map.clear();
    }

    // Lays out the blocks of slots holding more than one block as a sub grid
    // and widens the region's rows and columns to make room for it.
    private void splitCrowdedSlots(int regionIdx) throws Exception {
        // Each crowded slot's blocks are laid out as a small grid of their own. If that grid needs
        // more rows or columns than the slot spans, growSpans books extra rows or columns for the
        // span. The region is then rebuilt with the extra lines. Added row lines divide the
        // original row evenly, so 1000–1600 with two extra rows gives lines at 1000, 1200 and
        // 1400. Added column lines repeat the original position. Spans are widened to match, and
        // spreadSlotBlocks puts the blocks into place.
        TableRegion o = cellAt(regionIdx);
        GridSlot[] hs = o.slots;
        int[] extraCols = new int[o.colCount];
        int[] colStarts = new int[o.colCount];
        int[] extraRows = new int[o.rowCount];
        int[] rowStarts = new int[o.rowCount];
        for (int r = 0; r < o.rowCount; r++) {
            for (int c = 0; c < o.colCount; c++) {
                if (hs[r * o.colCount + c].blocks != null) {
                    TextBlock l = hs[r * o.colCount + c].blocks;
                    if (l.next != null) {
                        clearBuckets();
                        while (l != null) {
                            TextBlock y = l;
                            l = l.next;
                            y.next = null;
                            insertBlock(y);
                        }
                        hs[r * o.colCount + c].blocks = null;
                        alignRowKeys();
                        computeRowSpans();
                        buildGrid(columnKeyCount, rowKeyCount);
                        assignColumns(true);
                        int subCols = 0;
                        int subRows = 0;
                        for (int row = 0; row < gridRowCount; row++) {
                            for (int col = 0; col < gridColCount; col++) {
                                GridCell cell = grid.get(col, row);
                                TextBlock y = cell.getBlock();
                                if (y != null && cell.getCellType() != CellType.spaceHold) {
                                    y.rowIndex = row;
                                    y.colIndex = cell.getColumn();
                                    y.colSpan = cell.getColSpan();
                                    y.rowSpan = cell.getRowSpan();
                                    if (cell.getColumn() + 1 > subCols) {
                                        subCols = cell.getColumn() + 1;
                                    }
                                    if (row + 1 > subRows) {
                                        subRows = row + 1;
                                    }
                                    y.next = null;
                                    // The sub-grid's blocks go back into the slot in grid order,
                                    // each carrying its sub-row and sub-column.
                                    if (hs[r * o.colCount + c].blocks == null) {
                                        hs[r * o.colCount + c].blocks = y;
                                    } else {
                                        TextBlock tail;
                                        for (tail = hs[r * o.colCount + c].blocks; tail.next != null; tail = tail.next) {
                                        }
                                        tail.next = y;
                                    }
                                }
                            }
                        }
                        if (subCols > 1) {
                            growSpans(extraCols, c, hs[r * o.colCount + c].colSpan, subCols);
                        }
                        if (subRows > 1) {
                            growSpans(extraRows, r, hs[r * o.colCount + c].rowSpan, subRows);
                        }
                    }
                }
            }
        }
        int newColCount = o.colCount;
        for (int c = 0; c < o.colCount; c++) {
            newColCount += extraCols[c];
        }
        int newRowCount = o.rowCount;
        for (int r = 0; r < o.rowCount; r++) {
            newRowCount += extraRows[r];
        }
        if (newColCount > o.colCount || newRowCount > o.rowCount) {
            GridSlot[] newSlots = new GridSlot[newRowCount * newColCount];
            RowLine[] newRowLines = null;
            if (newRowCount > o.rowCount) {
                newRowLines = new RowLine[newRowCount + 1];
                for (int i = 0; i < newRowCount + 1; i++) {
                    newRowLines[i] = new RowLine();
                }
                int at = 0;
                for (int r = 0; r < o.rowCount; r++) {
                    for (int k = 0; k < extraRows[r] + 1; k++) {
                        newRowLines[at + k].pos = o.rowLines[r].pos + (o.rowLines[r + 1].pos - o.rowLines[r].pos) / (extraRows[r] + 1) * k;
                    }
                    at += extraRows[r] + 1;
                }
                newRowLines[at].pos = o.rowLines[o.rowCount].pos;
            }
            ColumnLine[] newColLines = null;
            if (newColCount > o.colCount) {
                newColLines = new ColumnLine[newColCount + 1];
                for (int i = 0; i < newColCount + 1; i++) {
                    newColLines[i] = new ColumnLine();
                }
                int at = 0;
                for (int c = 0; c < o.colCount; c++) {
                    for (int k = 0; k < extraCols[c] + 1; k++) {
                        newColLines[at + k].pos = o.colLines[c].pos;
                    }
                    at += extraCols[c] + 1;
                }
                newColLines[at].pos = o.colLines[o.colCount].pos;
            }
            int at = 0;
            for (int r = 0; r < o.rowCount; r++) {
                rowStarts[r] = at;
                at += extraRows[r] + 1;
            }
            int colAt = 0;
            for (int c = 0; c < o.colCount; c++) {
                colStarts[c] = colAt;
                colAt += extraCols[c] + 1;
            }
            for (int r = 0; r < o.rowCount; r++) {
                int newRow = rowStarts[r];
                for (int c = 0; c < o.colCount; c++) {
                    int newCol = colStarts[c];
                    // Each old slot moves to the first new row and column of its group; grid
                    // positions no span covers stay null, and buildExcelPages skips them.
                    newSlots[newRow * newColCount + newCol] = hs[r * o.colCount + c];
                    GridSlot slot = newSlots[newRow * newColCount + newCol];
                    if (slot.anchor == CellAnchor.citLeftTop
                            || slot.anchor == CellAnchor.citStandAlone) {
                        int rowSpan = slot.rowSpan;
                        for (int k = r; k < r + slot.rowSpan; k++) {
                            rowSpan += extraRows[k];
                        }
                        int colSpan = slot.colSpan;
                        for (int k = c; k < c + slot.colSpan; k++) {
                            colSpan += extraCols[k];
                        }
                        for (int rr = newRow; rr < newRow + rowSpan; rr++) {
                            for (int cc = newCol; cc < newCol + colSpan; cc++) {
                                if (rr == newRow && cc == newCol) {
                                    if (rowSpan == 1 && colSpan == 1) {
                                        slot.anchor = CellAnchor.citStandAlone;
                                    } else {
                                        slot.anchor = CellAnchor.citLeftTop;
                                    }
                                } else {
                                    if (newSlots[rr * newColCount + cc] == null) {
                                        newSlots[rr * newColCount + cc] = tokenPool.newSlot();
                                    }
                                    newSlots[rr * newColCount + cc].anchor = CellAnchor.citNonLeftTop;
                                    newSlots[rr * newColCount + cc].rowSpan = newRow;
                                    newSlots[rr * newColCount + cc].colSpan = newCol;
                                    // Slots newly covered by a span take the anchor's fill color.
                                    newSlots[rr * newColCount + cc].fillColor = slot.fillColor;
                                }
                            }
                        }
                        slot.rowSpan = rowSpan;
                        slot.colSpan = colSpan;
                    }
                }
            }
            if (newColLines != null) {
                o.colLines = newColLines;
            }
            if (newRowLines != null) {
                o.rowLines = newRowLines;
            }
            o.slots = newSlots;
            o.rowCount = newRowCount;
            o.colCount = newColCount;
        }
        spreadSlotBlocks(regionIdx);
    }

    // Moves the blocks of a crowded slot into the slots of its span
    private void spreadSlotBlocks(int regionIdx) {
        // Each span holding several blocks is dissolved into single slots. When the span has more
        // rows than the sub-grid, each sub-row is matched to the region row under its tops,
        // strictly increasing and inside the span. If any match fails, sub-rows are placed by
        // direct offset. When the span has more columns, sub-columns move right to the column line
        // under their blocks, without passing the span end or the next sub-column.
        TableRegion o = cellAt(regionIdx);
        GridSlot[] hs = o.slots;
        for (int r = 0; r < o.rowCount; r++) {
            for (int c = 0; c < o.colCount; c++) {
                if (hs[r * o.colCount + c] != null && hs[r * o.colCount + c].blocks != null && hs[r * o.colCount + c].blocks.next != null) {
                    int rowSpan = hs[r * o.colCount + c].rowSpan;
                    int colSpan = hs[r * o.colCount + c].colSpan;
                    for (int rr = r; rr < rowSpan + r; rr++) {
                        for (int cc = c; cc < colSpan + c; cc++) {
                            hs[rr * o.colCount + cc].anchor = CellAnchor.citLeftTop;
                            hs[rr * o.colCount + cc].rowSpan = 1;
                            hs[rr * o.colCount + cc].colSpan = 1;
                        }
                    }
                    TextBlock l = hs[r * o.colCount + c].blocks;
                    int subRows = 1;
                    int subCols = 1;
                    if (rowSpan > 1 || colSpan > 1) {
                        for (; l != null; l = l.next) {
                            if (l.rowIndex + 1 > subRows) {
                                subRows = l.rowIndex + 1;
                            }
                            if (l.colIndex + 1 > subCols) {
                                subCols = l.colIndex + 1;
                            }
                        }
                    }
                    boolean isMapped = false;
                    if (rowSpan > 1 && subRows < rowSpan) {
                        int[] rowTops = new int[subRows];
                        for (int k = 0; k < subRows; k++) {
                            rowTops[k] = -1;
                        }
                        for (TextBlock l1 = hs[r * o.colCount + c].blocks; l1 != null; l1 = l1.next) {
                            if (rowTops[l1.rowIndex] == -1) {
                                rowTops[l1.rowIndex] = l1.getTop() / 10;
                            } else {
                                // The stored top moves halfway to each new top, so 100, 120 and
                                // 140 give 110 and then 125.
                                rowTops[l1.rowIndex] = (rowTops[l1.rowIndex] + l1.getTop() / 10) / 2;
                            }
                        }
                        int[] targetRows = new int[subRows];
                        for (int k = 0; k < subRows; k++) {
                            targetRows[k] = -1;
                        }
                        isMapped = true;
                        int lastTarget = -1;
                        for (int k = 0; k < subRows; k++) {
                            int top = rowTops[k];
                            int target = findRowLine(o.rowLines, top * 10, 0, o.rowCount + 1, true);
                            // A line more than 35 below the row's top belongs to the next row, so
                            // the previous line is used.
                            if (o.rowLines[target].pos > top * 10 + 35) {
                                target--;
                            }
                            if (target <= lastTarget) {
                                target = lastTarget + 1;
                            }
                            if (target < r || target >= r + rowSpan) {
                                isMapped = false;
                                break;
                            }
                            if (targetRows[k] != -1) {
                                isMapped = false;
                                break;
                            }
                            targetRows[k] = target;
                            lastTarget = target;
                        }
                        if (isMapped) {
                            TextBlock l1 = hs[r * o.colCount + c].blocks;
                            hs[r * o.colCount + c].blocks = null;
                            TextBlock next;
                            for (; l1 != null; l1 = next) {
                                next = l1.next;
                                l1.next = null;
                                hs[targetRows[l1.rowIndex] * o.colCount + (c + l1.colIndex)].blocks = l1;
                            }
                        }
                    }
                    if (!isMapped) {
                        TextBlock l1 = hs[r * o.colCount + c].blocks;
                        hs[r * o.colCount + c].blocks = null;
                        TextBlock next;
                        for (; l1 != null; l1 = next) {
                            next = l1.next;
                            l1.next = null;
                            // Direct placement relies on growSpans having made the span at least
                            // as large as the sub-grid.
                            hs[(r + l1.rowIndex) * o.colCount + (c + l1.colIndex)].blocks = l1;
                        }
                    }
                    if (colSpan > 1 && subCols < colSpan) {
                        int[] colLefts = new int[subCols];
                        int[] targetCols = new int[subCols];
                        for (int k = 0; k < subCols; k++) {
                            targetCols[k] = -1;
                        }
                        for (int k = subCols - 1; k >= 0; k--) {
                            int col = k + c;
                            int sum = 0;
                            int count = 0;
                            for (int rr = r; rr < r + rowSpan; rr++) {
                                TextBlock l1 = hs[rr * o.colCount + col].blocks;
                                if (l1 != null) {
                                    // A column's probe is its blocks' left plus a fifth of their
                                    // text width, averaged over the span's rows.
                                    sum = (int) (sum + (l1.getLeft() + l1.textWidth * 0.2));
                                    count++;
                                }
                            }
                            if (sum == 0) {
                                colLefts[k] = 0;
                            } else {
                                colLefts[k] = sum / count;
                            }
                        }
                        int limit = c + colSpan;
                        // Targets are chosen from the rightmost sub-column leftwards, and limit
                        // keeps each one left of the target chosen before it.
                        for (int k = subCols - 1; k >= 0; k--) {
                            int left = colLefts[k];
                            int target = findColumnLine(o.colLines, left, 0, o.colCount + 1, true);
                            if (target > k + c) {
                                if (target >= limit) {
                                    target = limit - 1;
                                }
                                targetCols[k] = target;
                                limit = target;
                            }
                        }
                        for (int k = subCols - 1; k >= 0; k--) {
                            int target = targetCols[k];
                            int col = k + c;
                            if (target > col) {
                                for (int rr = r; rr < r + rowSpan; rr++) {
                                    hs[rr * o.colCount + target].blocks = hs[rr * o.colCount + col].blocks;
                                    hs[rr * o.colCount + col].blocks = null;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Distributes the missing count over the entries of the range, always
    // growing the smallest one
    private void growSpans(int[] extra, int start, int span, int needed) {
        // For extra = [0, 0], a span of 2 and needed 5, the range gives 2 and three steps produce
        // [1, 0], [1, 1] and [2, 1]. Ties go to the first index.
        int total = 0;
        for (int i = start; i < start + span; i++) {
            total += extra[i] + 1;
        }
        if (total < needed) {
            for (; needed - total > 0; total++) {
                int smallest = needed;
                int at = 0;
                for (int i = start; i < start + span; i++) {
                    if (extra[i] < smallest) {
                        smallest = extra[i];
                        at = i;
                    }
                }
                extra[at]++;
            }
        }
    }

    /**
     * Unlinks the block from its column chain and row chain and fixes bucket counts, heads and the
     * column tail. Buckets are found from the block's current left and top, so these must still
     * equal the keys it was inserted under; callers change them only after this call.
     */
    private void removeBlock(TextBlock y) {
        if (y.colPrev != null) {
            y.colPrev.colNext = y.colNext;
        }
        if (y.colNext != null) {
            y.colNext.colPrev = y.colPrev;
        }
        findOrAddLeftBucket(y.getLeft()).count--;
        if (findOrAddLeftBucket(y.getLeft()).head == y) {
            findOrAddLeftBucket(y.getLeft()).head = y.colNext;
        }
        if (findOrAddLeftBucket(y.getLeft()).getTail() == y) {
            findOrAddLeftBucket(y.getLeft()).setTail(null);
        }
        if (y.prev != null) {
            y.prev.next = y.next;
        }
        if (y.next != null) {
            y.next.prev = y.prev;
        }
        findOrAddTopBucket(y.getTop()).count--;
        if (findOrAddTopBucket(y.getTop()).head == y) {
            findOrAddTopBucket(y.getTop()).head = y.next;
        }
    }

    /**
     * Scans every row chain, so the cost grows with the number of buckets and blocks.
     */
    private boolean containsBlock(TextBlock y) {
        for (int i = 0; i < columnKeyCount; i++) {
            for (TextBlock b = columnBuckets.get(i).head; b != null; b = b.next) {
                if (b == y) {
                    return true;
                }
            }
        }
        return false;
    }

    // Joins anchored continuation lines into their anchors and snaps close
    // bucket keys to a common value
    protected void alignRowKeys() {
        // Anchor tops get buckets first, so the index map built below covers them.
        for (int i1 = 1; i1 < columnKeyCount; i1++) {
            for (TextBlock b = columnBuckets.get(i1).head; b != null; b = b.next) {
                if (b.getAnchor() != null) {
                    findOrAddTopBucket(b.getAnchor().getTop());
                }
            }
        }
        // Per row: the number of unanchored blocks, the number of anchored ones, and the lowest
        // row index holding one of their anchors.
        int[] freeCount = new int[columnKeyCount];
        int[] anchoredCount = new int[columnKeyCount];
        int[] anchorRow = new int[columnKeyCount];
        for (int i1 = 0; i1 < columnKeyCount; i1++) {
            freeCount[i1] = 0;
            anchoredCount[i1] = 0;
            anchorRow[i1] = Integer.MAX_VALUE;
        }
        HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
        for (int i1 = 0; i1 < columnKeyCount; i1++) {
            map.put(columnBuckets.get(i1).key, i1);
        }
        for (int i1 = 1; i1 < columnKeyCount; i1++) {
            for (TextBlock b = columnBuckets.get(i1).head; b != null; b = b.next) {
                if (b.getAnchor() != null) {
                    Integer anchorIdx = map.get(findOrAddTopBucket(b.getAnchor().getTop()).key);
                    if (anchorIdx.intValue() < anchorRow[i1]) {
                        anchorRow[i1] = anchorIdx;
                    }
                    // An anchor that sits alone in its row and has no anchor itself gives no
                    // reason to keep the link, so it is dropped.
                    if (findOrAddTopBucket(b.getAnchor().getTop()).count == 1 && b.getAnchor().getAnchor() == null) {
                        b.setAnchor(null);
                    }
                }
                if (b.getAnchor() == null) {
                    freeCount[i1]++;
                } else {
                    anchoredCount[i1]++;
                }
            }
        }
        for (int i1 = 1; i1 < columnKeyCount; i1++) {
            int anchorBucketCount = 0;
            boolean anchorBucketAnchored = false;
            if (anchorRow[i1] < Integer.MAX_VALUE) {
                anchorBucketCount = columnBuckets.get(anchorRow[i1]).count;
                anchorBucketAnchored = columnBuckets.get(anchorRow[i1]).anchored;
            }
            // A row of only anchored blocks whose anchor row holds more blocks, or is itself
            // anchored, is pulled under its anchors by taking their left. Any other row loses all
            // its anchors.
            if (freeCount[i1] == 0 && (anchorBucketCount > anchoredCount[i1] || anchorBucketAnchored)) {
                for (TextBlock b = columnBuckets.get(i1).head; b != null; b = b.next) {
                    if (b.getAnchor() != null && findOrAddTopBucket(b.getAnchor().getTop()).count == 1 && b.getAnchor().getAnchor() == null) {
                        b.setAnchor(null);
                    }
                    if (b.getAnchor() != null && containsBlock(b.getAnchor())) {
                        removeBlock(b);
                        b.setLeft(b.getAnchor().getLeft());
                        insertBlock(b);
                        findOrAddTopBucket(b.getTop()).anchored = true;
                    }
                }
            } else {
                for (TextBlock b = columnBuckets.get(i1).head; b != null; b = b.next) {
                    b.setAnchor(null);
                }
            }
        }
        // Rows emptied by the moves above are removed.
        int i1 = 1;
        while (i1 < columnKeyCount) {
            if (columnBuckets.get(i1).count == 0) {
                if (i1 < columnKeyCount - 1) {
                    columnBuckets.remove(i1);
                } else {
                    columnBuckets.remove(i1);
                }
                columnKeyCount--;
                continue;
            }
            if (columnBuckets.get(i1).anchored) {
                TextBlock b = columnBuckets.get(i1).head;
                boolean allAnchored = true;
                int newKey = columnBuckets.get(i1).key;
                int oldKey = columnBuckets.get(i1).key;
                for (; b != null; b = b.next) {
                    if (b.getAnchor() == null) {
                        allAnchored = false;
                    }
                }
                if (allAnchored) {
                    for (TextBlock b1 = columnBuckets.get(i1).head; b1 != null; b1 = b1.next) {
                        if (b1.getAnchor() != null) {
                            TextBlock above = b1.colPrev;
                            if (above == null) {
                                above = b1.getAnchor();
                            }
                            // A row merges upward only when no unanchored row lies between the
                            // block above and 50 units above this row.
                            for (int prevIdx = i1 - 1; prevIdx >= 0 && columnBuckets.get(prevIdx).key > above.getTop() && columnBuckets.get(prevIdx).key > b1.getTop() - 50; prevIdx--) {
                                if (columnBuckets.get(prevIdx).key <= b1.getTop() - 50 && !columnBuckets.get(prevIdx).anchored) {
                                    allAnchored = false;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (allAnchored) {
                    for (TextBlock b1 = columnBuckets.get(i1).head; b1 != null; b1 = b1.next) {
                        if (b1.getAnchor() != null) {
                            TextBlock above = b1.colPrev;
                            if (b1.colPrev == null) {
                                above = b1.getAnchor();
                            }
                            // Each anchored block's text joins the block above it in its column,
                            // or its anchor when none. The new row key moves up by at most 100:
                            // for old key 1500 and a block above at 1300 it becomes 1400.
                            appendText(above, b1);
                            if (newKey > above.getTop()) {
                                newKey = above.getTop();
                            }
                            if (oldKey - newKey > 100) {
                                newKey = oldKey - 100;
                            }
                            removeBlock(b1);
                        }
                    }
                    if (i1 < columnKeyCount - 1) {
                        columnBuckets.remove(i1);
                        i1--;
                    } else {
                        columnBuckets.remove(i1);
                    }
                    columnKeyCount--;
                    // Rows lying between the new and old key are moved onto the new key.
                    while (i1 < columnKeyCount && columnBuckets.get(i1).key > newKey && columnBuckets.get(i1).key < oldKey) {
                        TextBlock b1 = columnBuckets.get(i1).head;
                        while (b1 != null) {
                            TextBlock y = b1;
                            b1 = b1.next;
                            removeBlock(y);
                            y.colNext = null;
                            y.prev = null;
                            y.colPrev = null;
                            y.next = null;
                            y.setTop(newKey);
                            insertBlock(y);
                        }
                        if (columnBuckets.get(i1).count == 0) {
                            if (i1 < columnKeyCount - 1) {
                                columnBuckets.remove(i1);
                                i1--;
                            } else {
                                columnBuckets.remove(i1);
                            }
                            columnKeyCount--;
                        }
                    }
                } else {
                    columnBuckets.get(i1).anchored = false;
                }
            }
            i1++;
        }
        // snap clusters of close keys onto one key
        int clusterGap = 70;
        int tightGap = 30;
        for (int clusterStart = 0; clusterStart < columnKeyCount; clusterStart++) {
            if (clusterStart != columnKeyCount - 1) {
                int clusterEnd = clusterStart;
                // A cluster takes the following keys lying less than 70 above its first key. When
                // a tight group within 30 follows, the cluster is cut before that group if its
                // spread around its middle key is larger than the group's. The surviving keys then
                // snap to the middle key, so 1000, 1040 and 1060 all become 1040.
                for (int k = 1; clusterStart + k < columnKeyCount && columnBuckets.get(clusterStart + k).key - columnBuckets.get(clusterStart).key < clusterGap; k++) {
                    clusterEnd = clusterStart + k;
                }
                if (clusterEnd > clusterStart) {
                    int first = clusterStart;
                    int last = clusterEnd;
                    int middle = (last - first) / 2 + first;
                    if (clusterEnd != columnKeyCount - 1) {
                        int nextEnd = clusterEnd;
                        for (int k = 1; clusterEnd + k < columnKeyCount && columnBuckets.get(clusterEnd + k).key - columnBuckets.get(clusterEnd).key <= tightGap; k++) {
                            nextEnd = clusterEnd + k;
                        }
                        if (nextEnd > clusterEnd) {
                            int nextMiddle = (nextEnd - clusterEnd) / 2 + clusterEnd;
                            int nextFirst = clusterEnd;
                            if (columnBuckets.get(nextMiddle).key - columnBuckets.get(nextFirst).key < tightGap) {
                                int lo = nextMiddle;
                                for (int k = 1; nextMiddle - k >= 0 && columnBuckets.get(nextMiddle).key - columnBuckets.get(nextMiddle - k).key <= tightGap; k++) {
                                    lo = nextMiddle - k;
                                }
                                nextFirst = lo;
                            }
                            int hi = nextMiddle;
                            for (int k = 1; nextMiddle + k < columnKeyCount && columnBuckets.get(nextMiddle + k).key - columnBuckets.get(nextMiddle).key <= tightGap; k++) {
                                hi = nextMiddle + k;
                            }
                            int nextLast = hi;
                            int nextSquares = 0;
                            int squares = 0;
                            int count = 0;
                            int nextCount = 0;
                            for (int k = first; k <= last; k++) {
                                if (k != middle) {
                                    int abs = Math.abs(columnBuckets.get(k).key - columnBuckets.get(middle).key);
                                    squares += abs * abs;
                                    count++;
                                }
                            }
                            float variance = (float) squares / count;
                            for (int k = nextFirst; k <= nextLast; k++) {
                                if (k != nextMiddle) {
                                    int abs = Math.abs(columnBuckets.get(k).key - columnBuckets.get(nextMiddle).key);
                                    nextSquares += abs * abs;
                                    nextCount++;
                                }
                            }
                            if (variance > (float) nextSquares / nextCount) {
                                last = nextFirst - 1;
                                middle = (last - first) / 2 + first;
                            }
                        }
                    }
                    if (last > first) {
                        int key = columnBuckets.get(middle).key;
                        // Keys are snapped from the highest index down, so removing an emptied
                        // bucket does not shift those still to be visited.
                        for (int k = last; k >= first; k--) {
                            if (columnBuckets.get(k).key != key) {
                                TextBlock b = columnBuckets.get(k).head;
                                while (b != null) {
                                    TextBlock y = b;
                                    b = b.next;
                                    removeBlock(y);
                                    y.colNext = null;
                                    y.prev = null;
                                    y.colPrev = null;
                                    y.next = null;
                                    y.setTop(key);
                                    insertBlock(y);
                                }
                                if (columnBuckets.get(k).count == 0) {
                                    columnBuckets.remove(k);
                                    columnKeyCount--;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Adds space holders below blocks that reach into following rows
    private void computeRowSpans() {
        // For each real block, the rows below it are checked up to the next block in its column or
        // until a key reaches its top plus fullHeight. Each row with no horizontally overlapping
        // block gets a space-holder clone. For top 1000 and fullHeight 450, free rows at 1200 and
        // 1400 get holders and the span becomes 3. Inserted clones are marked spaceHold, so the
        // outer loop skips them.
        for (int bucketIdx = 0; bucketIdx < this.columnKeyCount; bucketIdx++) {
            columnBuckets.get(bucketIdx).index = bucketIdx;
        }
        for (int bucketIdx = 0; bucketIdx < this.columnKeyCount; bucketIdx++) {
            for (TextBlock b = columnBuckets.get(bucketIdx).head; b != null; b = b.next) {
                b.rowSpan = 1;
                if (b.getCellType() != CellType.spaceHold) {
                    int span = 1;
                    int limit = this.columnKeyCount;
                    if (b.colNext != null) {
                        limit = findOrAddTopBucket(b.colNext.getTop()).index;
                    }
                    for (int belowIdx = bucketIdx + 1; belowIdx < limit && columnBuckets.get(belowIdx).key < b.getTop() + b.fullHeight; belowIdx++) {
                        TextBlock b1;
                        for (b1 = columnBuckets.get(belowIdx).head; b1 != null && (b.right < b1.getLeft() || b.getLeft() > b1.right); b1 = b1.next) {
                        }
                        if (b1 != null) {
                            break;
                        }
                        TextBlock y = b.clone();
                        y.setCellType(CellType.spaceHold);
                        y.setTop(columnBuckets.get(belowIdx).key);
                        insertBlock(y);
                        span++;
                    }
                    b.rowSpan = span;
                }
            }
        }
    }

    /**
     * Follows first children down to a leaf and returns its region index.
     */
    private int firstCellIndex(LayoutNode node) {
        int idx;
        if (node.isLeaf) {
            idx = node.cellIndex;
        } else {
            idx = firstCellIndex(node.firstChild);
        }
        return idx;
    }

    // Assigns row and column offsets to all regions and the overflow
    // blocks; returns the total column count.
    protected int arrangeRegions() throws Exception {
        // The widest top-level region, by original column count, anchors the columns. Other
        // top-level regions get column offsets from where their left side falls on its column
        // lines, and everything is shifted so no offset is negative. Overflow blocks are gridded
        // against the widest region's columns. Top-level nodes are then walked in order, with
        // overflow rows slotted above each node and a blank row between nodes unless noRegionGap
        // or two leaves lie within 35. Finally each region's side lists are chained into
        // aboveBlocks for output.
        int totalCols = 0;
        int widest = 0;
        for (LayoutNode node = layoutTree.firstChild; node != null; node = node.nextSibling) {
            int idx = firstCellIndex(node);
            if (cellAt(idx).origColCount > cellAt(widest).origColCount) {
                widest = idx;
            }
        }
        int minCol = 0;
        for (LayoutNode node = layoutTree.firstChild; node != null; node = node.nextSibling) {
            int idx = firstCellIndex(node);
            TableRegion o = cellAt(idx);
            if (idx == widest) {
                o.colOffset = 0;
            } else if (Math.abs(o.left - cellAt(widest).left) < 18) {
                o.colOffset = 0;
            } else if (o.left < cellAt(widest).left) {
                if (cellAt(widest).left < o.right) {
                    // For a region starting left of the widest, its line under the widest's left
                    // gives a negative offset. A region lying entirely left is put a full width
                    // plus one column before it.
                    int line = findColumnLine(o.colLines, cellAt(widest).left, 0, o.colCount + 1, false);
                    if (o.colLines[line].pos > cellAt(widest).left + 35) {
                        line--;
                    }
                    o.colOffset = -line - 1;
                } else {
                    o.colOffset = -(o.colCount + 1);
                }
            } else if (cellAt(widest).right > o.left) {
                int line = findColumnLine(cellAt(widest).colLines, o.left, 0, cellAt(widest).colCount + 1, false);
                if (cellAt(widest).colLines[line].pos > o.left + 35) {
                    line--;
                }
                o.colOffset = line;
            } else {
                o.colOffset = cellAt(widest).colCount + 1;
            }
            if (o.colOffset + o.firstCol < minCol) {
                minCol = o.colOffset + o.firstCol;
            }
            if (node.isLeaf) {
                node.colOffset = o.colOffset;
            } else {
                node.colOffset = o.colOffset + o.firstCol;
            }
        }
        for (LayoutNode node = layoutTree.firstChild; node != null; node = node.nextSibling) {
            // Subtracting the most negative column, including left side columns, makes all offsets
            // non-negative.
            node.colOffset += -minCol;
            if (node.isLeaf) {
                TableRegion o = cellAt(node.cellIndex);
                node.colCount = -o.firstCol + o.lastCol + 1;
                node.rowCount = o.rowTotal + o.aboveRows + o.belowRows;
            } else {
                measureLayout(node);
            }
            if (node.colOffset + node.colCount > totalCols) {
                totalCols = node.colOffset + node.colCount;
            }
        }
        for (LayoutNode node = layoutTree.firstChild; node != null; node = node.nextSibling) {
            if (!node.isLeaf) {
                alignLeftBlocks(widest, -minCol, node);
                if (node.colOffset + node.colCount > totalCols) {
                    totalCols = node.colOffset + node.colCount;
                }
            }
        }
        clearBuckets();
        if (overflowHead != null) {
            TextBlock y = overflowHead;
            while (y != null) {
                TextBlock y1 = y;
                y = y.next;
                y1.next = null;
                insertBlock(y1);
            }
            overflowHead = null;
            alignRowKeys();
            computeRowSpans();
            buildGrid(columnKeyCount, rowKeyCount);
            assignColumns(true);
            if (columnKeyCount > 0 && rowKeyCount > 0) {
                mapColumnsToRegion(widest, -minCol);
            }
            if (mappedColCount > totalCols) {
                totalCols = mappedColCount;
            }
            lastRowCount = this.gridRowCount;
        }
        int outRow = 0;
        LayoutNode node = layoutTree.firstChild;
        int rowStart = 0;
        int rowEnd = this.gridRowCount;
        for (; node != null || rowEnd < this.gridRowCount; node = node.nextSibling) {
            // Overflow rows above the next node's start are emitted before it. Once the nodes run
            // out, the remaining rows are emitted.
            for (rowEnd = rowStart; rowEnd < this.gridRowCount && (node == null || gridRows[rowEnd].pos * 10 <= node.start); rowEnd++) {
            }
            int regionRow = moveRowsToOverflow(rowStart, rowEnd, outRow);
            rowStart = rowEnd;
            if (node == null) {
                break;
            }
            if (node.isLeaf) {
                TableRegion o = cellAt(node.cellIndex);
                // The leaf's rows start after its above rows, since above text uses negative row
                // indices.
                o.rowOffset = regionRow + o.aboveRows;
                o.colOffset = node.colOffset;
            } else {
                assignOffsets(node, node.colOffset, regionRow);
            }
            outRow = regionRow + node.rowCount;
            // One blank row separates consecutive nodes, except between two leaf regions less than
            // 35 apart or when noRegionGap is set.
            if (!noRegionGap && node.nextSibling != null) {
                if (node.isLeaf && node.nextSibling.isLeaf) {
                    if (cellAt(node.nextSibling.cellIndex).top - cellAt(node.cellIndex).bottom > 35) {
                        outRow++;
                    }
                } else {
                    outRow++;
                }
            }
            if (node.nextSibling == null && rowStart < this.gridRowCount - 1) {
                rowEnd = this.gridRowCount;
                outRow = moveRowsToOverflow(rowStart, rowEnd, outRow);
                rowStart = rowEnd;
            }
        }
        // buildExcelPages reads only aboveBlocks, so below, left and right lists are chained onto
        // it.
        for (int i = 0; i < gridCells.size(); i++) {
            TableRegion o = cellAt(i);
            if (o.aboveBlocks != null) {
                lastBlock(o.aboveBlocks).next = o.belowBlocks;
            } else {
                o.aboveBlocks = o.belowBlocks;
            }
            if (o.aboveBlocks != null) {
                lastBlock(o.aboveBlocks).next = o.leftBlocks;
            } else {
                o.aboveBlocks = o.leftBlocks;
            }
            if (o.aboveBlocks != null) {
                lastBlock(o.aboveBlocks).next = o.rightBlocks;
            } else {
                o.aboveBlocks = o.rightBlocks;
            }
        }
        return totalCols;
    }

    /**
     * Lays out a group's children relative to the group. Children split top to bottom are stacked
     * with one blank row between them, and children split side by side sit in adjacent columns.
     * Leaves reserve room for their left side columns and above rows. The group's size is the sum
     * along its split and the maximum across it.
     */
    private void measureLayout(LayoutNode parent) {
        assert !parent.isLeaf;
        LayoutNode node = parent.firstChild;
        int colAt = 0;
        int rowAt = 0;
        int maxCols = 0;
        int maxRows = 0;
        for (; node != null; node = node.nextSibling) {
            if (node.isLeaf) {
                TableRegion o = cellAt(node.cellIndex);
                node.colOffset = -o.firstCol + colAt;
                node.rowOffset = o.aboveRows + rowAt;
                node.colCount = -o.firstCol + o.lastCol + 1;
                node.rowCount = o.rowTotal + o.aboveRows + o.belowRows;
            } else {
                node.colOffset = colAt;
                node.rowOffset = rowAt;
                measureLayout(node);
            }
            if (node.isVertical) {
                rowAt += node.rowCount + 1;
                if (node.colCount > maxCols) {
                    maxCols = node.colCount;
                }
            } else {
                colAt += node.colCount;
                if (node.rowCount > maxRows) {
                    maxRows = node.rowCount;
                }
            }
        }
        if (parent.isVertical) {
            parent.colCount = colAt;
            parent.rowCount = maxRows;
        } else {
            parent.colCount = maxCols;
            parent.rowCount = rowAt;
        }
    }

    // Shifts the regions of a group right so they line up with the columns
    // of the widest region, and re-maps their left side blocks.
    private void alignLeftBlocks(int widest, int colBase, LayoutNode parent) {
        // From the second child onwards, a region at or right of the widest region's left is moved
        // to the column under its left when that lies further right. Later siblings move with it
        // and the group widens. Its left side columns are then re-mapped onto the widest region's
        // lines, kept after the previous sibling and before the region. Spans widen to the column
        // under a block's right edge when they reach 3. The walk stops at a region lying entirely
        // right of the widest.
        LayoutNode node = parent.firstChild.nextSibling;
        LayoutNode before = parent.firstChild;
        for (; node != null; node = node.nextSibling) {
            if (node.isLeaf) {
                if (cellAt(node.cellIndex).left >= cellAt(widest).left) {
                    int line = findColumnLine(cellAt(widest).colLines, cellAt(node.cellIndex).left, 0, cellAt(widest).colCount + 1, false);
                    int target = line + colBase;
                    if (target > parent.colOffset + node.colOffset) {
                        int shift = target - (parent.colOffset + node.colOffset);
                        parent.colCount += shift;
                        for (LayoutNode n = node; n != null; n = n.nextSibling) {
                            n.colOffset += shift;
                        }
                        int leftCols = 0 - cellAt(node.cellIndex).firstCol;
                        int[] colLefts = new int[leftCols * 2];
                        for (int k = 0; k < leftCols; k++) {
                            colLefts[k] = 1073741824;
                        }
                        int[] targetCols = new int[leftCols];
                        for (TextBlock y = cellAt(node.cellIndex).leftBlocks; y != null; y = y.next) {
                            if (y.getLeft() < colLefts[y.colIndex + leftCols]) {
                                colLefts[y.colIndex + leftCols] = y.getLeft();
                            }
                        }
                        int prevLast = parent.colOffset + before.colOffset + before.colCount - 1;
                        for (int k = 0; k < leftCols; k++) {
                            line = findColumnLine(cellAt(widest).colLines, colLefts[k], line, cellAt(widest).colCount + 1, false);
                            int col = line + colBase;
                            if (col < parent.colOffset + node.colOffset - (leftCols - k)) {
                                if (col <= prevLast) {
                                    col = prevLast + 1;
                                }
                            } else {
                                col = parent.colOffset + node.colOffset - (leftCols - k);
                            }
                            targetCols[k] = col;
                        }
                        for (TextBlock y = cellAt(node.cellIndex).leftBlocks; y != null; y = y.next) {
                            int oldCol = y.colIndex;
                            y.colIndex = 0 - (parent.colOffset + node.colOffset - targetCols[y.colIndex + leftCols]);
                            if (y.colIndex < cellAt(node.cellIndex).firstCol) {
                                cellAt(node.cellIndex).firstCol = y.colIndex;
                            }
                            line = findColumnLine(cellAt(widest).colLines, y.right, line, cellAt(widest).colCount + 1, false);
                            int endCol = line + colBase;
                            int nextCol = 0;
                            if (oldCol < -1) {
                                nextCol = 0 - (parent.colOffset + node.colOffset - targetCols[oldCol + leftCols + 1]);
                            }
                            int end = endCol - (parent.colOffset + node.colOffset);
                            if (end >= nextCol) {
                                end = nextCol - 1;
                            }
                            int span = end - y.colIndex + 1;
                            if (span >= 3 && span > y.colSpan) {
                                y.colSpan = span;
                            }
                        }
                    }
                }
                if (cellAt(node.cellIndex).left > cellAt(widest).right) {
                    return;
                }
            }
            before = node;
        }
    }

    /**
     * Converts relative node offsets into absolute region offsets by adding the parent bases down
     * the tree.
     */
    private void assignOffsets(LayoutNode parent, int colBase, int rowBase) {
        assert !parent.isLeaf;
        for (LayoutNode node = parent.firstChild; node != null; node = node.nextSibling) {
            if (node.isLeaf) {
                TableRegion o = cellAt(node.cellIndex);
                o.colOffset = colBase + node.colOffset;
                o.rowOffset = rowBase + node.rowOffset;
            } else {
                assignOffsets(node, colBase + node.colOffset, rowBase + node.rowOffset);
            }
        }
    }

    // Moves the grid rows rowStart..rowEnd into the overflow list, numbering
    // them from outRow; returns the next free output row.
    private int moveRowsToOverflow(int rowStart, int rowEnd, int outRow) throws Exception {
        // Cells with text, skipping space holders since their text is empty, take their column and
        // spans from the grid, leave the buckets, and are pushed onto the overflow list with
        // consecutive row numbers.
        for (int row = rowStart; row < rowEnd; row++) {
            for (int col = 0; col < gridColCount; col++) {
                GridCell cell = grid.get(col, row);
                if (cell.getTextLength() > 0 && cell.getBlock() != null && cell.getColumn() >= 0) {
                    TextBlock y = cell.getBlock();
                    y.colIndex = cell.getColumn();
                    y.colSpan = cell.getColSpan();
                    y.rowSpan = cell.getRowSpan();
                    removeBlock(y);
                    y.resetLinks();
                    y.rowIndex = outRow + (row - rowStart);
                    if (overflowHead != null) {
                        y.next = overflowHead;
                        overflowHead = y;
                    } else if (overflowHead == null) {
                        overflowHead = y;
                    }
                }
            }
        }
        return outRow + (rowEnd - rowStart);
    }

    // Compares the row layout of the last page with the one before it
    protected boolean hasPageMismatch() {
        // Copies of the pending blocks are bucketed, so the originals keep their links. Rows of
        // the last page are compared with the previous page's rows by their offset from each
        // page's top. Trailing rows matching within 3 are left out. The pages mismatch once the
        // average offset difference exceeds 300, unless more than half of the compared rows match
        // exactly at the start. pageTops values are multiplied by 10 to compare with keys. At
        // least two pages are needed.
        for (TextBlock y : pendingBlocks) {
            TextBlock copy = y.clone();
            copy.resetLinks();
            insertBlock(copy);
        }
        int bucket = columnKeyCount - 1;
        int lastPageStart = -1;
        for (; bucket >= 0; bucket--) {
            if (columnBuckets.get(bucket).key < pageTops[columnCount - 1] * 10) {
                lastPageStart = bucket + 1;
                break;
            }
        }
        boolean isMismatch = false;
        if (lastPageStart > 0) {
            int prevPageStart = 0;
            for (int i = lastPageStart - 1; i >= 0; i--) {
                if (columnBuckets.get(i).key < pageTops[columnCount - 2] * 10) {
                    prevPageStart = i + 1;
                    break;
                }
            }
            int sameTail;
            for (sameTail = 0; sameTail < columnKeyCount && lastPageStart - sameTail - 1 >= 0 && Math.abs(columnBuckets.get(columnKeyCount - sameTail - 1).key - pageTops[columnCount - 1] * 10
                    - (columnBuckets.get(lastPageStart - sameTail - 1).key - pageTops[columnCount - 2] * 10)) <= 3; sameTail++) {
            }
            int rows = columnKeyCount - lastPageStart;
            if (lastPageStart - prevPageStart < rows) {
                rows = lastPageStart - prevPageStart;
            }
            int compared = rows - sameTail;
            long diffSum = 0L;
            int sameRows = 0;
            boolean isLeading = true;
            for (int i = 0; i < compared; i++) {
                int abs = Math.abs(columnBuckets.get(i + lastPageStart).key - pageTops[columnCount - 1] * 10 - (columnBuckets.get(i + prevPageStart).key - pageTops[columnCount - 2] * 10));
                if (isLeading) {
                    if (abs == 0 && columnBuckets.get(i + lastPageStart).count == columnBuckets.get(i + prevPageStart).count) {
                        sameRows++;
                    } else {
                        isLeading = false;
                    }
                }
                diffSum += (long) abs;
                if (diffSum / (i + 1) > 300L) {
                    isMismatch = true;
                    break;
                }
            }
            if (compared > 0 && (float) sameRows / compared > 0.5) {
                isMismatch = false;
            }
            if (isMismatch) {
                long tailDiff = 0L;
                // For two pages with pageSplitMode 0, a mismatch is lifted when more than 3
                // trailing rows keep an average offset difference of at most 50.
                if (pageSplitMode == 0 && columnCount == 2) {
                    int tailRows = columnKeyCount - lastPageStart - sameTail;
                    if (tailRows > 3 && lastPageStart - sameTail - tailRows >= 0) {
                        isMismatch = false;
                        int key1 = columnBuckets.get(lastPageStart).key;
                        int key2 = columnBuckets.get(lastPageStart - sameTail - tailRows).key;
                        for (int i = 1; i < tailRows; i++) {
                            tailDiff += (long) Math.abs(columnBuckets.get(i + lastPageStart).key - key1 - (columnBuckets.get(lastPageStart - sameTail - tailRows + i).key - key2));
                            if (tailDiff / (i + 1) > 50L) {
                                isMismatch = true;
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // No rows before the last page counts as a mismatch.
            isMismatch = true;
        }
        clearBuckets();
        return isMismatch;
    }

    /**
     * Puts every region's blocks, the pending blocks and the given list into the buckets, leaving
     * pendingBlocks empty. For each anchored row it then decides whether its anchors stay. A row
     * stays anchored only if all its blocks are anchored and it does not repeat the block count,
     * above 2, of the row before. Otherwise the row is unflagged, and its anchors are cleared only
     * when all blocks share one original top, no block bridges a gap over 70 to the next row, and
     * the previous row does not reach into it.
     */
    protected void finishBlocks(TextBlock blocks) {
        for (int i = 0; i < gridCells.size(); i++) {
            collectCellBlocks(i);
        }

        for (TextBlock l : pendingBlocks) {
            l.resetLinks();
            insertBlock(l);
        }
        pendingBlocks.clear();

        TextBlock l = blocks;
        while (l != null) {
            TextBlock prev = l;
            l = l.next;
            prev.resetLinks();
            insertBlock(prev);
        }

        // For each row whose blocks are anchored, decide whether the anchors stay
        for (int cl = 1; cl < columnKeyCount; ++cl) {
            if (columnBuckets.get(cl).anchored == true) {
                TextBlock block = columnBuckets.get(cl).head;
                boolean isColumnFull = true;
                int firstTop = -1;
                boolean isAllSameTop = true;
                int maxBottom = 0;
                for (; block != null; block = block.next) {
                    if (maxBottom < block.origTop + block.fullHeight) maxBottom = block.origTop + block.fullHeight;
                    if (firstTop == -1) firstTop = block.origTop;
                    else if (block.origTop != firstTop)
                        isAllSameTop = false;
                    if (block.getAnchor() == null)
                        isColumnFull = false;
                }

                if (isColumnFull) {
                    if (columnBuckets.get(cl).count > 2
                            && columnBuckets.get(cl - 1).count == columnBuckets.get(cl).count) {
                        isColumnFull = false;
                    }
                }

                if (isColumnFull == false) {
                    boolean isOneBlockOutSideTable = false;
                    // For example, row key 1000, next key 1100 and a block from 1000 with
                    // fullHeight 150 give a bottom of 1150 past the next row, so the anchors stay.
                    if (cl < columnKeyCount - 1
                            && columnBuckets.get(cl + 1).key - columnBuckets.get(cl).key > maxLineGap
                            && maxBottom > columnBuckets.get(cl + 1).key
                    ) {
                        isOneBlockOutSideTable = true;
                    }

                    // the previous row reaches into this one
                    boolean overlapsPrevious = false;
                    for (block = columnBuckets.get(cl - 1).head; block != null; block = block.next) {
                        if (block.origTop + block.fullHeight > columnBuckets.get(cl).key) {
                            overlapsPrevious = true;
                        }
                    }

                    columnBuckets.get(cl).anchored = false;

                    if (isAllSameTop == true
                            && isOneBlockOutSideTable == false
                            && overlapsPrevious == false) {
                        for (block = columnBuckets.get(cl).head; block != null; block = block.next) {
                            if (block.getAnchor() != null) {
                                block.setAnchor(null);
                            }
                        }
                        columnBuckets.get(cl).anchored = false;
                    }
                }
            }
        }
    }

    /**
     * Tries to regroup grid columns by the global vertical edges. Edges with short segments are
     * dropped, and the longest edge must reach half of the estimated document height.
     * Near-duplicate edges are resolved, and the grid must lie between the first and last edge.
     * Columns are then grouped between consecutive edges. When the groups average at most 1.75
     * cells per row and no row is too dense, cells are reassigned group by group from the right
     * and the used columns are renumbered. Returns true only then.
     */
    protected boolean tryRefineGrid() throws Exception {
        ColumnEdge h = columnEdgeList.head;
        int maxWidth = 0;
        // drop edges whose segments are too short on average
        while (h != null) {
            int tot = 0;
            ColumnEdge h2 = h;
            int cell = 0;
            while (h2 != null) {
                tot += h2.end - h2.start;
                h2 = h2.nextSeg;
                cell++;
            }
            if (tot > maxWidth) {
                maxWidth = tot;
            }
            // An edge whose segments average no more than snapGap is unlinked and the scan
            // restarts from the list head.
            if (tot / cell <= snapGap) {
                ColumnEdge next = h.next;
                if (h.prev != null) {
                    h.prev.next = next;
                    if (next != null) {
                        next.prev = h.prev;
                    }
                } else {
                    columnEdgeList.head = next;
                    if (next != null) {
                        next.prev = null;
                    }
                }
                h = columnEdgeList.head;
            }
            if (h != null) {
                h = h.next;
            }
        }
        if (columnEdgeList == null) {
            return false;
        }
        // If the longest edge is only a small fraction of the document this
        // is probably not a table
        if (columnCount > 1 && (float) maxWidth / (pageTops[columnCount - 1] / (columnCount - 1) * columnCount) < 0.5) {
            return false;
        }
        h = columnEdgeList.head;
        if (h == null) {
            return false;
        }
        // of two close edges without a grid column between them keep the longer one
        for (ColumnEdge h2 = h.next; h2 != null; h2 = h2.next) {
            if (h2.pos - h.pos < 100) {
                boolean hasColumn = false;
                for (int i = 0; i < this.gridColCount; i++) {
                    if (gridColumns[i].getPos() * 10 > h.pos && gridColumns[i].getPos() * 10 < h2.pos) {
                        hasColumn = true;
                        break;
                    }
                }
                if (!hasColumn) {
                    int tot = 0;
                    for (ColumnEdge h3 = h; h3 != null; h3 = h3.nextSeg) {
                        tot += h3.end - h3.start;
                    }
                    int tot2 = 0;
                    for (ColumnEdge h3 = h2; h3 != null; h3 = h3.nextSeg) {
                        tot2 += h3.end - h3.start;
                    }
                    if (tot2 > tot) {
                        if (h.prev != null) {
                            h.prev.next = h2;
                            h2.prev = h.prev;
                        } else {
                            columnEdgeList.head = h2;
                            h2.prev = null;
                        }
                    } else {
                        h.next = h2.next;
                        if (h2.next != null) {
                            h2.next.prev = h;
                        }
                        h2 = h;
                    }
                }
            }
            h = h2;
        }
        // Grid columns must not lie left of the first edge or right of the last.
        if (gridColumns[0].getPos() * 10 < columnEdgeList.head.pos) {
            return false;
        }
        ColumnEdge last = null;
        for (ColumnEdge e = columnEdgeList.head; e != null; e = e.next) {
            last = e;
        }
        if (gridColumns[this.gridColCount - 1].getPos() * 10 > last.pos) {
            return false;
        }
        // group the grid columns by the edges enclosing them
        int groups = 0;
        int widthSum = 0;
        ColumnEdge leftEdge = columnEdgeList.head;
        ColumnEdge rightEdge = leftEdge.next;
        int from = 0;
        for (; rightEdge != null; rightEdge = rightEdge.next) {
            int firstCol = -1;
            int lastCol = this.gridColCount - 1;
            for (int i = from; i < this.gridColCount; i++) {
                // A column belongs to the group whose edges enclose its position plus 20.
                int x = gridColumns[i].getPos() * 10 + 20;
                if (firstCol == -1) {
                    if (x >= leftEdge.pos) {
                        if (x >= rightEdge.pos) {
                            break;
                        }
                        firstCol = i;
                    }
                } else if (x >= rightEdge.pos) {
                    lastCol = i - 1;
                    from = i;
                    break;
                }
            }
            // The first edge's group must start with the first grid column.
            if (leftEdge == columnEdgeList.head && firstCol > 0) {
                return false;
            }
            if (firstCol >= 0) {
                groups++;
                for (int i = firstCol; i <= lastCol; i++) {
                    gridColumns[i].owner = groups - 1;
                }
                int width = 1;
                int[] entries = new int[this.gridColCount];
                for (int row = 0; row < gridRowCount; row++) {
                    int tot = 0;
                    for (int i = firstCol; i <= lastCol; i++) {
                        if (grid.get(i, row).getTextLength() > 0) {
                            tot++;
                        }
                    }
                    // The group width is the most text cells in one row of the group where the
                    // right edge runs. A larger count occurring in more than 3 rows replaces it.
                    if (tot > 1) {
                        boolean isInside = false;
                        for (ColumnEdge seg = rightEdge; seg != null; seg = seg.nextSeg) {
                            if (gridRows[row].pos > seg.start / 10 && gridRows[row].pos < seg.end / 10) {
                                isInside = true;
                                break;
                            }
                            if (gridRows[row].pos < seg.start / 10) {
                                break;
                            }
                        }
                        if (isInside && tot > width) {
                            width = tot;
                        }
                        if (tot >= entries.length) {
                            int length = entries.length;
                            int[] tmp = new int[tot + 1];
                            for (int i = 0; i < length; i++) {
                                tmp[i] = entries[i];
                            }
                            entries = tmp;
                        }
                        entries[tot]++;
                    }
                }
                for (int i = this.gridColCount - 1; i > width; i--) {
                    if (entries[i] > 3) {
                        width = i;
                        break;
                    }
                }
                widthSum += width;
            } else {
                // An edge pair enclosing no column is collapsed by dropping the right edge.
                leftEdge.next = rightEdge.next;
                if (rightEdge.next != null) {
                    rightEdge.next.prev = leftEdge;
                }
                rightEdge = leftEdge;
            }
            leftEdge = rightEdge;
        }
        if (groups != 0 && !((float) widthSum / groups > 1.75)) {
            for (int row = 0; row < gridRowCount; row++) {
                int tot = 0;
                for (int col = 0; col < this.gridColCount; col++) {
                    if (grid.get(col, row).getText() != null) {
                        tot++;
                    }
                }
                // More than 2.2 text cells per group in any row rejects the regrouping.
                if ((float) tot / groups > 2.2) {
                    return false;
                }
            }
            ColumnEdge groupEdge = last;
            ColumnEdge prevEdge = groupEdge.prev;
            int group = groups - 1;
            // Clear out assigned values
            for (int col = 0; col < this.gridColCount; col++) {
                gridColumns[col].setMappedIndex(-1);
            }
            for (int row = gridRowCount - 1; row >= 0; row--) {
                int tot = 0;
                for (int col = 0; col < this.gridColCount; col++) {
                    grid.get(col, row).setColumn(-1);
                    if (grid.get(col, row).getText() != null) {
                        tot++;
                    }
                }
                gridRows[row].setCount(tot);
            }
            // assign the cells of every group, from the rightmost group leftwards
            while (prevEdge != null) {
                int firstCol = -1;
                int lastCol = this.gridColCount - 1;
                // A mapped index of 0 marks a column as an output column. owner -1 marks it free
                // in the current row; otherwise owner holds the source column that took it.
                for (int col = 0; col < this.gridColCount; col++) {
                    if (gridColumns[col].owner == group) {
                        firstCol = col;
                        gridColumns[col].setMappedIndex(0);
                        break;
                    }
                }
                for (int col = this.gridColCount - 1; col >= 0; col--) {
                    if (gridColumns[col].owner == group) {
                        lastCol = col;
                        break;
                    }
                }
                if (firstCol >= 0) {
                    for (int row = 0; row < gridRowCount; row++) {
                        boolean isFirst = true;
                        for (int i = firstCol; i <= lastCol; i++) {
                            gridColumns[i].owner = -1;
                        }
                        boolean isReordered = false;
                        for (int i = firstCol; i <= lastCol; i++) {
                            if (grid.get(i, row).getText() != null) {
                                if (!isFirst) {
                                    boolean isPlaced = false;
                                    for (int k = firstCol + 1; k <= lastCol; k++) {
                                        if (gridColumns[k].getMappedIndex() == 0 && gridColumns[k].owner == -1) {
                                            isPlaced = true;
                                            grid.get(i, row).setColumn(k);
                                            gridColumns[k].owner = i;
                                            break;
                                        }
                                    }
                                    // Without a free column, a later cell stays in its own column
                                    // when the group's edge runs through the row, when the group
                                    // is the rightmost, or when text follows it in the group or
                                    // before the edge. Otherwise it moves to the first column of
                                    // the next group when one exists, or to a spare column.
                                    if (!isPlaced) {
                                        boolean isInside = false;
                                        for (ColumnEdge seg = groupEdge; seg != null; seg = seg.nextSeg) {
                                            if (gridRows[row].pos > seg.start / 10 && gridRows[row].pos < seg.end / 10) {
                                                isInside = true;
                                                break;
                                            }
                                            if (gridRows[row].pos < seg.start / 10) {
                                                break;
                                            }
                                        }
                                        boolean keepHere = true;
                                        if (!isInside && group < groups - 1) {
                                            keepHere = false;
                                            for (int k = i + 1; k <= lastCol; k++) {
                                                if (grid.get(k, row).getText() != null) {
                                                    keepHere = true;
                                                    break;
                                                }
                                            }
                                            if (!keepHere) {
                                                for (int k = lastCol + 1; k < this.gridColCount && gridColumns[k].getPos() <= groupEdge.pos / 10; k++) {
                                                    if (grid.get(k, row).getText() != null) {
                                                        keepHere = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!keepHere && lastCol < this.gridColCount - 1) {
                                                for (int k = lastCol + 1; k < this.gridColCount; k++) {
                                                    if (grid.get(k, row).getText() != null) {
                                                        if (grid.get(k, row).getColumn() == lastCol + 1) {
                                                            keepHere = true;
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (keepHere) {
                                            gridColumns[i].setMappedIndex(0);
                                            gridColumns[i].owner = i;
                                            grid.get(i, row).setColumn(i);
                                            isReordered = true;
                                        } else {
                                            if (lastCol < this.gridColCount - 1) {
                                                grid.get(i, row).setColumn(lastCol + 1);
                                                continue;
                                            }
                                            for (int k = this.gridColCount - 1; k >= 0; k--) {
                                                if (gridColumns[k].getMappedIndex() != 0) {
                                                    gridColumns[k].setMappedIndex(0);
                                                    gridColumns[k].owner = i;
                                                    grid.get(i, row).setColumn(k);
                                                    isReordered = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    continue;
                                }
                                int textCount = 0;
                                int usedCount = 0;
                                for (int k = firstCol; k <= lastCol; k++) {
                                    if (grid.get(k, row).getText() != null) {
                                        textCount++;
                                    }
                                    if (gridColumns[k].getMappedIndex() != -1) {
                                        usedCount++;
                                    }
                                }
                                // The first text in a row goes to the group's first column. When
                                // it is alone and more than one column is in use, it goes to the
                                // used column nearest its position instead.
                                int target = firstCol;
                                if (textCount <= 1 && usedCount != 1) {
                                    int best = 100000000;
                                    for (int k = firstCol; k <= lastCol; k++) {
                                        if (gridColumns[k].getMappedIndex() != -1) {
                                            int abs = Math.abs(gridColumns[i].getPos() - gridColumns[k].getPos());
                                            if (abs < best) {
                                                target = k;
                                                best = abs;
                                            }
                                        }
                                    }
                                }
                                grid.get(i, row).setColumn(target);
                                gridColumns[target].owner = i;
                                isFirst = false;
                            }
                        }
                        if (isReordered) {
                            // keep the assigned columns in left to right order
                            int prevCol = -1;
                            boolean isUnordered = false;
                            for (int k = firstCol; k <= lastCol; k++) {
                                if (grid.get(k, row).getColumn() >= 0) {
                                    if (prevCol > grid.get(k, row).getColumn()) {
                                        isUnordered = true;
                                        break;
                                    }
                                    prevCol = grid.get(k, row).getColumn();
                                }
                            }
                            if (isUnordered) {
                                int maxCol = 0;
                                int minColumn = this.gridColCount;
                                for (int k = firstCol; k <= lastCol; k++) {
                                    if (grid.get(k, row).getColumn() >= 0) {
                                        if (grid.get(k, row).getColumn() > maxCol) {
                                            maxCol = grid.get(k, row).getColumn();
                                        }
                                        if (grid.get(k, row).getColumn() < minColumn) {
                                            minColumn = grid.get(k, row).getColumn();
                                        }
                                    }
                                }
                                // Out-of-order rows are renumbered left to right over the used
                                // columns between the smallest and largest assigned.
                                int next = minColumn;
                                for (int k = firstCol; k <= lastCol; k++) {
                                    if (grid.get(k, row).getColumn() >= 0) {
                                        for (int t = next; t <= maxCol; t++) {
                                            if (gridColumns[t].getMappedIndex() == 0) {
                                                gridColumns[t].owner = k;
                                                grid.get(k, row).setColumn(t);
                                                next = t + 1;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                groupEdge = prevEdge;
                prevEdge = prevEdge.prev;
                group--;
            }
            // Used columns are renumbered densely from the left, so used columns 0, 2 and 5 become
            // 0, 1 and 2.
            int mapped = 0;
            for (int col = 0; col < this.gridColCount; col++) {
                if (gridColumns[col].getMappedIndex() == 0) {
                    gridColumns[col].setMappedIndex(mapped);
                    mapped++;
                }
            }
            mappedColCount = mapped;
            for (int row = 0; row < gridRowCount; row++) {
                for (int col = 0; col < this.gridColCount; col++) {
                    if (grid.get(col, row).getColumn() >= 0) {
                        grid.get(col, row).setColumn(gridColumns[grid.get(col, row).getColumn()].getMappedIndex());
                    }
                }
            }
            applyColumnMapping();
            updateRowCounts();
            return true;
        }
        return false;
    }

    /**
     * Builds an output cell from a placed block, adding the region or page bases to its row and
     * column. The fill is sampled at the block's vertical center and horizontal midpoint.
     */
    private ReportCell makeReportCell(int rowBase, int colBase, TextBlock cur) {
        ReportCell cell = new ReportCell();
        cell.fillColor = fillColorAt(cur.centerY, (int) (cur.getLeft() + cur.getWidth() * 0.5));
        cell.setText(cur.getText());
        cell.setStyle(cur.getStyle());
        cell.rowIndex = rowBase + cur.rowIndex;
        cell.colIndex = colBase + cur.colIndex;
        cell.rowSpan = cur.rowSpan;
        cell.colSpan = cur.colSpan;
        cell.cellType = cur.getCellType();
        cell.setHeight(cur.getHeight());
        cell.setWidth(cur.getWidth());
        return cell;
    }

    /**
     * Reads the whole file line by line in the platform's default charset, ending every line, the
     * last one included, with "\n". The stream is closed even when reading fails.
     */
    private String readFile(String sFileName) throws Exception {
        InputStream stream = null;
        StringBuffer strBuffer = null;
        BufferedReader fileReader = null;
        String tmpStr = null;

        stream = new FileInputStream(sFileName);
        try {
            strBuffer = new StringBuffer();
            fileReader = new BufferedReader(new InputStreamReader(stream));

            tmpStr = fileReader.readLine();
            while (tmpStr != null) {
                strBuffer.append(tmpStr + "\n");
                tmpStr = fileReader.readLine();
            }
        } finally {
            stream.close();
        }

        return strBuffer.toString();

    }

    // Reads a file referenced by the document; it has to lie below the document's folder
    private String readDocumentFile(String sFilePath) throws Exception {
        // The base folder is basePath itself when it is empty or ends in a separator, otherwise
        // its parent. Both paths are made absolute and normalized before the prefix test, which
        // compares whole name elements. With basePath "reports/page.html", "reports/css/site.css"
        // is accepted and "reports/../other/site.css" throws.
        String base = this.basePath == null ? "" : this.basePath;
        Path baseDir;
        if (base.length() == 0 || base.endsWith("/") || base.endsWith("\\")) {
            baseDir = Paths.get(base);
        } else {
            baseDir = Paths.get(base).getParent();
        }
        if (baseDir == null) {
            baseDir = Paths.get("");
        }
        baseDir = baseDir.toAbsolutePath().normalize();
        Path target = Paths.get(sFilePath).toAbsolutePath().normalize();
        if (!target.startsWith(baseDir)) {
            throw new IOException("Style sheet path is outside the document folder: " + sFilePath);
        }
        return readFile(sFilePath);
    }

    /**
     * Scans for a "." and the next "}", taking the text between as one rule. The name before "{"
     * becomes the key, and the body after it is stored with spaces normalised. So ".f1 {
     * font-size: 10pt }" stores key "f1". A later rule with the same name replaces the earlier
     * one.
     */
    private void parseCssRules(String sCssFileContent) {

        int iBeginPos, iEndPos;
        iBeginPos = 0;
        while (iBeginPos < sCssFileContent.length()) {

            iBeginPos = sCssFileContent.indexOf(".", iBeginPos);
            if (iBeginPos < 0) {
                break;
            }

            iEndPos = sCssFileContent.indexOf("}", iBeginPos);
            if (iEndPos < 0) {
                break;
            }

            // Found one css entry
            String cssEntry = sCssFileContent.substring(iBeginPos, iEndPos + 1);
            iBeginPos = iEndPos + 1;

            if (!cssEntry.startsWith(".") || !cssEntry.endsWith("}")) {
                continue;
            }

            cssEntry = cssEntry.substring(1, cssEntry.length() - 1);

            // cssEntry holds the class name and the style definition
            int iSepPos = cssEntry.indexOf('{');
            if (iSepPos < 0) {
                continue;
            }

            String className = cssEntry.substring(0, iSepPos).trim();

            if (className.length() > 0) {
                iSepPos++;
                cssEntry = cssEntry.substring(iSepPos).trim();

                cssRules.put(className,
                        normalizeSpaces(cssEntry)
                );
            }
        }


    }

    /**
     * Loads the stylesheet a link points to and adds its class rules. Only links with rel
     * stylesheet, in any case, type exactly "text/css" and an href are used. An uploaded path
     * replaces the href. Local paths must lie inside the document folder, with one retry using the
     * bare file name. Remote sheets are fetched, and a failed http fetch is retried over https.
     * Any failure is rethrown as ConversionException naming the path. Fetched text is stored in
     * styleMap under its path.
     */
    protected void parseStylesheetLink(LinkTag lnk)
            throws Exception {

        if (lnk.getRel() == null || !lnk.getRel().equalsIgnoreCase("stylesheet")) {
            return;
        }

        if (!"text/css".equals(lnk.getType())) {
            return;
        }

        if (lnk.getHref() == null) {
            return;
        }

        // The href is appended to basePath as a string, so basePath must end with a separator for
        // relative hrefs.
        String sCssFilePath = this.basePath + lnk.getHref();
        String sCssFileContent = null;

        try {

            if (uploadedCssPath != null) {
                try {
                    log("try uploadedCssFilePath=" + uploadedCssPath);
                    sCssFileContent = readFile(uploadedCssPath);
                } catch (Exception e) {
                    throw e;
                }
            } else {

                if (!sCssFilePath.startsWith("http://")
                        && !sCssFilePath.startsWith("https://")) {
                    try {
                        sCssFileContent = readDocumentFile(sCssFilePath);
                    } catch (Exception e2) {

                        if (lnk.getHref().indexOf("\\") >= 0 || lnk.getHref().indexOf("/") >= 0) {
                            // retry with the bare file name next to the document
                            int iBackSlash;
                            String sCssFileName = lnk.getHref();

                            // Stripping up to each backslash and then each slash keeps only the
                            // file name, so "css\sub/site.css" gives "site.css".
                            while (sCssFileName.indexOf("\\") >= 0) {
                                iBackSlash = sCssFileName.indexOf("\\");
                                sCssFileName = sCssFileName.substring(iBackSlash + 1);
                            }

                            while (sCssFileName.indexOf("/") >= 0) {
                                iBackSlash = sCssFileName.indexOf("/");
                                sCssFileName = sCssFileName.substring(iBackSlash + 1);
                            }

                            sCssFilePath = this.basePath + sCssFileName;

                            sCssFileContent = readDocumentFile(sCssFilePath);

                        } else {
                            throw e2;
                        }

                    }
                } else {
                    try {
                        sCssFileContent = HttpFetcher.fetchText(sCssFilePath, this.charsetName);

                    } catch (Exception e) {
                        if (sCssFilePath.startsWith("http://")) {
                            String sCssFilePath_https = sCssFilePath.replace("http://", "https://");

                            try {
                                sCssFileContent = HttpFetcher.fetchText(sCssFilePath_https, this.charsetName);

                            } catch (ConnectException connExcp) {
                                throw e;
                            }

                            // An empty https result counts as a failure, and the original http
                            // error is rethrown.
                            if (sCssFileContent == null
                                    || sCssFileContent.length() == 0) {
                                throw e;

                            }

                        } else {
                            throw e;
                        }

                    }

                    // For one particular host, an empty http result is fetched again over https.
                    if ((sCssFileContent == null || sCssFileContent.length() == 0)
                            && sCssFilePath.startsWith("http://")
                            && sCssFilePath.toLowerCase().indexOf("mot.gov.sa") > 0) {

                        sCssFileContent = HttpFetcher.fetchText(sCssFilePath.replace("http://", "https://"), this.charsetName);
                    }

                }

            }


        } catch (Exception e) {
            throw new ConversionException("Failed to get style sheet. Path=" + sCssFilePath, e);
        }

        if (sCssFileContent != null) {
            styleMap.put(sCssFilePath, sCssFileContent);

            parseCssRules(sCssFileContent);
        }

    }

    /**
     * Builds one page per entry of columnCount. Every region slot that is not covered by a span
     * becomes a cell when it has a fill, text or a span anchor, placed at the region's offsets.
     * Region side text and overflow text follow. Rows are numbered across all pages at first and
     * then made page-relative. Each region adds a merge covering its grid. Cells with negative
     * indices or rows past their page's row count throw.
     */
    protected ArrayList<PageInfo> buildExcelPages() throws Exception {

        int i, j, k, iRowIdxBase, iColIdxBase;
        ReportCell cell;
        TableRegion gCur;
        ArrayList<PageInfo> pages = new ArrayList<PageInfo>();

        for (i = 0; i < columnCount; i++) {
            pages.add(new PageInfo());
            pages.get(i).cells = new ArrayList<ReportCell>();
        }

        for (i = 0; i < gridCells.size(); i++) {
            gCur = cellAt(i);
            GridSlot m[] = cellAt(i).slots;
            int iRowCnt = gCur.rowCount;
            int iColCnt = gCur.colCount;
            iRowIdxBase = gCur.rowOffset;
            iColIdxBase = gCur.colOffset;

            for (k = 0; k < iRowCnt; k++) {
                for (j = 0; j < iColCnt; j++) {

                    if (m[k * iColCnt + j] == null
                            || m[k * iColCnt + j].anchor == CellAnchor.citNonLeftTop) {
                        continue;
                    }

                    cell = null;

                    TextBlock l = m[k * iColCnt + j].blocks;

                    if (m[k * iColCnt + j].fillColor != writer.noColor()) {

                        if (cell == null) {
                            cell = new ReportCell();
                        }
                        cell.fillColor = m[k * iColCnt + j].fillColor;
                    }

                    if (l != null && l.textLength > 0) {

                        if (cell == null) {
                            cell = new ReportCell();
                        }
                        cell.setText(l.getText());
                        cell.setStyle(l.getStyle());

                        cell.rowSpan = m[k * iColCnt + j].rowSpan;
                        cell.colSpan = m[k * iColCnt + j].colSpan;
                        cell.cellType = l.getCellType();
                        cell.setHeight(l.getHeight());
                        cell.setWidth(l.getWidth());

                    }

                    if (m[k * iColCnt + j].anchor == CellAnchor.citLeftTop) {

                        if (cell == null) {
                            cell = new ReportCell();
                        }
                        cell.rowSpan = m[k * iColCnt + j].rowSpan;
                        cell.colSpan = m[k * iColCnt + j].colSpan;
                    }

                    // If we have something to add, add it
                    if (cell != null) {
                        cell.rowIndex = iRowIdxBase + k;
                        cell.colIndex = iColIdxBase + j;
                        // The page comes from the slot's first block, or from the region for an
                        // empty slot.
                        int iSheetIdx = (l != null) ? l.page : gCur.page;
                        pages.get(iSheetIdx).cells.add(cell);
                    }

                    if (l != null) {
                        // A slot holding several blocks is centred.
                        if (l.next != null && cell != null) {
                            cell.alignment = Alignment.center;
                        }
                    }
                }
            }

            if (gCur.aboveBlocks != null) {
                for (TextBlock l = gCur.aboveBlocks; l != null; l = l.next) {
                    if (l.textLength > 0) {
                        cell = makeReportCell(iRowIdxBase, iColIdxBase, l);
                        pages.get(l.page).cells.add(cell);
                    }
                }
            }

        }

        // Add the overflow blocks
        HashSet<TextBlock> visited = new HashSet<TextBlock>();
        TextBlock l = overflowHead;
        // The visited set ends the walk if the overflow list ever loops back on itself.
        while (l != null && !visited.contains(l)) {
            visited.add(l);
            if (l.textLength > 0) {
                cell = makeReportCell(0, 0, l);
                pages.get(l.page).cells.add(cell);
            }
            l = l.next;
        }
        visited.clear();


        // Get stats for finished cells
        int lastRow[] = new int[columnCount];
        for (i = 0; i < columnCount; ++i)
            lastRow[i] = -1;
        for (i = 0; i < gridCells.size(); ++i) {
            pages.get(cellAt(i).page).regionCount++;
        }
        for (i = 0; i < columnCount; ++i) {
            for (ReportCell pageCell : pages.get(i).cells) {
                if (pageCell.rowIndex > lastRow[i])
                    lastRow[i] = pageCell.rowIndex;
                if (pageCell.colIndex + pageCell.colSpan > pages.get(i).colCount) {
                    pages.get(i).colCount = pageCell.colIndex + pageCell.colSpan;
                }
            }

            // A page without cells takes the previous page's last row, so the page after it is
            // numbered correctly.
            if (lastRow[i] == -1) {
                if (i == 0) {
                    lastRow[i] = 0;
                } else {
                    lastRow[i] = lastRow[i - 1];
                }
            }

            if (i > 0) {
                for (ReportCell tmpCell : pages.get(i).cells) {
                    // Rows become page-relative: with page 0 ending at row 39, page 1 rows 40 to
                    // 69 become 0 to 29, and its rowCount is 69 − 39 = 30.
                    tmpCell.rowIndex -= lastRow[i - 1] + 1;
                }
            }
        }

        for (i = 0; i < gridCells.size(); ++i) {
            int which = cellAt(i).page;
            if (which > 0) {
                // Region row offsets are shifted the same way, so merge ranges match the
                // page-relative cell rows.
                cellAt(i).rowOffset -= lastRow[which - 1] + 1;
            }
        }

        for (i = 0; i < columnCount; ++i) {
            if (i == 0) {
                pages.get(i).rowCount = lastRow[0] + 1;
            } else if (lastRow[i] > lastRow[i - 1]) {
                pages.get(i).rowCount = lastRow[i] - lastRow[i - 1];
            } else {
                pages.get(i).rowCount = 0;
            }
        }

        // Add merges
        for (i = 0; i < gridCells.size(); ++i) {
            TableRegion cur = cellAt(i);
            MergeRange m = new MergeRange();
            m.firstRow = cur.rowOffset;
            // The merge spans the region's grid rows and columns, not counting its above, below or
            // side text.
            m.lastRow = cur.rowOffset + cur.rowCount - 1;
            m.firstCol = cur.colOffset;
            m.lastCol = cur.colOffset + cur.colCount - 1;
            m.setIndex(pages.get(cur.page).getMergeCount());
            pages.get(cur.page).addMerge(m);
        }

        // Sanity check
        for (PageInfo pageInfo : pages) {
            for (ReportCell cur : pageInfo.cells) {
                if (cur.colIndex < 0 || cur.rowIndex < 0) {
                    throw new Exception("cell.iColSn<0 or cell.iRowSn<0. Please contact vendor");
                }

                if (cur.rowIndex >= pageInfo.rowCount) {
                    throw new Exception("cell.iRowSn>=excelOutputPageInfo.iRowCnt. Please contact vendor");
                }
            }
        }

        return pages;
    }
}
