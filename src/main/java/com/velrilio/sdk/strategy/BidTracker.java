/*
 * Sends a win or lose notice to a URL returned by server-side bidding. Macros are filled with the
 * event and, when a strategy is given, its channel id, channel placement id and eCPM, and the
 * tracker is then handed to TrackManager.
 */
package com.velrilio.sdk.strategy;

import android.text.TextUtils;

import com.czhj.sdk.common.track.AdTracker;
import com.czhj.sdk.common.track.BaseMacroCommon;
import com.czhj.sdk.common.track.TrackManager;
import com.czhj.volley.NetworkResponse;
import com.czhj.volley.VolleyError;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.base.WMLogUtil;

/**
 * 服务端竞价结果（win/lose）通知
 */
public class BidTracker {

    /**
     * @param url   竞价返回的win或lose地址
     * @param event "win" 或 "lose"
     */
    public static void trackBid(String url, String event, AdStrategy strategy, WindMillAdRequest request) {
        // Without a URL there is nothing to notify, and the call returns silently.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            // The load id comes from the request when one is given, otherwise it is null.
            AdTracker tracker = new AdTracker(AdTracker.MessageType.TOBID_TRACKING_URL, url, event, request != null ? request.getLoadId() : null);
            tracker.setRetryNum(1);

            BaseMacroCommon baseMacroCommon = new BaseMacroCommon();
            baseMacroCommon.addMarcoKey("_EVENT_", event);
            // Without a strategy only the event macro is set.
            if (strategy != null) {
                baseMacroCommon.addMarcoKey("_THIRDCHANNEL_", String.valueOf(strategy.getChannelId()));
                baseMacroCommon.addMarcoKey("_AGGRPLACEMENTID_", strategy.getPlatformId());
                baseMacroCommon.addMarcoKey("_ECPM_", strategy.getEcpm());
            }

            // Both callbacks only log, so the outcome never reaches the caller.
            TrackManager.sendTracking(tracker, baseMacroCommon, true, true, new TrackManager.Listener() {
                @Override
                public void onSuccess(AdTracker tracker, NetworkResponse response) {
                    WMLogUtil.d(WMLogUtil.TAG, "------------trackBid------------onSuccess------------" + tracker.getEvent());
                }

                @Override
                public void onErrorResponse(AdTracker tracker, VolleyError error) {
                    WMLogUtil.d(WMLogUtil.TAG, "------------trackBid------------onErrorResponse------------" + tracker.getEvent());
                }
            });
        } catch (Throwable e) {
            // Any failure while building or sending is logged here, so a bid notice never throws
            // into the caller.
            WMLogUtil.e("trackBid error: " + e.getMessage());
        }
    }
}
