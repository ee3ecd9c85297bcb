/*
 * Describes one registered cell format under its id, with no setters. matches compares a wanted
 * combination of font, fill, alignment, borders and number format against this style, field by
 * field. This lets a caller reuse an existing id when the look is the same.
 */
package com.lv2000.rep2excel.core.model;

import com.lv2000.rep2excel.engine.model.CssStyle;
import com.lv2000.rep2excel.engine.model.enums.Alignment;

import java.util.Objects;

/**
 * A registered cell style: font (null for none), fill colour (palette index, negative for none),
 * horizontal alignment, borders and number format, under its id.
 */
public class CellStyle {
    String id;
    CssStyle font;
    int backgroundColor;
    Alignment alignment;
    boolean borders;
    String numberFormat;

    public CellStyle(String id, CssStyle font, int backgroundColor, Alignment alignment, boolean borders,
            String numberFormat) {
        this.id = id;
        this.font = font;
        this.backgroundColor = backgroundColor;
        this.alignment = alignment;
        this.borders = borders;
        this.numberFormat = numberFormat;
    }

    public String getId() {
        return id;
    }

    public CssStyle getFont() {
        return font;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public boolean hasBorders() {
        return borders;
    }

    public String getNumberFormat() {
        return numberFormat;
    }

    /** True when this style looks exactly as the given attributes ask. */
    public boolean matches(CssStyle f, int fill, Alignment align, boolean border, String format) {
        // Plain fields are compared first. Number formats compare by value, and two nulls count as
        // equal.
        if (backgroundColor != fill || alignment != align || borders != border
                || !Objects.equals(numberFormat, format)) {
            return false;
        }
        // When either font is null, they match only if both are null.
        if (font == null || f == null) {
            return font == f;
        }
        // Fonts compare by bold, italic, size, colour and face rather than by identity. For
        // example, two separately built 10pt bold fonts with the same colour and face match.
        return font.isBold() == f.isBold() && font.isItalic() == f.isItalic() && font.getSize() == f.getSize()
                && Objects.equals(font.getColor(), f.getColor()) && Objects.equals(font.getFontFace(), f.getFontFace());
    }
}
