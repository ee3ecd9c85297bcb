/*
 * Tests CssReportConverter, which turns absolutely positioned HTML/CSS pages into rows and cells.
 * It runs once end to end through EmbeddedApp with a two-page stock report, then stage by stage on
 * small pages built from the helpers below. Positions are pixels: boxes are bordered empty divs
 * and texts are spans of class f2. Tests that inspect intermediate state call reset, readDocument,
 * detectTable, computeLayout and placeRemainingBlocks in that order, reading pendingBlocks,
 * gridCells and the regions' side blocks in between.
 */
package com.lv2000.rep2excel.html;

import static org.junit.jupiter.api.Assertions.*;

import com.lv2000.rep2excel.EmbeddedApp;
import com.lv2000.rep2excel.core.model.ConversionOptions;
import com.lv2000.rep2excel.core.model.RowData;
import com.lv2000.rep2excel.engine.model.ReportCell;
import com.lv2000.rep2excel.engine.model.TableRegion;
import com.lv2000.rep2excel.engine.model.TextBlock;
import com.lv2000.rep2excel.util.exception.ConversionException;
import com.lv2000.rep2excel.xmlexport.XmlWorkbookWriter;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

/**
 * Positioned HTML/CSS reports: a two-page report through the running application, and the rules
 * of the layout pipeline.
 */
class CssReportConverterTest {
    /**
     * Defines the f1 and f2 font classes; a text whose class f9 is missing from here stops the
     * conversion.
     */
    static final String CSS = ".f1 { font-family: Arial; font-size: 16pt; font-weight: bold }\n.f2 { font-size: 10pt }\n";
    static final String HEAD = "<html><head><style>" + CSS + "</style></head><body>\n";

    static String text(int top, int left, String s) {
        return "<span class=\"f2\" style=\"position:absolute;top:" + top + "px;left:" + left + "px\">" + s + "</span>\n";
    }

    /**
     * A bordered empty div; touching boxes like these are what the converter builds table regions
     * from.
     */
    static String box(int top, int left, int width, int height) {
        return "<div style=\"position:absolute;top:" + top + "px;left:" + left + "px;width:" + width
                + "px;height:" + height + "px;border:1px solid #000000\"></div>\n";
    }

    // a page: title, a ruled 3x3 table of boxes, a free column list below it and a footer
    static String page(int number, String[] table, String[] list) {
        // Pages are 1100px tall and stacked, with page n starting at (n-1)*1100, so everything on
        // page 2 lies 1100px lower.
        StringBuilder s = new StringBuilder("<div class=\"page\" style=\"position:absolute;top:" + (number - 1) * 1100
                + "px;left:0px;width:800px;height:1100px\">\n");
        s.append("<div class=\"f1\" style=\"position:absolute;top:40px;left:250px\">Stock Report</div>\n");
        for (int i = 0; i < 9; i++) {
            // i/3 gives the row and i%3 the column. Box 4 sits at top 130, left 250, and its text
            // 8px lower and 5px further right at 138, 255.
            s.append(box(100 + i / 3 * 30, 100 + i % 3 * 150, 150, 30));
            s.append(text(108 + i / 3 * 30, 105 + i % 3 * 150, table[i]));
        }
        for (int i = 0; i < list.length; i++) {
            // The list runs three to a line, 20px apart from top 260, below the table that ends at
            // 190.
            s.append(text(260 + i / 3 * 20, 100 + i % 3 * 150, list[i]));
        }
        s.append(text(1050, 100, "Page " + number + " of 2")).append(text(1050, 400, "Confidential"));
        return s.append("</div>\n").toString();
    }

    /**
     * The styles come through a stylesheet link that the app serves as report.css, not from an
     * inline style element.
     */
    static final String REPORT = "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"report.css\"></head><body>\n"
            + page(1, "Code Name Stock A100 Bolts 250 A200 Nuts 310".split(" "), "Store City Manager North Oslo Berg".split(" "))
            + page(2, "Code Name Stock B300 Screws 75 B400 Washers 920".split(" "), "Store City Manager East Riga Ozols".split(" "))
            + "</body></html>";

    // the rows of every sheet, cells joined by '|'
    static ArrayList<String> rows(EmbeddedApp.Response response) throws Exception {
        // Empty cells are skipped, so each row reads only as its texts, whatever columns they land
        // in.
        assertEquals(200, response.status, response.text());
        Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(response.body));
        ArrayList<String> out = new ArrayList<String>();
        DataFormatter f = new DataFormatter();
        for (Sheet s : wb) {
            for (Row r : s) {
                StringBuilder sb = new StringBuilder();
                for (Cell c : r) {
                    if (f.formatCellValue(c).length() > 0) {
                        sb.append(f.formatCellValue(c)).append('|');
                    }
                }
                out.add(sb.toString());
            }
        }
        return out;
    }

    @Test
    void twoPageReportThroughTheApplication() throws Exception {
        try (EmbeddedApp app = EmbeddedApp.start("defaultCharset=UTF-8\n")) {
            app.reports.put("report.htm", REPORT);
            app.reports.put("report.css", CSS);
            // Asks for excel2007 and points filepath back at the app's own report server.
            String url = "/rep2excel/getexcel.do?fileformat=excel2007&filepath=http://127.0.0.1:" + app.port
                    + "/reports/report.htm";
            String all = String.join("\n", rows(app.get(url)));
            assertTrue(all.contains("Stock Report|\nCode|Name|Stock|\nA100|Bolts|250|\nA200|Nuts|310|\n"), all);
            assertTrue(all.contains("Store|City|Manager|\nNorth|Oslo|Berg|\nPage 1 of 2|Confidential|"), all);
            assertTrue(all.contains("Stock Report|\nCode|Name|Stock|\nB300|Screws|75|\nB400|Washers|920|"), all);
            assertTrue(all.contains("East|Riga|Ozols|\nPage 2 of 2|Confidential|"), all);

            // With bodyonly, later pages lose their repeated title and their footer: Stock Report
            // appears once and Page 2 of 2 not at all, while page 1 keeps its footer.
            String body = String.join("\n", rows(app.get(url + "&bodyonly=yes")));
            assertTrue(body.startsWith("Stock Report|\nCode|Name|Stock|\nA100|"), body);
            assertTrue(body.contains("Page 1 of 2|Confidential|"), body);
            assertTrue(body.contains("B300|Screws|75|\nB400|Washers|920|\nStore|City|Manager|\nEast|Riga|Ozols|"), body);
            // Splitting with limit -1 keeps trailing pieces, so the number of pieces minus one
            // counts the occurrences.
            assertEquals(1, body.split("Stock Report", -1).length - 1, body);
            assertFalse(body.contains("Page 2 of 2"), body);

            // The error comes back as a page that carries the message and a form posting to
            // getexcel.do.
            app.reports.put("missing.htm", REPORT.replace("class=\"f1\"", "class=\"f9\""));
            String page = app.get(url.replace("report.htm", "missing.htm")).text();
            assertTrue(page.contains("css class entry f9 not found") && page.contains("action=\"getexcel.do\""), page);
        }
    }

    static CssReportConverter converter(String html, ConversionOptions o) {
        return new CssReportConverter(html, "UTF-8", "", o, new XmlWorkbookWriter());
    }

    // row|column=text of every cell of every page, pages split by '/'
    static String cells(ArrayList<RowData> pages) {
        StringBuilder sb = new StringBuilder();
        for (RowData p : pages) {
            for (ReportCell c : p.cells) {
                // Cells with null text are left out, so the expected strings list only texts.
                if (c.getText() != null) {
                    sb.append(c.rowIndex).append(',').append(c.colIndex).append('=').append(c.getText()).append(' ');
                }
            }
            sb.append('/');
        }
        return sb.toString();
    }

    @Test
    void ruledBoxesFormARegionPerTable() throws Exception {
        StringBuilder html = new StringBuilder(HEAD);
        // Two touching rows of three boxes form one 2x3 region; the wide box at 400 stands apart
        // as a 1x1 region.
        for (int i = 0; i < 6; i++) {
            html.append(box(100 + i / 3 * 30, 100 + i % 3 * 150, 150, 30));
        }
        html.append(box(400, 100, 300, 30));
        CssReportConverter c = converter(html + "</body></html>", new ConversionOptions());
        c.reset();
        c.readDocument();
        assertTrue(c.detectTable());
        assertEquals(2, c.gridCells.size());
        TableRegion table = c.gridCells.get(0);
        assertEquals(2, table.rowCount);
        assertEquals(3, table.colCount);
        assertEquals(1, c.gridCells.get(1).rowCount * c.gridCells.get(1).colCount);

        c = converter(HEAD + box(100, 100, 300, 30) + "</body></html>", new ConversionOptions());
        c.reset();
        c.readDocument();
        assertFalse(c.detectTable(), "one lone box on a page is no table");
    }

    @Test
    void textAroundARegionIsPlacedOnItsSide() throws Exception {
        StringBuilder html = new StringBuilder(HEAD);
        for (int i = 0; i < 4; i++) {
            // A 2x2 grid spanning left 200 to 500 and top 100 to 160, each box holding one text.
            html.append(box(100 + i / 2 * 30, 200 + i % 2 * 150, 150, 30)).append(text(108 + i / 2 * 30, 205 + i % 2 * 150, "c" + i));
        }
        // Above is at 60, over the grid's top at 100; Below is at 200, under its bottom at 160;
        // Side is at left 20, beside its rows.
        html.append(text(60, 200, "Above")).append(text(200, 200, "Below")).append(text(125, 20, "Side"));
        CssReportConverter c = converter(html + "</body></html>", new ConversionOptions());
        c.reset();
        c.readDocument();
        assertTrue(c.detectTable());
        // Four texts lie in the boxes and three outside, so attachedRatio is 4/7.
        assertEquals(1.0 * 4 / 7, c.attachedRatio(), 1e-9);
        assertTrue(c.computeLayout());
        c.placeRemainingBlocks();
        TableRegion r = c.gridCells.get(0);
        assertEquals("Above", r.aboveBlocks.getText());
        assertEquals("Below", r.belowBlocks.getText());
        assertEquals("Side", r.leftBlocks.getText());
        // Nothing lies right of the grid, so that side stays null.
        assertNull(r.rightBlocks);
    }

    // a 2x2 table of boxes with its texts, the boxes 150px wide from left 200
    static String table(int top, String... texts) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // Rows at top and top+30 and columns at 200 and 350; each text is 8px below and 5px
            // right of its box's corner.
            s.append(box(top + i / 2 * 30, 200 + i % 2 * 150, 150, 30)).append(text(top + 8 + i / 2 * 30, 205 + i % 2 * 150, texts[i]));
        }
        return s.toString();
    }

    @Test
    void textAndRulesOnAnEdgeOfARegionStayInIt() throws Exception {
        // a text centered just above the second table's top line goes to that table's first row
        String html = HEAD + table(100, "a0", "a1", "a2", "a3") + table(300, "b0", "", "b2", "b3") + text(291, 355, "Note");
        // The second table starts at row 3, leaving row 2 empty between the tables. Note, at left
        // 355 in the right column, lands in the empty cell b1 of the second table's first row.
        assertEquals("0,0=a0 0,1=a1 1,0=a2 1,1=a3 3,0=b0 3,1=Note 4,0=b2 4,1=b3 /",
                cells(converter(html + "</body></html>", new ConversionOptions()).convert()));
        // a text centered on the table's bottom line goes to its last row
        html = HEAD + table(300, "b0", "b1", "b2", "") + text(352, 355, "Note").replace("352px", "352.2px");
        assertEquals("0,0=b0 0,1=b1 1,0=b2 1,1=Note /", cells(converter(html + "</body></html>", new ConversionOptions()).convert()));
        // a short vertical rule in the lower half of the last row, ending on the bottom line
        html = HEAD + table(100, "c0", "c1", "c2", "c3") + box(148, 275, 1, 12);
        ArrayList<RowData> pages = converter(html + "</body></html>", new ConversionOptions()).convert();
        assertEquals("0,0=c0 0,2=c1 1,0=c2 1,2=c3 /", cells(pages));
        assertEquals(2, pages.get(0).cells.get(0).colSpan);
    }

    @Test
    void freeLinesBecomeRowsWithAlignedColumns() throws Exception {
        // right-aligned amounts start at different lefts but stay one column; the title spans
        String html = HEAD + text(20, 100, "Sales of the year 2024 by region and city")
                + text(60, 100, "Region") + text(60, 300, "Amount")
                + text(80, 100, "North") + text(80, 312, "1,250.00")
                + text(100, 100, "South") + text(100, 325, "310.50")
                + text(120, 130, "inner") + "</body></html>";
        ConversionOptions o = new ConversionOptions();
        o.setLineTable(false);
        ArrayList<RowData> pages = converter(html, o).convert();
        assertEquals("0,0=Sales of the year 2024 by region and city 1,0=Region 1,1=Amount 2,0=North 2,1=1,250.00 "
                + "3,0=South 3,1=310.50 4,0=inner /", cells(pages));
        assertEquals(2, pages.get(0).cells.get(0).colSpan);
        assertEquals(5, pages.get(0).rowCount);
        assertEquals(2, pages.get(0).columnCount);
    }

    @Test
    void freeTextInAFilledBoxTakesItsFill() throws Exception {
        // A filled div with no border spans top 20 to 50: Shaded lies inside it and Plain, at 80,
        // outside.
        String html = HEAD + "<div style=\"position:absolute;top:20px;left:100px;width:400px;height:30px;"
                + "background-color:#ffcc00\"></div>" + text(28, 110, "Shaded") + text(80, 110, "Plain") + "</body></html>";
        XmlWorkbookWriter w = new XmlWorkbookWriter();
        ArrayList<ReportCell> cells = new CssReportConverter(html, "UTF-8", "", new ConversionOptions(), w).convert().get(0).cells;
        assertEquals("Shaded", cells.get(0).getText());
        assertEquals("#ffcc00", w.colorToHex(cells.get(0).fillColor));
        assertEquals(w.noColor(), cells.get(1).fillColor);
    }

    @Test
    void repeatedHeaderAndFooterLeaveLaterPages() throws Exception {
        StringBuilder html = new StringBuilder(HEAD);
        for (int p = 0; p < 3; p++) {
            // Three 500px pages, each with Inventory at the top, then Item (Changed on page 2), a
            // row text and a Page n footer at 450.
            html.append("<div style=\"position:absolute;top:" + p * 500 + "px;left:0px;height:500px\">")
                    .append(text(10, 100, "Inventory")).append(text(40, 100, p == 1 ? "Changed" : "Item"))
                    .append(text(80, 100, "row " + p)).append(text(450, 100, "Page " + (p + 1))).append("</div>");
        }
        ConversionOptions o = new ConversionOptions();
        o.setLineTable(false);
        o.setBodyOnly(Boolean.TRUE);
        // With bodyOnly, page 1 stays whole. Page 2 loses Inventory, which repeats, but keeps
        // Changed, which differs, and page 3 loses both Inventory and Item. Every later page also
        // loses its footer.
        assertEquals("0,0=Inventory 1,0=Item 2,0=row 0 3,0=Page 1 /0,0=Changed 1,0=row 1 /0,0=row 2 /",
                cells(converter(html + "</body></html>", o).convert()));
        // keepFooter brings the Page 2 and Page 3 footers back while the repeated top lines stay
        // removed.
        o.setKeepFooter(true);
        assertEquals("0,0=Inventory 1,0=Item 2,0=row 0 3,0=Page 1 /0,0=Changed 1,0=row 1 2,0=Page 2 /0,0=row 2 1,0=Page 3 /",
                cells(converter(html + "</body></html>", o).convert()));
    }

    @Test
    void wrappedLineIsAnchoredToTheLineAbove() throws Exception {
        // A div of fixed 150px width, so long text has to wrap within it.
        String wide = "<div class=\"f2\" style=\"position:absolute;top:%dpx;left:100px;width:150px\">%s</div>";
        // Each pair of lines is 14px apart; the first pair's upper line is long enough to have
        // wrapped, while the second pair's is only x.
        String html = HEAD + String.format(wide, 200, "This is a long remark that") + String.format(wide, 214, "wraps on")
                + String.format(wide, 300, "x") + String.format(wide, 314, "short") + "</body></html>";
        CssReportConverter c = converter(html, new ConversionOptions());
        c.reset();
        c.readDocument();
        ArrayList<TextBlock> b = c.pendingBlocks;
        // The line at 214 is taken as the wrapped continuation of the long line at 200.
        assertSame(b.get(0), b.get(1).getAnchor());
        assertNull(b.get(3).getAnchor(), "a short line above does not wrap");
    }

    @Test
    void missingFontClassOrUnreadableStyleStopsTheConversion() throws Exception {
        String html = HEAD + "<div class=\"f9\" style=\"position:absolute;top:10px;left:10px\">x</div></body></html>";
        ConversionException e = assertThrows(ConversionException.class, () -> converter(html, new ConversionOptions()).convert());
        assertTrue(e.getMessage().contains("css class entry f9 not found"), e.getMessage());
        // A div of class note, which the stylesheet does not define, is dropped without error,
        // unlike f9; the other text is kept.
        String other = HEAD + "<div class=\"note\" style=\"position:absolute;top:10px;left:10px\">x</div>"
                + text(10, 200, "kept") + "</body></html>";
        assertEquals("0,0=kept /", cells(converter(other, new ConversionOptions()).convert()));
        // top 10px has no colon, so the style attribute cannot be split into a name and a value.
        String bad = HEAD + "<div class=\"f2\" style=\"position:absolute;top 10px\">x</div></body></html>";
        e = assertThrows(ConversionException.class, () -> converter(bad, new ConversionOptions()).convert());
        assertTrue(e.getMessage().startsWith("Unable to parse the style attribute"), e.getMessage());
    }
}
