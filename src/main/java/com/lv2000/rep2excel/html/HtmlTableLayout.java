/*
 * Holds the state and helpers shared by two converters: one fills a cell grid from HTML tables,
 * the other lays positioned text blocks on a text grid. For the cell grid, computeColumnWidths and
 * computeRowHeights derive sizes from the TableGridCells placed in cellGrid, and reset clears it
 * between tables. For the text grid, rows and columns are allocated first, mergeColumnSpans widens
 * texts over empty columns, and assignColumns folds grid columns into output columns, then maps
 * spans and recounts rows. collectBlocks or extractRows finally take the blocks out row by row as
 * one linked chain. Tag, attribute and inline style text is read in place through the shared
 * reader, and lengths are kept in tenths of a pixel.
 */
package com.lv2000.rep2excel.html;

import com.lv2000.rep2excel.common.MyLoggerFactory;
import com.lv2000.rep2excel.core.model.ConversionOptions;
import com.lv2000.rep2excel.core.model.RowData;
import com.lv2000.rep2excel.engine.TextGrid;
import com.lv2000.rep2excel.engine.TokenPool;
import com.lv2000.rep2excel.engine.model.ColumnLine;
import com.lv2000.rep2excel.engine.model.HtmlAttribute;
import com.lv2000.rep2excel.engine.model.InlineStyle;
import com.lv2000.rep2excel.engine.model.RowLine;
import com.lv2000.rep2excel.engine.model.TextBlock;
import com.lv2000.rep2excel.engine.model.cell.TextSize;
import com.lv2000.rep2excel.engine.model.enums.BorderStyle;
import com.lv2000.rep2excel.engine.model.struct.BlockList;
import com.lv2000.rep2excel.engine.model.cell.GridCell;
import com.lv2000.rep2excel.engine.model.enums.CellType;
import com.lv2000.rep2excel.xmlexport.ReportWriter;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * What the HTML table parser and the positioned-text converter share: the document text with its
 * reader, the style rules, the writer whose palette serves fonts and fills, and the cell grid.
 */
public abstract class HtmlTableLayout {
    protected ReportWriter writer;
    protected ConversionOptions options;
    protected int desFormat;
    protected String basePath, charsetName;

    // the document text, read through reader and cut through Strings
    protected String text;
    protected HtmlReader reader;
    protected HtmlText Strings;
    protected CssRules cssRules = new CssRules(this);

    // the parser's cell grid; rowHeights holds one line per grid row
    protected CellGrid cellGrid = new CellGrid();
    protected GridLine[] rowHeights = new GridLine[0];
    protected int[] columnWidths = new int[0];
    protected int rowCount;
    protected int columnCount;

    public HtmlTableLayout(String text, String charsetName, boolean flag3, String basePath, boolean flag4) {
        // A null document becomes empty text, so the reader, Strings and every index computed from
        // text always have a string to work on.
        this.text = text == null ? "" : text;
        this.charsetName = charsetName;
        this.basePath = basePath;
        reader = new HtmlReader(this.text);
        Strings = new HtmlText(this.text);
    }

    public abstract ArrayList<RowData> convert() throws Exception;

    // a RowData from the writer's pool, added to it when none is free
    protected RowData nextRowData() {
        // Pooled RowData objects are reused; a new one joins the pool so it can be handed out
        // again later.
        RowData data = writer.rowPool.nextFree();
        if (data == null) {
            data = new RowData();
            writer.rowPool.add(data);
        }
        return data;
    }

    /**
     * Only the cell grid's state is cleared; the text-grid fields keep their values.
     */
    protected void reset() {
        cellGrid.clear();
        rowHeights = new GridLine[0];
        columnWidths = new int[0];
        rowCount = 0;
        columnCount = 0;
    }

    protected void log(String message) {
        // Messages go out at debug level only.
        MyLoggerFactory.getLogger().debug(message);
    }

    // Reads one name="value", name='value', name=value or bare name at the reader position.
    protected boolean parseAttribute(HtmlAttribute attr) {
        reader.skipSpaces();
        int nameStart = reader.position();
        // The cast keeps the low 32 bits of readName's result, which hold the name's length.
        int nameLength = (int) reader.readName();
        // Returns false at '>', '/', '=' or the end of the text, which is what stops callers'
        // attribute loops.
        if (nameLength == 0)
            return false;
        reader.skipSpaces();
        // For a bare name, the value starts right after the name with length 0.
        int valueStart = reader.position();
        int valueLength = 0;
        if (reader.startsWith("=")) {
            reader.consume("=");
            reader.skipSpaces();
            valueStart = reader.position();
            if (reader.startsWith("\"") || reader.startsWith("'")) {
                String quote = reader.startsWith("\"") ? "\"" : "'";
                reader.consume(quote);
                valueStart = reader.position();
                // An unclosed quote makes the value run to the end of the text.
                int close = text.indexOf(quote, valueStart);
                if (close < 0)
                    close = text.length();
                valueLength = close - valueStart;
                reader.seek(close);
                reader.consume(quote);
            } else {
                // An unquoted value ends at white space, '>' or "/>": width=50%> gives "50%", and
                // href=a/b/> gives "a/b".
                while (!reader.atEnd() && !Character.isWhitespace(text.charAt(reader.position()))
                        && !reader.atAnyOf(new String[]{">", "/>"}))
                    reader.skipToken();
                valueLength = reader.position() - valueStart;
            }
            // Skipping the blanks after the value leaves the reader on the next attribute's name.
            reader.skipSpaces();
        }
        // Only positions are stored; callers cut the name and value out of the text through
        // Strings.
        attr.set(nameStart, nameLength, valueStart, valueLength);
        return true;
    }

    // Position of the '>' that closes the tag open at pos (quoted values skipped), or the text end.
    protected int findTagEnd(int pos) {
        char quote = 0;
        // Example: for <td title="a>b">, the '>' inside the quotes is passed over and the final
        // '>' is returned; an unclosed quote yields the text length.
        for (int i = pos; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == quote)
                    quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i;
            }
        }
        return text.length();
    }

    // Column widths: the widest single-column cell that begins in each column.
    protected void computeColumnWidths() {
        columnWidths = new int[columnCount];
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                GridCell cell = cellGrid.getCell(col, row);
                // Cells spanning several columns and space holders do not count, so a column
                // covered only by spanning cells gets width 0.
                if (cell instanceof TableGridCell && cell.getColSpan() == 1
                        && cell.getCellType() != CellType.spaceHold)
                    columnWidths[col] = Math.max(columnWidths[col], ((TableGridCell) cell).cell.getWidth());
            }
        }
    }

    // Row heights: a row in which no cell begins has none; otherwise its tallest single-row cell,
    // at least one.
    protected void computeRowHeights() {
        rowHeights = new GridLine[rowCount];
        for (int row = 0; row < rowCount; row++) {
            int height = 0;
            for (int col = 0; col < columnCount; col++) {
                GridCell cell = cellGrid.getCell(col, row);
                if (cell instanceof TableGridCell && cell.getCellType() != CellType.spaceHold) {
                    // Example: a row whose single-row cells have heights 20 and 35 gets 35, while
                    // a row that only begins a rowspan-3 cell gets 1.
                    height = Math.max(height, 1);
                    if (cell.getRowSpan() == 1)
                        height = Math.max(height, ((TableGridCell) cell).cell.height);
                }
            }
            rowHeights[row] = new GridLine(height);
        }
    }

    // ---- positioned-text grid (HtmlTableConverter) ----

    protected TokenPool tokenPool = new TokenPool();
    // the text of every style sheet read, by path
    protected HashMap<String, String> styleMap = new HashMap<String, String>();
    // the top of every page (layer) of a positioned document, in pixels
    protected int[] pageTops = new int[0];
    // 0: every layer of the document is a page of its own
    protected int pageSplitMode;
    // true: regions and the text between them follow without a blank row
    protected boolean noRegionGap;

    // the text grid: one row per distinct top, one column per distinct left of the blocks gridded;
    // positions of gridRows/gridColumns in pixels
    protected TextGrid grid = new TextGrid();
    protected RowLine[] gridRows = new RowLine[0];
    protected ColumnLine[] gridColumns = new ColumnLine[0];
    protected int gridRowCount;
    protected int gridColCount;
    // the number of output columns the grid columns were assigned to
    protected int mappedColCount;

    // Reads an inline style (text from start to end) into st; false when a declaration or a length
    // cannot be read.
    protected boolean parseStyle(InlineStyle st, int start, int end) {
        st.clear();
        // Example: "top: 12.5px; left:3pt" sets top to 125 and left to 40. Unknown properties are
        // ignored, and an empty declaration, such as the one after a trailing ';', is skipped.
        for (String declaration : text.substring(start, Math.min(end, text.length())).split(";")) {
            if (declaration.trim().length() == 0)
                continue;
            int colon = declaration.indexOf(':');
            // A declaration without ':' stops the parse at once, leaving the values of earlier
            // declarations already set in st.
            if (colon < 0)
                return false;
            String name = declaration.substring(0, colon).trim().toLowerCase();
            // "!important" is dropped, and color values keep their original case while the other
            // values are compared in lower case.
            String value = declaration.substring(colon + 1).replace("!important", "").trim();
            String v = value.toLowerCase();
            try {
                if (name.equals("top"))
                    st.setTop(lengthTenths(v));
                else if (name.equals("left"))
                    st.setLeft(lengthTenths(v));
                else if (name.equals("width"))
                    st.setWidth(lengthTenths(v));
                else if (name.equals("height"))
                    st.setHeight(lengthTenths(v));
                else if (name.equals("color"))
                    st.setColor(value);
                else if (name.equals("background-color"))
                    st.setBackgroundColor(value);
                else if (name.equals("background"))
                    st.setBackgroundColor(value.split("\\s+")[0]);
                else if (name.equals("text-align"))
                    st.setTextAlign(v);
                else if (name.equals("text-decoration"))
                    st.setDecoration(v);
                else if (name.equals("font-style"))
                    st.setFontStyle(v);
                else if (name.equals("border") || name.startsWith("border-"))
                    parseBorder(st, name, value);
            } catch (NumberFormatException e) {
                // A malformed number such as "1.2.3px" ends the parse the same way, including
                // numbers met inside border values.
                return false;
            }
        }
        return true;
    }

    // border, border-top..., border-style, border-color, border-width: a zero width or the style
    // none/hidden takes the border away
    private void parseBorder(InlineStyle st, String name, String value) {
        // Single-value properties take their whole value as one word; for the rest, the value is
        // split on blanks outside parentheses, so "rgb(0, 0, 0)" stays one word.
        String[] words = name.equals("border-color") || name.equals("border-style") || name.equals("border-width")
                ? new String[]{value} : value.split("\\s+(?![^(]*\\))");
        // Words apply in order, so a style word that comes after a zero width replaces the none
        // that the zero width set.
        for (String word : words) {
            String w = word.toLowerCase();
            if (name.equals("border-width") || (!name.endsWith("-color") && !name.endsWith("-style")
                    && w.length() > 0 && (Character.isDigit(w.charAt(0)) || w.charAt(0) == '.'))) {
                // Only a zero width changes anything: nonzero widths are not stored, and a width
                // starting with '.' such as ".5px" is passed over.
                if (w.length() > 0 && Character.isDigit(w.charAt(0)) && lengthTenths(w) == 0)
                    st.setBorderStyle(BorderStyle.none);
            } else if (name.endsWith("-style") || BorderStyle.parse(w) != BorderStyle.none || w.equals("none")
                    || w.equals("hidden")) {
                st.setBorderStyle(BorderStyle.parse(w));
            } else if (w.length() > 0) {
                st.setBorderColor(word);
            }
        }
    }

    // a CSS length in tenths of a pixel: points are converted, other units taken as pixels, and a
    // keyword without a number (auto, thin) is 0
    static int lengthTenths(String v) {
        String s = v.trim();
        int end = 0;
        // Example: "12.5px" gives 125, "9pt" gives 120 (9 × 96 / 72 = 12 px), "-3px" gives -30 and
        // "2em" gives 20, since em is read as pixels.
        while (end < s.length() && (Character.isDigit(s.charAt(end)) || s.charAt(end) == '.'
                || (end == 0 && s.charAt(end) == '-')))
            end++;
        // "auto", a lone "-" or a lone "." has no number and gives 0.
        if (end == 0 || (end == 1 && !Character.isDigit(s.charAt(0))))
            return 0;
        // Only the pt unit is converted; every other suffix is ignored.
        double factor = s.startsWith("pt", end) ? 96.0 / 72.0 : 1;
        return (int) Math.round(Double.parseDouble(s.substring(0, end)) * factor * 10);
    }

    // Collapses every run of white space into one blank and trims the ends.
    protected String normalizeSpaces(String s) {
        // The character class also includes non-breaking spaces, which \s alone does not match.
        return s.replaceAll("[\\s\\u00a0]+", " ").trim();
    }

    // Measures text in the font (a logical font when the family is not installed): tenths of a pixel.
    protected TextSize measureText(String family, int weight, int size, String text) {
        // The size is in points and becomes pixels at 96 per 72: 12 gives 16 px, and a size of 0
        // or less is treated as 12.
        float px = (size > 0 ? size : 12) * 96f / 72f;
        // Weights of 600 or more are measured bold. The font is built at size 1 and then derived
        // to the exact fractional pixel size.
        Font font = new Font(family == null ? Font.SANS_SERIF : family, weight >= 600 ? Font.BOLD : Font.PLAIN, 1)
                .deriveFont(px);
        FontRenderContext frc = new FontRenderContext(null, true, true);
        // Width and height are scaled to tenths and rounded up, so a text 15.02 px wide measures
        // 151.
        int width = (int) Math.ceil(font.getStringBounds(text, frc).getWidth() * 10);
        int height = (int) Math.ceil(font.getLineMetrics(text, frc).getHeight() * 10);
        return new TextSize(width, height);
    }

    protected void allocateColumns() {
        // Must run after gridColCount (or gridRowCount for allocateRows) is set, and before any
        // pass indexes gridColumns or gridRows.
        gridColumns = new ColumnLine[gridColCount];
        for (int i = 0; i < gridColCount; i++)
            gridColumns[i] = new ColumnLine();
    }

    protected void allocateRows() {
        gridRows = new RowLine[gridRowCount];
        for (int i = 0; i < gridRowCount; i++)
            gridRows[i] = new RowLine();
    }

    // A text running over the following grid columns that are empty in its row spans them.
    protected void mergeColumnSpans() {
        for (int row = 0; row < gridRowCount; row++) {
            for (int col = 0; col < gridColCount; col++) {
                GridCell cell = grid.get(col, row);
                if (cell.getText() == null || cell.getCellType() == CellType.spaceHold || cell.getBlock() == null)
                    continue;
                TextBlock b = cell.getBlock();
                // end is the block's right edge in pixels, taken from the wider of its measured
                // and declared widths; left and widths are in tenths.
                int end = (b.getLeft() + Math.max(b.textWidth, b.getWidth())) / 10;
                int span = 1;
                // Example: a block at 100 px ending at 250 px spans the following empty grid
                // columns at 120 and 200 but not the one at 260, which gives a span of 3; a column
                // holding text in this row also stops the span.
                while (col + span < gridColCount && grid.get(col + span, row).getText() == null
                        && gridColumns[col + span].getPos() < end)
                    span++;
                cell.setColSpan(span);
            }
        }
    }

    // Counts the texts of every row; a row without one keeps the page of the row above.
    protected void finishRows() {
        for (int row = 0; row < gridRowCount; row++) {
            int count = 0;
            for (int col = 0; col < gridColCount; col++) {
                GridCell cell = grid.get(col, row);
                if (cell.getText() != null && cell.getCellType() != CellType.spaceHold)
                    count++;
            }
            gridRows[row].setCount(count);
            // Rows are processed top to bottom, so a run of empty rows all take the page of the
            // last non-empty row above them; row 0 keeps its own page.
            if (count == 0 && row > 0)
                gridRows[row].setPage(gridRows[row - 1].getPage());
        }
    }

    // Joins grid columns into output columns: going left to right, a grid column joins the current
    // output column when none of its rows has a text there already and its texts start before the
    // texts of the output column end; otherwise it opens the next output column. The first grid
    // column of each output column stands for it (mappedIndex). Without spans every text covers
    // one output column.
    protected void assignColumns(boolean withSpans) {
        int groups = 0;
        int groupEnd = 0;
        // used marks the rows that already have a text in the current output column; it starts
        // over with each new output column.
        boolean[] used = new boolean[gridRowCount];
        for (int col = 0; col < gridColCount; col++) {
            gridColumns[col].setMappedIndex(-1);
            // colEnd stays -1 when no text in this grid column has a block; such a column is
            // skipped, keeps mappedIndex -1, and its cells get no output column.
            int colEnd = -1;
            boolean clash = false;
            for (int row = 0; row < gridRowCount; row++) {
                GridCell cell = grid.get(col, row);
                if (cell.getText() != null) {
                    if (used[row])
                        clash = true;
                    if (cell.getBlock() != null) {
                        TextBlock b = cell.getBlock();
                        colEnd = Math.max(colEnd, (b.getLeft() + Math.max(b.textWidth, b.getWidth())) / 10);
                    }
                }
            }
            if (colEnd < 0)
                continue;
            // Example: with an output column whose texts end at 250 px, a clash-free grid column
            // at 180 joins it and may extend its end, while one at 250 or further opens the next
            // output column.
            if (groups == 0 || clash || gridColumns[col].getPos() >= groupEnd) {
                groups++;
                used = new boolean[gridRowCount];
                groupEnd = colEnd;
                gridColumns[col].setMappedIndex(groups - 1);
            } else {
                // Joining columns keep mappedIndex -1, so only the first grid column of each
                // output column carries the index.
                groupEnd = Math.max(groupEnd, colEnd);
            }
            for (int row = 0; row < gridRowCount; row++) {
                GridCell cell = grid.get(col, row);
                if (cell.getText() != null) {
                    used[row] = true;
                    cell.setColumn(groups - 1);
                    // Space holders are also marked as used and given the output column, so a
                    // later grid column cannot join into a row they occupy.
                    if (!withSpans)
                        cell.setColSpan(1);
                }
            }
        }
        // mappedColCount must be set before applyColumnMapping, which sizes its arrays by it.
        mappedColCount = groups;
        applyColumnMapping();
        updateRowCounts();
    }

    // Turns the spans over grid columns into spans over output columns (up to the next output
    // column taken in the row) and gives every space holder the column and span of its text.
    protected void applyColumnMapping() {
        // Each output column's position is that of its first grid column.
        int[] outPos = new int[mappedColCount];
        for (int col = 0; col < gridColCount; col++) {
            int mapped = gridColumns[col].getMappedIndex();
            if (mapped >= 0 && mapped < mappedColCount)
                outPos[mapped] = gridColumns[col].getPos();
        }
        for (int row = 0; row < gridRowCount; row++) {
            boolean[] taken = new boolean[mappedColCount + 1];
            for (int col = 0; col < gridColCount; col++) {
                GridCell cell = grid.get(col, row);
                if (cell.getText() != null && cell.getColumn() >= 0 && cell.getColumn() < mappedColCount)
                    taken[cell.getColumn()] = true;
            }
            for (int col = 0; col < gridColCount; col++) {
                GridCell cell = grid.get(col, row);
                if (cell.getText() == null || cell.getColumn() < 0)
                    continue;
                if (cell.getCellType() == CellType.spaceHold) {
                    GridCell text = cell;
                    // A space holder walks up its grid column to the first non-holder cell above
                    // it and copies that cell's output column and span; if none is found, it keeps
                    // what it had.
                    for (int r = row - 1; r >= 0 && text.getCellType() == CellType.spaceHold; r--)
                        text = grid.get(col, r);
                    if (text.getCellType() != CellType.spaceHold && text.getColumn() >= 0) {
                        cell.setColumn(text.getColumn());
                        cell.setColSpan(text.getColSpan());
                    }
                    continue;
                }
                // endPos is the position of the last grid column that the text's span reached.
                int endPos = gridColumns[Math.min(gridColCount - 1, col + cell.getColSpan() - 1)].getPos();
                int span = 1;
                // Example: a text in output column 2 whose span reaches a grid column at 300 px
                // also covers output column 3 at 280 if that column is free in the row, but stops
                // before output column 4 at 320, which gives a span of 2.
                while (cell.getColumn() + span < mappedColCount && !taken[cell.getColumn() + span]
                        && outPos[cell.getColumn() + span] <= endPos)
                    span++;
                cell.setColSpan(span);
            }
        }
    }

    // Counts the texts of every row that have an output column.
    protected void updateRowCounts() {
        for (int row = 0; row < gridRowCount; row++) {
            int count = 0;
            for (int col = 0; col < gridColCount; col++) {
                GridCell cell = grid.get(col, row);
                // Texts left without an output column are not counted, so rows holding only such
                // texts are passed over when blocks are collected.
                if (cell.getText() != null && cell.getCellType() != CellType.spaceHold && cell.getColumn() >= 0)
                    count++;
            }
            gridRows[row].setCount(count);
        }
    }

    // Takes the text blocks out of the grid rows, row by row, with their row, output column (the
    // grid column while none is assigned) and spans, and returns them linked by next; blocks
    // already in list are left out.
    protected TextBlock collectBlocks(BlockList list) {
        // Blocks are compared by identity; a block already in list, or already met in an earlier
        // cell, is taken only once.
        Set<TextBlock> present = Collections.newSetFromMap(new IdentityHashMap<TextBlock, Boolean>());
        for (TextBlock b = list.head; b != null; b = b.next)
            present.add(b);
        BlockList taken = new BlockList();
        for (int row = 0; row < gridRowCount; row++) {
            // Rows with no counted text are skipped, and each row's count is set to 0 once taken,
            // so a later collectBlocks or extractRows finds nothing left in it; list itself is not
            // changed.
            if (gridRows[row].getCount() > 0) {
                takeRow(row, taken, present);
                gridRows[row].setCount(0);
            }
        }
        return taken.head;
    }

    // Links the blocks from head on at the end of list.
    protected void appendBlocks(BlockList list, TextBlock head) {
        if (list.head == null) {
            list.head = head;
            return;
        }
        // The walk to the tail of the list costs one step per block already linked.
        TextBlock tail = list.head;
        while (tail.next != null)
            tail = tail.next;
        tail.next = head;
    }

    // Moves the blocks of the grid rows from..to-1 not taken yet onto out.
    protected void extractRows(int from, int to, BlockList out) {
        Set<TextBlock> present = Collections.newSetFromMap(new IdentityHashMap<TextBlock, Boolean>());
        for (TextBlock b = out.head; b != null; b = b.next)
            present.add(b);
        BlockList taken = new BlockList();
        // The range is clipped to the grid, so from below 0 or to past the last row is allowed.
        for (int row = Math.max(0, from); row < Math.min(to, gridRowCount); row++) {
            if (gridRows[row].getCount() > 0) {
                takeRow(row, taken, present);
                gridRows[row].setCount(0);
            }
        }
        appendBlocks(out, taken.head);
    }

    private void takeRow(int row, BlockList taken, Set<TextBlock> present) {
        // The current tail is found again on each call so that this row's blocks are appended
        // after those of earlier rows.
        TextBlock tail = taken.head;
        while (tail != null && tail.next != null)
            tail = tail.next;
        for (int col = 0; col < gridColCount; col++) {
            GridCell cell = grid.get(col, row);
            TextBlock b = cell.getBlock();
            // A block whose add to present fails is already in the chain or in the caller's list
            // and is left out.
            if (cell.getText() == null || cell.getCellType() == CellType.spaceHold || b == null || !present.add(b))
                continue;
            b.rowIndex = row;
            // Without an assigned output column, the block keeps its grid column as its column
            // index.
            b.colIndex = cell.getColumn() >= 0 ? cell.getColumn() : col;
            b.colSpan = cell.getColSpan();
            b.rowSpan = cell.getRowSpan();
            // The block's links are reset before it joins taken; it then becomes the new tail.
            b.resetLinks();
            if (tail == null)
                taken.head = b;
            else
                tail.next = b;
            tail = b;
        }
    }

}
