/*
 * Supplies one shared commons-logging Log for the whole application. Its write step looks up the
 * configured log file on every message, appends the formatted line in UTF-8, and falls back to
 * standard error when no file is set or the append fails. Because the path is read on each call, a
 * configuration reload sends later messages to the new file without creating a new logger.
 */
package com.lv2000.rep2excel.common;

import com.lv2000.rep2excel.core.context.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;

/**
 * The application log: a commons-logging Log that appends to the logFile of the configuration
 * (standard error when none is set).
 */
public class MyLoggerFactory {
    /**
     * Created once when the class loads; every caller of getLogger shares this instance.
     */
    private static final Log log = new FileLog("rep2excel");

    public static Log getLogger() {
        return log;
    }

    static class FileLog extends SimpleLog {
        private static final long serialVersionUID = 1L;

        FileLog(String name) {
            super(name);
        }

        /**
         * Synchronized on the single shared instance, so concurrent messages are appended one
         * whole line at a time. The file is opened in append mode and closed again for each
         * message, and missing parent folders are created first.
         */
        protected synchronized void write(StringBuffer buffer) {
            String logFile = AppConfig.getInstance().getLogFile();
            if (logFile != null) {
                File f = new File(logFile);
                if (f.getParentFile() != null) {
                    f.getParentFile().mkdirs();
                }
                try (Writer w = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8)) {
                    w.write(buffer.toString());
                    w.write(System.lineSeparator());
                    // The return skips the standard-error fallback only after both writes succeed.
                    return;
                } catch (IOException ex) {
                    // fall through to standard error
                }
            }
            System.err.println(buffer);
        }
    }
}
