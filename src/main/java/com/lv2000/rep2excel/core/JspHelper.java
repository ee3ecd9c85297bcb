/*
 * Static helpers that emit the fixed HTML skeleton of the plain pages: a header with optional
 * auto-refresh and inline styles, a footer linking back to the conversion form, section headings
 * and yes/no text. escapeHtml is the common step for putting dynamic text into markup. download
 * only prepares the response headers of an attachment. A page is written as header, then content,
 * then footer, because the header opens html, head and body and the footer closes them.
 */
package com.lv2000.rep2excel.core;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * Pieces of the plain HTML pages.
 */
public class JspHelper {

    /**
     * Writes the start of a page; a positive refreshSeconds reloads the page after that time.
     */
    public static void printHeader(JspWriter out, HttpServletRequest request, int refreshSeconds) throws IOException {
        out.write("<!DOCTYPE html>\r\n<html>\r\n<head>\r\n<meta charset=\"UTF-8\">\r\n<title>Rep2excel</title>\r\n");
        if (refreshSeconds > 0) {
            // A value of 0 or below writes no refresh tag. For example, 5 gives content="5", and
            // the browser reloads the same URL after five seconds.
            out.write("<meta http-equiv=\"refresh\" content=\"" + refreshSeconds + "\">\r\n");
        }
        out.write("<style>\r\n"
                + "body { font-family: sans-serif; font-size: 14px; }\r\n"
                + ".contentTable { border-collapse: collapse; width: 760px; }\r\n"
                + ".fieldName { width: 260px; background: #eeeeee; padding: 4px; }\r\n"
                + ".fieldContent { padding: 4px; }\r\n"
                + "</style>\r\n</head>\r\n<body>\r\n");
    }

    /**
     * Writes the end of a page with a link to the input page.
     */
    public static void printFooter(JspWriter out, HttpServletRequest request) throws IOException {
        // The context path is escaped because it goes inside a double-quoted attribute value.
        out.write("<hr>\r\n<p><a href=\"" + escapeHtml(request.getContextPath())
                + "/getexcel.do\">Convert a report</a></p>\r\n</body>\r\n</html>\r\n");
    }

    public static String sectionTitle(String title) {
        return "<h4>" + escapeHtml(title) + "</h4>";
    }

    /** The text with HTML's special characters escaped; "" for null. */
    public static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // The extra 16 chars of capacity leave room for a few entities before the builder grows;
        // for example, "a<b" becomes "a&lt;b".
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            // Both kinds of quote are escaped, so the result can also stand inside a single- or
            // double-quoted attribute value.
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String yesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    /**
     * Sets the headers of a file download named prefix + extension.
     */
    public static void download(HttpServletResponse response, String prefix, String extension, String contentType) {
        // Every character other than ASCII letters, digits, dot, underscore and hyphen becomes an
        // underscore, which keeps the quoted filename well formed. For example, prefix "Sales
        // Q1/2" with ".xlsx" gives "Sales_Q1_2.xlsx". A null prefix falls back to "rep2excel". The
        // extension is appended unchanged, so it must carry its own dot.
        String name = (prefix == null ? "rep2excel" : prefix).replaceAll("[^A-Za-z0-9._-]", "_") + extension;
        response.setContentType(contentType);
        response.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
    }
}
