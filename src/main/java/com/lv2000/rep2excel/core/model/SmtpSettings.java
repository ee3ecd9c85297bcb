/*
 * Reads the SMTP account once from the smtp.* properties, using the same trimming and defaulting
 * helpers as AppSettings. AppSettings creates it only when smtp.server is set. The port defaults
 * to 25, authentication to off, and encryption to "none".
 */
package com.lv2000.rep2excel.core.model;

import java.util.Properties;

/**
 * The outgoing mail account, read from the smtp.* keys of the settings file.
 */
public class SmtpSettings {
    String server;
    int port;
    String userName;
    String password;
    String fromEmail;
    String fromName;
    boolean authRequired;
    String encryption;

    public SmtpSettings(Properties p) {
        server = AppSettings.text(p, "smtp.server", null);
        // A missing or non-numeric port falls back to 25.
        port = AppSettings.number(p, "smtp.port", 25);
        userName = AppSettings.text(p, "smtp.userName", null);
        password = AppSettings.text(p, "smtp.password", null);
        fromEmail = AppSettings.text(p, "smtp.fromEmail", null);
        fromName = AppSettings.text(p, "smtp.fromName", null);
        authRequired = AppSettings.flag(p, "smtp.authRequired", false);
        // The non-null default means toLowerCase always has a value. A setting such as "TLS" is
        // stored as "tls".
        encryption = AppSettings.text(p, "smtp.encryption", "none").toLowerCase();
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public String getFromName() {
        return fromName;
    }

    public boolean isAuthRequired() {
        return authRequired;
    }

    public String getEncryption() {
        return encryption;
    }
}
