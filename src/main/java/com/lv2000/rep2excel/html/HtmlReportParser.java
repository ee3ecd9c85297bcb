/*
 * Turns the HTML text into one RowData for every outermost table, feeding embedded and linked
 * style sheets to cssRules along the way and skipping script blocks. convert walks the document
 * with the shared reader and hands each table, bounded by findTableEnd, to readTable. readTable
 * clears the inherited cell grid, puts every td/th at the first free grid position, settles row
 * spans, and then emits ReportCells into a pooled RowData. readCellContent reads one cell's text,
 * font, link and image, and stops where the next cell, row or table end begins so that readTable's
 * loop resumes there. All of these move the one reader, so each either leaves it at a known point
 * or its caller seeks before going on.
 */
package com.lv2000.rep2excel.html;

import com.lv2000.rep2excel.core.html.layout.SpanMap;
import com.lv2000.rep2excel.core.model.ColumnInfo;
import com.lv2000.rep2excel.core.model.ConversionOptions;
import com.lv2000.rep2excel.core.model.RowData;
import com.lv2000.rep2excel.core.model.TableCell;
import com.lv2000.rep2excel.core.model.format.FontStyle;
import com.lv2000.rep2excel.engine.HttpFetcher;
import com.lv2000.rep2excel.engine.model.HtmlAttribute;
import com.lv2000.rep2excel.engine.model.ReportCell;
import com.lv2000.rep2excel.engine.model.cell.GridCell;
import com.lv2000.rep2excel.engine.model.enums.Alignment;
import com.lv2000.rep2excel.engine.model.enums.CellType;
import com.lv2000.rep2excel.util.exception.ConversionException;
import com.lv2000.rep2excel.xmlexport.ReportWriter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Converts a report made of HTML tables: one RowData per top-level table, a cell per td/th.
 */
public class HtmlReportParser extends HtmlTableParser {

    /**
     * options and writer must be set before convert runs, because readCellContent asks options
     * whether to show images and nextRowData takes its RowData from the writer's pool.
     */
    public HtmlReportParser(String text, String charsetName, String basePath,
                            ConversionOptions options, ReportWriter writer) {
        super(text, charsetName, false, basePath, false);
        this.options = options;
        this.writer = writer;
    }

    @Override
    public ArrayList<RowData> convert() throws Exception {
        ArrayList<RowData> tables = new ArrayList<RowData>();
        // Starts from the top on every call, so convert can be run again over the same text.
        reader.seek(0);
        while (!reader.atEnd()) {
            int tagPos = reader.position();
            // Outside a start tag, text, comments, declarations and end tags are passed one piece
            // at a time.
            if (!reader.atTag()) {
                skipMarkup();
                continue;
            }
            reader.consume("<");
            long name = reader.readName();
            // Any table found at this level is outermost: findTableEnd jumps past its matching
            // close, so nested tables are only ever read as part of their outer table's cells.
            if (Strings.strEqualsIgnoreCase(name, "table")) {
                int end = findTableEnd(tagPos);
                tables.add(readTable(tagPos, end));
                reader.seek(end);
            } else if (Strings.strEqualsIgnoreCase(name, "style")) {
                // The sheet is the text between the end of the style start tag and its close tag;
                // that close tag is then passed by skipMarkup on the next round, because '/' after
                // '<' is not a start tag.
                skipTag();
                int start = reader.position();
                skipToClose("style");
                cssRules.parseSheet(text.substring(start, reader.position()));
            } else if (Strings.strEqualsIgnoreCase(name, "script")) {
                skipTag();
                skipToClose("script");
            } else if (Strings.strEqualsIgnoreCase(name, "link")) {
                // readAttribute leaves the reader somewhere inside the tag, and the skipTag below
                // moves past the tag from wherever it stopped.
                if ("stylesheet".equalsIgnoreCase(readAttribute(tagPos, "rel")))
                    readLinkedSheet(readAttribute(tagPos, "href"));
                skipTag();
            } else {
                skipTag();
            }
        }
        return tables;
    }

    // Reads the table from start (its '<') to end (past its close) into the grid and a RowData.
    protected RowData readTable(int start, int end) throws Exception {
        reset();
        // a table with a border other than 0 gives its cells borders
        String border = readAttribute(start, "border");
        // Example: border="1" rules the cells, while border="0", border=" 0 " or no border
        // attribute at all leaves them without borders.
        boolean ruled = border != null && !border.trim().equals("0");
        int tableWidth = firstRowWidth(start, end);
        ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        try {
            readColumnWidths(start, end, columns, tableWidth);
        } catch (ConversionException e) {
            // the widths stay those of the cells themselves
            log(e.getMessage());
            // With columns empty, the step that takes a cell's width from its columns never
            // applies, since it needs every spanned column to have an entry.
            columns.clear();
        }
        // Records every grid position that an earlier cell covers through its row or column span,
        // so later cells are placed after those positions.
        SpanMap taken = new SpanMap();
        TableCell rowCell = new TableCell();
        // row starts at -1 so the first tr makes it 0; a td or th that appears before any tr also
        // sets it to 0.
        int row = -1;
        int col = 0;
        reader.seek(start);
        skipTag();
        while (reader.position() < end) {
            int tagPos = reader.position();
            if (!reader.atTag()) {
                skipMarkup();
                continue;
            }
            reader.consume("<");
            long name = reader.readName();
            boolean header = Strings.strEqualsIgnoreCase(name, "th");
            if (Strings.strEqualsIgnoreCase(name, "tr")) {
                row++;
                col = 0;
                readCellAlign(rowCell.reset());
            } else if (header || Strings.strEqualsIgnoreCase(name, "td")) {
                if (row < 0)
                    row = 0;
                TableCell cell = new TableCell();
                readCellAttributes(cell, tableWidth);
                // Rewinds to just after the cell's '<' so that readCellAlign reads the same tag
                // again from its name.
                reader.seek(tagPos + 1);
                readCellAlign(cell);
                if (cell.getAlign() == Alignment.undefined)
                    cell.setAlign(rowCell.getAlign());
                // A missing, zero or negative colspan counts as one column.
                if (cell.getColSpan() < 1)
                    cell.setColSpan(1);
                // Example: a cell at row 0, column 0 with rowspan 2 occupies (0,1), so the first
                // td of row 1 lands in column 1.
                while (taken.isOccupied(col, row))
                    col++;
                // Example: a cell without its own width that starts at column 1 with colspan 2,
                // over column widths 40 and 60, gets 100; a sum of 0 leaves the width unset.
                if (cell.getWidth() <= 0 && col + cell.getColSpan() <= columns.size()) {
                    int width = 0;
                    for (int c = col; c < col + cell.getColSpan(); c++)
                        width += columns.get(c).getWidth();
                    if (width > 0)
                        cell.setWidth(width);
                }
                FontStyle font = new FontStyle();
                // th cells start bold; tags inside the cell can add to this font but never remove
                // the bold.
                font.setBold(header);
                readCellContent(cell, font, end);
                cellGrid.setCell(col, row, new TableGridCell(cell));
                for (int c = col; c < col + cell.getColSpan(); c++) {
                    // A rowspan of 0 or less marks only the starting row here; its final span is
                    // settled once the number of rows is known.
                    for (int r = row; r < row + Math.max(cell.rowSpan, 1); r++)
                        taken.markOccupied(c, r);
                }
                col += cell.getColSpan();
                // columnCount ends up as the furthest column reached in any row, spans included.
                columnCount = Math.max(columnCount, col);
            } else {
                skipTag();
            }
        }
        // A table with no tr, td or th gives 0 rows, so the loops below do nothing.
        rowCount = row + 1;
        // a row span of 0 or past the last row reaches the last row
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < columnCount; c++) {
                GridCell cell = cellGrid.getCell(c, r);
                if (cell.getText() != null && (cell.getRowSpan() <= 0 || r + cell.getRowSpan() > rowCount)) {
                    // Both the grid cell and the TableCell it wraps get the same span so that
                    // later steps agree. Example: in a 3-row table, a cell in row 1 with rowspan 5
                    // (or 0) gets 2.
                    cell.setRowSpan(rowCount - r);
                    ((TableGridCell) cell).cell.rowSpan = rowCount - r;
                }
            }
        }
        computeRowHeights();
        mergeSpannedCells();

        // The RowData may be reused from the writer's pool, so its counts are set here before
        // cells are added.
        RowData data = nextRowData();
        data.rowCount = rowCount;
        data.columnCount = columnCount;
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < columnCount; c++) {
                GridCell cell = cellGrid.getCell(c, r);
                // Empty positions and space holders are skipped, so each cell is emitted once, at
                // its top-left position.
                if (cell.getText() == null || cell.getCellType() == CellType.spaceHold)
                    continue;
                ReportCell rCell = toReportCell(((TableGridCell) cell).cell);
                rCell.rowIndex = r;
                rCell.colIndex = c;
                rCell.setBorder(ruled);
                // a cell without a width of its own is as wide as its columns
                int width = 0;
                for (int k = c; k < c + cell.getColSpan() && k < columnCount; k++)
                    width += columnWidths[k];
                if (rCell.getWidth() <= 0)
                    rCell.setWidth(width);
                data.cells.add(rCell);
            }
        }
        return data;
    }

    // Reads a cell's content up to its close (or the next cell, row or the table's end): text with
    // br as line breaks, the font in effect at its first text, the link and the image.
    protected void readCellContent(TableCell cell, FontStyle font, int end) throws Exception {
        StringBuilder content = new StringBuilder();
        // Each opening font, b, strong, i or em pushes the font in effect and goes on with a copy;
        // the matching close pops it, so the font passed in is never changed.
        ArrayDeque<FontStyle> fonts = new ArrayDeque<FontStyle>();
        FontStyle cellFont = null;
        int nested = 0;
        while (reader.position() < end) {
            int tagPos = reader.position();
            if (reader.atTag()) {
                reader.consume("<");
                long name = reader.readName();
                // At depth 0, a td, th or tr start tag means this cell was never closed; the
                // reader is put back on that tag so readTable's loop reads it as the next cell or
                // row.
                if (nested == 0 && isCellOrRow(name)) {
                    reader.seek(tagPos);
                    break;
                }
                // A nested table's text is folded into this cell, beginning on a new line; nested
                // counts how many such tables are open.
                if (Strings.strEqualsIgnoreCase(name, "table")) {
                    nested++;
                    content.append('\n');
                } else if (Strings.strEqualsIgnoreCase(name, "font")) {
                    fonts.push(font);
                    font = font.copy();
                    // readFont reads the tag's attributes into the copied font, and the continue
                    // skips the skipTag below, so readFont is what moves past this tag.
                    reader.seek(tagPos + 1);
                    readFont(font);
                    continue;
                } else if (Strings.strEqualsIgnoreCase(name, "b") || Strings.strEqualsIgnoreCase(name, "strong")) {
                    fonts.push(font);
                    font = font.copy();
                    font.setBold(true);
                } else if (Strings.strEqualsIgnoreCase(name, "i") || Strings.strEqualsIgnoreCase(name, "em")) {
                    fonts.push(font);
                    font = font.copy();
                    font.setItalic(true);
                } else if (Strings.strEqualsIgnoreCase(name, "br")) {
                    content.append('\n');
                } else if (Strings.strEqualsIgnoreCase(name, "a")) {
                    String href = readAttribute(tagPos, "href");
                    // An anchor without href is ignored; a link keeps an image cell's img type and
                    // only records the link.
                    if (href != null) {
                        cell.link = href;
                        if (cell.type != CellType.img)
                            cell.type = CellType.link;
                    }
                } else if (Strings.strEqualsIgnoreCase(name, "img")) {
                    String src = readAttribute(tagPos, "src");
                    // Images count only when the options show them; the img type then replaces a
                    // link type, and the path is resolved against the document's base.
                    if (src != null && options.isShowImage()) {
                        cell.type = CellType.img;
                        cell.imagePath = resolve(src);
                    }
                }
                skipTag();
            } else if (reader.startsWith("</")) {
                reader.consume("</");
                long name = reader.readName();
                // Outside nested tables, a close of td or th ends this cell and is passed, whereas
                // a close of tr, table, tbody, thead or tfoot also ends it but is left for
                // readTable's loop to pass.
                if (nested == 0 && (isCellOrRow(name) || Strings.strEqualsIgnoreCase(name, "table")
                        || Strings.strEqualsIgnoreCase(name, "tbody") || Strings.strEqualsIgnoreCase(name, "thead")
                        || Strings.strEqualsIgnoreCase(name, "tfoot"))) {
                    // This branch decides whether the close tag belongs to the cell just read, in
                    // which case the reader passes it, or to readTable, in which case the reader
                    // is put back on it.
                    if (Strings.strEqualsIgnoreCase(name, "td") || Strings.strEqualsIgnoreCase(name, "th"))
                        reader.expect(">");
                    else
                        reader.seek(tagPos);
                    break;
                }
                // Inside a nested table, its cells are separated by blanks and its rows by line
                // breaks; a closing font, b, strong, i or em pops the latest font pushed,
                // whichever tag pushed it, and a close with nothing pushed leaves the font as it
                // is.
                if (Strings.strEqualsIgnoreCase(name, "table"))
                    nested--;
                else if (nested > 0 && (Strings.strEqualsIgnoreCase(name, "td") || Strings.strEqualsIgnoreCase(name, "th")))
                    content.append(' ');
                else if (nested > 0 && Strings.strEqualsIgnoreCase(name, "tr"))
                    content.append('\n');
                else if (!fonts.isEmpty() && isFontTag(name))
                    font = fonts.pop();
                reader.expect(">");
            } else if (reader.startsWith("<!") || reader.startsWith("<?")) {
                skipMarkup();
            } else {
                // A '<' that starts no tag (as in "1 < 2") is kept as text, since skipTo looks for
                // the next '<' only after the current character; the chunk is cut at end so it
                // never reaches past the table.
                reader.skipTo("<");
                String chunk = text.substring(tagPos, Math.min(reader.position(), end));
                // The cell takes the font of its first non-blank text, so "<b>Total</b> 5" is
                // bold; without any such text, the font in effect at the end is used.
                if (cellFont == null && chunk.trim().length() > 0)
                    cellFont = font;
                // Runs of white space, newlines included, become one blank, so line breaks come
                // only from br and nested tables; entities such as &nbsp; are still undecoded here
                // and survive.
                content.append(chunk.replaceAll("\\s+", " "));
            }
        }
        // The style index comes from findOrAddStyle, so cells in the same font share one style.
        cell.text = cellText(content.toString());
        cell.setStyleIndex(findOrAddStyle(cellFont != null ? cellFont : font));
    }

    private boolean isCellOrRow(long name) {
        return Strings.strEqualsIgnoreCase(name, "td") || Strings.strEqualsIgnoreCase(name, "th")
                || Strings.strEqualsIgnoreCase(name, "tr");
    }

    private boolean isFontTag(long name) {
        return Strings.strEqualsIgnoreCase(name, "font") || Strings.strEqualsIgnoreCase(name, "b")
                || Strings.strEqualsIgnoreCase(name, "strong") || Strings.strEqualsIgnoreCase(name, "i")
                || Strings.strEqualsIgnoreCase(name, "em");
    }

    // decodes the entities and trims each line
    static String cellText(String raw) {
        // Example: " a &amp; b \n  c " becomes "a & b\nc"; a blank line between two lines is kept,
        // while leading and trailing blank lines disappear.
        StringBuilder out = new StringBuilder();
        for (String line : decodeEntities(raw).split("\n", -1)) {
            if (out.length() > 0)
                out.append('\n');
            // Non-breaking spaces from &nbsp; turn into plain blanks before trimming, so a cell
            // holding only &nbsp; becomes empty.
            out.append(line.replace('\u00a0', ' ').trim());
        }
        return out.toString().trim();
    }

    static String decodeEntities(String s) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Only a '&' followed within ten characters by ';' is tried as an entity; any other
            // '&' is copied as it is.
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0 || semi - i > 10) {
                out.append(c);
                i++;
                continue;
            }
            String entity = s.substring(i + 1, semi);
            String value = null;
            if (entity.equals("amp")) value = "&";
            else if (entity.equals("lt")) value = "<";
            else if (entity.equals("gt")) value = ">";
            else if (entity.equals("quot")) value = "\"";
            else if (entity.equals("apos")) value = "'";
            else if (entity.equals("nbsp")) value = "\u00a0";
            else if (entity.startsWith("#")) {
                try {
                    // Example: "#65" and "#x41" both give 'A'. A number that does not parse, or
                    // that is not a valid code point, raises an IllegalArgumentException, which
                    // leaves the text as written.
                    int code = entity.startsWith("#x") || entity.startsWith("#X")
                            ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
                    value = new String(Character.toChars(code));
                } catch (IllegalArgumentException e) {
                    value = null;
                }
            }
            // An unknown name keeps the '&' and goes on from the next character, so "&copy;" stays
            // as it was written.
            if (value == null) {
                out.append(c);
                i++;
            } else {
                out.append(value);
                i = semi + 1;
            }
        }
        return out.toString();
    }

    // the position just past the </table> that closes the table opened at start
    private int findTableEnd(int start) {
        // Counts table start tags from start on and returns where the close that brings the count
        // back to 0 ends. Example: table, inner table, inner close, outer close gives depths 1, 2,
        // 1, 0. If no close matches, the text end is returned. The reader is left moved, so
        // callers seek afterwards.
        int depth = 0;
        reader.seek(start);
        while (!reader.atEnd()) {
            if (reader.atTag()) {
                reader.consume("<");
                if (Strings.strEqualsIgnoreCase(reader.readName(), "table"))
                    depth++;
                skipTag();
            } else if (reader.startsWith("</")) {
                reader.consume("</");
                long name = reader.readName();
                reader.expect(">");
                // Only table closes change the depth; the '>' has already been passed, so the
                // returned position lies just after the close.
                if (Strings.strEqualsIgnoreCase(name, "table") && --depth == 0)
                    return reader.position();
            } else {
                skipMarkup();
            }
        }
        return reader.position();
    }

    // the value of one attribute of the tag at tagPos, or null; the reader is left inside the tag
    private String readAttribute(int tagPos, String attrName) {
        // Attributes are read only up to this tag's '>', so a missing attribute is never taken
        // from the next tag.
        int end = findTagEnd(tagPos);
        reader.seek(tagPos + 1);
        reader.readName();
        HtmlAttribute attr = new HtmlAttribute();
        // Names match regardless of case and the first match wins; the loop also stops at the
        // first token without a name, such as '/' or '>'.
        while (reader.position() < end && parseAttribute(attr)) {
            if (Strings.strEqualsIgnoreCase(attr.nameStart(), attr.nameLength(), attrName))
                return decodeEntities(Strings.getString(attr.valueStart(), attr.valueLength()));
        }
        return null;
    }

    // an image or sheet reference as a URL or a file path beside the document
    private String resolve(String ref) throws MalformedURLException {
        // With a web base, the reference is resolved by URL rules, so relative, rooted and
        // absolute references all work.
        if (basePath != null && (basePath.startsWith("http://") || basePath.startsWith("https://")))
            return new URL(new URL(basePath), ref).toString();
        // Without a base, or for a reference that is already a URL or an absolute path, the
        // reference is used unchanged.
        if (basePath == null || ref.contains("://") || new File(ref).isAbsolute())
            return ref;
        // The base is joined without adding a separator, so a base folder must end with one:
        // "reports/" and "a.png" give "reports/a.png".
        return basePath + ref;
    }

    private void readLinkedSheet(String href) {
        if (href == null)
            return;
        // path starts as href so that, if resolve itself fails, the log message still names the
        // reference.
        String path = href;
        try {
            path = resolve(href);
            String sheet;
            // Web sheets are fetched through HttpFetcher; local ones are read in the document's
            // charset or, when none is given, in the platform default.
            if (path.startsWith("http://") || path.startsWith("https://"))
                sheet = HttpFetcher.fetchText(path, charsetName);
            else
                sheet = new String(Files.readAllBytes(Paths.get(path)),
                        charsetName == null ? Charset.defaultCharset() : Charset.forName(charsetName));
            cssRules.parseSheet(sheet);
        } catch (Exception e) {
            // the tables are still converted, without the sheet's rules
            log("Failed to read style sheet " + path + ": " + e);
        }
    }

    // moves to the end tag of a style or script block
    private void skipToClose(String tag) {
        // The block's content is never parsed, so a '<' inside a script cannot start a tag; the
        // reader stops on the close tag's '<' and leaves it for the caller, or reaches the end if
        // there is no close.
        while (!reader.atEnd() && !(reader.startsWith("</")
                && Strings.strEqualsIgnoreCase(reader.position() + 2, tag)))
            reader.skipTo("<");
    }

    // moves past the tag the reader is in
    private void skipTag() {
        // findTagEnd skips quoted values, so a '>' inside an attribute value does not end the tag
        // early.
        reader.seek(findTagEnd(reader.position()));
        reader.consume(">");
    }

    // moves past a comment, declaration or end tag, or over text to the next '<'
    private void skipMarkup() {
        // A comment ends only at "-->", so '>' characters inside it are passed over; an
        // unterminated comment or tag runs to the end of the text.
        if (reader.startsWith("<!--")) {
            reader.consume("<!--");
            reader.expect("-->");
        } else if (reader.startsWith("</") || reader.startsWith("<!") || reader.startsWith("<?")) {
            reader.expect(">");
        } else {
            reader.skipTo("<");
        }
    }
}
