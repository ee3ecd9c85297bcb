/*
 * Collects class rules from style sheet text and turns their declarations into CssStyle values.
 * parseSheet splits a sheet into rules and hands each class selector's declarations to put, which
 * merges them into the style kept for that class; apply maps the handful of understood properties.
 * findStyle then answers, for a class attribute, the first class that has a rule; colors go
 * through the layout's writer, which turns them into indexes.
 */
package com.lv2000.rep2excel.html;

import com.lv2000.rep2excel.engine.model.CssStyle;
import com.lv2000.rep2excel.engine.model.enums.Alignment;

import java.util.HashMap;

/**
 * The class rules of a document's style blocks and linked sheets, each parsed into a CssStyle.
 * Widths are kept in tenths of a pixel, font sizes in points.
 */
public class CssRules {
    private final HtmlTableLayout layout;
    /**
     * One style per class name; rules for the same class from any sheet merge into it.
     */
    private final HashMap<String, CssStyle> rules = new HashMap<String, CssStyle>();

    public CssRules(HtmlTableLayout layout) {
        this.layout = layout;
    }

    public void put(String className, String declarations) {
        // Declarations are merged into an existing style, so a later rule overrides only the
        // properties it sets.
        CssStyle style = rules.get(className);
        if (style == null) {
            style = new CssStyle();
            rules.put(className, style);
        }
        // Declarations without a colon are skipped; names are lowercased, values keep their case
        // for font names and colors.
        for (String declaration : declarations.split(";")) {
            int colon = declaration.indexOf(':');
            if (colon < 0)
                continue;
            String name = declaration.substring(0, colon).trim().toLowerCase();
            String value = declaration.substring(colon + 1).replace("!important", "").trim();
            apply(style, name, value);
        }
    }

    public CssStyle get(String className) {
        return rules.get(className);
    }

    // the rule of a class attribute (the first known of its classes), or an empty style
    public CssStyle findStyle(String className) {
        // The whole attribute is tried first, then each class in order, and the first one with a
        // rule wins.
        CssStyle style = rules.get(className.trim());
        if (style == null) {
            for (String name : className.trim().split("\\s+")) {
                style = rules.get(name);
                if (style != null)
                    return style;
            }
            // The empty style for an unknown class is new on every call and not stored.
            return new CssStyle();
        }
        return style;
    }

    // Reads the text of a style sheet: each ".name { declarations }" rule (also "tag.name" and
    // selector lists) is put under its class name.
    public void parseSheet(String sheet) {
        // Comments are removed first, across lines, so braces inside them do not split rules.
        String css = sheet.replaceAll("(?s)/\\*.*?\\*/", "");
        int pos = 0;
        while (true) {
            int open = css.indexOf('{', pos);
            if (open < 0)
                break;
            int close = css.indexOf('}', open);
            if (close < 0)
                close = css.length();
            String declarations = css.substring(open + 1, close);
            // A rule is stored under the name after the last dot of each selector; a selector
            // without a dot is skipped, and so is one with a space after its last dot, such as
            // "div.a span".
            for (String selector : css.substring(pos, open).split(",")) {
                selector = selector.trim();
                int dot = selector.lastIndexOf('.');
                if (dot >= 0 && dot + 1 < selector.length() && selector.indexOf(' ', dot) < 0)
                    put(selector.substring(dot + 1), declarations);
            }
            // A rule without a closing brace takes the rest of the sheet and ends the loop.
            pos = Math.min(close + 1, css.length());
        }
    }

    private void apply(CssStyle style, String name, String value) {
        String v = value.toLowerCase();
        if (name.equals("font-family")) {
            style.setFontFace(value.split(",")[0].replace("\"", "").replace("'", "").trim());
        } else if (name.equals("font-size")) {
            float size = number(v);
            // Pixel sizes become points at 3/4: 16px gives 12; sizes in any other unit are taken
            // as points, and a size of 0 is ignored.
            if (v.endsWith("px"))
                size = size * 3 / 4;
            if (size > 0)
                style.setSize(Math.round(size));
        } else if (name.equals("font-weight")) {
            // "bold", "bolder" or a numeric weight of 600 or more set bold with weight 700;
            // anything else sets weight 400.
            boolean bold = v.startsWith("bold") || number(v) >= 600;
            style.setBold(bold);
            style.setFontWeight(bold ? 700 : 400);
        } else if (name.equals("font-style")) {
            style.setItalic(v.equals("italic") || v.equals("oblique"));
        } else if (name.equals("color")) {
            int index = layout.writer.registerColor(value, false);
            // The writer answers noColor for a color it cannot use, and then the property is left
            // unset.
            if (index != layout.writer.noColor())
                style.setColor(layout.writer.colorToHex(index));
        } else if (name.equals("background-color") || name.equals("background")) {
            int index = layout.writer.registerColor(value, true);
            if (index != layout.writer.noColor())
                style.setBackgroundColor(index);
        } else if (name.equals("width")) {
            // Percentages are kept as whole percent; any other width is scaled to tenths whatever
            // its unit, so "120px" becomes 1200.
            if (v.endsWith("%"))
                style.setWidthPercent(Math.round(number(v)));
            else
                style.setWidth(Math.round(number(v) * 10));
        } else if (name.equals("text-align")) {
            style.setAlign(Alignment.parse(v));
        } else if (name.equals("vertical-align")) {
            style.setVerticalAlign(Alignment.parse(v));
        }
    }

    // the leading number of a length such as "12pt" or "50%"; 0 when there is none
    private static float number(String v) {
        // Only leading digits and dots are taken: "-5px" gives 0, ".5em" gives 0.5, and "1.2.3"
        // fails to parse and gives 0.
        int end = 0;
        while (end < v.length() && (Character.isDigit(v.charAt(end)) || v.charAt(end) == '.'))
            end++;
        try {
            return end == 0 ? 0 : Float.parseFloat(v.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
