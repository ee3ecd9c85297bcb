/*
 * Turns a report made of absolutely placed div and span elements into spreadsheet row data.
 * readDocument walks the markup with a stack of open elements and records page (layer) tops and
 * bottoms; each positioned element's box becomes a layout block when opened, and its text a
 * pending text block when closed. Optionally the header and footer lines repeated on later pages
 * are removed. layOut then arranges the pending blocks, inherited from HtmlTableConverter, into
 * ruled regions or a plain line grid. convert turns each resulting page into one RowData with its
 * merged ranges as boxes.
 */
package com.lv2000.rep2excel.html;

import com.lv2000.rep2excel.core.model.ConversionOptions;
import com.lv2000.rep2excel.core.model.RowData;
import com.lv2000.rep2excel.engine.model.CssStyle;
import com.lv2000.rep2excel.engine.model.HtmlAttribute;
import com.lv2000.rep2excel.engine.model.InlineStyle;
import com.lv2000.rep2excel.engine.model.MergeRange;
import com.lv2000.rep2excel.engine.model.PageInfo;
import com.lv2000.rep2excel.engine.model.TextBlock;
import com.lv2000.rep2excel.engine.model.enums.BorderStyle;
import com.lv2000.rep2excel.engine.model.struct.BlockList;
import com.lv2000.rep2excel.engine.model.tag.LinkTag;
import com.lv2000.rep2excel.engine.model.tag.TagAttributes;
import com.lv2000.rep2excel.xmlexport.ReportWriter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Converts a positioned HTML/CSS report: every div/span with an inline style is a text or a box at
 * its place; a top-level div holding such elements is a page (layer), and its children are placed
 * relative to it. The text is laid out by the HtmlTableConverter pipeline, one RowData per page.
 */
public class CssReportConverter extends HtmlTableConverter {
    // a line continues the text block above it (a wrapped line) when it starts at the same left
    // (within wrapLeftGap), begins less than wrapLineGap line heights below its top, and the text
    // above fills at least wrapFill of its box
    final int wrapLeftGap = 30;
    final double wrapLineGap = 1.6;
    final double wrapFill = 0.6;
    // repeated header and footer lines: the same place on the page within repeatGap
    final int repeatGap = 30;

    // a div or span being read
    class Element {
        TextBlock block;
        InlineStyle style;
        /**
         * The tag's attributes were parsed into usable block values; only such elements yield
         * boxes or text blocks.
         */
        boolean used;
        /**
         * Set when the tag has a style attribute; the element then has a place of its own instead
         * of passing its text upward.
         */
        boolean positioned;
        /**
         * A top-level div or span that directly holds further div or span elements, treated as a
         * page.
         */
        boolean layer;
        StringBuilder text = new StringBuilder();
    }

    /**
     * The previous text block and its box width before measuring, used to decide whether the next
     * block is a wrapped continuation.
     */
    TextBlock lastText = null;
    int lastWrapWidth = 0;
    /**
     * Page tops, and the lowest content bottom seen per page, both in block coordinates divided by
     * 10; a page's bottom grows as its elements are read.
     */
    ArrayList<Integer> pageTopList = new ArrayList<Integer>();
    ArrayList<Integer> pageBottoms = new ArrayList<Integer>();

    public CssReportConverter(String text, String charsetName, String basePath,
                              ConversionOptions options, ReportWriter writer) {
        super(text, charsetName, false, basePath, false);
        this.options = options;
        this.writer = writer;
    }

    @Override
    public ArrayList<RowData> convert() throws Exception {
        // Clears converter state first, so the same instance can convert again without keeping
        // blocks or pages from a previous run.
        reset();
        readDocument();
        // Repeated lines are only removed when body-only is set, which Boolean.TRUE.equals treats
        // as false when null, and the report has more than one page.
        if (Boolean.TRUE.equals(options.getBodyOnly()) && columnCount > 1 && !hasPageMismatch()) {
            // The footer lines are removed as well unless the options say to keep the footer.
            dropRepeatedLines(!options.isKeepFooter());
        }
        layOut();
        ArrayList<RowData> rows = new ArrayList<RowData>();
        // Each page becomes one RowData carrying its cells, its size, and its merged ranges as
        // boxes.
        for (PageInfo page : buildExcelPages()) {
            RowData row = nextRowData();
            row.cells.addAll(page.cells);
            row.rowCount = page.rowCount;
            row.columnCount = page.colCount;
            for (MergeRange m : page.getMerges()) {
                row.getFormat().addBox(m.firstRow, m.lastRow, m.firstCol, m.lastCol);
            }
            rows.add(row);
        }
        return rows;
    }

    // Ruled regions with the text in, around and between them; without regions (or with nolinetbl)
    // all text is gridded as lines and aligned columns.
    void layOut() throws Exception {
        BlockList loose = new BlockList();
        // The ruled-region layout is tried only when line tables are on and table rules are found;
        // if no grid cells survive or the layout cannot be computed, the line grid path below is
        // taken instead.
        boolean regions = options.isLineTable() && detectTable();
        if (regions) {
            extractLooseBlocks(loose);
            log("text blocks attached to ruled regions: " + attachedRatio());
            dropSparseCells();
            regions = gridCells.size() > 0 && computeLayout();
        }
        if (regions) {
            collectOutsideBlocks();
            placeRemainingBlocks();
            buildRegionGrids();
            BlockList overflow = new BlockList();
            // Loose text blocks are chained after any blocks already overflowing the regions, so
            // both come out together after the regions.
            overflow.head = overflowHead;
            appendBlocks(overflow, loose.head);
            overflowHead = overflow.head;
            arrangeRegions();
            return;
        }
        finishBlocks(loose.head);
        gridCells.clear();
        alignRowKeys();
        buildGrid(columnKeyCount, rowKeyCount);
        // The refined grid is tried only when the line grid has columns and line tables are on;
        // otherwise, or when refining fails, the text is split into plain columns.
        if (gridColCount == 0 || !options.isLineTable() || !tryRefineGrid()) {
            assignColumns(true);
        }
        BlockList out = new BlockList();
        appendBlocks(out, collectBlocks(out));
        overflowHead = out.head;
    }

    // Reads style sheets, pages, boxes and texts.
    void readDocument() throws Exception {
        ArrayDeque<Element> open = new ArrayDeque<Element>();
        // The reader restarts at the beginning, so the whole text is scanned from the start on
        // every call.
        reader.seek(0);
        while (!reader.atEnd()) {
            if (reader.startsWith("<!--")) {
                // Comments are skipped to their closing marker, so tags inside them are never
                // read.
                reader.expect("-->");
            } else if (reader.startsWith("</")) {
                reader.consume("</");
                long name = reader.readName();
                reader.expect(">");
                if ((Strings.strEqualsIgnoreCase(name, "div") || Strings.strEqualsIgnoreCase(name, "span"))
                        && !open.isEmpty()) {
                    // An end tag pops the innermost open element and closes it against the one
                    // below it on the stack; a stray end tag with nothing open is ignored.
                    closeElement(open.pop(), open.peek());
                }
            } else if (reader.atTag()) {
                readTag(open);
            } else {
                int start = reader.position();
                reader.skipTo("<");
                if (!open.isEmpty()) {
                    // Text goes, entity-decoded, to the innermost open element; text outside any
                    // div or span is dropped.
                    open.peek().text.append(decodeEntities(text.substring(start, reader.position())));
                }
            }
        }
        // Elements left open at the end of the document are closed innermost first, as if their
        // end tags followed.
        while (!open.isEmpty()) {
            closeElement(open.pop(), open.peek());
        }
        // A report without page elements still counts as one page, with its top at 0.
        columnCount = Math.max(1, pageTopList.size());
        pageTops = new int[columnCount];
        for (int i = 0; i < pageTopList.size(); i++) {
            pageTops[i] = pageTopList.get(i);
        }
    }

    private void readTag(ArrayDeque<Element> open) throws Exception {
        int tagPos = reader.position();
        reader.consume("<");
        long name = reader.readName();
        // tagEnd is the index of the tag's closing '>': the reader resumes just after it, and the
        // character before it tells a self-closing tag.
        int tagEnd = findTagEnd(tagPos);
        if (Strings.strEqualsIgnoreCase(name, "div") || Strings.strEqualsIgnoreCase(name, "span")) {
            // The reader goes back to just after '<' because openElement parses the name and
            // attributes itself.
            reader.seek(tagPos + 1);
            Element e = openElement(open.peek());
            // A self-closing div or span is closed at once, with the current innermost element as
            // its parent, and never goes on the stack.
            if (text.charAt(tagEnd - 1) == '/') {
                closeElement(e, open.peek());
            } else {
                open.push(e);
            }
            return;
        }
        if (Strings.strEqualsIgnoreCase(name, "style")) {
            reader.seek(tagEnd + 1);
            int start = reader.position();
            // The sheet runs up to the closing style tag, or to the end of the text if there is
            // none; the reader stops at that end tag so the main loop consumes it.
            int end = indexOfIgnoreCase("</style", start);
            cssRules.parseSheet(text.substring(start, end));
            reader.seek(end);
            return;
        }
        if (Strings.strEqualsIgnoreCase(name, "script")) {
            reader.seek(indexOfIgnoreCase("</script", tagEnd));
            return;
        }
        if (Strings.strEqualsIgnoreCase(name, "link")) {
            parseStylesheetLink(new LinkTag(attributeValue(tagPos, tagEnd, "rel"),
                    attributeValue(tagPos, tagEnd, "type"), attributeValue(tagPos, tagEnd, "href")));
        } else if (Strings.strEqualsIgnoreCase(name, "br") && !open.isEmpty()) {
            // A line break inside an element becomes a space between words of the element's text.
            open.peek().text.append(' ');
        }
        reader.seek(tagEnd + 1);
    }

    private int indexOfIgnoreCase(String s, int from) {
        // A case-insensitive search that answers text.length() when nothing is found, so callers
        // simply read to the end of the document.
        for (int i = from; i < text.length(); i++) {
            if (text.regionMatches(true, i, s, 0, s.length())) {
                return i;
            }
        }
        return text.length();
    }

    // the value of the tag's attribute, or null
    private String attributeValue(int tagPos, int tagEnd, String attribute) {
        // Rescans the tag from its name on every call, leaving the reader inside the tag; callers
        // reposition it afterward.
        reader.seek(tagPos + 1);
        reader.readName();
        while (reader.position() < tagEnd && !reader.atAnyOf(new String[]{"/>", ">"})) {
            int before = reader.position();
            HtmlAttribute a = tokenPool.newAttribute();
            if (parseAttribute(a)) {
                if (Strings.strEqualsIgnoreCase(a.nameStart(), a.nameLength(), attribute)) {
                    return decodeEntities(Strings.getString(a.valueStart(), a.valueLength()));
                }
            } else if (before == reader.position()) {
                reader.skipToken();
            }
        }
        return null;
    }

    // Reads a div/span start tag (the reader just past its '<'): its place is relative to the
    // positioned element it stands in; a top-level one holding further elements is a page.
    private Element openElement(Element parent) throws Exception {
        Element e = new Element();
        e.block = new TextBlock();
        e.style = new InlineStyle();
        TagAttributes af = new TagAttributes();
        // parseTagAttributes fills the block's place and size, the attribute positions and the
        // inline style, and reports whether the element is usable.
        e.used = parseTagAttributes(e.block, af, e.style);
        e.positioned = af.getStyleStart() >= 0;
        int save = reader.position();
        // Peeks past spaces to see whether the next thing is another div or span start tag, then
        // puts the reader back where it was.
        reader.skipSpaces();
        boolean container = reader.startsWith("<") && (Strings.strEqualsIgnoreCase(reader.position() + 1, "div")
                || Strings.strEqualsIgnoreCase(reader.position() + 1, "span"));
        reader.seek(save);
        TextBlock b = e.block;
        if (parent == null && container) {
            e.layer = true;
            int top = b.getTop() / 10;
            // A page starting above the previous page's bottom is pushed down to that bottom: with
            // the last bottom at 1100 and a top of 1050, the page starts at 1100, so pages never
            // overlap.
            if (!pageTopList.isEmpty() && top < pageBottoms.get(pageBottoms.size() - 1)) {
                top = pageBottoms.get(pageBottoms.size() - 1);
            }
            pageTopList.add(top);
            pageBottoms.add(top + b.getHeight() / 10);
            // The layer's block top is set to the adjusted page top in block units, so its
            // children are offset by where the page actually starts.
            b.setTop(top * 10);
            return e;
        }
        // An element belongs to the latest page opened, or to page 0 when no page exists yet.
        b.page = Math.max(0, pageTopList.size() - 1);
        if (parent != null) {
            // The parent's block already holds absolute coordinates, so offsets of nested elements
            // add up through every level.
            b.setTop(b.getTop() + parent.block.getTop());
            b.setLeft(b.getLeft() + parent.block.getLeft());
        }
        // The page bottom grows to enclose this element; with no pages read, there is no bottom to
        // update.
        if (!pageBottoms.isEmpty() && (b.getTop() + b.getHeight()) / 10 > pageBottoms.get(b.page)) {
            pageBottoms.set(b.page, (b.getTop() + b.getHeight()) / 10);
        }
        if (e.used && e.positioned) {
            if (e.style.getBorderStyle() != BorderStyle.none) {
                b.setBorderStyle(e.style.getBorderStyle());
                // A border without a color is drawn in black.
                String color = e.style.getBorderColor() != null ? e.style.getBorderColor() : "#000000";
                b.setBorderColor(writer.registerColor(color, false));
            }
            // The element's box is added when its start tag is read, before its text is known, so
            // bordered boxes without text still take part in the layout.
            addBlock(b, b.page);
        }
        return e;
    }

    // Ends an element: its text becomes a text block, or goes to the element it stands in when it
    // has no place of its own.
    private void closeElement(Element e, Element parent) {
        String s = normalizeSpaces(e.text.toString());
        // Text of an unplaced element joins its parent's, raw and after a space; text at the top
        // level without a place, or directly inside a page, is dropped.
        if (!e.positioned || e.layer) {
            if (parent != null && !e.layer) {
                parent.text.append(' ').append(e.text);
            }
            return;
        }
        // A placed element without usable attributes or with only white space produces no text
        // block.
        if (!e.used || s.length() == 0) {
            return;
        }
        TextBlock b = e.block;
        b.setText(s);
        if (b.getStyle() == null) {
            b.setStyle(new CssStyle());
        }
        // The original top, height and box width are saved before measureText resizes the block to
        // its text.
        b.origTop = b.getTop();
        b.fullHeight = b.getHeight();
        int boxWidth = b.getWidth();
        measureText(b);
        b.textWidth = b.getWidth();
        // Example: a previous block at top 1000, height 120 and left 50, whose text of width 320
        // filled a 500-wide box (at least 300 needed), anchors a block at left 60 and top 1150,
        // since 150 is less than 1.6 × 120 = 192.
        if (options.isDetectLineWrap() && lastText != null && lastText.page == b.page
                && Math.abs(lastText.getLeft() - b.getLeft()) <= wrapLeftGap
                && b.getTop() > lastText.getTop()
                && b.getTop() - lastText.getTop() < lastText.getHeight() * wrapLineGap
                && lastWrapWidth > 0 && lastText.textWidth >= lastWrapWidth * wrapFill) {
            b.setAnchor(lastText);
        }
        lastText = b;
        // The box width, not the measured text width, is kept as the fill reference for the next
        // line.
        lastWrapWidth = boxWidth;
        pendingBlocks.add(b);
    }

    // Leaves out, on every page after the first, the lines at the top (and with dropFooter the
    // bottom) that repeat the first page's lines at the same place: the same texts, or texts that
    // differ only in the page number.
    void dropRepeatedLines(boolean dropFooter) {
        ArrayList<ArrayList<TextBlock>> first = pageLines(0);
        for (int p = 1; p < columnCount; p++) {
            ArrayList<ArrayList<TextBlock>> lines = pageLines(p);
            // Header lines are counted from the top while both pages still have lines and each
            // pair matches.
            int header = 0;
            while (header < lines.size() && header < first.size()
                    && sameLine(first.get(header), 0, lines.get(header), p)) {
                header++;
            }
            int footer = 0;
            // Footer lines are counted from the bottom but never reach into lines already counted
            // as header, on this page or on the first.
            while (dropFooter && footer < lines.size() - header && footer < first.size() - header
                    && sameLine(first.get(first.size() - 1 - footer), 0, lines.get(lines.size() - 1 - footer), p)) {
                footer++;
            }
            for (int i = 0; i < lines.size(); i++) {
                if (i < header || i >= lines.size() - footer) {
                    // Only pending blocks are removed; the first page keeps its header and footer.
                    pendingBlocks.removeAll(lines.get(i));
                }
            }
        }
    }

    // the text blocks of a page grouped into lines by top, from the top down
    private ArrayList<ArrayList<TextBlock>> pageLines(int page) {
        ArrayList<TextBlock> blocks = new ArrayList<TextBlock>();
        for (TextBlock b : pendingBlocks) {
            if (b.page == page) {
                blocks.add(b);
            }
        }
        // Sorted by top, then by left, so each line's blocks come out from left to right.
        Collections.sort(blocks, (x, y) -> x.getTop() != y.getTop() ? x.getTop() - y.getTop() : x.getLeft() - y.getLeft());
        ArrayList<ArrayList<TextBlock>> lines = new ArrayList<ArrayList<TextBlock>>();
        for (TextBlock b : blocks) {
            // A new line starts when a block lies more than repeatGap below the first block of the
            // current line: with tops 100, 120 and 135, the first two share a line and 135 starts
            // the next.
            if (lines.isEmpty() || b.getTop() - lines.get(lines.size() - 1).get(0).getTop() > repeatGap) {
                lines.add(new ArrayList<TextBlock>());
            }
            lines.get(lines.size() - 1).add(b);
        }
        return lines;
    }

    private boolean sameLine(ArrayList<TextBlock> a, int pageA, ArrayList<TextBlock> b, int pageB) {
        // Lines match only with the same number of blocks and the same top relative to their page
        // tops, within repeatGap.
        if (a.size() != b.size()
                || Math.abs(a.get(0).getTop() - pageTops[pageA] * 10 - (b.get(0).getTop() - pageTops[pageB] * 10)) > repeatGap) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            String ta = a.get(i).getText();
            String tb = b.get(i).getText();
            // Each pair of blocks must have the same left within repeatGap and either equal texts,
            // or texts equal apart from their digits that each hold their own page number, such as
            // "Page 1 of 9" on page 0 and "Page 3 of 9" on page 2.
            if (Math.abs(a.get(i).getLeft() - b.get(i).getLeft()) > repeatGap
                    || !(ta.equals(tb) || (ta.replaceAll("[0-9]", "").equals(tb.replaceAll("[0-9]", ""))
                    && hasNumber(ta, pageA + 1) && hasNumber(tb, pageB + 1)))) {
                return false;
            }
        }
        return true;
    }

    // the text holds the number on its own (a page number)
    private static boolean hasNumber(String s, int number) {
        // The number must not touch other digits, so 12 matches "Page 12" but not "Page 123".
        return s.matches(".*(^|[^0-9])" + number + "([^0-9]|$).*");
    }

    static String decodeEntities(String s) {
        // Text without an ampersand is returned as it is.
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            // Only references whose semicolon lies within ten characters of the ampersand are
            // decoded; anything else, including unknown names, is copied one character at a time.
            if (semi > i && semi - i <= 10) {
                String name = s.substring(i + 1, semi);
                String value = null;
                if (name.equals("nbsp")) {
                    // A non-breaking space becomes an ordinary space, so space normalization
                    // treats both alike.
                    value = " ";
                } else if (name.equals("amp")) {
                    value = "&";
                } else if (name.equals("lt")) {
                    value = "<";
                } else if (name.equals("gt")) {
                    value = ">";
                } else if (name.equals("quot")) {
                    value = "\"";
                } else if (name.equals("apos")) {
                    value = "'";
                } else if (name.startsWith("#")) {
                    try {
                        // Numeric references take decimal or, with an x prefix, hexadecimal, so
                        // "&#65;" and "&#x41;" both give "A".
                        int code = name.startsWith("#x") || name.startsWith("#X")
                                ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                        value = new String(Character.toChars(code));
                    } catch (IllegalArgumentException e) {
                        // A malformed number, or a value that is not a valid code point, leaves
                        // the reference as text.
                        value = null;
                    }
                }
                if (value != null) {
                    out.append(value);
                    i = semi + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }
}
