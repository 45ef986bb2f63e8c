/*
 * Describes one ad load: type, count, placement, user and options are fixed at construction, while
 * the load id and refresh flag stay mutable so callers can set them later.
 */
package com.velrilio.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告请求：adType 1 开屏, 2 激励视频, 4 插屏, 5 原生, 7 横幅
 */
public class WindMillAdRequest {

    private final int adType;
    private final int adCount;
    private final String placementId;
    private final String userId;
    private final Map<String, Object> options;
    private String loadId;
    private boolean refreshRequest;

    public WindMillAdRequest(int adType, String placementId, String userId, Map<String, Object> options) {
        // The four-argument form asks for a single ad by passing adCount 1.
        this(adType, 1, placementId, userId, options);
    }

    /**
     * adCount is stored as given, so zero or negative values are accepted here.
     */
    public WindMillAdRequest(int adType, int adCount, String placementId, String userId, Map<String, Object> options) {
        this.adType = adType;
        this.adCount = adCount;
        this.placementId = placementId;
        this.userId = userId;
        // A null options map is replaced with an empty HashMap, so getOptions never returns null.
        // A passed map is kept by reference, so later changes to it show through getOptions.
        this.options = options != null ? options : new HashMap<String, Object>();
    }

    public String getPlacementId() {
        return placementId;
    }

    public int getAdType() {
        return adType;
    }

    public int getAdCount() {
        return adCount;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public String getLoadId() {
        return loadId;
    }

    public void setLoadId(String loadId) {
        this.loadId = loadId;
    }

    public boolean isRefreshRequest() {
        return refreshRequest;
    }

    public void setRefreshRequest(boolean refreshRequest) {
        this.refreshRequest = refreshRequest;
    }
}
