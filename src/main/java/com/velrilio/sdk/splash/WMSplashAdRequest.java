/*
 * Splash-ad request that fixes the ad type to 1 and asks for a single ad through the four-argument
 * parent constructor. It adds an optional app title, an app description and an auto-hide switch.
 */
package com.velrilio.sdk.splash;

import com.velrilio.sdk.WindMillAdRequest;

import java.util.Map;

/**
 * 开屏广告请求（adType 1），可带应用标题和描述用于品牌区
 */
public class WMSplashAdRequest extends WindMillAdRequest {

    private final String appTitle;
    private final String appDesc;
    private final boolean disableAutoHideAd;

    public WMSplashAdRequest(String placementId, String userId, Map<String, Object> options) {
        // The short form leaves the title and description null and keeps auto-hide on, since
        // disableAutoHideAd is false.
        this(placementId, userId, options, null, null, false);
    }

    public WMSplashAdRequest(String placementId, String userId, Map<String, Object> options,
                             String appTitle, String appDesc, boolean disableAutoHideAd) {
        super(1, placementId, userId, options);
        this.appTitle = appTitle;
        this.appDesc = appDesc;
        this.disableAutoHideAd = disableAutoHideAd;
    }

    public boolean isDisableAutoHideAd() {
        return disableAutoHideAd;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public String getAppDesc() {
        return appDesc;
    }
}
