/*
 * Gives the Struts actions shared helpers: forwarding to the error page, keeping cookies for the
 * session id and the last used charset, a connection check and the download's base file name.
 * Subclasses call these from execute.
 */
package com.lv2000.rep2excel.struts.action;

import com.lv2000.rep2excel.common.MyLoggerFactory;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * What the actions share: the error page, the cookies and the download file name.
 */
public abstract class BaseAction extends Action {
    private static Log log = MyLoggerFactory.getLogger();

    /**
     * Names of the cookies written and read below; a value written under one name is read back
     * under the same name.
     */
    static final String FAVOR_CHARSET_COOKIE = "favorcharset";
    static final String SID_COOKIE = "rep2excelsid";

    /**
     * Shows the error page (global forward "error") with the message.
     */
    protected ActionForward showError(ActionMapping mapping, HttpServletRequest request, String message) {
        request.setAttribute("errorMessage", message);
        return mapping.findForward("error");
    }

    /**
     * Shows the error page with the message and the exception.
     */
    protected ActionForward showException(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response, String message, Throwable ex) {
        request.setAttribute("errorException", ex);
        return showError(mapping, request, message);
    }

    /**
     * Keeps the session id in a cookie of its own.
     */
    protected void backupSidInCookie(HttpServletRequest request, HttpServletResponse response) {
        Cookie cookie = new Cookie(SID_COOKIE, request.getSession().getId());
        // The path is the context root plus "/", so every action of the application receives the
        // cookie.
        cookie.setPath(request.getContextPath() + "/");
        response.addCookie(cookie);
    }

    /**
     * The charset last used, remembered in a cookie; null when none.
     */
    protected String getFavorCharset(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        // getCookies can return null when the request carries no cookies, and then the loop does
        // not run.
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            if (FAVOR_CHARSET_COOKIE.equals(cookies[i].getName())) {
                try {
                    // Only the first cookie with the matching name is used; its value was
                    // URL-encoded by saveFavorCharset.
                    return URLDecoder.decode(cookies[i].getValue(), "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                    // A malformed escape in the cookie value counts as no remembered charset.
                    return null;
                }
            }
        }
        return null;
    }

    protected void saveFavorCharset(HttpServletRequest request, HttpServletResponse response, String charset) {
        try {
            // The charset is URL-encoded so characters not allowed in a cookie value survive the
            // round trip.
            Cookie cookie = new Cookie(FAVOR_CHARSET_COOKIE, URLEncoder.encode(charset, "UTF-8"));
            cookie.setPath(request.getContextPath() + "/");
            // 365 * 24 * 3600 = 31,536,000 seconds, about one year.
            cookie.setMaxAge(365 * 24 * 3600);
            response.addCookie(cookie);
        } catch (UnsupportedEncodingException ex) {
            log.warn("Cannot save the favor charset", ex);
        }
    }

    /**
     * Checks that this server can reach itself under the name and port of the request, which is
     * how a server-relative report path is fetched. The outcome goes to the log.
     */
    protected void checkConnection(HttpServletRequest request) {
        String target = request.getServerName() + ":" + request.getServerPort();
        try (Socket socket = new Socket()) {
            // The connect attempt gives up after 3000 milliseconds; any failure, including a
            // timeout or an unknown host, is only logged.
            socket.connect(new InetSocketAddress(request.getServerName(), request.getServerPort()), 3000);
            log.info("Connection check passed: " + target);
        } catch (Exception ex) {
            log.warn("Connection check failed: " + target + " More info: " + ex);
        }
    }

    /**
     * The download's file name without extension: the outputfile parameter's file name if given,
     * else the report's file name.
     */
    protected String getFileNamePrefix(String filepathLC, String outputfileParam) {
        // filepathLC is lower-cased by the caller, so a name taken from it comes out lower case.
        String name = filepathLC;
        if (outputfileParam != null && outputfileParam.trim().length() > 0) {
            name = outputfileParam.trim();
        }
        if (name == null) {
            name = "";
        }
        // A query string is dropped before the file name is cut out.
        if (name.indexOf('?') >= 0) {
            name = name.substring(0, name.indexOf('?'));
        }
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        // A dot at position 0 is not taken as an extension, so ".rdf" stays ".rdf".
        if (name.lastIndexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        // An empty result, for example from a path ending in "/", falls back to "rep2excel".
        return name.length() > 0 ? name : "rep2excel";
    }
}
