/*
 * Measures how large text will be when drawn, using only the font families installed on the
 * machine. One lazily created instance is shared. Its constructor lists the installed families
 * once, and measure looks the family up in that set before it builds a Font, so an unknown family
 * costs nothing and yields 0.
 */
package com.lv2000.rep2excel.engine;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Locale;

/**
 * Measures text with the fonts installed on this machine.
 */
public final class FontMeasurer {
    private static FontMeasurer instance;

    final FontRenderContext context = new FontRenderContext(null, true, true);
    final HashSet<String> families = new HashSet<String>();

    private FontMeasurer() {
        for (String name : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(Locale.ROOT)) {
            families.add(name.toLowerCase(Locale.ROOT));
        }
    }

    public static synchronized FontMeasurer getInstance() {
        if (instance == null) {
            // Headless mode is set before the constructor first queries GraphicsEnvironment, so
            // font lookup needs no display; a value that is already set is kept.
            if (System.getProperty("java.awt.headless") == null) {
                System.setProperty("java.awt.headless", "true");
            }
            instance = new FontMeasurer();
        }
        return instance;
    }

    /**
     * Height (high 16 bits) and width (low 16 bits) in pixels of text in the installed font family
     * at size points; 0 when the family is not installed or the size is not positive.
     */
    public int measure(String text, int size, String family) {
        if (family == null || size <= 0 || !families.contains(family.trim().toLowerCase(Locale.ROOT))) {
            return 0;
        }
        // Points become pixels at 96 per inch, so 12 pt gives a 16 px font.
        Font font = new Font(family.trim(), Font.PLAIN, 1).deriveFont(size * 96f / 72f);
        Rectangle2D bounds = font.getStringBounds(text, context);
        int width = Math.min(0xffff, (int) Math.ceil(bounds.getWidth()));
        // Height is capped at 0x7fff so that shifting it into the high bits keeps the sign bit
        // clear and the result non-negative; width is then r & 0xffff and height is r >>> 16.
        int height = Math.min(0x7fff, (int) Math.ceil(font.getLineMetrics(text, context).getHeight()));
        return (height << 16) | width;
    }
}
