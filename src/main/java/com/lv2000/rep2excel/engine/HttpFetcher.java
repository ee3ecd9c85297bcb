/*
 * Downloads a text resource over HTTP and turns its bytes into a string. fetchText reads the whole
 * body into memory. charsetOf then picks the decoding from the Content-Type header, the caller's
 * fallback or UTF-8, in that order. The connection is disconnected whether the read succeeds or
 * throws.
 */
package com.lv2000.rep2excel.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Fetches a text resource (a style sheet) over http(s).
 */
public final class HttpFetcher {
    /**
     * Thirty seconds, applied separately to connecting and to each blocking read, so a slow body
     * can take longer than this in total.
     */
    static final int TIMEOUT_MS = 30000;

    private HttpFetcher() {
    }

    /**
     * The body of url as text, decoded with the charset the server names, else with charsetName
     * (UTF-8 when that is null or unknown).
     */
    public static String fetchText(String url, String charsetName) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setInstanceFollowRedirects(true);
        try {
            int status = conn.getResponseCode();
            // Any status of 400 or more becomes an IOException naming the status and URL, so an
            // error page is never returned as content.
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return new String(out.toByteArray(), charsetOf(conn.getContentType(), charsetName));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The last charset parameter in the header wins and quotes are stripped, so "text/css;
     * charset=\"ISO-8859-1\"" gives ISO-8859-1. A header charset that is not supported still
     * replaces the fallback, so decoding then uses UTF-8 rather than the fallback.
     */
    static Charset charsetOf(String contentType, String fallback) {
        String name = fallback;
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    name = part.substring(8).replace("\"", "").trim();
                }
            }
        }
        try {
            if (name != null && Charset.isSupported(name)) {
                return Charset.forName(name);
            }
        } catch (IllegalArgumentException e) {
            // an illegal name falls back to UTF-8
        }
        return Charset.forName("UTF-8");
    }
}
