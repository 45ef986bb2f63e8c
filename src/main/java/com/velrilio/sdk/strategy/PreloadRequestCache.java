/*
 * Holds WindMillAdRequest objects keyed by placement id in a concurrent map, behind a lazily
 * created singleton.
 */
package com.velrilio.sdk.strategy;

import com.velrilio.sdk.WindMillAdRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 预加载请求缓存（按广告位）
 */
public class PreloadRequestCache {

    private static volatile PreloadRequestCache instance;
    private final Map<String, WindMillAdRequest> requests = new ConcurrentHashMap<>();

    private PreloadRequestCache() {
    }

    /**
     * Double-checked locking: the volatile instance field makes a fully built object visible to
     * other threads, and the lock prevents two threads from each creating one.
     */
    public static PreloadRequestCache getInstance() {
        if (instance == null) {
            synchronized (PreloadRequestCache.class) {
                if (instance == null) {
                    instance = new PreloadRequestCache();
                }
            }
        }
        return instance;
    }

    public void remove(WindMillAdRequest request) {
        // Requests with no placement id are skipped, since ConcurrentHashMap rejects null keys.
        if (request != null && request.getPlacementId() != null) {
            requests.remove(request.getPlacementId());
        }
    }
}
