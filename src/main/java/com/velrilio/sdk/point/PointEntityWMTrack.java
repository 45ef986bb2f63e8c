/*
 * Tracking-result event under the "tracking" category, created through WindTracking. Because put
 * drops null values, a null placement or ad type leaves that key out. setPlacement_id overwrites
 * the placement_id set by the constructor.
 */
package com.velrilio.sdk.point;

/**
 * 追踪上报结果打点实体
 */
public class PointEntityWMTrack extends PointEntityWind {

    private PointEntityWMTrack(String event, String eventCode, String placementId, String adType) {
        super("tracking", event);
        put("event_code", eventCode);
        put("placement_id", placementId);
        put("ad_type", adType);
    }

    public static PointEntityWMTrack WindTracking(String event, String eventCode, String placementId, String adType) {
        return new PointEntityWMTrack(event, eventCode, placementId, adType);
    }

    public void setAggr_channel_id(String v) { put("aggr_channel_id", v); }
    public void setAggr_appid(String v) { put("aggr_appid", v); }
    public void setAggr_placement_id(String v) { put("aggr_placement_id", v); }
    public void setPlacement_id(String v) { put("placement_id", v); }
    public void setHttp_code(String v) { put("http_code", v); }
}
