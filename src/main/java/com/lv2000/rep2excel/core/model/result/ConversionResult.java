/*
 * Carries the outcome of one conversion job, with each field set on its own and nothing enforcing
 * that only one outcome is filled. A caller checks isQueued first, since a queued result normally
 * carries only its ticket.
 */
package com.lv2000.rep2excel.core.model.result;

/**
 * What a conversion job gives back: its output, an error, or the ticket of a job that goes on
 * running in background.
 */
public class ConversionResult {
    private boolean queued;
    private String ticket;
    private Exception exception;
    private String errorMessage;
    private ResultContent content;

    public boolean isQueued() {
        return queued;
    }

    public String getTicket() {
        return ticket;
    }

    /**
     * Marks the result as the one of a job still running (or waiting) in background.
     */
    public void setQueued(String ticket) {
        // Once set, queued stays true because no method clears it, and ticket takes whatever
        // string is passed, null included.
        this.queued = true;
        this.ticket = ticket;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public ResultContent getContent() {
        return content;
    }

    public void setContent(ResultContent content) {
        this.content = content;
    }
}
