/*
 * Maps message keys to fixed English texts for the error page. An unknown key comes back
 * unchanged, so a plain message passed as the key is shown as is, and a null key returns null.
 */
package com.lv2000.rep2excel.core.model;

/**
 * Keys and texts of the messages the actions show on the error page.
 */
public class MessageKeys {
    public static final String NOT_READY = "not.ready";
    public static final String BLOCKED = "blocked";
    public static final String UNTRUSTED_HOST = "untrusted.host";

    public static String getMessage(String key) {
        if (NOT_READY.equals(key)) {
            return "The service is not ready yet. Please try again later.";
        } else if (BLOCKED.equals(key)) {
            return "The service is blocked by the administrator.";
        } else if (UNTRUSTED_HOST.equals(key)) {
            return "The request does not come from a trusted host. The administrator can add this server's"
                    + " address or name to trustedHosts in the settings.";
        }
        return key;
    }
}
