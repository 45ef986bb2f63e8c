/*
 * Keeps process-wide, per-placement records of the most recent ad that became ready or started
 * showing, and lists the strategy files bundled under one assets folder. record stores a map for a
 * placement, replacing any earlier one, and also registers the placement id. getCustomInfo reduces
 * those maps to placement-to-status pairs, and getExtOptions serializes them to JSON under
 * "custom_info" for strategy requests. getFiles lists the asset directory through the application
 * context once and reuses that list afterwards.
 */
package com.velrilio.sdk.strategy;

import android.content.Context;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.json.JSONSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 广告位缓存信息：各广告位最近一次ready/开始展示的广告，以及内置策略文件
 */
public class AdCache {

    /** 内置策略文件（<placementId>.pb）所在的assets子目录 */
    private static final String ASSETS_PATH = "velrilio_strategy";

    /**
     * Double-checked locking singleton; volatile lets other threads see a fully built instance
     * when they skip the lock.
     */
    private static volatile AdCache instance;

    /**
     * A set, so a repeated placement id is kept once; copy-on-write, so getCustomInfo can iterate
     * while other threads add.
     */
    private final Set<String> placements = new CopyOnWriteArraySet<>();
    /**
     * Latest info map per placement; each record call replaces the whole map and does not merge
     * with the old one.
     */
    private final Map<String, Map<String, Object>> positionInfos = new ConcurrentHashMap<>();
    /**
     * Stays null until a listing succeeds, so a failed listing is tried again on the next call.
     */
    private List<String> files;

    private AdCache() {
    }

    public static AdCache getInstance() {
        if (instance == null) {
            synchronized (AdCache.class) {
                if (instance == null) {
                    instance = new AdCache();
                }
            }
        }
        return instance;
    }

    public void addPlacement(String placementId) {
        if (placementId != null) {
            placements.add(placementId);
        }
    }

    /**
     * 记录广告位的广告状态
     *
     * @param status            0：ready，1：开始展示
     * @param platformRequestId 渠道的请求id
     */
    public void record(int status, String placementId, AdStrategy strategy, String platformRequestId) {
        // Without a placement or a strategy nothing is recorded, and any earlier record for that
        // placement stays.
        if (placementId == null || strategy == null) {
            return;
        }
        addPlacement(placementId);
        // A new map on every call, so a map already returned by getPositionCustomInfo is not
        // changed by later records.
        Map<String, Object> info = new HashMap<>();
        info.put("status", status);
        info.put("channel_id", strategy.getChannelId());
        info.put("aggr_placement_id", strategy.getPlatformId());
        info.put("ecpm", strategy.getEcpm());
        info.put("load_id", strategy.getLoadId());
        info.put("request_id", platformRequestId);
        info.put("time", System.currentTimeMillis());
        positionInfos.put(placementId, info);
    }

    /**
     * 所有广告位最近一次记录的状态
     */
    public Object getCustomInfo() {
        // Returns null rather than an empty map so that getExtOptions adds no custom_info entry.
        if (positionInfos.isEmpty()) {
            return null;
        }
        Map<String, Object> info = new HashMap<>();
        // Walks the placement set, not positionInfos; placements added by addPlacement but never
        // recorded are dropped by the null check. Example: A recorded with status 0 and B with
        // status 1 give {A=0, B=1}.
        for (String placementId : placements) {
            Map<String, Object> positionInfo = positionInfos.get(placementId);
            if (positionInfo != null) {
                info.put(placementId, positionInfo.get("status"));
            }
        }
        return info;
    }

    /**
     * 广告位最近一次记录的广告
     */
    public Object getPositionCustomInfo(String placementId) {
        if (placementId == null) {
            return null;
        }
        return positionInfos.get(placementId);
    }

    /**
     * 策略请求的扩展参数
     */
    public Map<String, String> getExtOptions() {
        Map<String, String> options = new HashMap<>();
        Object customInfo = getCustomInfo();
        if (customInfo != null) {
            try {
                // A serialization failure is printed and swallowed, and the options go out without
                // custom_info.
                options.put("custom_info", JSONSerializer.Serialize(customInfo));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return options;
    }

    public String getPath() {
        return ASSETS_PATH;
    }

    /**
     * 内置策略文件名列表
     */
    public List<String> getFiles() {
        if (files == null) {
            try {
                // If getting the context or listing the assets throws, an empty list is returned
                // and not cached.
                Context context = ClientMetadata.getInstance().getContext();
                String[] list = context.getAssets().list(ASSETS_PATH);
                // A null listing is cached as an empty list, so the folder is not listed again.
                files = list != null ? new ArrayList<>(Arrays.asList(list)) : new ArrayList<String>();
            } catch (Throwable e) {
                return new ArrayList<>();
            }
        }
        return files;
    }
}
