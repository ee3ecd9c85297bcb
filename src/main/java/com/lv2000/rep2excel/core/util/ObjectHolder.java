/*
 * Lets objects be reused across passes instead of being created again. A caller pairs nextFree
 * with add: when nextFree returns null it creates an object and adds it. A reset at the start of
 * each pass makes every object available again, and items are never removed, so the pool only
 * grows.
 */
package com.lv2000.rep2excel.core.util;

import java.util.ArrayList;

/**
 * A pool of reusable objects. Objects handed out since the last {@link #reset()} are in use; after
 * a reset they are handed out again by {@link #nextFree()}, cleared first when they are
 * {@link Reusable}.
 */
public class ObjectHolder<T> {
    /** An object that can be emptied for reuse. */
    public interface Reusable {
        void clear();
    }

    ArrayList<T> items = new ArrayList<>();
    /**
     * Count of items in use; items at index used and beyond are free.
     */
    int used;

    /**
     * The next pooled object not in use, now marked in use, or null when all are in use (the caller
     * then creates one and {@link #add}s it).
     */
    public T nextFree() {
        if (used >= items.size()) {
            return null;
        }
        T item = items.get(used++);
        if (item instanceof Reusable) {
            ((Reusable) item).clear();
        }
        return item;
    }

    /** Adds a new object to the pool, in use. */
    public void add(T item) {
        // Inserting at index used rather than at the end keeps any free items after the in-use
        // ones, even when add is called while free items remain.
        items.add(used, item);
        used++;
    }

    /** Makes every pooled object free again. */
    public void reset() {
        used = 0;
    }
}
