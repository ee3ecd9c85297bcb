/*
 * Tells whether an HTTP request comes from another host, judged by the client address the servlet
 * container reports.
 */
package com.lv2000.rep2excel.core.net;

import javax.servlet.http.HttpServletRequest;

/**
 * Where a request comes from.
 */
public class RequestAddress {

    public static String getRemoteAddress(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    /** True when the request does not come from the loopback address. */
    public static boolean isRemoteRequest(HttpServletRequest request) {
        String address = getRemoteAddress(request);
        // The test compares exact text, so only these two loopback spellings count as local.
        return !"127.0.0.1".equals(address) && !"0:0:0:0:0:0:0:1".equals(address);
    }
}
