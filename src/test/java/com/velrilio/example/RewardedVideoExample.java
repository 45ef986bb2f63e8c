/*
 * Runs an end-to-end rewarded video flow under Robolectric. A local MediationServer serves a
 * one-element waterfall, and the SDK starts with its config URL pointed at that server. When the
 * config update listener fires, the controller loads the ad, and a successful load plays it at
 * once. Each listener prints its callback. A load failure, play error or close sets the closed
 * flag, which ends the loop that drives the main looper; that loop is capped at 30 seconds.
 */
package com.velrilio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.controller.AdController;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.MediationApp;
import com.velrilio.sdk.models.MediationChannel;
import com.velrilio.sdk.models.MediationElement;
import com.velrilio.sdk.models.StrategyWaterFall;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.reward.WMRewardInfo;
import com.velrilio.sdk.strategy.ConfigManager;
import com.velrilio.server.MediationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The library's example: an app starts the SDK, loads a rewarded video, plays it and prints each callback.
 * mvn -q -B test -Dtest=RewardedVideoExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoExample {

    /**
     * Written only from listener callbacks, which run when the test thread idles the main looper,
     * so one thread both sets and reads it.
     */
    private boolean closed;

    @Test
    public void loadAndPlayRewardedVideo() throws Exception {
        // The mediation backend (a local stand-in) serves one rewarded placement, filled by the CSJ (Pangle) adapter.
        MediationServer server = new MediationServer();
        // Package prefix shared by the adapter class and the init proxy class names below.
        String csj = "com.zalrodor.adnetworks.sdk.csjopenad.";
        // Element 1 points to app 1, and app 1 to channel 1. These ids link the element's
        // placementId option to the channel's adapter classes, and the strategy waterfall lists
        // element 1 as its only entry.
        server.register("rewarded-1", new Waterfall.Builder().strategy_id("strategy-1")
                .elements(List.of(new MediationElement.Builder().element_id(1).mediation_app_id(1).ecpm(10)
                        .options(Map.of("placementId", "csj-code")).build()))
                .strategy_waterfall(new StrategyWaterFall.Builder().element_ids(List.of(1)).build())
                .apps(List.of(new MediationApp.Builder().app_id(1).mediation_channel_id(1)
                        .options(Map.of("appId", "csj-app")).build()))
                .channels(List.of(new MediationChannel.Builder().channel_id(1).name("csj")
                        .ad_class(csj + "CSJADRewardVideoAdapter").ad_init_class(csj + "CSJAdapterProxy").build()))
                .rv_callback_url(server.url("/reward")).build());
        // Passes "10" to TTAdSdk, the same figure as the element's ecpm.
        TTAdSdk.setEcpm("10");

        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The placement id matches the key registered on the server above, so the load request is
        // served that waterfall.
        final WindMillAdRequest request = new WindMillAdRequest(2, "rewarded-1", "user-1", null);
        // A one-element array lets the anonymous listeners reach the controller, which is assigned
        // only after they are created.
        final AdController[] controller = new AdController[1];
        controller[0] = new AdController(request, new AdController.VideoLoadListener() {
            public void onVideoAdLoadSuccess(String placementId) {
                System.out.println("onVideoAdLoadSuccess " + placementId);
                // Plays as soon as the load succeeds, passing an empty options map.
                controller[0].playAd(activity, new HashMap<String, String>());
            }

            public void onVideoAdLoadFail(WindMillError error, String placementId) {
                System.out.println("onVideoAdLoadFail " + placementId + " " + error);
                // A failed load also ends the wait loop.
                closed = true;
            }
        }, new AdController.VideoPlayListener() {
            public void onVideoAdPlayStart(AdInfo info, boolean callbackSent) { System.out.println("onVideoAdPlayStart"); }
            public void onVideoAdPlayEnd(AdInfo info) { System.out.println("onVideoAdPlayEnd"); }
            public void onVideoAdClicked(AdInfo info) { System.out.println("onVideoAdClicked"); }

            public void onVideoAdReward(AdInfo info, WMRewardInfo rewardInfo) {
                System.out.println("onVideoAdReward user " + rewardInfo.getUserId() + ", load " + rewardInfo.getLoadId());
            }

            public void onVideoAdClosed(AdInfo info) {
                System.out.println("onVideoAdClosed");
                closed = true;
            }

            public void onVideoAdPlayError(WindMillError error, String placementId) {
                System.out.println("onVideoAdPlayError " + placementId + " " + error);
                closed = true;
            }
        });

        // Start the SDK against the stand-in backend; load once its config is in force.
        ConfigManager.setOverrideConfigUrl(server.configUrl());
        // Started after the override is set, so the first config fetch goes to the local server.
        WindMillAd.sharedAds().startWithAppId(activity, "example-app");
        // Registered right after start and before the loop below first idles the main looper.
        ConfigManager.getInstance().setUpdateListener(new ConfigManager.ConfigUpdateListener() {
            public void onConfigUpdated() {
                // Cleared on the first call, so a later config update does not load the ad a
                // second time.
                ConfigManager.getInstance().setUpdateListener(null);
                System.out.println("SDK started");
                controller[0].loadAd(request, false);
            }
        });

        // The app's main thread: run it until the ad is closed.
        long end = System.currentTimeMillis() + 30000;
        // Stops when closed is set or after 30 seconds, whichever comes first; nothing is
        // asserted, so a timeout still ends the test without failing it.
        while (!closed && System.currentTimeMillis() < end) {
            // Robolectric runs work posted to the main looper only when it is idled, so SDK
            // callbacks fire here on the test thread.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background work such as network calls time to post its
            // results.
            Thread.sleep(10);
        }
        // Stops the server once the loop ends, whether the ad closed or time ran out.
        server.stop();
    }
}
