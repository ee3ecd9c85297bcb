/*
 * Feeds the same 3 x 3 page to XmlWorkbookWriter, PoiWorkbookWriter (xls or xlsx) and
 * DelimitedTextWriter in the order a conversion uses. Options and output path are set through the
 * writer helper, writeSheets takes the index of its first page and a list of pages, and
 * writeXmlFile finishes the output. The XML file is parsed with a namespace-aware DOM. POI
 * workbooks are written to bytes and reopened, and the delimited file is read line by line. Format
 * detection turns the amount and date texts into typed cells, and page numbering puts a Page n
 * comment on each page's first cell. The last test lowers maxRowsPerSheet to push pages onto
 * further sheets.
 */
package com.lv2000.rep2excel.xmlexport;

import com.lv2000.rep2excel.core.model.ConversionOptions;
import com.lv2000.rep2excel.core.model.RowData;
import com.lv2000.rep2excel.engine.model.CssStyle;
import com.lv2000.rep2excel.engine.model.ReportCell;
import com.lv2000.rep2excel.engine.model.enums.ReportConstants;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Each output format as a conversion drives it: options, pages of cells, then the finished output. */
class WriterFormatsTest {
    /**
     * The XML Spreadsheet namespace. The DOM is namespace aware, so every element and attribute
     * lookup must pass it.
     */
    private static final String SS = "urn:schemas-microsoft-com:office:spreadsheet";

    @TempDir
    Path dir;

    /**
     * A cell with no style and no span.
     */
    static ReportCell cell(int row, int col, String text) {
        ReportCell c = new ReportCell();
        c.rowIndex = row;
        c.colIndex = col;
        c.setText(text);
        return c;
    }

    /** A 3 x 3 page: a bold title over all columns, a header row and a row of a number and a date. */
    static RowData page(String suffix) {
        RowData page = new RowData();
        page.rowCount = 3;
        page.columnCount = 3;
        // colSpan 3 makes the title cover all of row 0. Row 1 leaves column 2 empty; row 2 fills
        // all three columns.
        ReportCell title = cell(0, 0, "Sales " + suffix);
        title.colSpan = 3;
        CssStyle bold = new CssStyle();
        bold.setBold(true);
        title.setStyle(bold);
        page.cells.add(title);
        page.cells.add(cell(1, 0, "Item"));
        page.cells.add(cell(1, 1, "Amount"));
        // The & and < check escaping in the XML output.
        page.cells.add(cell(2, 0, "Tea & <Co>"));
        page.cells.add(cell(2, 1, "1,234.50"));
        page.cells.add(cell(2, 2, "2024-03-15"));
        return page;
    }

    static <W extends ReportWriter> W writer(W w, Path dir) {
        ConversionOptions o = new ConversionOptions();
        o.setFormatDetect(true);
        o.setEnableFont(true);
        o.setShowPageNumber(true);
        w.setOptions(o);
        w.desFormat = ReportConstants.REPORT_DESFORMAT_HTML;
        // The base path has no extension, and each writer adds its own, as out.xml shows.
        w.outputBasePath = dir.resolve("out").toString();
        return w;
    }

    static ArrayList<RowData> pages(String... suffixes) {
        ArrayList<RowData> rows = new ArrayList<>();
        for (String s : suffixes) {
            rows.add(page(s));
        }
        return rows;
    }

    @Test
    void xmlSpreadsheetHoldsTypedCellsMergesAndStyles() throws Exception {
        XmlWorkbookWriter w = writer(new XmlWorkbookWriter(), dir);
        w.writeSheets(0, pages("A"));
        // writeXmlFile returns an Object: a path string from the file writers, a Workbook from the
        // POI writer.
        String path = (String) w.writeXmlFile();
        assertEquals(dir.resolve("out.xml").toString(), path);

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new File(path));
        NodeList rows = doc.getElementsByTagNameNS(SS, "Row");
        assertEquals(3, rows.getLength());
        Element title = (Element) ((Element) rows.item(0)).getElementsByTagNameNS(SS, "Cell").item(0);
        // MergeAcross counts the extra columns, 2 for a span of 3.
        assertEquals("2", title.getAttributeNS(SS, "MergeAcross"));
        assertEquals("Page 1", title.getElementsByTagNameNS(SS, "Comment").item(0).getTextContent());
        NodeList data = ((Element) rows.item(2)).getElementsByTagNameNS(SS, "Data");
        // getTextContent returns unescaped text, so a match shows the escaping round-trips.
        assertEquals("Tea & <Co>", data.item(0).getTextContent());
        assertEquals("Number", ((Element) data.item(1)).getAttributeNS(SS, "Type"));
        // Grouping is dropped from the value, but the decimals stay as written, while the style's
        // format keeps the grouping.
        assertEquals("1234.50", data.item(1).getTextContent());
        assertEquals("DateTime", ((Element) data.item(2)).getAttributeNS(SS, "Type"));
        // A date without a time is written with a midnight time in the ISO form the DateTime type
        // uses.
        assertEquals("2024-03-15T00:00:00.000", data.item(2).getTextContent());

        // Cells point to their style by ID, so the style helper looks up the Style element with
        // that ID.
        Element amountStyle = style(doc, ((Element) data.item(1).getParentNode()).getAttributeNS(SS, "StyleID"));
        Element format = (Element) amountStyle.getElementsByTagNameNS(SS, "NumberFormat").item(0);
        assertEquals("#,##0.00", format.getAttributeNS(SS, "Format"));
        Element font = (Element) style(doc, title.getAttributeNS(SS, "StyleID")).getElementsByTagNameNS(SS, "Font").item(0);
        assertEquals("1", font.getAttributeNS(SS, "Bold"));
    }

    private static Element style(Document doc, String id) {
        NodeList styles = doc.getElementsByTagNameNS(SS, "Style");
        for (int i = 0; i < styles.getLength(); i++) {
            if (((Element) styles.item(i)).getAttributeNS(SS, "ID").equals(id)) {
                return (Element) styles.item(i);
            }
        }
        // fail always throws; its generic return type lets it stand as the method's return value.
        return fail("no style " + id);
    }

    /**
     * Writing to bytes and reading them back checks the saved form of the workbook, not only the
     * objects in memory.
     */
    private static Workbook reopen(Object out) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ((Workbook) out).write(bytes);
        return WorkbookFactory.create(new ByteArrayInputStream(bytes.toByteArray()));
    }

    private void checkPoi(boolean xlsx) throws Exception {
        PoiWorkbookWriter w = writer(new PoiWorkbookWriter(xlsx), dir);
        w.writeSheets(0, pages("A"));
        try (Workbook wb = reopen(w.writeXmlFile())) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("Sales A", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("A1:C1", sheet.getMergedRegion(0).formatAsString());
            assertTrue(wb.getFontAt(sheet.getRow(0).getCell(0).getCellStyle().getFontIndex()).getBold());
            assertEquals("Page 1", sheet.getRow(0).getCell(0).getCellComment().getString().getString());
            Cell amount = sheet.getRow(2).getCell(1);
            assertEquals(CellType.NUMERIC, amount.getCellType());
            // The detected value 1234.50 is stored as the double 1234.5.
            assertEquals(1234.5, amount.getNumericCellValue());
            assertEquals("#,##0.00", amount.getCellStyle().getDataFormatString());
            Cell date = sheet.getRow(2).getCell(2);
            assertTrue(DateUtil.isCellDateFormatted(date));
            Calendar cal = Calendar.getInstance();
            cal.setTime(date.getDateCellValue());
            assertEquals(15, cal.get(Calendar.DAY_OF_MONTH));
            // Header text stays a string even with detection on.
            assertEquals(CellType.STRING, sheet.getRow(1).getCell(0).getCellType());
        }
    }

    @Test
    void xlsHoldsTypedCellsMergesFontsAndPageComment() throws Exception {
        checkPoi(false);
    }

    @Test
    void xlsxHoldsTypedCellsMergesFontsAndPageComment() throws Exception {
        checkPoi(true);
    }

    @Test
    void delimitedFileHasOneLinePerRow() throws Exception {
        DelimitedTextWriter w = writer(new DelimitedTextWriter(), dir);
        w.writeSheets(0, pages("A"));
        w.writeSheets(1, pages("B"));
        // Pages 0 and 1 give three rows each, so six lines. Cells are tab-separated: the title's
        // two spanned cells become two trailing tabs, and text is written as it came, not as
        // detected values.
        List<String> lines = Files.readAllLines(Path.of((String) w.writeXmlFile()), StandardCharsets.UTF_8);
        assertEquals(6, lines.size());
        assertEquals("Sales A\t\t", lines.get(0));
        assertEquals("Tea & <Co>\t1,234.50\t2024-03-15", lines.get(2));
        assertEquals("Sales B\t\t", lines.get(3));
    }

    @Test
    void pagesPastMaxRowsGoOnToNextSheet() throws Exception {
        XmlWorkbookWriter xml = writer(new XmlWorkbookWriter(), dir);
        // With 5 rows per sheet, A's 3 rows fit. B would reach 6, so it starts a second sheet, and
        // C would bring that sheet to 6 as well, so it starts a third.
        xml.maxRowsPerSheet = 5;
        xml.writeSheets(0, pages("A", "B"));
        xml.writeSheets(2, pages("C"));
        String text = Files.readString(Path.of((String) xml.writeXmlFile()));
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of Worksheet tags.
        assertEquals(3, text.split("<Worksheet ", -1).length - 1);
        // Page 2's comment must come after the second sheet's name, showing B moved to that sheet.
        assertTrue(text.indexOf("Page 2") > text.indexOf("Sheet2"));

        PoiWorkbookWriter poi = writer(new PoiWorkbookWriter(false), dir);
        // With 6 rows per sheet, A and B fill sheet one exactly, with B's title at row 3. C starts
        // sheet two at row 0, and page numbers keep counting, so it is Page 3.
        poi.maxRowsPerSheet = 6;
        poi.writeSheets(0, pages("A", "B", "C"));
        try (Workbook wb = reopen(poi.writeXmlFile())) {
            assertEquals(2, wb.getNumberOfSheets());
            assertEquals("Sales B", wb.getSheetAt(0).getRow(3).getCell(0).getStringCellValue());
            assertEquals("Sales C", wb.getSheetAt(1).getRow(0).getCell(0).getStringCellValue());
            assertEquals("Page 3", wb.getSheetAt(1).getRow(0).getCell(0).getCellComment().getString().getString());
        }
    }
}
