/*
 * Keeps a cursor into a fixed text and moves it forward by literal matches, searches and character
 * tests, and back again with seek. The parsers read markup by calling these in turn: atTag or
 * startsWith to decide, consume and readName to step through a tag, and the skip methods to pass
 * what they ignore. Every move keeps the position between 0 and the text length, so loops that
 * test atEnd always finish.
 */
package com.lv2000.rep2excel.html;

/**
 * A cursor over the document text: tags, names and the text between them.
 */
public class HtmlReader {
    private final String text;
    private int pos;

    public HtmlReader(String text) {
        this.text = text;
    }

    public int position() {
        return pos;
    }

    public void seek(int position) {
        // Clamps out-of-range targets, so seeking to -1 gives 0 and seeking past the end gives the
        // text length.
        pos = Math.max(0, Math.min(position, text.length()));
    }

    public boolean atEnd() {
        return pos >= text.length();
    }

    public boolean startsWith(String s) {
        return text.startsWith(s, pos);
    }

    public boolean atAnyOf(String[] candidates) {
        for (String s : candidates) {
            if (startsWith(s))
                return true;
        }
        return false;
    }

    // at the '<' of a start tag
    public boolean atTag() {
        // A letter must follow the '<', so end tags, comments, declarations and a '<' inside text
        // are not taken as start tags.
        return pos + 1 < text.length() && text.charAt(pos) == '<' && Character.isLetter(text.charAt(pos + 1));
    }

    // steps over s when the text goes on with it
    public void consume(String s) {
        if (startsWith(s))
            pos += s.length();
    }

    // moves just past the next s, or to the end
    public void expect(String s) {
        int i = text.indexOf(s, pos);
        pos = i < 0 ? text.length() : i + s.length();
    }

    // moves to the next s after the current character, or to the end
    public void skipTo(String s) {
        // The search starts one past the current character, so a reader already standing on s
        // still moves; this keeps the parsers' loops advancing.
        int i = atEnd() ? -1 : text.indexOf(s, pos + 1);
        pos = i < 0 ? text.length() : i;
    }

    public void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }

    public void skipToken() {
        if (pos < text.length())
            pos++;
    }

    // Reads a tag or attribute name; start in the high and length in the low 32 bits.
    public long readName() {
        int start = pos;
        while (pos < text.length() && isNameChar(text.charAt(pos)))
            pos++;
        // Example: a name of two characters read from position 5 gives (5 << 32) | 2, and casting
        // the result to int keeps only the length; where no name character follows, the length is
        // 0.
        return ((long) start << 32) | (pos - start);
    }

    static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == ':' || c == '.';
    }
}
