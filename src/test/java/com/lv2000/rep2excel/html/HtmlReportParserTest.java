/*
 * Drives HtmlReportParser on small HTML snippets and checks the RowData grids it returns: where
 * cells land under rowspan and colspan, widths from attributes, style classes and columns, fonts,
 * colours and alignment from markup and CSS, and links, images and nested tables. Most tests go
 * through convert, which builds a parser that shows images, uses the temp directory as base path
 * and returns one RowData per top-level table. The cell helper then finds a cell by its grid
 * position. One test runs the whole ConversionJob into an xlsx workbook and checks merges, fonts,
 * borders and hyperlinks there. The shared writer holds the colour palette, so a fill colour is a
 * palette index that only this writer's colorToHex turns back into hex.
 */
package com.lv2000.rep2excel.html;

import com.lv2000.rep2excel.core.model.ConversionOptions;
import com.lv2000.rep2excel.core.model.RowData;
import com.lv2000.rep2excel.core.model.result.ConversionResult;
import com.lv2000.rep2excel.core.model.types.FileFormat;
import com.lv2000.rep2excel.engine.model.CssStyle;
import com.lv2000.rep2excel.engine.model.ReportCell;
import com.lv2000.rep2excel.engine.model.enums.Alignment;
import com.lv2000.rep2excel.engine.model.enums.CellType;
import com.lv2000.rep2excel.xmlexport.ReportWriter;
import com.lv2000.rep2excel.xmlexport.XmlWorkbookWriter;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.*;

class HtmlReportParserTest {
    /**
     * JUnit gives each test a fresh directory. Its path plus a trailing separator becomes the
     * parser's base path, so relative names such as site.css and logo.png resolve inside it.
     */
    @TempDir
    Path dir;

    /**
     * The parser registers colours in this writer, so a cell's fillColor can only be read back
     * through this same instance.
     */
    ReportWriter writer = new XmlWorkbookWriter();

    /**
     * Show-image is switched on so img tags become image cells; every other option keeps its
     * default.
     */
    private ArrayList<RowData> convert(String html) throws Exception {
        ConversionOptions options = new ConversionOptions();
        options.setShowImage(true);
        return new HtmlReportParser(html, "UTF-8", dir.toString() + File.separator, options, writer).convert();
    }

    /**
     * Linear search for the cell anchored at (row, col). It returns null for a position covered by
     * another cell's span, so a misplaced span shows up as a NullPointerException in the caller.
     */
    private static ReportCell cell(RowData table, int row, int col) {
        for (ReportCell c : table.cells) {
            if (c.rowIndex == row && c.colIndex == col)
                return c;
        }
        return null;
    }

    @Test
    void convertsTableReportThroughJob() throws Exception {
        Path report = dir.resolve("report.html");
        Files.write(report, ("<html><body><h1>Sales</h1><table border=1>"
                + "<tr><th colspan=2>Region</th><td rowspan=2>Total</td></tr>"
                + "<tr><td><b>North</b></td><td><a href=\"south.html\"><font color=\"#ff0000\">South</font></a></td></tr>"
                + "</table></body></html>").getBytes(StandardCharsets.UTF_8));
        ConversionOptions options = new ConversionOptions();
        // Excel 2007 format makes the content an XSSF workbook, which the XSSFFont cast further
        // down relies on.
        options.setFileFormat(FileFormat.excel2007);
        options.setEnableFont(true);
        options.setEnableColor(true);
        ConversionResult result = new ConversionJob().convert(null, "127.0.0.1", report.toString(),
                null, options, null, null, null, null, false);
        assertNull(result.getException());
        Workbook book = result.getContent().getWorkbook();
        Sheet sheet = book.getSheetAt(0);
        assertEquals("Region", sheet.getRow(0).getCell(0).getStringCellValue());
        // Region spans columns 0 and 1, so Total lands at column 2 of the same row.
        assertEquals("Total", sheet.getRow(0).getCell(2).getStringCellValue());
        assertEquals("North", sheet.getRow(1).getCell(0).getStringCellValue());
        assertEquals("South", sheet.getRow(1).getCell(1).getStringCellValue());
        ArrayList<String> merges = new ArrayList<String>();
        for (CellRangeAddress range : sheet.getMergedRegions())
            merges.add(range.formatAsString());
        // Region's colspan 2 gives A1:B1 and Total's rowspan 2 gives C1:C2. The whole list goes
        // into the failure message.
        assertTrue(merges.contains("A1:B1") && merges.contains("C1:C2"), merges.toString());
        Font north = book.getFontAt(sheet.getRow(1).getCell(0).getCellStyle().getFontIndex());
        assertTrue(north.getBold());
        Font south = book.getFontAt(sheet.getRow(1).getCell(1).getCellStyle().getFontIndex());
        // South sits inside a link and a font tag but no b, so North's bold must not carry over
        // into the next cell.
        assertFalse(south.getBold());
        // The red font colour comes out as an ARGB value whose leading FF is full alpha.
        assertEquals("FFFF0000", ((XSSFFont) south).getXSSFColor().getARGBHex());
        // border=1 on the table gives each cell a thin border.
        assertEquals(BorderStyle.THIN, sheet.getRow(1).getCell(0).getCellStyle().getBorderTop());
        assertEquals("south.html", sheet.getRow(1).getCell(1).getHyperlink().getAddress());
    }

    @Test
    void spansSkipTakenPositionsAndEndAtTheLastRow() throws Exception {
        // Trace: a takes (0,0) over rows 0-1, and b takes (0,1) over columns 1-2. Row 1 skips
        // column 0, which a still holds, so c goes to (1,1) and d to (1,2). d's rowspan 0 runs to
        // the last row, giving 2. In row 2, e takes (2,0) and its rowspan 9 is cut to the one row
        // left; f takes (2,1).
        RowData table = convert("<table><tr><td rowspan=2>a</td><td colspan=2>b</td></tr>"
                + "<tr><td>c</td><td rowspan=0>d</td></tr><tr><td rowspan=9>e</td><td>f</td></tr></table>").get(0);
        // e's rowspan of 9 adds no rows: the grid stops at three.
        assertEquals(3, table.rowCount);
        assertEquals(3, table.columnCount);
        assertEquals(2, cell(table, 0, 0).rowSpan);
        assertEquals(2, cell(table, 0, 1).colSpan);
        assertEquals("c", cell(table, 1, 1).getText());
        assertEquals(2, cell(table, 1, 2).rowSpan);
        assertEquals(1, cell(table, 2, 0).rowSpan);
        assertEquals("f", cell(table, 2, 1).getText());
        // the rows covered by a span get no cells of their own
        assertEquals(6, table.cells.size());
    }

    @Test
    void widthsComeFromCellsClassesAndColumns() throws Exception {
        // In table one the first row gives 80 and 120 pixels, a table width of 200. So .half's 50%
        // is 100, and .wide is read as 120 pixels.
        ArrayList<RowData> tables = convert("<style>.half { width: 50% } .wide { width: 120px }</style>"
                + "<table><tr><td width=\"80\">a</td><td width=120>b</td></tr>"
                + "<tr><td colspan=2 class=half>c</td></tr><tr><td class=\"wide\">d</td><td>e</td></tr></table>"
                + "<table><tr><td colspan=2>t</td></tr><tr><td>a</td><td width=40>b</td></tr></table>");
        RowData table = tables.get(0);
        assertEquals(80, cell(table, 0, 0).getWidth());
        // a percentage of the table width (the first row's), a class width in pixels
        assertEquals(100, cell(table, 1, 0).getWidth());
        assertEquals(120, cell(table, 2, 0).getWidth());
        // a cell without width of its own takes its column's
        assertEquals(120, cell(table, 2, 1).getWidth());
        // widths the first row cannot give come from the grid's columns
        assertEquals(40, cell(tables.get(1), 0, 0).getWidth());
    }

    @Test
    void percentageWidthsAndHeightsKeepTheConversionGoing() throws Exception {
        // Table one's width is a percentage on the table tag; table two has a percentage width and
        // height on a cell. Neither may stop the conversion.
        ArrayList<RowData> tables = convert("<table width=\"100%\"><tr><td colspan=2>t</td></tr>"
                + "<tr><td width=30>a</td><td width=50>b</td></tr></table>"
                + "<table><tr><td width=200>a</td><td width=\"50%\" height=\"100%\">b</td></tr></table>");
        // b keeps its own 50 pixels even though the table width is a percentage.
        assertEquals(50, cell(tables.get(0), 1, 1).getWidth());
        // a percentage of the table width (the first row's pixel widths)
        assertEquals(100, cell(tables.get(1), 0, 1).getWidth());
    }

    @Test
    void tableTagWithUnreadableAttributeIsStillRead() {
        // The comma after the width value leaves the tag's attributes unreadable.
        // assertTimeoutPreemptively runs the conversion on another thread and fails the test after
        // ten seconds instead of waiting for it.
        RowData table = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> convert("<table width=\"400\", border=1>"
                + "<tr><td colspan=2>t</td></tr><tr><td>a</td><td>b</td></tr></table>")).get(0);
        // Finding b at (1,1) shows the rows after the odd tag were still read.
        assertEquals("b", cell(table, 1, 1).getText());
    }

    @Test
    void fontsColoursAndAlignmentFollowTheMarkup() throws Exception {
        // The stylesheet is read from the temp directory through the link tag's relative href. Its
        // one rule applies both to td with class warn and to class x.
        Files.write(dir.resolve("site.css"), "td.warn, .x { background-color: #ffff00; text-align: right }"
                .getBytes(StandardCharsets.UTF_8));
        // title="a>b" puts a > inside a quoted attribute, which must not end the tag. The entities
        // in the third cell of row 1 are decoded, and the trailing non-breaking space is dropped.
        RowData table = convert("<html><head><link rel=\"stylesheet\" href=\"site.css\"></head><body>"
                + "<table><tr align=center><th>H</th><td>plain <b>bold</b></td>"
                + "<td><i><font face='Arial' size=4 color=\"#0000ff\">blue</font></i> after</td></tr>"
                + "<tr><td class=\"warn\" title=\"a>b\">w</td><td align=left>l</td><td>&lt;x&gt;&nbsp;</td><td classic=\"warn\">q</td></tr>"
                + "</table></body></html>").get(0);
        // th is bold without any markup, and it takes center alignment from its row's align
        // attribute.
        assertTrue(cell(table, 0, 0).getStyle().isBold());
        assertEquals(Alignment.center, cell(table, 0, 0).alignment);
        // Bold on only part of the text does not make the cell bold.
        assertFalse(cell(table, 0, 1).getStyle().isBold());
        ReportCell blue = cell(table, 0, 2);
        // The text inside the i and font tags and the text after them are joined with one space.
        assertEquals("blue after", blue.getText());
        assertTrue(blue.getStyle().isItalic());
        assertEquals("#0000ff", blue.getStyle().getColor());
        assertEquals("Arial", blue.getStyle().getFontFace());
        // Font size 4 comes out as a size of 14.
        assertEquals(14, blue.getStyle().getSize());
        ReportCell warn = cell(table, 1, 0);
        assertEquals("w", warn.getText());
        assertEquals("#ffff00", writer.colorToHex(warn.fillColor));
        assertEquals(Alignment.right, warn.alignment);
        // The cell's own align attribute gives left alignment.
        assertEquals(Alignment.left, cell(table, 1, 1).alignment);
        assertEquals("<x>", cell(table, 1, 2).getText());
        // attribute names match whole: classic is no class
        assertEquals(-1, cell(table, 1, 3).fillColor);
    }

    @Test
    void cssDeclarationsBecomePointsBoldAndPaletteColours() throws Exception {
        // An empty document with a null base path is enough to use cssRules directly, without any
        // conversion.
        HtmlReportParser parser = new HtmlReportParser("", "UTF-8", null, new ConversionOptions(), writer);
        // The rule inside the CSS comment must be ignored. p.big is stored so that class big can
        // be found.
        parser.cssRules.parseSheet("/* .gone { color: red } */ p.big { font-size: 16px; font-weight: 700; "
                + "color: red !important; font-family: 'Times New Roman', serif; width: 30px }");
        assertNull(parser.cssRules.get("gone"));
        // findStyle takes a space-separated class list, as a class attribute holds, and returns
        // the style of the class it knows; other has no rule.
        CssStyle big = parser.cssRules.findStyle("other big");
        // 16px becomes 12, three quarters of the pixel size. Weight 700 counts as bold, !important
        // is dropped from the colour, red becomes its hex code, only the first font family is kept
        // without quotes, and the 30px width is stored as 300.
        assertEquals(12, big.getSize());
        assertTrue(big.isBold());
        assertEquals("#ff0000", big.getColor());
        assertEquals("Times New Roman", big.getFontFace());
        assertEquals(300, big.getWidth());
    }

    @Test
    void linksImagesAndNestedTablesStayInTheirCell() throws Exception {
        // The table text inside the script and the one inside the HTML comment are not tables. The
        // nested table stays in its cell, so exactly two tables come out.
        ArrayList<RowData> tables = convert("<script>var t = '<table><tr><td>no';</script><!-- <table> -->"
                + "<table><tr><td><a href=\"r.html?a=1&amp;b=2\">go</a></td>"
                + "<td><img src=\"logo.png\"></td><td>x<br>y<table><tr><td>n1</td><td>n2</td></tr></table></td></tr>"
                + "</table><p>between</p><table><tr><td>second</td></tr></table>");
        assertEquals(2, tables.size());
        RowData table = tables.get(0);
        assertEquals(CellType.link, cell(table, 0, 0).cellType);
        // The &amp; in the href is decoded to a plain &.
        assertEquals("r.html?a=1&b=2", cell(table, 0, 0).getLink());
        assertEquals(CellType.img, cell(table, 0, 1).cellType);
        // The image src is resolved against the base path that convert passes in.
        assertEquals(dir.resolve("logo.png").toString(), cell(table, 0, 1).getImagePath());
        // br becomes a line break. The nested table's cells join with a space on a new line, so
        // the outer table keeps its three columns.
        assertEquals("x\ny\nn1 n2", cell(table, 0, 2).getText());
        assertEquals(3, table.columnCount);
        assertEquals("second", cell(tables.get(1), 0, 0).getText());
    }
}
