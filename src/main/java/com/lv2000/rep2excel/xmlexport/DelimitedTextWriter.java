/*
 * Writes the pages handed to writeSheets as tab-separated lines in one UTF-8 file. The first call
 * picks the file, and later calls append to it. writeXmlFile returns that path and creates an
 * empty file if no page ever arrived.
 */
package com.lv2000.rep2excel.xmlexport;

import com.lv2000.rep2excel.core.model.RowData;
import com.lv2000.rep2excel.engine.model.ReportCell;
import com.lv2000.rep2excel.engine.model.enums.CellType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Writes each row of the pages as one line of cell texts separated by a delimiter (tab) into a
 * UTF-8 text file; a spanned area holds its text in its first cell.
 */
public class DelimitedTextWriter extends ReportWriter {
    char delimiter = '\t';
    /**
     * Null until the first writeSheets call; once it is set, every later batch is appended to the
     * same file.
     */
    String outputPath;

    @Override
    public void writeSheets(int firstPageIndex, ArrayList<RowData> rows) throws IOException {
        // Decided before the path is set, so the first batch creates or truncates the file and
        // later batches append.
        boolean append = outputPath != null;
        if (outputPath == null) {
            // With a base path the file is that path plus ".txt"; otherwise a temporary file with
            // prefix "r2e" is made in the temp directory.
            outputPath = outputBasePath != null ? outputBasePath + ".txt"
                    : File.createTempFile("r2e", ".txt", new File(getTempDirectory())).getPath();
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(outputPath, append), StandardCharsets.UTF_8)) {
            for (RowData rowData : rows) {
                // One grid per page, rowCount by columnCount. Positions that no cell fills stay
                // null and come out empty, which is why a spanned area shows its text only at its
                // own first position.
                String[][] grid = new String[rowData.rowCount][rowData.columnCount];
                for (ReportCell cell : rowData.cells) {
                    // Images, space holders and cells without text leave their positions empty.
                    if (cell.cellType != CellType.img && cell.cellType != CellType.spaceHold && cell.getText() != null) {
                        // the delimiter and line breaks would split the cell
                        grid[cell.rowIndex][cell.colIndex] = cell.getText().trim().replaceAll("[\\t\\r\\n]+", " ");
                    }
                }
                for (String[] row : grid) {
                    StringBuilder line = new StringBuilder();
                    for (int c = 0; c < row.length; c++) {
                        if (c > 0) {
                            line.append(delimiter);
                        }
                        if (row[c] != null) {
                            line.append(row[c]);
                        }
                    }
                    // Lines end with CR LF. Example: a row holding "a", nothing and "b" is written
                    // as "a\t\tb\r\n".
                    out.write(line.append("\r\n").toString());
                }
                // Each page's data is cleared as soon as it is written, and the row pool is reset
                // once the whole batch is done.
                rowData.clear();
            }
        }
        rowPool.reset();
    }

    /** The path of the text file, an empty one when no page was written. */
    @Override
    public Object writeXmlFile() throws IOException {
        if (outputPath == null) {
            // An empty batch still sets outputPath and creates the file, so a path is always
            // returned.
            writeSheets(0, new ArrayList<>());
        }
        return outputPath;
    }
}
