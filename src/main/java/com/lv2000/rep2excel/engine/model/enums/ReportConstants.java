/*
 * Holds the integer codes for report document kinds; the private constructor prevents instances.
 */
package com.lv2000.rep2excel.engine.model.enums;

/**
 * The kinds of report document.
 */
public final class ReportConstants {
    public static final int REPORT_DESFORMAT_HTML = 1;
    public static final int REPORT_DESFORMAT_HTMLCSS = 2;

    private ReportConstants() {
    }
}
