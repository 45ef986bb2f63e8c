/*
 * Keeps a per-placement count of strategy requests in a singleton map. count adds one and
 * getRequestCount reads the current total. Null requests and null placement ids are ignored on
 * write and read as 0.
 */
package com.velrilio.sdk.strategy;

import com.velrilio.sdk.WindMillAdRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 各广告位的策略请求次数
 */
public class RequestCountCalculator {

    private static volatile RequestCountCalculator instance;
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();

    private RequestCountCalculator() {
    }

    public static RequestCountCalculator getInstance() {
        if (instance == null) {
            synchronized (RequestCountCalculator.class) {
                if (instance == null) {
                    instance = new RequestCountCalculator();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized so two concurrent calls for one placement cannot read the same value and lose
     * an increment; the concurrent map alone does not make the read-then-put atomic. A placement
     * at 2 moves to 3.
     */
    public synchronized void count(WindMillAdRequest request) {
        if (request == null || request.getPlacementId() == null) {
            return;
        }
        counts.put(request.getPlacementId(), getRequestCount(request) + 1);
    }

    public int getRequestCount(WindMillAdRequest request) {
        if (request == null || request.getPlacementId() == null) {
            return 0;
        }
        Integer count = counts.get(request.getPlacementId());
        return count == null ? 0 : count;
    }
}
