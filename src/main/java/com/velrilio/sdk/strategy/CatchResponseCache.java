/*
 * Process-wide map from placement id to its latest successful strategy response, written by put
 * and read by get. A later success for the same placement replaces the earlier one, and a failed
 * response never overwrites a stored one.
 */
package com.velrilio.sdk.strategy;

import com.velrilio.sdk.models.WaterfallResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 各广告位最近一次成功的策略响应
 */
public class CatchResponseCache {

    private static volatile CatchResponseCache instance;
    private final Map<String, WaterfallResponse> responses = new ConcurrentHashMap<>();

    private CatchResponseCache() {
    }

    public static CatchResponseCache getInstance() {
        if (instance == null) {
            synchronized (CatchResponseCache.class) {
                if (instance == null) {
                    instance = new CatchResponseCache();
                }
            }
        }
        return instance;
    }

    /**
     * 保存广告位的策略响应，只保存成功的响应
     */
    public void put(String placementId, WaterfallResponse response) {
        // Only code 0 with a waterfall is stored, which lets get read response.waterfall without a
        // null check.
        if (placementId == null || response == null || response.code != 0 || response.waterfall == null) {
            return;
        }
        responses.put(placementId, response);
    }

    /**
     * @return "value"：缓存的响应；"key"：是否需要重新请求策略（策略不支持实时刷新时为true）；没有缓存为null
     */
    public Map<String, Object> get(String placementId) {
        if (placementId == null) {
            return null;
        }
        WaterfallResponse response = responses.get(placementId);
        if (response == null) {
            return null;
        }
        // Example: a cached response whose waterfall has strategy_realtime_refresh false yields
        // key true, so the caller should request again.
        Map<String, Object> map = new HashMap<>();
        map.put("value", response);
        map.put("key", !response.waterfall.strategy_realtime_refresh);
        return map;
    }
}
