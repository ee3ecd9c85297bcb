/*
 * Carries the options the type detector reads numbers and dates with. Both are fixed at
 * construction; a null dayFirst leaves the date order open.
 */
package com.lv2000.rep2excel.xmlexport;

/**
 * How the type detector reads numbers and dates: the decimal mark (comma when true) and the date
 * order (day first, month first, or null to learn it from the report's dates).
 */
public class DetectorSettings {
    final boolean decimalComma;
    final Boolean dayFirst;

    public DetectorSettings(boolean decimalComma, Boolean dayFirst) {
        this.decimalComma = decimalComma;
        this.dayFirst = dayFirst;
    }
}
