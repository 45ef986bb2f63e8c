/*
 * Drives AdController through loading and playing rewarded videos and interstitials against the
 * test MediationServer. Each listener callback is appended to events as a short tag, so a test can
 * assert the exact order of callbacks. placement registers a one-element waterfall and stores the
 * request that load then sends, so placement must come before load. Two app-supplied adapters are
 * named in the waterfall by class name: one covers an ad that cannot show or never loads, the
 * other a video whose reward is not earned. Reward posts and strategy requests are checked by
 * reading what the server received.
 */
package com.velrilio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.velrilio.sdk.base.WMAdConnector;
import com.velrilio.sdk.controller.AdController;
import com.velrilio.sdk.controller.PrivacyConfig;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.reward.WMRewardInfo;
import com.velrilio.server.MediationServer;
import com.zalrodor.adnetworks.sdk.baseadadapter.BaseAdRewardVideoAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {

    /**
     * Adapter class name handed to the waterfall for the CSJ rewarded video network.
     */
    static final String RV = Fixtures.CSJ + "CSJADRewardVideoAdapter";
    /**
     * Both listeners write to this list, and tests compare the whole list, so order and repeats
     * count.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Written by placement and read by load, so load always sends the request of the most recent
     * placement call; loadErrorsReachTheListener also passes it straight to loadAd.
     */
    WindMillAdRequest request;

    /** An adapter handed in by the app: never answers for code id "silent", else loads at once; it cannot show. */
    public static class NoShowAdapter extends BaseAdRewardVideoAdapter {
        /**
         * Static and volatile because it is set on whichever thread runs requestAd and polled by
         * the test thread in Fixtures.await. It also outlives each test, so the timeout test
         * clears it first.
         */
        static volatile boolean requested;

        @Override
        public void requestAd(int deviceH, int deviceW, String requestID) {
            super.requestAd(deviceH, deviceW, requestID);
            requested = true;
            // For code id "silent" neither a load nor a failure is reported, so only the
            // controller's load timeout can end the load.
            if (!"silent".equals(getPosID())) {
                onSDKADLoad(10);
            }
        }

        @Override
        public void showAd(FrameLayout.LayoutParams params) {
            // playErrorsReachTheListener expects this throw to reach the listener as
            // ERROR_AD_PLAY.
            throw new IllegalStateException("cannot show");
        }
    }

    /** An adapter handed in by the app whose user skips the video: the reward is not earned, then it closes. */
    public static class SkippedAdapter extends BaseAdRewardVideoAdapter {
        @Override
        public void requestAd(int deviceH, int deviceW, String requestID) {
            super.requestAd(deviceH, deviceW, requestID);
            onSDKADLoad(10);
        }

        @Override
        public void showAd(FrameLayout.LayoutParams params) {
            // Posting to the main looper lets showAd return before the reward and close arrive,
            // which gives the order start, unearned, close. The false reward flag reaches the
            // listener as a reward info whose isReward is false.
            new Handler(Looper.getMainLooper()).post(() -> {
                ((WMAdConnector) getAdConnector()).adapterDidRewardAd(this, getAdStrategy(), false);
                closeAd();
            });
        }
    }

    AdController controller(WindMillAdRequest request) {
        return new AdController(request, new AdController.VideoLoadListener() {
            public void onVideoAdLoadSuccess(String placementId) { events.add("load"); }
            public void onVideoAdLoadFail(WindMillError error, String placementId) { events.add("fail:" + error.name()); }
        }, new AdController.VideoPlayListener() {
            public void onVideoAdPlayStart(AdInfo info, boolean callbackSent) { events.add("start"); }
            public void onVideoAdPlayEnd(AdInfo info) { events.add("end"); }
            public void onVideoAdClosed(AdInfo info) { events.add("close"); }
            public void onVideoAdClicked(AdInfo info) { events.add("click"); }
            // isReward alone decides between the "reward" and "unearned" tags.
            public void onVideoAdReward(AdInfo info, WMRewardInfo rewardInfo) { events.add(rewardInfo.isReward() ? "reward" : "unearned"); }
            public void onVideoAdPlayError(WindMillError error, String placementId) { events.add("playError:" + error.name()); }
        });
    }

    /** Registers a one-element waterfall for the placement; returns a controller for its request (not loading). */
    AdController placement(int adType, String placementId, String adClass, String codeId) throws Exception {
        // The 60 s channel timeout keeps the adapter's own timeout out of the way. rv_callback_url
        // sends reward posts to the server's /reward path, which the rewarded test reads back.
        Fixtures.server().register(placementId, Fixtures.waterfall(adClass, 0, 1, Fixtures.element(11, codeId, 10)
                .single_channel_timeout(60L)).rv_callback_url(Fixtures.server().url("/reward")).build());
        // Set again for every placement because adsWithoutAnEcpmLoadAndPlay clears it; TTAdNative
        // reads it when each load starts.
        TTAdSdk.setEcpm("10");
        // Ad type 2 is used for rewarded placements and 4 for interstitials; the reward post must
        // carry "user-7".
        request = new WindMillAdRequest(adType, placementId, "user-7", null);
        return controller(request);
    }

    void load(AdController controller) throws Exception {
        // Counting from the current size makes load return on the first new callback, success or
        // failure, so the error tests can use it too.
        int before = events.size();
        controller.loadAd(request, false);
        Fixtures.await(() -> events.size() > before);
    }

    @Test
    public void loadsPlaysRewardsAndCloses() throws Exception {
        Activity activity = Fixtures.start();
        AdController controller = placement(2, "rv-1", RV, "code-rv");
        load(controller);
        controller.playAd(activity, new HashMap<>());
        Fixtures.await(() -> events.contains("close"));
        // The list must match exactly, so any click, end or repeated callback would fail the test.
        assertEquals(List.of("load", "start", "reward", "close"), events);
        MediationServer server = Fixtures.server();
        // The reward post is sent asynchronously, so it is awaited; its body must name both the
        // user id and the placement id.
        Fixtures.await(() -> server.received("/reward").size() > 0);
        String reward = server.received("/reward").get(0).text();
        assertTrue(reward, reward.contains("user-7") && reward.contains("rv-1"));
    }

    @Test
    public void skippedVideoIsNeitherRewardedNorPostedToTheRewardCallback() throws Exception {
        Activity activity = Fixtures.start();
        AdController controller = placement(2, "video-skip", SkippedAdapter.class.getName(), "code-skip");
        load(controller);
        controller.playAd(activity, new HashMap<>());
        Fixtures.await(() -> events.contains("close"));
        // Gives a late reward callback or post time to arrive before the negative assertions run.
        Thread.sleep(300);
        assertEquals(List.of("load", "start", "unearned", "close"), events);
        // The server is shared, so posts from other tests may be present; only one naming this
        // placement fails the test.
        for (MediationServer.Hit hit : Fixtures.server().received("/reward")) {
            assertTrue(hit.text(), !hit.text().contains("video-skip"));
        }
    }

    @Test
    public void adsWithoutAnEcpmLoadAndPlay() throws Exception {
        Activity activity = Fixtures.start();
        Fixtures.quietly(() -> {
            AdController rewarded = placement(2, "video-noecpm", RV, "code-rv");
            // Cleared after placement, which sets "10"; the interstitial below is cleared the same
            // way.
            TTAdSdk.setEcpm(null);
            load(rewarded);
            rewarded.playAd(activity, new HashMap<>());
            Fixtures.await(() -> events.contains("close"));
            AdController interstitial = placement(4, "is-noecpm", Fixtures.CSJ + "CSJADInterstitialAdapter", "code-is");
            TTAdSdk.setEcpm(null);
            load(interstitial);
            interstitial.playAd(activity, new HashMap<>());
            // Seven tags in all: the four from the rewarded flow, then load, start and close from
            // the interstitial, which sends no reward.
            Fixtures.await(() -> events.size() == 7);
        });
        assertEquals(List.of("load", "start", "reward", "close", "load", "start", "close"), events);
    }

    @Test
    public void interstitialLoadsShowsAndCloses() throws Exception {
        Activity activity = Fixtures.start();
        AdController controller = placement(4, "video-is", Fixtures.CSJ + "CSJADInterstitialAdapter", "code-is");
        load(controller);
        controller.playAd(activity, new HashMap<>());
        Fixtures.await(() -> events.contains("close"));
        assertEquals(List.of("load", "start", "close"), events);
    }

    @Test
    public void secondLoadReusesTheReadyAd() throws Exception {
        Fixtures.start();
        AdController controller = placement(2, "video-reuse", RV, "code-rv");
        load(controller);
        // Strategy requests for this placement after the first load; the second load must not add
        // one.
        long requests = strategyRequests("video-reuse");
        load(controller);
        // The sleep and idle give a second strategy request or a stray callback time to appear
        // before the counts are compared.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("load", "load"), events);
        assertEquals(requests, strategyRequests("video-reuse"));
    }

    @Test
    public void loadErrorsReachTheListener() throws Exception {
        Fixtures.start();
        // An empty placement id fails with ERROR_PLACEMENT_ID_IS_EMPTY.
        load(placement(2, "", RV, "code-rv"));
        // PrivacyConfig is a singleton, so the denial is undone in finally to keep later loads
        // from failing.
        PrivacyConfig.getInstance().setGdprConsent(PrivacyConfig.GDPR_DENIED);
        try {
            load(placement(2, "video-gdpr", RV, "code-rv"));
        } finally {
            PrivacyConfig.getInstance().setGdprConsent(PrivacyConfig.GDPR_UNKNOWN);
        }
        AdController busy = placement(2, "video-busy", RV, "code-rv");
        // This first loadAd is still running when load calls loadAd again. The second call
        // therefore gets ERROR_AD_LOAD_FAIL_LOADING, and the first call's success arrives
        // afterwards.
        busy.loadAd(request, false);
        load(busy);
        assertEquals(List.of("fail:ERROR_PLACEMENT_ID_IS_EMPTY", "fail:ERROR_GDPR_DENIED", "fail:ERROR_AD_LOAD_FAIL_LOADING"), events);
        Fixtures.await(() -> events.contains("load"));

        events.clear();
        NoShowAdapter.requested = false;
        // Code id "silent" keeps NoShowAdapter from answering.
        placement(2, "video-timeout", NoShowAdapter.class.getName(), "silent").loadAd(request, false);
        // Waits until the adapter has been asked, so the load timer is running before the clock
        // moves.
        Fixtures.await(() -> NoShowAdapter.requested);
        // Moves the paused main looper clock 46 s ahead, so the controller's load timeout fires
        // while the 60 s channel timeout has not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertEquals(List.of("fail:ERROR_LOAD_AD_TIME_OUT"), events);
    }

    @Test
    public void playErrorsReachTheListener() throws Exception {
        Activity activity = Fixtures.start();
        AdController controller = placement(2, "video-noshow", NoShowAdapter.class.getName(), "code-noshow");
        // Playing before any load gives ERROR_AD_NOT_READY; idling delivers that error before load
        // adds its tag.
        controller.playAd(activity, new HashMap<>());
        shadowOf(Looper.getMainLooper()).idle();
        load(controller);
        // The ad is now ready, so NoShowAdapter.showAd runs and throws.
        controller.playAd(activity, new HashMap<>());
        Fixtures.await(() -> events.size() > 2);
        assertEquals(List.of("playError:ERROR_AD_NOT_READY", "load", "playError:ERROR_AD_PLAY"), events);
    }

    /**
     * Counts /strategy hits whose first slot names this placement; a request that fails to decode
     * throws out of this method.
     */
    long strategyRequests(String placementId) throws Exception {
        long count = 0;
        for (MediationServer.Hit hit : Fixtures.server().received("/strategy")) {
            if (hit.waterfallRequest().bidRequest.slots.get(0).adslot_id.equals(placementId)) {
                count++;
            }
        }
        return count;
    }
}
