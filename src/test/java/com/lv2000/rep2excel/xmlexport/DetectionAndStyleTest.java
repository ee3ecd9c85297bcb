/*
 * Checks two things. First, TypeDetector, which reads cell text as a number, percentage, date or
 * time and puts the value and an Excel format into a shared ParseResult. Second, the
 * XmlWorkbookWriter's style registry and colour palette, which must keep one entry per distinct
 * look or colour. The detector helper calls reset with the decimal-comma and day-first settings. A
 * null day-first lets the detector learn the order from the first date that can only be read one
 * way.
 */
package com.lv2000.rep2excel.xmlexport;

import com.lv2000.rep2excel.engine.model.CssStyle;
import com.lv2000.rep2excel.engine.model.ReportCell;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

class DetectionAndStyleTest {
    /**
     * Every detect call overwrites this one result, so each format check must come right after the
     * detect it belongs to.
     */
    ParseResult result = new ParseResult();

    private TypeDetector detector(boolean decimalComma, Boolean dayFirst) {
        TypeDetector d = new TypeDetector();
        d.reset(new DetectorSettings(decimalComma, dayFirst));
        return d;
    }

    /**
     * compareTo ignores scale, so 1234567.8 matches 1234567.80. A null format means the number
     * needs none.
     */
    private void assertNumber(TypeDetector d, String text, String value, String format) {
        d.detect(text, result);
        assertTrue(result.isValid(), text);
        assertEquals(0, new BigDecimal(value).compareTo((BigDecimal) result.getValue()), text);
        assertEquals(format, result.getFormat(), text);
    }

    /**
     * Returns the day, the month counted from 1, and the hour.
     */
    private int[] date(TypeDetector d, String text) {
        d.detect(text, result);
        assertTrue(result.isValid(), text);
        Calendar c = Calendar.getInstance();
        c.setTime((Date) result.getValue());
        return new int[] {c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.HOUR_OF_DAY)};
    }

    @Test
    void numbersWithThousandsSeparatorsAndPercentages() {
        TypeDetector d = detector(false, null);
        // The surrounding spaces are trimmed, and one decimal digit gives the format #,##0.0.
        assertNumber(d, " 1,234,567.8 ", "1234567.8", "#,##0.0");
        assertNumber(d, "-42", "-42", null);
        // 12% is stored as the fraction 0.12 with format 0%.
        assertNumber(d, "12%", "0.12", "0%");
    }

    @Test
    void decimalCommaReadsPointAsThousands() {
        TypeDetector d = detector(true, null);
        // With a decimal comma the point groups thousands: 1.234,56 is 1234.56 with two decimals.
        // 3,5% is 0.035, shown with one decimal.
        assertNumber(d, "1.234,56", "1234.56", "#,##0.00");
        assertNumber(d, "3,5%", "0.035", "0.0%");
    }

    @Test
    void textThatIsNoNumberOrDateStaysText() {
        TypeDetector d = detector(false, null);
        // Each one must stay text: a word, a leading zero, a comma followed by only two digits, a
        // day past the end of its month, hour 25, and the decimal-comma form while the point is
        // the decimal mark.
        for (String text : new String[] {"Item", "007", "1,23", "31/02/2024", "25:00", "1.234,5"}) {
            d.detect(text, result);
            assertFalse(result.isValid(), text);
        }
    }

    @Test
    void dateOrderFollowsSettingsOrIsLearnt() {
        // Day-first reads 03/04 as day 3, month 4; month-first reads it as month 4, day 3 the
        // other way round, with format mm/dd/yyyy.
        assertArrayEquals(new int[] {3, 4, 0}, date(detector(false, true), "03/04/2024"));
        assertArrayEquals(new int[] {4, 3, 0}, date(detector(false, false), "03/04/2024"));
        assertEquals("mm/dd/yyyy", result.getFormat());

        TypeDetector learning = detector(false, null);
        assertFalse(learning.isConfigured());
        // 25 cannot be a month, so this date fixes day-first. After that 03/04 is read as day 3,
        // and a time on its own gets hh:mm:ss.
        assertArrayEquals(new int[] {25, 12, 9}, date(learning, "25.12.2024 09:30"));
        assertEquals("dd.mm.yyyy hh:mm", result.getFormat());
        assertTrue(learning.isConfigured());
        assertArrayEquals(new int[] {3, 4, 0}, date(learning, "03/04/2024"));
        assertEquals(13, date(learning, "13:45:10")[2]);
        assertEquals("hh:mm:ss", result.getFormat());
    }

    private static ReportCell cell(boolean bold, int fill) {
        ReportCell c = new ReportCell();
        CssStyle s = new CssStyle();
        s.setBold(bold);
        c.setStyle(s);
        c.fillColor = fill;
        return c;
    }

    @Test
    void oneStylePerDistinctLook() {
        XmlWorkbookWriter w = new XmlWorkbookWriter();
        StyleRegistry reg = w.styleRegistry;
        // Red goes into the palette and its index is returned; a fill of -1 means no fill.
        int red = w.registerColor("red", true);
        String plain = reg.registerStyle(cell(false, -1), false, null);
        assertEquals(plain, reg.registerStyle(cell(false, -1), false, null));
        assertNotEquals(plain, reg.registerStyle(cell(false, red), false, null));
        assertNotEquals(plain, reg.registerStyle(cell(true, -1), false, null));
        assertNotEquals(plain, reg.registerStyle(cell(false, -1), true, null));
        assertNotEquals(plain, reg.registerStyle(cell(false, -1), false, "0%"));
        assertEquals(reg.registerBorderStyle(), reg.registerBorderStyle());
        // Six styles: plain, red fill, bold, the true flag, format 0%, and the border style.
        // Requests repeated with the same look add none.
        assertEquals(6, reg.getStyles().size());
        assertEquals("#ff0000", reg.getColorCode(red));
    }

    @Test
    void paletteKeepsOneEntryPerColour() {
        XmlWorkbookWriter w = new XmlWorkbookWriter();
        // The short hex form, rgb() and bare hex all resolve to one palette index. White maps to
        // the default background and transparent to noColor.
        int red = w.registerColor("#F00", false);
        assertEquals(red, w.registerColor("rgb(255, 0, 0)", true));
        assertEquals(red, w.registerColor("ff0000", false));
        assertEquals(w.getDefaultBackgroundColor(), w.registerColor("White", true));
        assertEquals(w.noColor(), w.registerColor("transparent", true));
        assertEquals("#ff0000", w.colorToHex(red));
    }
}
