/*
 * Maps a format name from a request or the settings to one of the output formats.
 */
package com.lv2000.rep2excel.core.model.types;

/**
 * The output file formats a user or the settings can choose.
 */
public enum FileFormat {
    auto, excel, excel2007, xml, delimited;

    /**
     * The format of a name as the request or the settings give it; unknown names are auto.
     */
    public static FileFormat fromName(String name) {
        if (name != null) {
            for (FileFormat f : values()) {
                // The name is trimmed and case is ignored, so " Excel2007 " gives excel2007, while
                // null or "xlsx" falls through to auto.
                if (f.name().equalsIgnoreCase(name.trim())) {
                    return f;
                }
            }
        }
        return auto;
    }
}
