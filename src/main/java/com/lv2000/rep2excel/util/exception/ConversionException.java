/*
 * Exception for a report that cannot be converted, carrying a message for the user and optionally
 * the underlying cause.
 */
package com.lv2000.rep2excel.util.exception;

/**
 * A report that cannot be converted; the message is shown to the user.
 */
public class ConversionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConversionException(String message) {
        super(message);
    }

    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
