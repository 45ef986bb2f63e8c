/*
 * Drives SplashAdController through loading and showing CSJ splash ads against the test server,
 * recording each listener callback as a tag in events. When the ad presents, the listener searches
 * expected for the ad's view, a plain View, and records "present" only if the view is there. It
 * then collects the visible texts under the view's grandparent into texts, so every test must set
 * expected before loading. The tests cover showing in a container, showing in the window with a
 * title and description, loading first and showing later, and three load failures.
 */
package com.velrilio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.velrilio.sdk.controller.SplashAdController;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.splash.IWMSplashEyeAd;
import com.velrilio.sdk.splash.WMSplashAdRequest;
import com.zalrodor.adnetworks.sdk.baseadadapter.BaseAdSplashAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * Callback tags in order; tests compare the whole list.
     */
    final List<String> events = new ArrayList<>();
    /**
     * The text of every shown TextView under the ad's grandparent, filled when the ad presents.
     */
    final List<String> texts = new ArrayList<>();
    /** Where the CSJ splash view is expected when the ad presents. */
    ViewGroup expected;

    /**
     * Each placement gets a one-element CSJ waterfall whose code id is "code-" plus the placement
     * id; this is how the failure test targets "code-splash-fail".
     */
    SplashAdController controller(Activity activity, String placementId, String title, String desc) throws Exception {
        Fixtures.server().register(placementId, Fixtures.waterfall(Fixtures.CSJ + "CSJADSplashAdapter", 0, 1,
                Fixtures.element(71, "code-" + placementId, 10)).build());
        TTAdSdk.setEcpm("10");
        WMSplashAdRequest request = new WMSplashAdRequest(placementId, "user-1", null, title, desc, false);
        return new SplashAdController(activity, request, new SplashAdController.SplashAdListener() {
            public void onSplashAdSuccessLoad(String id) { events.add("load"); }
            public void onSplashAdFailToLoad(WindMillError error, String id) { events.add("fail:" + error.name()); }
            public void onSplashAdSuccessPresent(AdInfo info) {
                // expected is read when the ad presents, not when the controller is built, so
                // tests assign it after controller and before loading. When the view is not found,
                // collectTexts gets null and adds nothing, since null is neither a TextView nor a
                // ViewGroup.
                View ad = adView(expected);
                events.add(ad != null ? "present" : "present elsewhere");
                // the texts beside the ad: the brand strip under the same root
                collectTexts(ad == null ? null : (View) ad.getParent().getParent());
            }
            public void onSplashClosed(AdInfo info, IWMSplashEyeAd eyeAd) { events.add("close"); }
            public void onSplashAdClicked(AdInfo info) { events.add("click"); }
        });
    }

    /** The CSJ stand-in's splash view is a plain View. */
    static View adView(View view) {
        // The match is on the exact class, so subclasses such as TextView or FrameLayout never
        // count. The search is depth-first and returns the first plain View found.
        if (view != null && view.getClass() == View.class) {
            return view;
        }
        // The instanceof test in the loop condition lets leaf views fall through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = adView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    void collectTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, or when the view is
        // detached, so hidden brand texts are left out.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * requestAd only sets asked and never reports a load or failure, so only the controller's load
     * timeout ends the load; showAd does nothing.
     */
    public static class SilentSplashAdapter extends BaseAdSplashAdapter {
        /**
         * Volatile because requestAd may run off the test thread that polls it.
         */
        static volatile boolean asked;

        @Override
        public void requestAd(int deviceH, int deviceW, String requestID) {
            asked = true;
        }

        @Override
        public void showAd(FrameLayout.LayoutParams params) {
        }
    }

    /**
     * Attached under the content view so that an ad placed inside is laid out and shown.
     */
    FrameLayout container(Activity activity) {
        FrameLayout container = new FrameLayout(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(container);
        return container;
    }

    @Test
    public void loadsShowsInTheContainerAndCloses() throws Exception {
        Activity activity = Fixtures.start();
        SplashAdController controller = controller(activity, "splash-1", null, null);
        expected = container(activity);
        controller.loadAd(expected);
        Fixtures.await(() -> events.contains("close"));
        assertEquals(List.of("load", "present", "close"), events);
        // After close, the ad view is no longer in the container.
        assertEquals(null, adView(expected));
    }

    @Test
    public void loadsAndShowsWithoutAnEcpm() throws Exception {
        Activity activity = Fixtures.start();
        SplashAdController controller = controller(activity, "splash-noecpm", null, null);
        // Cleared after controller, which sets "10".
        TTAdSdk.setEcpm(null);
        expected = container(activity);
        Fixtures.quietly(() -> {
            controller.loadAd(expected);
            Fixtures.await(() -> events.contains("close"));
        });
        assertEquals(List.of("load", "present", "close"), events);
    }

    @Test
    public void showsAboveTheBrandStripWithTitleAndDescription() throws Exception {
        Activity activity = Fixtures.start();
        SplashAdController controller = controller(activity, "splash-brand", "My App", "Fun for all");
        // loadAd(null) passes no container, so the search starts at the decor view and covers the
        // whole window.
        expected = (ViewGroup) activity.getWindow().getDecorView();
        controller.loadAd(null);
        Fixtures.await(() -> events.contains("close"));
        assertEquals(List.of("load", "present", "close"), events);
        // Both the title and the description must be on screen beside the ad.
        assertTrue(texts.toString(), texts.containsAll(List.of("My App", "Fun for all")));
    }

    @Test
    public void loadsOnlyThenShowsInASecondContainer() throws Exception {
        Activity activity = Fixtures.start();
        SplashAdController controller = controller(activity, "splash-only", null, null);
        expected = container(activity);
        // resetFilterCounter loads without showing: only a "load" tag follows.
        controller.resetFilterCounter();
        Fixtures.await(() -> events.contains("load"));
        // a still-valid ready ad answers at once, without a new strategy request
        int strategyHits = Fixtures.server().received("/strategy").size();
        controller.resetFilterCounter();
        Fixtures.await(() -> events.size() == 2);
        assertEquals(strategyHits, Fixtures.server().received("/strategy").size());
        // Neither load has put the ad anywhere in the window.
        assertEquals(null, adView(activity.getWindow().getDecorView()));
        // Shows the ready ad, which brings present and close.
        controller.showAdInContainer(expected);
        Fixtures.await(() -> events.contains("close"));
        assertEquals(List.of("load", "load", "present", "close"), events);
    }

    @Test
    public void failingCodeIdTimeoutAndEmptyPlacementFailToLoad() throws Exception {
        Activity activity = Fixtures.start();
        SplashAdController controller = controller(activity, "splash-fail", null, null);
        // TTAdNative fails loads for this code id, and the failure reaches the listener as
        // ERROR_AD_NO_FILL.
        TTAdSdk.setFailingCodeId("code-splash-fail");
        controller.loadAd(container(activity));
        Fixtures.await(() -> events.size() > 0);
        assertEquals(List.of("fail:ERROR_AD_NO_FILL"), events);
        events.clear();
        // an adapter that never answers (its own timeout 10 s) runs into the load timeout (5 s by default)
        controller = controller(activity, "splash-slow", null, null);
        // Registered after controller, replacing the CSJ waterfall that controller registered, so
        // the silent adapter is served.
        Fixtures.server().register("splash-slow", Fixtures.waterfall(SilentSplashAdapter.class.getName(), 0, 1,
                Fixtures.element(72, "code-slow", 10).single_channel_timeout(10L)).build());
        controller.loadAd(container(activity));
        // Waits until the adapter has been asked, so the load timer has started.
        Fixtures.await(() -> SilentSplashAdapter.asked);
        // Six seconds passes the 5 s load timeout but not the adapter's 10 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(List.of("fail:ERROR_LOAD_AD_TIME_OUT"), events);
        events.clear();
        // An empty placement id fails here with ERROR_AD_REQUEST, unlike the video controller.
        controller(activity, "", null, null).loadAd(null);
        Fixtures.await(() -> events.size() > 0);
        assertEquals(List.of("fail:ERROR_AD_REQUEST"), events);
    }
}
