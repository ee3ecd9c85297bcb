/*
 * Eagerly created holder of the application's lifecycle state. start reloads AppConfig, builds
 * typed AppSettings from its raw properties, and then marks the application ready; stop only
 * clears the flag. Both fields are volatile, so values published by the startup thread are visible
 * to request threads.
 */
package com.lv2000.rep2excel.core.context;

import com.lv2000.rep2excel.core.model.AppSettings;

/**
 * The running application: its settings and whether it has started.
 */
public class AppContext {
    private static final AppContext instance = new AppContext();

    private volatile AppSettings settings;
    private volatile boolean ready;

    public static AppContext getInstance() {
        return instance;
    }

    /** Loads the configuration and the settings; called when the web application starts. */
    synchronized void start() {
        AppConfig.getInstance().load();
        // settings is written before ready. A thread that reads ready as true through the volatile
        // field therefore also sees these settings.
        settings = new AppSettings(AppConfig.getInstance().getSettings());
        ready = true;
    }

    void stop() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public AppSettings getSettings() {
        // Before start has run, the settings are built from the configuration as AppConfig first
        // loaded it.
        if (settings == null) {
            settings = new AppSettings(AppConfig.getInstance().getSettings());
        }
        return settings;
    }
}
