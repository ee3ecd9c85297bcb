/*
 * Deduplicates cell styles for one workbook. Each request is reduced to a font copy, a fill
 * palette index, an alignment, a border flag and a number format, and the id of the first stored
 * style that matches is returned. A new style is appended only when nothing matches. Colours stay
 * palette indices of the owning ReportWriter and are resolved through getColorCode.
 */
package com.lv2000.rep2excel.xmlexport;

import com.lv2000.rep2excel.core.model.CellStyle;
import com.lv2000.rep2excel.engine.model.CssStyle;
import com.lv2000.rep2excel.engine.model.ReportCell;
import com.lv2000.rep2excel.engine.model.enums.Alignment;

import java.util.ArrayList;

/**
 * The styles of one workbook: one style per distinct font, colour, alignment, border and number
 * format, each under its own id.
 */
public class StyleRegistry {
    ArrayList<CellStyle> styles = new ArrayList<>();
    ReportWriter palette;

    public StyleRegistry(ReportWriter palette) {
        this.palette = palette;
    }

    /** The id of the style that shows the cell as it is now, registered on first use. */
    public String registerStyle(ReportCell cell, boolean border, String numberFormat) {
        // The font is copied so that later changes to the cell's own style object cannot alter a
        // registered style.
        return register(copyFont(cell.getFont()), cell.fillColor, cell.alignment, border, numberFormat);
    }

    /** The id of the style of an empty bordered cell. */
    public String registerBorderStyle() {
        // A fill of -1 is the writer's noColor value.
        return register(null, -1, Alignment.undefined, true, null);
    }

    private String register(CssStyle font, int fill, Alignment align, boolean border, String numberFormat) {
        // A linear scan, so the cost grows with the number of distinct styles.
        for (CellStyle style : styles) {
            if (style.matches(font, fill, align, border, numberFormat)) {
                return style.getId();
            }
        }
        // Ids run "s21", "s22" and so on in order of first registration. The list only grows, so
        // an id is never reused.
        CellStyle style = new CellStyle("s" + (styles.size() + 21), font, fill, align, border, numberFormat);
        styles.add(style);
        return style.getId();
    }

    /** The font attributes a style keeps, held apart from the cell's style object. */
    private static CssStyle copyFont(CssStyle f) {
        if (f == null) {
            return null;
        }
        CssStyle copy = new CssStyle();
        String face = f.getFontFace();
        // Blank or padded face names are normalised, so " Arial " becomes "Arial" and "  " becomes
        // null.
        copy.setFontFace(face == null || face.trim().isEmpty() ? null : face.trim());
        copy.setSize(f.getSize());
        // A weight of 700 or more counts as bold, so weight 700 and the bold flag give the same
        // style.
        copy.setBold(f.isBold() || f.getFontWeight() >= 700);
        copy.setItalic(f.isItalic());
        copy.setColor(f.getColor());
        return copy;
    }

    public ArrayList<CellStyle> getStyles() {
        return styles;
    }

    /** The "#rrggbb" text of a palette colour. */
    public String getColorCode(int color) {
        return palette.colorToHex(color);
    }
}
