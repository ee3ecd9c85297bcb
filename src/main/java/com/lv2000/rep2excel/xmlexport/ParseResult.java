/*
 * Holds one type-detection outcome. The detector fills it with set or empties it with clear, so a
 * single instance can be reused for text after text, and it is read through the getters.
 */
package com.lv2000.rep2excel.xmlexport;

/**
 * What the type detector read from a text: whether it is a typed value, the value (a
 * {@code BigDecimal} or a {@code Date}) and the Excel number format that shows it as written.
 */
public class ParseResult {
    boolean valid;
    Object value;
    String format;

    public boolean isValid() {
        return valid;
    }

    public Object getValue() {
        return value;
    }

    public String getFormat() {
        return format;
    }

    /**
     * Setting a value always marks the result valid.
     */
    void set(Object value, String format) {
        this.valid = true;
        this.value = value;
        this.format = format;
    }

    /**
     * Resets all three fields, so nothing from an earlier text is left behind after an invalid
     * one.
     */
    void clear() {
        valid = false;
        value = null;
        format = null;
    }
}
