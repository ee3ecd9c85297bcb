/*
 * Converts paged report data into a SpreadsheetML (Excel 2003 XML) workbook in two phases. Each
 * call to writeSheets type-checks a batch of pages, turns their ReportCells into ExcelCells and
 * appends Row XML to a shared data file through writeSheetRows, while recording each sheet's
 * widest column count, total row count and end byte offset in that file. writeXmlFile must run
 * after all writeSheets calls: it writes the workbook header and the styles registered while cells
 * were built, then wraps each sheet's slice of the data file in Worksheet and Table elements.
 * Pages are never split, and a page that would exceed maxRowsPerSheet starts a new sheet.
 */
package com.lv2000.rep2excel.xmlexport;

import com.lv2000.rep2excel.core.util.ObjectHolder;
import com.lv2000.rep2excel.core.model.CellStyle;
import com.lv2000.rep2excel.engine.model.enums.Alignment;
import com.lv2000.rep2excel.engine.model.enums.CellType;
import com.lv2000.rep2excel.engine.model.enums.ReportConstants;
import com.lv2000.rep2excel.core.model.ExcelCell;
import com.lv2000.rep2excel.core.model.LongHolder;
import com.lv2000.rep2excel.core.model.RowFormat;
import com.lv2000.rep2excel.engine.model.ReportCell;
import com.lv2000.rep2excel.core.model.RowData;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class XmlWorkbookWriter extends ReportWriter {
    /**
     * Widest column count seen on each sheet, indexed by sheetIndex; it becomes
     * ExpandedColumnCount and the number of Column elements.
     */
    ArrayList<Integer> columnCounts = new ArrayList<>();
    /**
     * End byte offset of each sheet's rows in the data file; offsets are cumulative because every
     * sheet shares that one file.
     */
    ArrayList<LongHolder> sheetEndOffsets = new ArrayList<>();
    /**
     * Total row count of each sheet, set to sheetRowOffset plus the page's rows after every page.
     */
    ArrayList<LongHolder> rowCounts = new ArrayList<>();
    /**
     * Pool of ExcelCell objects reused across writeSheets calls; it is reset at the start of each
     * call, so cells must not be held past that.
     */
    ObjectHolder<ExcelCell> cellCache = new ObjectHolder<>();
    private final String dateFormatPattern = "yyyy-MM-dd";
    private final String timeFormatPattern = "HH:mm:ss";
    DateFormat dateFormat;
    DateFormat timeFormat;

    public XmlWorkbookWriter() {
        // -1 means no sheet has started; the first sheet break in writeSheets raises it to 0,
        // matching the first entry added to the three per-sheet lists.
        sheetIndex = -1;
        dateFormat = new SimpleDateFormat(dateFormatPattern);
        timeFormat = new SimpleDateFormat(timeFormatPattern);
    }

    /**
     * The XML declaration written by writeXmlFile names no encoding, which XML reads as UTF-8, so
     * every byte written to either file goes through this method.
     */
    private byte[] toUtf8Bytes(StringBuilder sb) throws UnsupportedEncodingException {
        return sb.toString().getBytes("utf-8");
    }

    /**
     * A null from nextFree is taken to mean the pool has no free cell; the new cell is added so it
     * can be reused after the next reset.
     */
    private ExcelCell obtainCell() {
        ExcelCell cell = cellCache.nextFree();
        if (cell == null) {
            cell = new ExcelCell();
            cellCache.add(cell);
        }
        return cell;
    }

    /**
     * Produces the SpreadsheetML DateTime form, date and time joined by "T" with milliseconds
     * always ".000", in the default time zone of the SimpleDateFormat instances.
     */
    private String formatTimestamp(java.util.Date date) {
        return dateFormat.format(date) + "T" + timeFormat.format(date) + ".000";
    }

    @Override
    public Object writeXmlFile() throws java.io.IOException {
        File xmlFile;
        String xmlPath = null;

        // With a base path the result goes next to it with ".xml" appended; otherwise a temp file
        // prefixed "r2e" is made in the temp directory.
        if (outputBasePath != null) {
            xmlPath = outputBasePath + ".xml";
        } else {
            xmlPath = File.createTempFile("r2e", ".xml", new File(getTempDirectory())).getPath();
        }

        xmlFile = new File(xmlPath);
        RandomAccessFile writer = new RandomAccessFile(xmlFile, "rw");
        // Truncates an existing file so no bytes from a longer earlier file remain after the new
        // content.
        writer.setLength(0);

        StringBuilder sbWorkbook = new StringBuilder();
        sbWorkbook.append("<?xml version=\"1.0\"?>\r\n").append("<?mso-application progid=\"Excel.Sheet\"?>\r\n");
        sbWorkbook.append("<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\"\r\n").append(" xmlns:o=\"urn:schemas-microsoft-com:office:office\"\r\n").append(" xmlns:x=\"urn:schemas-microsoft-com:office:excel\"\r\n").append(" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"\r\n").append(" xmlns:html=\"http://www.w3.org/TR/REC-html40\">\r\n");
        sbWorkbook.append(" <DocumentProperties xmlns=\"urn:schemas-microsoft-com:office:office\">\r\n");
        sbWorkbook.append("  <Author>rep2excel</Author>\r\n");
        sbWorkbook.append("  <LastAuthor>rep2excel</LastAuthor>\r\n");
        sbWorkbook.append("  <Created>" + formatTimestamp(new Date()) + "</Created>\r\n");
        sbWorkbook.append("  <Company>www.report-vendor.example</Company>\r\n");
        sbWorkbook.append("  <Version>13.00</Version>\r\n");
        sbWorkbook.append(" </DocumentProperties>\r\n");
        sbWorkbook.append(" <OfficeDocumentSettings xmlns=\"urn:schemas-microsoft-com:office:office\">\r\n");
        sbWorkbook.append(" </OfficeDocumentSettings>\r\n").append(" <ExcelWorkbook xmlns=\"urn:schemas-microsoft-com:office:excel\">\r\n").append("  <WindowHeight>12945</WindowHeight>\r\n").append("  <WindowWidth>21435</WindowWidth>\r\n").append("  <WindowTopX>360</WindowTopX>\r\n").append("  <WindowTopY>105</WindowTopY>\r\n").append("  <ProtectStructure>False</ProtectStructure>\r\n").append("  <ProtectWindows>False</ProtectWindows>\r\n").append(" </ExcelWorkbook>\r\n");

        // The Styles element is written only when at least one style was registered; cells refer
        // to these entries by ss:StyleID.
        ArrayList<CellStyle> styles = styleRegistry.getStyles();
        if (styles.size() > 0) {
            sbWorkbook.append("<Styles>\r\n");
            for (CellStyle style : styles) {
                sbWorkbook.append("<Style ss:ID=\"").append(style.getId()).append("\">\r\n");
                if (style.getAlignment() == Alignment.center) {
                    sbWorkbook.append("<Alignment ss:Horizontal=\"Center\"/>");
                } else if (style.getAlignment() == Alignment.right) {
                    sbWorkbook.append("<Alignment ss:Horizontal=\"Right\"/>");
                } else if (style.getAlignment() == Alignment.left) {
                    sbWorkbook.append("<Alignment ss:Horizontal=\"Left\"/>");
                } else if (style.getAlignment() == Alignment.undefined && desFormat == ReportConstants.REPORT_DESFORMAT_HTML) {
                    sbWorkbook.append("<Alignment ss:Horizontal=\"Left\"/>");
                }
                if (style.hasBorders()) {
                    sbWorkbook.append("<Borders>\r\n").append("    <Border ss:Position=\"Bottom\" ss:LineStyle=\"Continuous\" ss:Weight=\"1\" ss:Color=\"#000000\"/>\r\n").append("    <Border ss:Position=\"Left\" ss:LineStyle=\"Continuous\" ss:Weight=\"1\" ss:Color=\"#000000\"/>\r\n").append("    <Border ss:Position=\"Right\" ss:LineStyle=\"Continuous\" ss:Weight=\"1\" ss:Color=\"#000000\"/>\r\n").append("    <Border ss:Position=\"Top\" ss:LineStyle=\"Continuous\" ss:Weight=\"1\" ss:Color=\"#000000\"/>\r\n").append("   </Borders>\r\n");
                }
                if (style.getFont() != null) {
                    sbWorkbook.append("<Font ");
                    if (style.getFont().isBold()) sbWorkbook.append("  ss:Bold=\"1\" ");
                    if (style.getFont().isItalic()) sbWorkbook.append("  ss:Italic=\"1\" ");
                    sbWorkbook.append(" ss:Color=\"" + style.getFont().getColor() + "\" ");
                    if (style.getFont().getFontFace() != null) {
                        sbWorkbook.append(" ss:FontName=\"" + style.getFont().getFontFace() + "\" ");
                    }
                    if (style.getFont().getSize() > 0) {
                        sbWorkbook.append(" ss:Size=\"" + style.getFont().getSize() + "\"");
                    }
                    sbWorkbook.append("/>\r\n");
                }
                if (style.getNumberFormat() != null) {
                    sbWorkbook.append("<NumberFormat ss:Format=\"" + style.getNumberFormat() + "\"/>\r\n");
                }
                // Negative colours mean no fill (cells get -1 when keepColors is off), and the
                // default background is skipped so plain cells carry no Interior element.
                if (style.getBackgroundColor() >= 0 && style.getBackgroundColor() != getDefaultBackgroundColor()) {
                    String color = styleRegistry.getColorCode(style.getBackgroundColor());
                    sbWorkbook.append("<Interior ss:Color=\"" + color + "\" ss:Pattern=\"Solid\"/>\r\n");
                }
                sbWorkbook.append("</Style>\r\n");
            }
            sbWorkbook.append(" </Styles>\r\n");
        }
        writer.write(toUtf8Bytes(sbWorkbook));

        // Same data file that writeSheetRows appended to; opened read-only and read forward once
        // across all sheets.
        RandomAccessFile tmpReader = new RandomAccessFile(new File(getDataFilePath(true)), "r");

        byte[] buffer = null;
        // One Worksheet per started sheet, named Sheet1, Sheet2 and so on.
        for (int iSheet = 0; iSheet < sheetEndOffsets.size(); iSheet++) {
            sbWorkbook.delete(0, sbWorkbook.length());
            sbWorkbook.append("<Worksheet ss:Name=\"Sheet" + (iSheet + 1) + "\">\r\n");
            // Expanded counts come from the per-sheet lists, so they describe the largest page
            // width and the total row count on that sheet.
            sbWorkbook.append("  <Table ss:ExpandedColumnCount=\"" + columnCounts.get(iSheet) + "\" ").append("  ss:ExpandedRowCount=\"" + rowCounts.get(iSheet).getValue() + "\" x:FullColumns=\"1\"\r\n").append("   x:FullRows=\"1\">\r\n");

            // Column indexes are 1-based; every column up to the widest page is set to auto-fit.
            for (int iCol = 1; iCol <= columnCounts.get(iSheet); iCol++) {
                sbWorkbook.append(" <Column ss:Index=\"" + iCol + "\" ss:AutoFitWidth=\"1\"/>\r\n");
            }
            writer.write(toUtf8Bytes(sbWorkbook));

            long sheetEndOffset = sheetEndOffsets.get(iSheet).getValue();
            buffer = new byte[1024];

            // sheetEndOffsets holds cumulative end positions in the one data file and tmpReader is
            // never rewound, so each sheet copies from where the previous sheet stopped up to its
            // own end offset, in chunks of at most 1024 bytes.
            int lengthRead = (int) (sheetEndOffset - tmpReader.getFilePointer());
            while (lengthRead > 0) {
                if (lengthRead > 1024) {
                    lengthRead = 1024;
                }
                tmpReader.read(buffer, 0, lengthRead);
                writer.write(buffer, 0, lengthRead);
                lengthRead = (int) (sheetEndOffset - tmpReader.getFilePointer());
            }
            sbWorkbook.delete(0, sbWorkbook.length());
            // Closes the Table opened above; each worksheet is marked Selected.
            sbWorkbook.append("  </Table>\r\n").append("  <WorksheetOptions xmlns=\"urn:schemas-microsoft-com:office:excel\">\r\n").append("   <Selected/>\r\n").append("   <ProtectObjects>False</ProtectObjects>\r\n").append("   <ProtectScenarios>False</ProtectScenarios>\r\n").append("  </WorksheetOptions>\r\n").append(" </Worksheet>\r\n");
            writer.write(toUtf8Bytes(sbWorkbook));
        }

        sbWorkbook.delete(0, sbWorkbook.length());
        sbWorkbook.append("</Workbook>\r\n");
        writer.write(toUtf8Bytes(sbWorkbook));

        tmpReader.close();
        writer.close();
        // Runs only after both files are closed.
        cleanUp();
        return xmlPath;
    }

    @Override
    public void writeSheets(int firstPageIndex, ArrayList<RowData> rowDatas) throws java.io.IOException {
        cellCache.reset();
        // Feeds non-empty texts to the detector in page, then cell, order and stops at the first
        // text that leaves it configured; if none does, it falls back to defaultSettings.
        for (int i = 0; i < rowDatas.size(); i++) {
            ArrayList<ReportCell> cellList = rowDatas.get(i).cells;
            for (int j = 0; j < cellList.size(); j++) {
                ReportCell cell = cellList.get(j);
                if (cell.getText() != null && cell.getText().length() > 0) {
                    typeDetector.detect(cell.getText(), parseResult);
                    if (typeDetector.isConfigured()) {
                        break;
                    }
                }
            }
            if (typeDetector.isConfigured()) {
                break;
            }
        }
        if (!typeDetector.isConfigured()) {
            typeDetector.reset(defaultSettings);
        }

        ArrayList<ExcelCell> cells = new ArrayList<>();

        // Each RowData is one page; s offsets firstPageIndex to give the absolute page number.
        for (int s = 0; s < rowDatas.size(); s++) {
            RowData rowData = rowDatas.get(s);
            int columnCount = rowData.columnCount;
            int rowCount = rowData.rowCount;
            // Starts a new sheet when the whole page does not fit. For example, with
            // maxRowsPerSheet 100, sheetRowOffset 95 and a 10-row page, 105 > 100, so the page
            // opens a new sheet at row offset 0.
            if (sheetRowOffset + rowCount > maxRowsPerSheet) {
                sheetRowOffset = 0;
                sheetIndex++;
                columnCounts.add(0);
                sheetEndOffsets.add(new LongHolder());
                rowCounts.add(new LongHolder());
            }
            // Cells taken from the pool on the first pass stay claimed until the next reset, so a
            // rebuild takes further cells from the pool.
            cells.clear();
            // first pass: count the text cells the type detector could not parse
            if (buildRowCells(true, rowData.cells, rowCount, columnCount, rowData.getFormat(), cells) > 0)
            {
                // reset the type detector before rebuilding
                typeDetector.reset(defaultSettings);  //需要重構的時候，可以重設
                // rebuild
                buildRowCells(false, rowData.cells, rowCount, columnCount, rowData.getFormat(), cells);
            }
            // Page 0 truncates the data file; later pages append, and the returned value is the
            // file length after this page.
            long newDataOffset = writeSheetRows(firstPageIndex + s, rowCount, columnCount, cells);
            // Keeps the maximum width, as pages on a sheet may differ in column count.
            if (columnCount > columnCounts.get(sheetIndex)) {
                columnCounts.set(sheetIndex, columnCount);
            }
            // The sheet's end offset moves forward with every page, so it ends up at the end of
            // the sheet's last page.
            sheetEndOffsets.get(sheetIndex).setValue(newDataOffset);
            rowCounts.get(sheetIndex).setValue(sheetRowOffset + rowCount);
            sheetRowOffset += rowCount;
            // Page data is released once written; rowPool is reset after the whole batch.
            rowData.clear();

        }
        rowPool.reset();
    }

    /**
     * Visits every grid position of a page and adds an ExcelCell where needed, in row-major order.
     * It returns how many text cells could not be parsed; on the first pass those are dropped, and
     * on the second pass they are kept as plain strings. Each position scans the whole cell list,
     * so work grows with rows times columns times cells.
     */
    private int buildRowCells(boolean firstPass, ArrayList<ReportCell> cells, int rowCount, int columnCount, RowFormat rowFormat, ArrayList<ExcelCell> excelCells) {
        int countSkipped = 0;
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < columnCount; c++) {
                boolean keepCell = true;
                boolean emptyCell = true;
                boolean isMerged = false;
                ReportCell cell = null;
                // The first matching cell wins: a cell starting at this position is used, while a
                // position inside another cell's span only marks isMerged, so covered positions
                // get no border cell.
                for (int i = 0; i < cells.size(); i++) {
                    ReportCell candidate = cells.get(i);
                    if (candidate.rowIndex == r && candidate.colIndex == c) {
                        cell = candidate;
                        break;
                    } else if ((candidate.rowSpan > 1 || candidate.colSpan > 1) && (r >= candidate.rowIndex && r < candidate.rowIndex + candidate.rowSpan && c >= candidate.colIndex && c < candidate.colIndex + candidate.colSpan)) {
                        isMerged = true;
                        break;
                    }
                }

                // The border rule depends on the output format: HTMLCSS asks the row format, HTML
                // uses the cell's own flag, and any other format writes no borders.
                boolean bordered = false;
                if (desFormat == ReportConstants.REPORT_DESFORMAT_HTMLCSS) {
                    bordered = hasBorder(r, c, rowFormat);
                } else if (desFormat == ReportConstants.REPORT_DESFORMAT_HTML && cell != null) {
                    bordered = cell.hasBorder();
                }

                ExcelCell xlsCell = null;
                if (cell != null) {
                    xlsCell = obtainCell();
                    xlsCell.setRow(r);
                    xlsCell.setColumn(c);
                    String formatString = null;

                    // A cell with null text gets no value or type but is still kept and given a
                    // style.
                    if (cell.getText() != null) {
                        if (cell.cellType == CellType.text) {
                            Object dataValue = null;
                            String cellValue = cell.getText().trim();
                            // Whitespace-only text leaves emptyCell true yet keepCell true, so the
                            // cell is written with its style and no data.
                            if (cellValue != null && cellValue.length() > 0) {

                                // With detection off, the trimmed text is always stored as a
                                // String.
                                if (detectDataTypes) {
                                    // detect the data type of the text
                                    typeDetector.detect(cellValue, parseResult);
                                    if (parseResult.isValid()) {
                                        dataValue = parseResult.getValue();
                                        formatString = parseResult.getFormat();
                                        emptyCell = false;
                                    }
                                } else {
                                    dataValue = cellValue;
                                    emptyCell = false;
                                }
                                if (!emptyCell) {
                                    // A parsed value of any other class leaves the cell without
                                    // value or type.
                                    if (dataValue != null) {
                                        if (dataValue instanceof String) {
                                            xlsCell.setValue(dataValue.toString());
                                            xlsCell.setType("String");
                                        } else if (dataValue instanceof java.util.Date) {
                                            xlsCell.setValue(formatTimestamp((java.util.Date) dataValue));
                                            xlsCell.setType("DateTime");
                                        } else if (dataValue instanceof BigDecimal) {
                                            xlsCell.setValue(dataValue.toString());
                                            xlsCell.setType("Number");
                                        }
                                    }
                                } else {
                                    // text that the type detector could not parse
                                    if (firstPass) {
                                        // The dropped cell still came from the pool and is
                                        // counted, which makes writeSheets reset the detector and
                                        // rebuild the page.
                                        keepCell = false;
                                    } else {
                                        // The second pass stores the original untrimmed text.
                                        xlsCell.setValue(cell.getText());
                                        xlsCell.setType("String");
                                    }
                                }
                            }
                        } else if (cell.cellType == CellType.link) {
                            xlsCell.setValue(cell.getText());
                            xlsCell.setType("String");
                        } else if (cell.cellType == CellType.img) {
                            //no image in XLS
                        }
                    }

                    if (keepCell) {
                        // These clear font and colour on the ReportCell itself before it is
                        // registered, so the registered style never sees the removed attributes.
                        if (!keepFontStyle) {
                            if (cell.getFont() != null) {
                                cell.getFont().clearStyle();
                            }
                        }
                        if (!keepColors) {
                            if (cell.getFont() != null) {
                                cell.getFont().clearColor();
                            }
                            // -1 is the no-fill value that writeXmlFile skips.
                            cell.fillColor = -1;
                        }
                        // Wide HTMLCSS cells with no alignment are centred; for example colSpan 3
                        // becomes center, while colSpan 2 stays undefined.
                        if (cell.colSpan > 2 && desFormat == ReportConstants.REPORT_DESFORMAT_HTMLCSS) {
                            if (cell.alignment == Alignment.undefined) {
                                cell.alignment = Alignment.center;
                            }
                        }
                        xlsCell.setStyleId(styleRegistry.registerStyle(cell, bordered, formatString));
                        // Spans are copied only for non-image cells; writeSheetRows turns them
                        // into MergeDown and MergeAcross.
                        if ((cell.colSpan > 1 || cell.rowSpan > 1) && cell.cellType != CellType.img) {
                            xlsCell.setRowSpan(cell.rowSpan);
                            xlsCell.setColumnSpan(cell.colSpan);
                        }
                    } else {
                        countSkipped++;
                    }
                } else {
                    // An empty bordered position outside any span gets a value-less cell carrying
                    // only the border style, and only on the first pass.
                    if (bordered && firstPass == true && !isMerged) {
                        xlsCell = obtainCell();
                        xlsCell.setRow(r);
                        xlsCell.setColumn(c);
                        xlsCell.setStyleId(styleRegistry.registerBorderStyle());
                    }
                }
                if (xlsCell != null && keepCell) {
                    excelCells.add(xlsCell);
                }
            }
        }
        return countSkipped;
    }

    /**
     * Appends one page's Row elements to the data file and returns the file length afterwards,
     * which writeSheets records as the sheet's end offset.
     */
    private long writeSheetRows(int pageIndex, int rowCount, int columnCount, ArrayList<ExcelCell> excelCells)
            throws java.io.IOException {
        ExcelCell xlsCell;
        File f = new File(getDataFilePath(true));
        RandomAccessFile dataWriter = new RandomAccessFile(f, "rw");
        // Only the first page clears the file; every other page seeks to the end and appends.
        if (pageIndex == 0) {
            dataWriter.setLength(0);
        }
        dataWriter.seek(dataWriter.length());
        boolean pageCommentWritten = false;
        int cellPos;
        StringBuilder builder = new StringBuilder();

        for (int r = 0; r < rowCount; r++) {
            // Rows are numbered from the sheet start, since writeSheets moves sheetRowOffset
            // forward only after this returns; ss:Index is 1-based.
            int row = sheetRowOffset + r;
            builder.append("<Row ss:Index=\"").append(row + 1).append("\">\r\n");
            int nextColumn = 0;
            for (int c = 0; c < columnCount; c++) {
                xlsCell = null;
                cellPos = -1;
                    // Matched cells are removed so later searches scan a shorter list.
                    for (int i = 0; i < excelCells.size(); i++) {
                        ExcelCell cell = excelCells.get(i);
                    if (cell.getRow() == r && cell.getColumn() == c) {
                        xlsCell = cell;
                            cellPos = i;
                        break;
                    }
                }
                if (cellPos >= 0) {
                    excelCells.remove(cellPos);
                }

                // The page's top-left cell is always written, even if empty, so there is a cell to
                // hold the page comment.
                if (r == 0 && c == 0 && xlsCell == null) {
                    xlsCell = obtainCell();
                    xlsCell.setRow(row);
                    xlsCell.setColumn(0);
                }

                if (xlsCell != null) {
                    builder.append("<Cell ");
                    // ss:Index is written only when columns were skipped. For example, if the last
                    // cell was at column 1 (nextColumn 2) and the next is at column 4, the
                    // output is ss:Index="5".
                    if (xlsCell.getColumn() > nextColumn) {
                        builder.append(" ss:Index=\"").append(xlsCell.getColumn() + 1).append("\" ");
                    }
                    if (xlsCell.getRowSpan() > 1) {
                        builder.append(" ss:MergeDown=\"").append(xlsCell.getRowSpan() - 1).append("\" ");
                    }
                    if (xlsCell.getColumnSpan() > 1) {
                        builder.append(" ss:MergeAcross=\"").append(xlsCell.getColumnSpan() - 1).append("\" ");
                    }
                    if (xlsCell.getStyleId() != null) {
                        builder.append(" ss:StyleID=\"").append(xlsCell.getStyleId()).append("\" ");
                    }
                    // The self-closing form is used only after the comment is placed; with
                    // addPageComments off, pageCommentWritten stays false and every cell is
                    // written with open and close tags.
                    if (pageCommentWritten && xlsCell.getValue() == null) {
                        builder.append("/>\r\n");
                    } else {
                        builder.append(">");
                        if (!pageCommentWritten && addPageComments) {
                            builder.append("<Comment ss:Author=\"rep2excel\"><ss:Data   xmlns=\"http://www.w3.org/TR/REC-html40\"><B><Font html:Face=\"Tahoma\"  x:CharSet=\"134\" x:Family=\"Swiss\" html:Size=\"8\" html:Color=\"#000000\">Page " + (pageIndex + 1) + "</Font></B></ss:Data></Comment>");
                            pageCommentWritten = true;
                        }
                        if (xlsCell.getValue() != null) {
                            // Ampersands are replaced first, so the entities made by the later
                            // replacements are not escaped again.
                            builder.append("<Data ss:Type=\"").append(xlsCell.getType()).append("\">").append(xlsCell.getValue().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")).append("</Data>");
                        }
                        builder.append("</Cell>\r\n");
                    }
                    // This uses the start column, not the span end, so the cell after a
                    // MergeAcross always gets an explicit ss:Index. For example, a cell at column
                    // 0 spanning 3 leaves nextColumn 1, and the next cell at column 3 gets
                    // ss:Index="4".
                    nextColumn = xlsCell.getColumn() + 1;
                }
            }
            builder.append("</Row>\r\n");
            // Buffered XML is flushed after the last row or once it passes 8192 characters, which
            // keeps large pages from building one huge string.
            if (r == (rowCount - 1) || builder.length() > 8192) {
                dataWriter.write(toUtf8Bytes(builder));
                builder.delete(0, builder.length());
            }

        }
        // The length equals the cumulative end offset because every write goes at the end of the
        // file.
        long newDataOffset = dataWriter.length();
        dataWriter.close();
        return newDataOffset;
    }


}
