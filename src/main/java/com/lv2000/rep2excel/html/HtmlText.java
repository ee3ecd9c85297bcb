/*
 * Wraps the document text and answers position-based questions about it: substrings by start and
 * length, and case-insensitive name comparisons. A name can be given as a start and length, as one
 * packed long, or as a start alone, where the following character decides where the name ends.
 */
package com.lv2000.rep2excel.html;

/**
 * Cuts and compares pieces of the document text by position.
 */
public class HtmlText {
    private final String text;

    public HtmlText(String text) {
        this.text = text;
    }

    public String getString(int start, int length) {
        return text.substring(start, start + length);
    }

    // the name packed by HtmlReader.readName equals s
    public boolean strEqualsIgnoreCase(long packedName, String s) {
        // The high 32 bits hold the start and the low 32 bits the length, so both halves are cut
        // back to ints here.
        return strEqualsIgnoreCase((int) (packedName >>> 32), (int) packedName, s);
    }

    public boolean strEqualsIgnoreCase(int start, int length, String s) {
        // The length test comes first, so a shorter or longer region never matches. regionMatches
        // returns false rather than throwing when the region runs past the text.
        return length == s.length() && text.regionMatches(true, start, s, 0, length);
    }

    // the name that begins at start equals s
    public boolean strEqualsIgnoreCase(int start, String s) {
        int end = start + s.length();
        // The character after s must not be a name character, so "tab" does not match at the start
        // of "table".
        return text.regionMatches(true, start, s, 0, s.length())
                && (end >= text.length() || !HtmlReader.isNameChar(text.charAt(end)));
    }
}
