/*
 * Keeps each registered output path with its registration time, in insertion order, and removes
 * expired files lazily. Each addFile call first deletes every file older than the cacheMinutes
 * setting and then records the new path. No timer runs, so the last files registered stay on disk
 * until another file is added.
 */
package com.lv2000.rep2excel.core.context;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Temporary output files handed to a download. Each is deleted once it is older than the
 * cache minutes of the settings, checked whenever a file is added.
 */
public class TempFileManager {
    private static final TempFileManager instance = new TempFileManager();

    private final Map<String, Long> files = new LinkedHashMap<String, Long>();

    public static TempFileManager getInstance() {
        return instance;
    }

    public synchronized void addFile(String path) {
        long now = System.currentTimeMillis();
        // The long literal keeps the product in long arithmetic; for example, 30 minutes gives
        // 1,800,000 ms. With 0, every earlier entry is deleted on the next add.
        long keep = AppContext.getInstance().getSettings().getCacheMinutes() * 60000L;
        Iterator<Map.Entry<String, Long>> it = files.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            if (now - entry.getValue() >= keep) {
                // The entry is dropped from the map whatever delete returns, so a file that could
                // not be deleted is not tried again.
                new File(entry.getKey()).delete();
                it.remove();
            }
        }
        // Registering the same path again refreshes its time, while the LinkedHashMap keeps the
        // entry's original position.
        files.put(path, now);
    }
}
