/*
 * Mutable set of options for one conversion. Each field starts at a fixed default, and the code
 * that merges request and settings overwrites it. Most options are primitives and always hold a
 * value; only bodyOnly is a Boolean that can be set to null.
 */
package com.lv2000.rep2excel.core.model;

import com.lv2000.rep2excel.core.model.types.FileFormat;

/**
 * The options of one conversion, combined from the request and the application settings.
 */
public class ConversionOptions {
    /**
     * Starts as FALSE, not null, though setBodyOnly accepts null.
     */
    private Boolean bodyOnly = Boolean.FALSE;
    private boolean keepFooter;
    /**
     * Null until set; no default charset is applied here.
     */
    private String charset;
    private FileFormat fileFormat = FileFormat.auto;
    /**
     * Starts false, whereas AppSettings defaults formatDetect, enableFont and enableColor to true.
     * These values therefore take effect only if the merging code copies them in.
     */
    private boolean formatDetect;
    private boolean enableFont;
    private boolean enableColor;
    private boolean showImage;
    private boolean spanishNumFormat;
    private boolean showPageNumber;
    /**
     * lineTable and detectLineWrap are the only options that start as true.
     */
    private boolean lineTable = true;
    private boolean detectLineWrap = true;

    public Boolean getBodyOnly() {
        return bodyOnly;
    }

    public void setBodyOnly(Boolean bodyOnly) {
        this.bodyOnly = bodyOnly;
    }

    public boolean isKeepFooter() {
        return keepFooter;
    }

    public void setKeepFooter(boolean keepFooter) {
        this.keepFooter = keepFooter;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public FileFormat getFileFormat() {
        return fileFormat;
    }

    public void setFileFormat(FileFormat fileFormat) {
        this.fileFormat = fileFormat;
    }

    public boolean isFormatDetect() {
        return formatDetect;
    }

    public void setFormatDetect(boolean formatDetect) {
        this.formatDetect = formatDetect;
    }

    public boolean isEnableFont() {
        return enableFont;
    }

    public void setEnableFont(boolean enableFont) {
        this.enableFont = enableFont;
    }

    public boolean isEnableColor() {
        return enableColor;
    }

    public void setEnableColor(boolean enableColor) {
        this.enableColor = enableColor;
    }

    public boolean isShowImage() {
        return showImage;
    }

    public void setShowImage(boolean showImage) {
        this.showImage = showImage;
    }

    public boolean isSpanishNumFormat() {
        return spanishNumFormat;
    }

    public void setSpanishNumFormat(boolean spanishNumFormat) {
        this.spanishNumFormat = spanishNumFormat;
    }

    public boolean isShowPageNumber() {
        return showPageNumber;
    }

    public void setShowPageNumber(boolean showPageNumber) {
        this.showPageNumber = showPageNumber;
    }

    public boolean isLineTable() {
        return lineTable;
    }

    public void setLineTable(boolean lineTable) {
        this.lineTable = lineTable;
    }

    public boolean isDetectLineWrap() {
        return detectLineWrap;
    }

    public void setDetectLineWrap(boolean detectLineWrap) {
        this.detectLineWrap = detectLineWrap;
    }
}
