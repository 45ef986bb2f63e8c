/*
 * Keeps strong references to adapters in a set owned by a singleton, so each adapter stays
 * reachable from add until remove.
 */
package com.velrilio.sdk.utils;

import com.velrilio.sdk.custom.CustomAdapter;

import java.util.HashSet;
import java.util.Set;

/**
 * 持有正在使用的适配器，防止被回收
 */
public class AdapterPool {

    private static volatile AdapterPool instance;

    /**
     * A set, so adding the same adapter twice keeps a single entry, and one remove releases it;
     * membership follows CustomAdapter's equals and hashCode.
     */
    private final Set<CustomAdapter> adapters = new HashSet<>();

    private AdapterPool() {
    }

    public static AdapterPool getInstance() {
        if (instance == null) {
            synchronized (AdapterPool.class) {
                if (instance == null) {
                    instance = new AdapterPool();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized because HashSet is not thread safe.
     */
    public synchronized void add(CustomAdapter adapter) {
        if (adapter != null) {
            adapters.add(adapter);
        }
    }

    public synchronized void remove(CustomAdapter adapter) {
        if (adapter != null) {
            adapters.remove(adapter);
        }
    }
}
