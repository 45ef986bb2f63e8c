/*
 * Builds a tracking entity, fills shared fields from the app, request and strategy, and lets the
 * caller add more through ExtraFiller before committing it. Plain events become a PointEntityWind
 * with category "wind". Errors become a PointEntityWMError that carries the SDK code, the network
 * code and the message. Every report goes through commit, which logs any failure instead of
 * throwing to the caller.
 */
package com.velrilio.sdk.utils;

import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.point.PointEntityWMError;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.strategy.AdStrategy;

/**
 * 打点上报：生成实体、填充公共字段、交给调用方补充后提交
 */
public class PointReporter {

    /**
     * Receives the entity typed as Object, so an implementation casts it before adding its own
     * keys.
     */
    public interface ExtraFiller {
        void onAddExtra(Object entity);
    }

    public static void report(String event, WindMillAdRequest request, ExtraFiller filler) {
        // Same as the strategy overload, with no channel fields added.
        report(event, request, null, filler);
    }

    public static void report(String event, WindMillAdRequest request, AdStrategy strategy, ExtraFiller filler) {
        commit(new PointEntityWind("wind", event), request, strategy, filler);
    }

    public static void report(String category, String stage, WindMillAdRequest request, AdStrategy strategy,
                              int errorCode, String adnErrorCode, String message, ExtraFiller filler) {
        PointEntityWMError entity = PointEntityWMError.WindError(category, stage, errorCode, message);
        // The ad network's own error code is stored next to the SDK error code.
        entity.put("adn_error_code", adnErrorCode);
        commit(entity, request, strategy, filler);
    }

    private static void commit(PointEntityWind entity, WindMillAdRequest request, AdStrategy strategy, ExtraFiller filler) {
        try {
            entity.put("app_id", WindMillAd.sharedAds().getAppId());
            // Request and strategy fields are skipped when either is null, so every report still
            // carries app_id.
            if (request != null) {
                entity.put("placement_id", request.getPlacementId());
                entity.put("ad_type", String.valueOf(request.getAdType()));
                entity.put("load_id", request.getLoadId());
                entity.put("user_id", request.getUserId());
            }
            if (strategy != null) {
                entity.put("channel_id", String.valueOf(strategy.getChannelId()));
                entity.put("adn_name", strategy.getName());
                entity.put("adn_placement_id", strategy.getPlatformId());
            }
            // The filler runs after all common fields are set and immediately before commit.
            if (filler != null) {
                filler.onAddExtra(entity);
            }
            entity.commit();
        } catch (Throwable t) {
            WMLogUtil.e("point report error: " + t.getMessage());
        }
    }
}
