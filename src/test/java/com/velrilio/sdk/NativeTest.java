/*
 * Tests of NativeAdLoader against a native adapter defined here. The adapter answers
 * request.getAdCount() FeedAd objects, or none when the code id is "empty", each priced "10".
 * load() registers a one-element waterfall on channel 50, which names this adapter and proxy, then
 * builds a loader whose listener records "load", "fail:<name>" and "firstPlay", collects the
 * delivered ads and waits for the first event. FeedAd.play() goes back through its adapter to the
 * connector's adapterDidStartPlayingAd, which is how the test produces play notifications.
 */
package com.velrilio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.velrilio.sdk.base.WMAdNativeConnector;
import com.velrilio.sdk.controller.NativeAdLoader;
import com.velrilio.sdk.custom.CustomAdapter;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;
import com.velrilio.sdk.models.MediationApp;
import com.velrilio.sdk.models.MediationChannel;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.strategy.AdStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeTest {

    /** The app's own native network: an intermediate class, the adapter, its ads, and its proxy. */
    public abstract static class FeedBaseNativeAdapter extends CustomAdapter {
    }

    public static class FeedNativeAdapter extends FeedBaseNativeAdapter {
        @Override
        public void loadInnerAd(Activity activity, ViewGroup container, WindMillAdRequest request, AdStrategy strategy, boolean isBidding) {
            super.loadInnerAd(activity, container, request, strategy, isBidding);
            List<WMNativeAdData> ads = new ArrayList<>();
            // The loop runs getAdCount() times, or not at all for "empty"; an ad count of 0 also
            // yields an empty list.
            for (int i = 0; i < request.getAdCount() && !"empty".equals(strategy.getPlatformId()); i++) {
                ads.add(new FeedAd(this));
            }
            // Success is called even with an empty list; the test expects the loader to turn that
            // into a no-fill failure.
            callLoadSuccess(ads, "10");
        }

        /**
         * Passes the ad's hash code as its id, so each FeedAd is reported under its own id.
         */
        void played(FeedAd ad) {
            ((WMAdNativeConnector) getAdConnector()).adapterDidStartPlayingAd(this, getAdStrategy(), String.valueOf(ad.hashCode()));
        }
    }

    public static class FeedAd implements WMNativeAdData {
        /**
         * Kept so play() can report through the adapter that loaded the ad.
         */
        private final FeedNativeAdapter adapter;

        FeedAd(FeedNativeAdapter adapter) {
            this.adapter = adapter;
        }

        public void play() {
            adapter.played(this);
        }
    }

    /**
     * Named as channel 50's ad_init_class; it adds nothing to its parent.
     */
    public static class FeedNativeProxy extends WMCustomAdapterProxy {
    }

    final List<String> events = new ArrayList<>();
    final List<WMNativeAdData> loaded = new ArrayList<>();

    NativeAdLoader load(String placementId, String codeId, int adCount) throws Exception {
        Activity activity = Fixtures.start();
        Fixtures.server().register(placementId, Fixtures.waterfall(FeedNativeAdapter.class.getName(), 0, 1, Fixtures.element(51, codeId, 10))
                .apps(List.of(new MediationApp.Builder().app_id(1).mediation_channel_id(50).build()))
                .channels(List.of(new MediationChannel.Builder().channel_id(50).name("feeds")
                        .ad_class(FeedNativeAdapter.class.getName()).ad_init_class(FeedNativeProxy.class.getName()).build()))
                .build());
        // The second argument is the ad count, which the adapter reads through getAdCount().
        WindMillAdRequest request = new WindMillAdRequest(5, adCount, placementId, "user-5", null);
        NativeAdLoader loader = new NativeAdLoader(activity, request, new NativeAdLoader.NativeAdListener() {
            public void onVideoAdLoadSuccess(List<WMNativeAdData> ads, String id) { events.add("load"); loaded.addAll(ads); }
            public void onVideoAdLoadFail(WindMillError error, String id) { events.add("fail:" + error.name()); }
            public void onNativeAdFirstPlay() { events.add("firstPlay"); }
        });
        loader.loadAd(request, false);
        Fixtures.await(() -> events.size() > 0);
        return loader;
    }

    @Test
    public void loadsTheAdaptersTwoAdsAndHearsTheFirstPlayOnce() throws Exception {
        NativeAdLoader loader = load("feeds-native-1", "code-native", 2);
        // Two ads come back in a single "load" event.
        assertEquals(List.of("load"), events);
        assertEquals(2, loaded.size());
        assertTrue(loaded.get(0) instanceof FeedAd);
        assertTrue(loader.isReady());
        ((FeedAd) loaded.get(0)).play();
        ((FeedAd) loaded.get(0)).play();
        ((FeedAd) loaded.get(1)).play();
        // Ad 0 is played twice and ad 1 once; after idling, only one "firstPlay" is expected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("load", "firstPlay"), events);
        loader.destroy(true);
    }

    @Test
    public void refusesAnAdCountOfZeroAndAnEmptyAnswer() throws Exception {
        NativeAdLoader zero = load("feeds-native-2", "code-native", 0);
        // An ad count of 0 is refused with ERROR_AD_COUNT_IS_EMPTY.
        assertEquals(List.of("fail:ERROR_AD_COUNT_IS_EMPTY"), events);
        events.clear();
        NativeAdLoader empty = load("feeds-native-3", "empty", 2);
        // The empty success list from the "empty" code id is reported as ERROR_AD_NO_FILL, and the
        // loader is not ready.
        assertEquals(List.of("fail:ERROR_AD_NO_FILL"), events);
        assertFalse(empty.isReady());
        zero.destroy(true);
        empty.destroy(true);
    }
}
