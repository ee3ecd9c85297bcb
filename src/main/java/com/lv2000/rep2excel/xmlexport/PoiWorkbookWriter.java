/*
 * Writes report pages into a POI workbook, XSSF when xlsx is true and HSSF otherwise. writeSheets
 * starts a new sheet whenever the next page would not fit, and writePage turns each report cell
 * into a sheet cell with a value, hyperlink, merged region and style. Styles are registered with
 * the style registry, which returns an id; poiStyle turns each id into one cached POI style, with
 * colours going to RGB for XLSX or to palette entries through hssfColor for XLS. Pictures and page
 * comments share one drawing per sheet, and writeXmlFile returns the workbook itself.
 */
package com.lv2000.rep2excel.xmlexport;

import com.lv2000.rep2excel.core.model.CellStyle;
import com.lv2000.rep2excel.core.model.RowData;
import com.lv2000.rep2excel.engine.model.ReportCell;
import com.lv2000.rep2excel.engine.model.enums.Alignment;
import com.lv2000.rep2excel.engine.model.enums.CellType;
import com.lv2000.rep2excel.engine.model.enums.ReportConstants;

import com.lv2000.rep2excel.common.MyLoggerFactory;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Builds a native XLS (HSSF) or XLSX (XSSF) workbook with the rules of the XML writer: a page is
 * never split over sheets, spans become merged regions, styles come from the style registry, typed
 * cells get their number format, and each page's first cell can carry a "Page N" comment.
 */
public class PoiWorkbookWriter extends ReportWriter {
    boolean xlsx;
    Workbook workbook;
    CreationHelper helper;
    Sheet sheet;
    Drawing<?> drawing;
    /**
     * Caches POI styles by registry id, so each registered style is created in the workbook only
     * once.
     */
    HashMap<String, org.apache.poi.ss.usermodel.CellStyle> poiStyles = new HashMap<>();
    /**
     * Maps a "#rrggbb" text to the palette index already chosen for it in an XLS workbook.
     */
    HashMap<String, Short> hssfColors = new HashMap<>();
    /**
     * The next palette index to overwrite with a custom colour; it counts down and is not used
     * once it reaches 9.
     */
    short nextCustomColor = 63;

    public PoiWorkbookWriter(boolean xlsx) {
        this.xlsx = xlsx;
        workbook = xlsx ? new XSSFWorkbook() : new HSSFWorkbook();
        helper = workbook.getCreationHelper();
        if (xlsx) {
            // An XLSX sheet holds 1,048,576 rows.
            maxRowsPerSheet = 1048576;
            // The offset is set past the maximum, so the first page always opens a new sheet.
            sheetRowOffset = maxRowsPerSheet + 1;
        }
    }

    @Override
    public void writeSheets(int firstPageIndex, ArrayList<RowData> rows) throws IOException {
        configureDetector(rows);
        for (int s = 0; s < rows.size(); s++) {
            RowData rowData = rows.get(s);
            // A page that would run past the last row opens a new sheet, so no page is split.
            // Example: with the offset at 1,048,000, a 700-row page gives 1,048,700 > 1,048,576,
            // and the page starts at row 0 of a new sheet.
            if (sheetRowOffset + rowData.rowCount > maxRowsPerSheet) {
                sheetIndex++;
                sheet = workbook.createSheet("Sheet" + (sheetIndex + 1));
                // The drawing belongs to the old sheet, so it is dropped and made again for the
                // new one when needed.
                drawing = null;
                sheetRowOffset = 0;
            }
            // The page number counts across batches, starting from firstPageIndex.
            writePage(firstPageIndex + s, rowData);
            sheetRowOffset += rowData.rowCount;
            rowData.clear();
        }
        rowPool.reset();
    }

    /** Lets the first readable texts settle the date order, else takes the settings. */
    private void configureDetector(ArrayList<RowData> rows) {
        for (RowData rowData : rows) {
            for (ReportCell cell : rowData.cells) {
                // Checked before each cell, so detection stops as soon as enough texts have fixed
                // the settings; the parse results are not used here.
                if (typeDetector.isConfigured()) {
                    return;
                }
                if (cell.getText() != null && cell.getText().length() > 0) {
                    typeDetector.detect(cell.getText(), parseResult);
                }
            }
        }
        if (!typeDetector.isConfigured()) {
            // No text settled it, so the default settings apply.
            typeDetector.reset(defaultSettings);
        }
    }

    private void writePage(int page, RowData rowData) throws IOException {
        int columnCount = rowData.columnCount;
        // Marks the page positions that report cells fill, at index row * columnCount + column;
        // for example row 2, column 3 of a 5-column page is index 13.
        boolean[] covered = new boolean[rowData.rowCount * columnCount];
        for (ReportCell rc : rowData.cells) {
            if (rc.cellType == CellType.spaceHold) {
                // Space holders are skipped; the positions they hold are covered by their spanning
                // cell below.
                continue;
            }
            int row = sheetRowOffset + rc.rowIndex;
            // The cell is made even when there is no text, so the style and any hyperlink still
            // have a cell to go on.
            Cell cell = cellAt(row, rc.colIndex);
            String numberFormat = null;
            String text = rc.getText();
            if (rc.cellType == CellType.img) {
                if (showImages && rc.getImagePath() != null) {
                    addPicture(rc.getImagePath(), row, rc.colIndex);
                }
            } else if (text != null && text.trim().length() > 0) {
                // Only text cells are detected. A valid detection writes a number or a date and
                // passes its format to the style; otherwise the text is written as it came,
                // without trimming.
                if (rc.cellType == CellType.text && detectDataTypes) {
                    typeDetector.detect(text, parseResult);
                    if (parseResult.isValid()) {
                        numberFormat = parseResult.getFormat();
                        setTypedValue(cell, parseResult.getValue());
                    } else {
                        cell.setCellValue(text);
                    }
                } else {
                    cell.setCellValue(rc.cellType == CellType.text ? text.trim() : text);
                }
            }
            if (rc.cellType == CellType.link && rc.getLink() != null) {
                Hyperlink link = helper.createHyperlink(HyperlinkType.URL);
                link.setAddress(rc.getLink());
                cell.setHyperlink(link);
            }
            // These changes are made on the report cell itself, before its style is registered, so
            // the registered style no longer carries the cleared font styles or colours.
            if (!keepFontStyle && rc.getFont() != null) {
                rc.getFont().clearStyle();
            }
            if (!keepColors) {
                if (rc.getFont() != null) {
                    rc.getFont().clearColor();
                }
                // -1 means no fill, which poiStyle skips because of its >= 0 test.
                rc.fillColor = -1;
            }
            if (rc.colSpan > 2 && desFormat == ReportConstants.REPORT_DESFORMAT_HTMLCSS
                    && rc.alignment == Alignment.undefined) {
                // Applies only from a span of 3 columns up: a 3-column cell with no alignment is
                // centred, a 2-column one is not.
                rc.alignment = Alignment.center;
            }
            // The border comes from the page format for HTMLCSS and from the cell for HTML; any
            // other format gets no border.
            boolean border = false;
            if (desFormat == ReportConstants.REPORT_DESFORMAT_HTMLCSS) {
                border = hasBorder(rc.rowIndex, rc.colIndex, rowData.getFormat());
            } else if (desFormat == ReportConstants.REPORT_DESFORMAT_HTML) {
                border = rc.hasBorder();
            }
            org.apache.poi.ss.usermodel.CellStyle style = poiStyle(styleRegistry.registerStyle(rc, border, numberFormat));
            cell.setCellStyle(style);
            // Images are never merged, so a spanned image covers only its first position.
            boolean merged = (rc.colSpan > 1 || rc.rowSpan > 1) && rc.cellType != CellType.img;
            int lastRow = merged ? rc.rowIndex + rc.rowSpan - 1 : rc.rowIndex;
            int lastCol = merged ? rc.colIndex + rc.colSpan - 1 : rc.colIndex;
            // The loop is clipped to the page size, so a span reaching past the page edge does not
            // mark positions outside the array.
            for (int r = rc.rowIndex; r <= lastRow && r < rowData.rowCount; r++) {
                for (int c = rc.colIndex; c <= lastCol && c < columnCount; c++) {
                    covered[r * columnCount + c] = true;
                    // the covered cells carry the style too, so borders and fills reach the whole area
                    cellAt(sheetRowOffset + r, c).setCellStyle(style);
                }
            }
            if (merged) {
                // The region uses sheet rows, that is the page offset plus the page rows.
                sheet.addMergedRegion(new CellRangeAddress(row, sheetRowOffset + lastRow, rc.colIndex, lastCol));
            }
        }
        // Under HTMLCSS, page positions that no report cell covers still get a border-only style
        // when the format asks for one.
        if (desFormat == ReportConstants.REPORT_DESFORMAT_HTMLCSS) {
            for (int r = 0; r < rowData.rowCount; r++) {
                for (int c = 0; c < columnCount; c++) {
                    if (!covered[r * columnCount + c] && hasBorder(r, c, rowData.getFormat())) {
                        cellAt(sheetRowOffset + r, c).setCellStyle(poiStyle(styleRegistry.registerBorderStyle()));
                    }
                }
            }
        }
        if (addPageComments) {
            // The comment box spans columns 0 to 2 and two rows from the page's first row, and is
            // attached to that first cell.
            ClientAnchor anchor = helper.createClientAnchor();
            anchor.setCol1(0);
            anchor.setRow1(sheetRowOffset);
            anchor.setCol2(2);
            anchor.setRow2(sheetRowOffset + 2);
            Comment comment = drawing().createCellComment(anchor);
            comment.setString(helper.createRichTextString("Page " + (page + 1)));
            comment.setAuthor("rep2excel");
            cellAt(sheetRowOffset, 0).setCellComment(comment);
        }
    }

    /**
     * Returns the existing row and cell, or creates them, so setting a style again never replaces
     * a value already written.
     */
    private Cell cellAt(int row, int col) {
        Row r = sheet.getRow(row);
        if (r == null) {
            r = sheet.createRow(row);
        }
        Cell c = r.getCell(col);
        return c != null ? c : r.createCell(col);
    }

    /**
     * Made once per sheet and kept, so pictures and comments on that sheet share one drawing.
     */
    private Drawing<?> drawing() {
        if (drawing == null) {
            drawing = sheet.createDrawingPatriarch();
        }
        return drawing;
    }

    private static void setTypedValue(Cell cell, Object value) {
        if (value instanceof BigDecimal) {
            // Converting to double drops any digits beyond double precision.
            cell.setCellValue(((BigDecimal) value).doubleValue());
        } else if (value instanceof Date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date) value);
            // Years below 1900 are taken as a time of day alone. Example: 18:30:00 gives (64800 +
            // 1800) / 86400 = 0.7708333.
            if (cal.get(Calendar.YEAR) < 1900) {
                // a time alone: the fraction of a day
                cell.setCellValue((cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60
                        + cal.get(Calendar.SECOND)) / 86400.0);
            } else {
                cell.setCellValue((Date) value);
            }
        } else {
            // Any other value is written as its string form.
            cell.setCellValue(String.valueOf(value));
        }
    }

    /** The POI style of a registered style, made on first use. */
    private org.apache.poi.ss.usermodel.CellStyle poiStyle(String id) {
        org.apache.poi.ss.usermodel.CellStyle poi = poiStyles.get(id);
        if (poi != null) {
            return poi;
        }
        CellStyle style = null;
        // The loop does not stop at a match, so if several styles share the id, the last one is
        // used.
        for (CellStyle s : styleRegistry.getStyles()) {
            if (s.getId().equals(id)) {
                style = s;
            }
        }
        poi = workbook.createCellStyle();
        if (style.getAlignment() == Alignment.center) {
            poi.setAlignment(HorizontalAlignment.CENTER);
        } else if (style.getAlignment() == Alignment.right) {
            poi.setAlignment(HorizontalAlignment.RIGHT);
        } else if (style.getAlignment() == Alignment.left
                || desFormat == ReportConstants.REPORT_DESFORMAT_HTML) {
            poi.setAlignment(HorizontalAlignment.LEFT);
        }
        if (style.hasBorders()) {
            poi.setBorderTop(BorderStyle.THIN);
            poi.setBorderBottom(BorderStyle.THIN);
            poi.setBorderLeft(BorderStyle.THIN);
            poi.setBorderRight(BorderStyle.THIN);
        }
        if (style.getFont() != null) {
            Font font = workbook.createFont();
            font.setBold(style.getFont().isBold());
            font.setItalic(style.getFont().isItalic());
            if (style.getFont().getFontFace() != null) {
                font.setFontName(style.getFont().getFontFace());
            }
            if (style.getFont().getSize() > 0) {
                font.setFontHeightInPoints((short) style.getFont().getSize());
            }
            // registerColor and noColor are called to tell whether the font has a colour at all;
            // only then is the colour turned into hex and set.
            int colorIndex = registerColor(style.getFont().getColor(), false);
            if (colorIndex != noColor()) {
                String color = colorToHex(colorIndex);
                if (xlsx) {
                    ((XSSFFont) font).setColor(new XSSFColor(rgb(color), null));
                } else {
                    font.setColor(hssfColor(color));
                }
            }
            poi.setFont(font);
        }
        if (style.getNumberFormat() != null) {
            // createDataFormat returns the index of the format text, adding it to the workbook
            // when it is not yet known.
            poi.setDataFormat(workbook.createDataFormat().getFormat(style.getNumberFormat()));
        }
        // No fill is set for a negative colour or for the default background, so those cells stay
        // unfilled.
        if (style.getBackgroundColor() >= 0 && style.getBackgroundColor() != getDefaultBackgroundColor()) {
            String color = styleRegistry.getColorCode(style.getBackgroundColor());
            if (xlsx) {
                ((XSSFCellStyle) poi).setFillForegroundColor(new XSSFColor(rgb(color), null));
            } else {
                poi.setFillForegroundColor(hssfColor(color));
            }
            poi.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        poiStyles.put(id, poi);
        return poi;
    }

    /** The bytes of a palette "#rrggbb" text. */
    private static byte[] rgb(String hex) {
        // The "#" is skipped and the rest is read as hex. Example: "#1a2b3c" gives 0x1a2b3c, whose
        // bytes are 0x1a, 0x2b and 0x3c; each cast keeps only the low 8 bits.
        int v = Integer.parseInt(hex.substring(1), 16);
        return new byte[] {(byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /**
     * The XLS palette index of a colour: a palette entry of that colour, else a free entry set to
     * it (from the top of the palette down, keeping black and white), else the nearest entry.
     */
    private short hssfColor(String hex) {
        Short index = hssfColors.get(hex);
        if (index != null) {
            return index;
        }
        HSSFPalette palette = ((HSSFWorkbook) workbook).getCustomPalette();
        byte[] c = rgb(hex);
        HSSFColor found = palette.findColor(c[0], c[1], c[2]);
        // Moves past indices this writer has already handed out, so a colour found earlier at the
        // current index is not overwritten.
        while (found == null && nextCustomColor > 9 && hssfColors.containsValue(nextCustomColor)) {
            nextCustomColor--;
        }
        if (found != null) {
            index = found.getIndex();
        } else if (nextCustomColor > 9) {
            palette.setColorAtIndex(nextCustomColor, c[0], c[1], c[2]);
            // The first new colour takes index 63, the next 62, and so on down to 10. After that
            // every unknown colour is mapped to the most similar palette entry.
            index = nextCustomColor--;
        } else {
            index = palette.findSimilarColor(c[0], c[1], c[2]).getIndex();
        }
        // The choice is cached, so a colour asks the palette only once.
        hssfColors.put(hex, index);
        return index;
    }

    /** Places the image of a local path or URL at the cell in its own size. */
    private void addPicture(String path, int row, int col) {
        byte[] data;
        try {
            if (path.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:/.*")) {
                try (InputStream in = new URL(path).openStream()) {
                    data = in.readAllBytes();
                }
            } else {
                data = Files.readAllBytes(Paths.get(path));
            }
        } catch (IOException | RuntimeException e) {
            MyLoggerFactory.getLogger().warn("image not read: " + path, e);
            return;
        }
        int type;
        // PNG files start with byte 0x89 followed by "PNG", and JPEG files start with 0xFF 0xD8;
        // both are added as they are.
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            type = Workbook.PICTURE_TYPE_PNG;
        } else if (data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
            type = Workbook.PICTURE_TYPE_JPEG;
        } else {
            // other formats (GIF, BMP) go in as PNG
            try {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
                // ImageIO returns null when no reader knows the format, and then no picture is
                // added.
                if (image == null) {
                    MyLoggerFactory.getLogger().warn("image format not read: " + path);
                    return;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "png", out);
                data = out.toByteArray();
                type = Workbook.PICTURE_TYPE_PNG;
            } catch (IOException e) {
                MyLoggerFactory.getLogger().warn("image not read: " + path, e);
                return;
            }
        }
        int pictureIndex = workbook.addPicture(data, type);
        ClientAnchor anchor = helper.createClientAnchor();
        anchor.setCol1(col);
        anchor.setRow1(row);
        // The anchor fixes only the top-left cell; resize sizes the picture to its own dimensions.
        drawing().createPicture(anchor, pictureIndex).resize();
    }

    /** The workbook, with one empty sheet when no page was written. */
    @Override
    public Object writeXmlFile() throws IOException {
        // A workbook with no page written still gets one empty sheet, so the returned workbook
        // always has at least one.
        if (workbook.getNumberOfSheets() == 0) {
            workbook.createSheet("Sheet1");
        }
        return workbook;
    }
}
