/*
 * Builds an application home on disk from the given settings lines, points the home system
 * property at it and starts the shared application context on it.
 */
package com.lv2000.rep2excel.core.context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test fixture: writes an application home with the given settings lines and starts the
 * application context on it, as the web application's startup does.
 */
public class JobTestHome {

    public static Path start(Path dir, String... settings) throws IOException {
        Files.createDirectories(dir.resolve("conf"));
        Files.writeString(dir.resolve(AppConfig.HOME_FILE), "configDir=conf\ncacheDir=cache\nlogFile=logs/test.log\n");
        Files.writeString(dir.resolve("conf").resolve(AppConfig.SETTINGS_FILE), String.join("\n", settings) + "\n");
        // The property is process-wide, so the last call decides which home the singleton context
        // comes up on.
        System.setProperty(AppConfig.HOME_PROPERTY, dir.toString());
        AppContext.getInstance().start();
        // Read back from the started configuration, not built from dir, so the caller gets the
        // cache directory the context actually uses.
        return new File(AppConfig.getInstance().getCacheDir()).toPath();
    }
}
