/*
 * Tests that a played rewarded ad is reported to the server's /log endpoint, and that the
 * waterfall's tracking URL template is filled in, fired and retried on failure. loadAndPlay()
 * registers a one-element CSJ waterfall carrying the tracking URL, loads and plays through a fresh
 * AdController, asserts that the listener saw exactly "load" then "close", and returns the
 * request's load id. logged() filters the server's /log hits by category, load id and placement
 * and condenses each one into a short string for comparison. The server is held in a static field
 * so the static logged() can read it; each test assigns it first.
 */
package com.velrilio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.velrilio.sdk.controller.AdController;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.reward.WMRewardInfo;
import com.velrilio.sdk.strategy.ConfigManager;
import com.velrilio.server.MediationServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

    static MediationServer server;
    final List<String> events = new ArrayList<>();

    /** Loads and plays a rewarded ad of a placement whose waterfall carries the tracking URL; returns the load id. */
    String loadAndPlay(String placementId, String trackUrl) throws Exception {
        Activity activity = Fixtures.start();
        // The tracking URL rides on the waterfall as its only track_url entry.
        Fixtures.server().register(placementId, Fixtures.waterfall(Fixtures.CSJ + "CSJADRewardVideoAdapter", 0, 1,
                Fixtures.element(11, "code-" + placementId, 10)).track_url(List.of(trackUrl)).build());
        // Set after Fixtures.start(), which clears the eCPM.
        TTAdSdk.setEcpm("10");
        WindMillAdRequest request = new WindMillAdRequest(2, placementId, "user-7", null);
        AdController controller = new AdController(request, new AdController.VideoLoadListener() {
            public void onVideoAdLoadSuccess(String placementId) { events.add("load"); }
            public void onVideoAdLoadFail(WindMillError error, String placementId) { events.add("fail"); }
        }, new AdController.VideoPlayListener() {
            public void onVideoAdPlayStart(AdInfo info, boolean callbackSent) { }
            public void onVideoAdPlayEnd(AdInfo info) { }
            public void onVideoAdClosed(AdInfo info) { events.add("close"); }
            public void onVideoAdClicked(AdInfo info) { }
            public void onVideoAdReward(AdInfo info, WMRewardInfo rewardInfo) { }
            public void onVideoAdPlayError(WindMillError error, String placementId) { events.add("playError"); }
        });
        controller.loadAd(request, false);
        Fixtures.await(() -> events.size() > 0);
        controller.playAd(activity, new HashMap<>());
        // A second event is "close" or "playError"; the next line demands "close".
        Fixtures.await(() -> events.size() > 1);
        assertEquals(List.of("load", "close"), events);
        return request.getLoadId();
    }

    /** The logged entities of this load with the given category, as "event" or "event:is_success:http_code". */
    static List<String> logged(String category, String loadId, String placementId) {
        List<String> list = new ArrayList<>();
        for (MediationServer.Hit hit : server.received("/log")) {
            JSONObject json;
            try {
                json = new JSONObject(hit.text());
            } catch (JSONException e) {
                // Wrapped as an unchecked error because logged() runs inside await's
                // BooleanSupplier, which cannot throw a checked exception.
                throw new AssertionError(e);
            }
            if (json.optString("category").equals(category) && loadId.equals(json.optString("load_id"))
                    && placementId.equals(json.optString("placement_id"))) {
                // Entries with an is_success field become "event:is_success:http_code", for
                // example "start:1:200"; other entries keep just the event name.
                list.add(json.has("is_success") ? json.optString("event") + ":" + json.optString("is_success")
                        + ":" + json.optString("http_code") : json.optString("event"));
            }
        }
        return list;
    }

    @Test
    public void reportsTheEventsAndFiresTheTrackingUrl() throws Exception {
        server = Fixtures.server();
        String loadId = loadAndPlay("report-rv", server.url("/track?e=_EVENT_&p=_ECPM_&c=_THIRDCHANNEL_&a=_AGGRPLACEMENTID_"));
        Fixtures.await(() -> server.received("/track").size() > 0);
        // The template is expected to be filled as e=start, p=10.0 (eCPM 10 written as a double),
        // c=1, and a=the element's code id.
        assertEquals("e=start&p=10.0&c=1&a=code-report-rv", server.received("/track").get(0).query);
        // Polled because the log entries arrive asynchronously; containsAll tolerates other events
        // and any order.
        Fixtures.await(() -> logged("wind", loadId, "report-rv").containsAll(List.of("load", "ready", "start", "reward")));
        // The tracking call is reported as a success with HTTP 200.
        Fixtures.await(() -> logged("tracking", loadId, "report-rv").contains("start:1:200"));
    }

    @Test
    public void failingTrackingUrlIsRetriedAndReported() throws Exception {
        server = Fixtures.server();
        String loadId = loadAndPlay("report-fail", server.url("/fail/track?e=_EVENT_"));
        // The retry delay comes from the config served at start, so the test advances the clock by
        // exactly that much on each poll.
        Duration interval = Duration.ofSeconds(ConfigManager.getInstance().getTrackingRetryInterval());
        // the retry is scheduled only once the 500 is delivered: advance the clock until it has gone out
        Fixtures.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(interval);
            return server.received("/fail/track").size() == 2;
        });
        Fixtures.await(() -> logged("tracking", loadId, "report-fail").contains("start:0:500"));
        // Exactly two hits: the first call plus one retry.
        assertEquals(2, server.received("/fail/track").size());
        // Only one tracking entry is logged for the failed URL, "start:0:500".
        assertTrue(logged("tracking", loadId, "report-fail").size() == 1);
    }
}
