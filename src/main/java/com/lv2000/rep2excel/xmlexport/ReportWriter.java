/*
 * Holds the state that every output writer shares and the helpers around it. setOptions copies the
 * conversion switches and rebuilds the type detector's settings, and the constructor registers
 * white so that a fresh palette starts with it. registerColor turns colour texts into shared
 * palette indices, and colorToHex and the StyleRegistry turn those indices back into "#rrggbb".
 * The data file is made lazily in the cache or temp directory and removed by cleanUp. Subclasses
 * do the writing through writeSheets and writeXmlFile.
 */
package com.lv2000.rep2excel.xmlexport;

import com.lv2000.rep2excel.core.context.AppConfig;
import com.lv2000.rep2excel.core.model.ConversionOptions;
import com.lv2000.rep2excel.core.model.RowData;
import com.lv2000.rep2excel.core.model.RowFormat;
import com.lv2000.rep2excel.core.util.ObjectHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What every output writer shares: the options, the sheet position, the styles, the type detector,
 * the colour palette and a data file in the temp directory. A converter hands its pages to
 * {@link #writeSheets}; {@link #writeXmlFile()} finishes the output.
 */
public abstract class ReportWriter {
    /**
     * Accepts "rgb(" or "rgba(" with three components of one to three digits. A fourth part such
     * as an alpha value is matched but ignored, so "rgba(1,2,3,0.5)" gives "#010203".
     */
    private static final Pattern RGB = Pattern.compile(
            "rgba?\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*(?:,[^)]*)?\\)");
    private static final HashMap<String, String> NAMED_COLORS = new HashMap<>();

    static {
        // Read as name and hex pairs, so the array must keep an even length. The names are lower
        // case because toHex lowercases its input before the lookup.
        String[] names = {"black", "#000000", "silver", "#c0c0c0", "gray", "#808080", "grey", "#808080",
            "white", "#ffffff", "maroon", "#800000", "red", "#ff0000", "purple", "#800080",
            "fuchsia", "#ff00ff", "magenta", "#ff00ff", "green", "#008000", "lime", "#00ff00",
            "olive", "#808000", "yellow", "#ffff00", "navy", "#000080", "blue", "#0000ff",
            "teal", "#008080", "aqua", "#00ffff", "cyan", "#00ffff", "orange", "#ffa500"};
        for (int i = 0; i < names.length; i += 2) {
            NAMED_COLORS.put(names[i], names[i + 1]);
        }
    }

    public int desFormat;
    public String outputBasePath;
    public ObjectHolder<RowData> rowPool = new ObjectHolder<>();

    /**
     * Stays at -1 until a sheet is opened.
     */
    protected int sheetIndex = -1;
    /** XLS and XML Spreadsheet hold 65536 rows a sheet. */
    protected int maxRowsPerSheet = 65536;
    /** Past the end of a sheet, so that the first page opens one. */
    protected int sheetRowOffset = maxRowsPerSheet + 1;

    protected boolean detectDataTypes;
    protected boolean keepFontStyle;
    protected boolean keepColors;
    protected boolean addPageComments;
    protected boolean showImages;

    /**
     * The constructor resets it with defaultSettings, so before setOptions it reads decimal points
     * and learns the date order from the data.
     */
    protected TypeDetector typeDetector = new TypeDetector();
    protected ParseResult parseResult = new ParseResult();
    protected DetectorSettings defaultSettings = new DetectorSettings(false, null);
    /**
     * Gets this writer so that its styles can resolve palette indices to hex.
     */
    protected StyleRegistry styleRegistry = new StyleRegistry(this);

    /**
     * Distinct "#rrggbb" texts in order of first registration; a colour's index in this list is
     * its id.
     */
    ArrayList<String> palette = new ArrayList<>();
    int defaultBackgroundColor;
    String dataFilePath;

    protected ReportWriter() {
        typeDetector.reset(defaultSettings);
        // On a fresh palette white is the first entry, so it gets index 0.
        defaultBackgroundColor = registerColor("#ffffff", true);
    }

    /** Writes the pages in {@code rows}; the first is page {@code firstPageIndex} (from 0). */
    public abstract void writeSheets(int firstPageIndex, ArrayList<RowData> rows) throws IOException;

    /** Finishes the output: the output file path, or the POI workbook. */
    public abstract Object writeXmlFile() throws IOException;

    /**
     * Call before any rows are detected: the reset drops any date order the detector has learnt
     * from earlier cells.
     */
    public void setOptions(ConversionOptions o) {
        detectDataTypes = o.isFormatDetect();
        keepFontStyle = o.isEnableFont();
        keepColors = o.isEnableColor();
        addPageComments = o.isShowPageNumber();
        showImages = o.isShowImage();
        defaultSettings = new DetectorSettings(o.isSpanishNumFormat(), AppConfig.getInstance().getDayFirst());
        typeDetector.reset(defaultSettings);
    }

    /**
     * The palette index of a colour given as "#rgb", "#rrggbb", "rrggbb", "rgb(r,g,b)" or a basic
     * colour name; {@link #noColor()} for anything else. Text and background colours share the
     * palette.
     */
    public int registerColor(String colorText, boolean background) {
        String hex = toHex(colorText);
        if (hex == null) {
            return noColor();
        }
        // Linear search of the palette. "white", "#FFF" and "rgb(255,255,255)" all normalise to
        // "#ffffff" and so share one index.
        int index = palette.indexOf(hex);
        if (index < 0) {
            palette.add(hex);
            index = palette.size() - 1;
        }
        return index;
    }

    private static String toHex(String text) {
        if (text == null) {
            return null;
        }
        // Tried in this order: colour names, then rgb(), then hex with or without "#". For
        // example, "rgb(300, 0, 10)" clamps to "#ff000a", and "ABC" gives "#aabbcc".
        String s = text.trim().toLowerCase(Locale.ROOT);
        if (NAMED_COLORS.containsKey(s)) {
            return NAMED_COLORS.get(s);
        }
        Matcher m = RGB.matcher(s);
        if (m.matches()) {
            StringBuilder sb = new StringBuilder("#");
            for (int i = 1; i <= 3; i++) {
                sb.append(String.format("%02x", Math.min(255, Integer.parseInt(m.group(i)))));
            }
            return sb.toString();
        }
        if (s.startsWith("#")) {
            s = s.substring(1);
        }
        if (!s.matches("[0-9a-f]{3}|[0-9a-f]{6}")) {
            return null;
        }
        if (s.length() == 3) {
            s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
        }
        return "#" + s;
    }

    /** The "#rrggbb" text of a palette index, null for no colour. */
    public String colorToHex(int index) {
        // Any out-of-range index gives null, including noColor's -1.
        return index < 0 || index >= palette.size() ? null : palette.get(index);
    }

    public int noColor() {
        // Palette indices start at 0, so -1 can never clash with a registered colour.
        return -1;
    }

    /** The palette index of white, the background a sheet has anyway. */
    public int getDefaultBackgroundColor() {
        return defaultBackgroundColor;
    }

    /** True when the page position lies inside one of the page's ruled boxes. */
    public boolean hasBorder(int row, int col, RowFormat format) {
        return format != null && format.contains(row, col);
    }

    /** The cache directory of the application, or the system temp directory. */
    public String getTempDirectory() {
        String dir = AppConfig.getInstance().getCacheDir();
        // The cache dir is used only if it already exists as a directory; it is never created
        // here.
        if (dir != null && new File(dir).isDirectory()) {
            return dir;
        }
        return System.getProperty("java.io.tmpdir");
    }

    /** This writer's data file in the temp directory, made when {@code create} and not made yet. */
    public String getDataFilePath(boolean create) throws IOException {
        // Once made, the same path is returned whatever create is. With create false and no file
        // yet, the result is null.
        if (dataFilePath == null && create) {
            dataFilePath = File.createTempFile("r2e", ".dat", new File(getTempDirectory())).getPath();
        }
        return dataFilePath;
    }

    /** Deletes the data file. */
    public void cleanUp() {
        if (dataFilePath != null) {
            // The result of delete is ignored. The path is reset so that a later
            // getDataFilePath(true) makes a new file.
            new File(dataFilePath).delete();
            dataFilePath = null;
        }
    }
}
