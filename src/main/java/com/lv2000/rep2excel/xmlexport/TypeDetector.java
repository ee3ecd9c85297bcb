/*
 * Classifies trimmed cell text as a number, a date or a time, in that order, and fills a
 * ParseResult with the value and an Excel number format. The first of the three that matches wins.
 * reset fixes the decimal mark and, if known, the date order. Otherwise detectDate learns the
 * order from the first unambiguous date and keeps it in dayFirst for all later cells, so results
 * can depend on the order in which cells are detected.
 */
package com.lv2000.rep2excel.xmlexport;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads numbers (with thousands separators), percentages, dates and times from cell texts. The
 * decimal mark comes from the settings; the date order too, or, when the settings leave it open,
 * from the first date whose day cannot be a month. Until then the detector is not configured and
 * reads ambiguous dates month first.
 */
public class TypeDetector {
    private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?");
    /**
     * Day and month of one or two digits with a four-digit year. The backreference forces the same
     * separator twice, so "1/2-2024" fails. Groups 5 to 7 are an optional time, numbered like
     * ISO_DATE's so that detectDate reads both alike.
     */
    private static final Pattern DATE = Pattern.compile(
            "(\\d{1,2})([/.-])(\\d{1,2})\\2(\\d{4})(?:\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?");
    private static final Pattern ISO_DATE = Pattern.compile(
            "(\\d{4})([/-])(\\d{1,2})\\2(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?");
    /**
     * The point style groups thousands with commas; the comma style groups with points and uses a
     * comma as the decimal mark.
     */
    private static final Pattern POINT_NUMBER = numberPattern(",", "\\.");
    private static final Pattern COMMA_NUMBER = numberPattern("\\.", ",");

    boolean decimalComma;
    /**
     * Null while the date order is still open.
     */
    Boolean dayFirst;
    boolean configured;

    private static Pattern numberPattern(String group, String decimal) {
        // Group 1 is the sign, group 2 the integer part, group 3 the decimals and group 4 "%".
        // Group 2 is either grouped strictly in threes or plain digits, so "1,23" does not match
        // in point mode.
        return Pattern.compile("([-+]?)(\\d{1,3}(?:" + group + "\\d{3})+|\\d+)(?:" + decimal + "(\\d+))?(%?)");
    }

    /** Takes the decimal mark and date order of the settings. */
    public void reset(DetectorSettings settings) {
        decimalComma = settings.decimalComma;
        dayFirst = settings.dayFirst;
        configured = dayFirst != null;
    }

    /** True once the date order is known. */
    public boolean isConfigured() {
        return configured;
    }

    /** Reads the text into the result; the result is not valid when the text stays text. */
    public void detect(String text, ParseResult result) {
        // Cleared first, so text that matches nothing leaves an invalid result.
        result.clear();
        String s = text.trim();
        if (s.length() == 0) {
            return;
        }
        if (!detectNumber(s, result) && !detectDate(s, result)) {
            detectTime(s, result);
        }
    }

    private boolean detectNumber(String s, ParseResult result) {
        Matcher m = (decimalComma ? COMMA_NUMBER : POINT_NUMBER).matcher(s);
        if (!m.matches()) {
            return false;
        }
        // The integer part counts as grouped when removing non-digits shortens it.
        boolean grouped = m.group(2).length() != m.group(2).replaceAll("\\D", "").length();
        String digits = m.group(2).replaceAll("\\D", "");
        String decimals = m.group(3) == null ? "" : m.group(3);
        // Leading zeros (codes) and more digits than a double holds stay text.
        if ((digits.length() > 1 && digits.charAt(0) == '0') || digits.length() + decimals.length() > 15) {
            return false;
        }
        BigDecimal value = new BigDecimal(decimals.isEmpty() ? digits : digits + "." + decimals);
        if (m.group(1).equals("-")) {
            value = value.negate();
        }
        // For example, "1,234.50" gives 1234.50 with "#,##0.00".
        String format = grouped ? "#,##0" : "0";
        if (!decimals.isEmpty()) {
            format += "." + "0".repeat(decimals.length());
        }
        if (m.group(4).isEmpty()) {
            // A plain integer such as "42" gets a null format.
            if (!grouped && decimals.isEmpty()) {
                format = null;
            }
        } else {
            // For example, "12.5%" becomes 0.125 with "0.0%".
            value = value.movePointLeft(2);
            format += "%";
        }
        result.set(value, format);
        return true;
    }

    private boolean detectDate(String s, ParseResult result) {
        int year;
        int month;
        int day;
        String format;
        Matcher m = ISO_DATE.matcher(s);
        if (m.matches()) {
            year = Integer.parseInt(m.group(1));
            month = Integer.parseInt(m.group(3));
            day = Integer.parseInt(m.group(4));
            // The format reuses the separator, so "2024-03-05" gives "yyyy-mm-dd".
            format = "yyyy" + m.group(2) + "mm" + m.group(2) + "dd";
        } else {
            m = DATE.matcher(s);
            if (!m.matches()) {
                return false;
            }
            int first = Integer.parseInt(m.group(1));
            int second = Integer.parseInt(m.group(3));
            // The order is learnt only when exactly one of the two parts exceeds 12. "13/02/2024"
            // sets day first. "05/06/2024", or an impossible "13/13/2024", leaves it open and is
            // read month first.
            if (dayFirst == null && (first > 12) != (second > 12)) {
                dayFirst = first > 12;
                configured = true;
            }
            boolean df = Boolean.TRUE.equals(dayFirst);
            day = df ? first : second;
            month = df ? second : first;
            year = Integer.parseInt(m.group(4));
            String sep = m.group(2);
            format = df ? "dd" + sep + "mm" + sep + "yyyy" : "mm" + sep + "dd" + sep + "yyyy";
        }
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // The calendar is not lenient, so bad fields such as month 13 or 31/02 only fail when
        // getTime runs inside the try below.
        cal.setLenient(false);
        cal.set(year, month - 1, day);
        if (m.group(5) != null) {
            if (!setTime(cal, m.group(5), m.group(6), m.group(7))) {
                return false;
            }
            // Gives, for example, "dd/mm/yyyy hh:mm:ss".
            format += m.group(7) == null ? " hh:mm" : " hh:mm:ss";
        }
        try {
            result.set(cal.getTime(), format);
        } catch (IllegalArgumentException e) {
            // not a real day, such as 31/02
            return false;
        }
        return true;
    }

    private boolean detectTime(String s, ParseResult result) {
        Matcher m = TIME.matcher(s);
        if (!m.matches()) {
            return false;
        }
        // A time alone is a time of Excel's day zero.
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(1899, Calendar.DECEMBER, 31);
        // This calendar is lenient, so the range check in setTime is what keeps "25:00" as text.
        if (!setTime(cal, m.group(1), m.group(2), m.group(3))) {
            return false;
        }
        result.set(cal.getTime(), m.group(3) == null ? "hh:mm" : "hh:mm:ss");
        return true;
    }

    private static boolean setTime(Calendar cal, String hour, String minute, String second) {
        int h = Integer.parseInt(hour);
        int min = Integer.parseInt(minute);
        int sec = second == null ? 0 : Integer.parseInt(second);
        // Rejects hours above 23 and minutes or seconds above 59, so "24:00" and "12:60" stay
        // text.
        if (h > 23 || min > 59 || sec > 59) {
            return false;
        }
        cal.set(Calendar.HOUR_OF_DAY, h);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, sec);
        return true;
    }
}
