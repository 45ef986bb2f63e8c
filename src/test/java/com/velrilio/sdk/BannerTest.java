/*
 * Robolectric tests that drive AdLoadController through a one-element banner waterfall whose
 * adapter is defined here, recording each listener and visibility callback as a string in events
 * and each delivered view in views. load() registers the waterfall with the shared fixture server,
 * resets the adapter's static load counter, builds the controller and waits for the first
 * callback. Each test then checks the recorded order, may advance the main looper's clock to
 * exercise auto-refresh, and destroys the controller. The adapter's outcome depends on the
 * strategy's platform id, which is the element's code id.
 */
package com.velrilio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.controller.AdLoadController;
import com.velrilio.sdk.custom.CustomAdapter;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.MediationApp;
import com.velrilio.sdk.models.MediationChannel;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.strategy.AdStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    /** The app's own banner network: an intermediate class, the adapter, and its proxy. */
    public abstract static class FeedBaseBannerAdapter extends CustomAdapter {
    }

    public static class FeedBannerAdapter extends FeedBaseBannerAdapter {
        /**
         * Static, so it counts loads across every adapter instance the controller creates,
         * refreshes included. It outlives a single test, so load() zeroes it.
         */
        static int loads;

        @Override
        public void loadInnerAd(Activity activity, ViewGroup container, WindMillAdRequest request, AdStrategy strategy, boolean isBidding) {
            super.loadInnerAd(activity, container, request, strategy, isBidding);
            loads++;
            // && binds tighter than ||, so "fail" fails every load, and "flaky" fails only from
            // the second load on. With "flaky", load 1 succeeds and the first refresh (load 2)
            // fails.
            if ("fail".equals(strategy.getPlatformId()) || "flaky".equals(strategy.getPlatformId()) && loads > 1) {
                callLoadFail(new WMAdapterError(40001, "no banner"));
            } else {
                // Any other code id succeeds with a fresh View and the price "10".
                callLoadSuccess(new View(activity), "10");
            }
        }
    }

    /**
     * Named as channel 70's ad_init_class; it adds nothing to its parent.
     */
    public static class FeedBannerProxy extends WMCustomAdapterProxy {
    }

    final List<String> events = new ArrayList<>();
    final List<View> views = new ArrayList<>();
    /**
     * Read through isCanRefresh() each time the controller asks, so a test can hold back refresh
     * by setting it false before load().
     */
    boolean canRefresh = true;

    AdLoadController load(String placementId, String codeId, int refreshSeconds) throws Exception {
        Activity activity = Fixtures.start();
        // Type 0, group size 1, one element (id 71, eCPM 10). The calls chained below replace the
        // fixture's CSJ app and channel with app 1 on channel 70, which names this file's adapter
        // and proxy.
        Waterfall.Builder waterfall = Fixtures.waterfall(FeedBannerAdapter.class.getName(), 0, 1, Fixtures.element(71, codeId, 10))
                .apps(List.of(new MediationApp.Builder().app_id(1).mediation_channel_id(70).build()))
                .channels(List.of(new MediationChannel.Builder().channel_id(70).name("feeds")
                        .ad_class(FeedBannerAdapter.class.getName()).ad_init_class(FeedBannerProxy.class.getName()).build()));
        // Rebuilds the strategy waterfall from its current value so the element ids and type
        // survive while refresh_interval is set; tests that must not refresh pass 0.
        waterfall.strategy_waterfall(waterfall.strategy_waterfall.newBuilder().refresh_interval(refreshSeconds).build()).time_type(0);
        Fixtures.server().register(placementId, waterfall.build());
        // Must happen before the load starts, or a previous test's count would leak into the
        // assertions.
        FeedBannerAdapter.loads = 0;
        WindMillAdRequest request = new WindMillAdRequest(7, placementId, "user-7", null);
        AdLoadController controller = new AdLoadController(activity, request, new AdLoadController.AdListener() {
            public void onAdLoadSuccess(View bannerView, String id) { events.add("load"); views.add(bannerView); }
            public void onAdLoadError(WindMillError error, String id) { events.add("error:" + error.name()); }
            public void onAdShown(AdInfo adInfo) { events.add("shown"); }
            public void onAdClicked(AdInfo adInfo) { events.add("click"); }
            public void onAdClosed(AdInfo adInfo) { events.add("close"); }
            public void onAdAutoRefreshed(AdInfo adInfo, View view) { events.add("refreshed"); views.add(view); }
            public void onAdAutoRefreshFail(WindMillError error, String id) { events.add("refreshFail"); }
        }, new AdLoadController.VisibilityCallback() {
            public void checkVisibleStart() { events.add("visible"); }
            public boolean isCanRefresh() { return canRefresh; }
        });
        // The load is started through handleFilterResult, and its outcome arrives on the listeners
        // above.
        controller.handleFilterResult(request);
        // Returns once any callback is recorded: "load" on success, "error:<name>" on failure.
        Fixtures.await(() -> events.size() > 0);
        return controller;
    }

    @Test
    public void bannerPlacementAnswersTheAdaptersView() throws Exception {
        AdLoadController controller = load("feeds-banner-1", "code-banner", 0);
        assertEquals(List.of("load", "visible"), events);
        // The delivered view carries the AdStrategy it was loaded for as its tag, with the code id
        // as platform id.
        assertTrue(views.get(0).getTag() instanceof AdStrategy);
        assertEquals("code-banner", ((AdStrategy) views.get(0).getTag()).getPlatformId());
        assertTrue(controller.isReady());
        controller.destroyAd(true);
    }

    @Test
    public void refreshesAfterThirtySecondsOfClock() throws Exception {
        AdLoadController controller = load("feeds-banner-2", "code-banner", 30);
        assertEquals(1, FeedBannerAdapter.loads);
        // With a 30 s interval, 29 s of clock leaves the count at 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(1, FeedBannerAdapter.loads);
        // The 30th second is the one that triggers the second load, which is reported as
        // "refreshed" with a second view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Fixtures.await(() -> events.contains("refreshed"));
        assertEquals(2, FeedBannerAdapter.loads);
        assertTrue(views.get(1).getTag() instanceof AdStrategy);
        controller.destroyAd(true);
    }

    @Test
    public void hiddenBannerRefreshesWhenVisibleAndAFailedRefreshIsReported() throws Exception {
        // Set before load() so the controller already sees the banner as not refreshable when the
        // first interval elapses.
        canRefresh = false;
        AdLoadController controller = load("feeds-banner-4", "flaky", 30);
        // 31 s passes the 30 s interval, yet the count stays at 1 because isCanRefresh() returns
        // false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, FeedBannerAdapter.loads);
        // Becoming visible lets the held-back refresh run. It is the second "flaky" load, so it
        // fails.
        controller.onVisibilityChanged(true, views.get(0));
        Fixtures.await(() -> events.contains("refreshFail"));
        // The failed refresh is reported only through onAdAutoRefreshFail: no second "load" and no
        // "error".
        assertEquals(List.of("load", "visible", "refreshFail"), events);
        controller.destroyAd(true);
    }

    @Test
    public void failingAdapterGivesOneLoadError() throws Exception {
        AdLoadController controller = load("feeds-banner-3", "fail", 0);
        // With refresh_interval 0, a minute of clock brings no retry or refresh, so the count
        // stays 1 and the error is heard once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(List.of("error:ERROR_AD_NO_FILL"), events);
        assertEquals(1, FeedBannerAdapter.loads);
        controller.destroyAd(true);
    }
}
