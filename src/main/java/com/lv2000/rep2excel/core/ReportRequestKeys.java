/*
 * Holds the request parameter names as shared constants, so code that reads a report request and
 * code that builds one use the same spelling.
 */
package com.lv2000.rep2excel.core;

/**
 * Names of the request parameters and attributes of a report request.
 */
public class ReportRequestKeys {

    public static class ParamKeys {
        /** The ticket of a job running in background. */
        public static final String TICKET = "ticket";
        /** The e-mail recipients; in a query string it also ends the file path. */
        public static final String RECIPIENTS = "recipients";
        /** A parameter that ends the file path in a query string. */
        public static final String FILEPATH_END_KEY = "filepathend";
        /**
         * A second name next to FILEPATH_END_KEY; both are plain string constants with no link in
         * code.
         */
        public static final String FILEPATH_END_ALIAS = "endfilepath";
    }
}
