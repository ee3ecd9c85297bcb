/*
 * Lazily built singleton holding the server's file locations and raw settings. load reads the home
 * folder from a system property and reads the home properties file there. It resolves configDir,
 * cacheDir and logFile to absolute normalized paths, creates the cache folder, and then reads
 * settings.properties from the config dir. The typed getters consult the current Properties on
 * every call, so a later load changes their answers at once. The object also keeps concurrent sets
 * of tickets and handed-out form actions, plus a lazily created ConversionServer that each load
 * discards.
 */
package com.lv2000.rep2excel.core.context;

import com.lv2000.rep2excel.html.ConversionServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server configuration. The home folder is given by the system property rep2excel.home;
 * its rep2excel.properities names configDir, cacheDir and logFile (relative paths resolve
 * against the home), and the config dir holds settings.properties.
 */
public class AppConfig {
    public static final String HOME_PROPERTY = "rep2excel.home";
    public static final String HOME_FILE = "rep2excel.properities";
    public static final String SETTINGS_FILE = "settings.properties";

    /**
     * Assigned and read only under the class lock taken by getInstance.
     */
    private static AppConfig instance;

    String appHome;
    String configDir;
    String cacheDir;
    String logFile;
    boolean configFileExists;
    /**
     * load swaps in a fresh Properties object instead of clearing this one, so a reader holding
     * the old reference keeps a complete set.
     */
    Properties settings = new Properties();
    private ConversionServer conversionServer;
    /**
     * These sets need no lock of this object, and load leaves them untouched, so registered
     * tickets and actions survive a reload.
     */
    private final Set<String> tickets = ConcurrentHashMap.newKeySet();
    private final Set<String> originActions = ConcurrentHashMap.newKeySet();

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            // Creation and the first load both run under the class lock, so no other getInstance
            // caller can see an unloaded instance.
            instance = new AppConfig();
            instance.load();
        }
        return instance;
    }

    /**
     * (Re)reads the home file and the settings file.
     */
    synchronized void load() {
        // Without the property, no home file is read. configDir, cacheDir and logFile then all
        // resolve to null, and the settings stay empty.
        appHome = System.getProperty(HOME_PROPERTY);
        Properties home = new Properties();
        if (appHome != null) {
            appHome = new File(appHome).getAbsolutePath();
            read(new File(appHome, HOME_FILE), home);
        }
        configDir = resolve(home.getProperty("configDir"));
        cacheDir = resolve(home.getProperty("cacheDir"));
        logFile = resolve(home.getProperty("logFile"));
        if (cacheDir != null) {
            new File(cacheDir).mkdirs();
        }
        Properties p = new Properties();
        // Short-circuit: with no config dir the file is not looked up at all. A missing or
        // unreadable file leaves the flag false.
        configFileExists = configDir != null && read(new File(configDir, SETTINGS_FILE), p);
        settings = p;
        // Dropping the cached server makes the next getConversionServer call create a fresh one
        // after each reload.
        conversionServer = null;
    }

    /**
     * Returns false both for a path that is not a regular file and for a read error.
     */
    private static boolean read(File f, Properties p) {
        if (!f.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * A blank value counts as unset and yields null. A relative path is taken against the home
     * folder when it is known, and otherwise against the working directory. For example, home
     * /opt/r2e with "logs/../log/app.log" gives /opt/r2e/log/app.log.
     */
    private String resolve(String path) {
        if (path == null || path.trim().length() == 0) {
            return null;
        }
        File f = new File(path.trim());
        if (!f.isAbsolute() && appHome != null) {
            f = new File(appHome, path.trim());
        }
        return f.toPath().toAbsolutePath().normalize().toString();
    }

    /**
     * Values are trimmed, and whitespace-only values count as missing.
     */
    private String setting(String key) {
        String value = settings.getProperty(key);
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }

    /**
     * Only true, yes or on, in any case, count as true; any other value, or a missing one, is
     * false.
     */
    private boolean flag(String key) {
        String value = setting(key);
        return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
    }

    Properties getSettings() {
        return settings;
    }

    public String getAppHome() {
        return appHome;
    }

    public String getConfigDir() {
        return configDir;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public String getLogFile() {
        return logFile;
    }

    /** True when the settings file is found in the config dir. */
    public boolean isConfigFileExists() {
        return configFileExists;
    }

    public boolean isBlocked() {
        return flag("blocked");
    }

    public boolean isConnectionCheckEnabled() {
        return flag("connectionCheck");
    }

    /**
     * True when the local address or the server name a request reached is listed in trustedHosts
     * (comma or space separated).
     */
    public boolean isTrustedHost(String localAddr, String serverName) {
        String hosts = setting("trustedHosts");
        if (hosts == null) {
            return false;
        }
        for (String host : hosts.split("[,\\s]+")) {
            if (host.length() > 0 && (host.equalsIgnoreCase(localAddr) || host.equalsIgnoreCase(serverName))) {
                return true;
            }
        }
        return false;
    }

    /** Day-first dates: TRUE or FALSE when set, null to learn the order from the report's dates. */
    public Boolean getDayFirst() {
        String value = setting("dayFirst");
        // Any set value other than true, yes or on, such as "no" or "0", becomes FALSE; only a
        // missing or blank value gives null.
        return value == null ? null : Boolean.valueOf(flag("dayFirst"));
    }

    public boolean isShowPageNum() {
        return flag("showPageNumber");
    }

    /** auto, yes or no. */
    public String getAdjustColumnWidth() {
        return setting("adjustColumnWidth");
    }

    /** Registers the ticket of a job that runs in background. */
    public void addTicket(String ticket) {
        tickets.add(ticket);
    }

    /** Registers the origin action of a parameter form handed out to a client. */
    public void addOriginAction(String originAction) {
        originActions.add(originAction);
    }

    /** Whether the origin action is one of a parameter form handed out by this server. */
    public boolean isOriginAction(String originAction) {
        return originActions.contains(originAction);
    }

    /**
     * Synchronized on the same instance lock as load, so the server is created once and kept until
     * the next load clears it.
     */
    public synchronized ConversionServer getConversionServer() {
        if (conversionServer == null) {
            conversionServer = new ConversionServer();
        }
        return conversionServer;
    }
}
