/*
 * Turns the raw settings Properties into typed values once, in the constructor, so later changes
 * to the Properties do not reach this object. The static helpers text, flag and number trim
 * values, treat blank as absent, and fall back to a default on missing or malformed input;
 * SmtpSettings reuses them. Among the Boolean fields only keepFooter can be null, and the SMTP
 * account exists only when smtp.server is set.
 */
package com.lv2000.rep2excel.core.model;

import com.lv2000.rep2excel.core.model.types.OutputDirMode;

import java.util.Properties;

/**
 * The application settings of the settings file in the config dir: default conversion options,
 * output to the file system, background running policy, default charset and SMTP.
 */
public class AppSettings {
    Boolean bodyOnly;
    Boolean keepFooter;
    String fileFormat;
    Boolean formatDetect;
    Boolean enableFont;
    Boolean enableColor;
    Boolean showImage;
    Boolean spanishNumFormat;
    Boolean showPageNumber;
    Boolean autoCloseWindow;
    OutputDirMode outputDirMode;
    int backgroundWaitTime;
    int switchSizeMb;
    int maxConcurrentJobs;
    int maxQueuingJobs;
    int cacheMinutes;
    String defaultCharset;
    SmtpSettings smtp;

    public AppSettings(Properties p) {
        bodyOnly = flag(p, "bodyOnly", false);
        // keepFooter stays null when it is not set, so the request decides
        keepFooter = p.getProperty("keepFooter", "").trim().length() == 0 ? null : flag(p, "keepFooter", false);
        fileFormat = text(p, "fileFormat", "auto");
        formatDetect = flag(p, "formatDetect", true);
        enableFont = flag(p, "enableFont", true);
        enableColor = flag(p, "enableColor", true);
        showImage = flag(p, "showImage", false);
        spanishNumFormat = flag(p, "spanishNumFormat", false);
        showPageNumber = flag(p, "showPageNumber", false);
        autoCloseWindow = flag(p, "autoCloseWindow", false);
        try {
            // The name must match an OutputDirMode constant exactly, case included; an unknown
            // name falls back to disabled.
            outputDirMode = OutputDirMode.valueOf(text(p, "outputDirMode", "disabled"));
        } catch (IllegalArgumentException ex) {
            outputDirMode = OutputDirMode.disabled;
        }
        // Any parseable int is kept as is, including zero or negatives. A value such as "abc" or
        // "1.5" falls back to the default given here.
        backgroundWaitTime = number(p, "backgroundWaitTime", 10000);
        switchSizeMb = number(p, "switchSizeMb", 5);
        maxConcurrentJobs = number(p, "maxConcurrentJobs", 2);
        maxQueuingJobs = number(p, "maxQueuingJobs", 10);
        cacheMinutes = number(p, "cacheMinutes", 30);
        defaultCharset = text(p, "defaultCharset", null);
        // SMTP is set up only when smtp.server is non-blank; otherwise smtp stays null and both
        // SMTP getters return null.
        if (text(p, "smtp.server", null) != null) {
            smtp = new SmtpSettings(p);
        }
    }

    static String text(Properties p, String key, String defaultValue) {
        String value = p.getProperty(key);
        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }
        return value.trim();
    }

    /**
     * Any non-blank value other than true, yes or on gives false, even when the default is true.
     * For example, formatDetect=1 turns detection off.
     */
    static boolean flag(Properties p, String key, boolean defaultValue) {
        String value = text(p, key, null);
        if (value == null) {
            return defaultValue;
        }
        return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
    }

    /**
     * The value is trimmed first, so " 25 " parses as 25.
     */
    static int number(Properties p, String key, int defaultValue) {
        String value = text(p, key, null);
        try {
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public Boolean getBodyOnly() {
        return bodyOnly;
    }

    public Boolean getKeepFooter() {
        return keepFooter;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public Boolean getFormatDetect() {
        return formatDetect;
    }

    public Boolean getEnableFont() {
        return enableFont;
    }

    public Boolean getEnableColor() {
        return enableColor;
    }

    public Boolean getShowImage() {
        return showImage;
    }

    public Boolean getSpanishNumFormat() {
        return spanishNumFormat;
    }

    public Boolean getShowPageNumber() {
        return showPageNumber;
    }

    public Boolean getAutoCloseWindow() {
        return autoCloseWindow;
    }

    public OutputDirMode getOutputDirMode() {
        return outputDirMode;
    }

    public int getBackgroundWaitTime() {
        return backgroundWaitTime;
    }

    public int getSwitchSizeMb() {
        return switchSizeMb;
    }

    public int getMaxConcurrentJobs() {
        return maxConcurrentJobs;
    }

    public int getMaxQueuingJobs() {
        return maxQueuingJobs;
    }

    public int getCacheMinutes() {
        return cacheMinutes;
    }

    public String getDefaultCharset() {
        return defaultCharset;
    }

    /** The SMTP server, or null when SMTP is not set up. */
    public String getSmtpServer() {
        return smtp == null ? null : smtp.getServer();
    }

    /** The SMTP account, or null when SMTP is not set up. */
    public SmtpSettings getSmtp() {
        return smtp;
    }
}
