/*
 * Frequency-cap tests: serve() loads and plays a rewarded ad through one shared AdController and
 * returns the network code id that started playing. A capped first element therefore shows up as
 * the fallback "fq-other" being served next. Before each test, FrequencyManager's singleton is
 * dropped after its database helper is closed, so the test starts on a new manager; then the SDK
 * is started and the CSJ eCPM is set. Caps are set on an element (per day, hour or seconds) or on
 * the whole strategy waterfall, in which case the load itself is expected to be refused.
 */
package com.velrilio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteOpenHelper;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.velrilio.sdk.controller.AdController;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.MediationElement;
import com.velrilio.sdk.models.StrategyWaterFall;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.reward.WMRewardInfo;
import com.velrilio.sdk.strategy.FrequencyManager;
import com.velrilio.server.MediationServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrequencyTest {

    static final String RV = Fixtures.CSJ + "CSJADRewardVideoAdapter";
    final List<String> events = new ArrayList<>();
    Activity activity;
    MediationServer server;
    /**
     * Kept across loads so the listeners are registered once; a test sets it to null to get a
     * controller for a new placement.
     */
    AdController controller;

    @Before
    public void setUp() throws Exception {
        newManager();
        activity = Fixtures.start();
        server = Fixtures.server();
        // Set after Fixtures.start(), which clears the eCPM to null.
        TTAdSdk.setEcpm("10");
    }

    /** A new FrequencyManager over the current context (the dropped one's database closed). */
    static void newManager() throws Exception {
        Field field = FrequencyManager.class.getDeclaredField("dbHelper");
        field.setAccessible(true);
        // Reads the private dbHelper of the current instance by reflection so it can be closed
        // before the singleton is dropped.
        SQLiteOpenHelper dbHelper = (SQLiteOpenHelper) field.get(FrequencyManager.getInstance());
        if (dbHelper != null) {
            dbHelper.close();
        }
        // Nulls the static instance field, so the next getInstance() builds a new manager.
        Fixtures.reset(FrequencyManager.class);
    }

    /** Loads the placement (a new controller on the first call); the load's outcome as the app hears it. */
    String load(String placementId) throws Exception {
        WindMillAdRequest request = new WindMillAdRequest(2, placementId, "user-1", null);
        if (controller == null) {
            controller = new AdController(request, new AdController.VideoLoadListener() {
                public void onVideoAdLoadSuccess(String id) { events.add("load"); }
                public void onVideoAdLoadFail(WindMillError error, String id) { events.add(error.name() + " " + error.getMessage()); }
            }, new AdController.VideoPlayListener() {
                public void onVideoAdPlayStart(AdInfo info, boolean sent) { events.add("start:" + info.getNetworkPlacementId()); }
                public void onVideoAdPlayEnd(AdInfo info) { }
                public void onVideoAdClosed(AdInfo info) { events.add("close"); }
                public void onVideoAdClicked(AdInfo info) { }
                public void onVideoAdReward(AdInfo info, WMRewardInfo rewardInfo) { }
                public void onVideoAdPlayError(WindMillError error, String id) { events.add("playError"); }
            });
        }
        // Cleared on every load, so events.get(0) is this load's outcome: "load" or "<error name>
        // <message>".
        events.clear();
        controller.loadAd(request, false);
        Fixtures.await(() -> events.size() > 0);
        return events.get(0);
    }

    /** Loads and plays the placement; the network code id of the ad that played. */
    String serve(String placementId) throws Exception {
        assertEquals("load", load(placementId));
        controller.playAd(activity, new HashMap<>());
        Fixtures.await(() -> events.contains("close"));
        // After a load, events holds "load" at index 0 and then "start:<code id>" from the play
        // start. Cutting the prefix leaves the code id, for example "fq-day1".
        return events.get(1).substring("start:".length());
    }

    static Waterfall.Builder waterfall(MediationElement.Builder first) {
        // Type 0, group size 1: the capped element at the eCPM its caller gives (20 in these
        // tests), then element 62 "fq-other" at 10.
        return Fixtures.waterfall(RV, 0, 1, first, Fixtures.element(62, "fq-other", 10));
    }

    @Test
    public void dailyCapMovesTheNextLoadToTheSecondStrategy() throws Exception {
        server.register("fq-day", waterfall(Fixtures.element(61, "fq-day1", 20).frequency_day(1)).build());
        // A cap of 1 per day: the first serve plays fq-day1, and the second falls to fq-other.
        assertEquals("fq-day1", serve("fq-day"));
        assertEquals("fq-other", serve("fq-day"));

        newManager();
        // A fresh manager over the same database still counts both plays of the placement today,
        // so the counts are expected to persist.
        assertEquals(2, FrequencyManager.getInstance().getPlacementDayCount("fq-day"));
    }

    @Test
    public void placementCapRefusesTheLoad() throws Exception {
        Waterfall.Builder waterfall = waterfall(Fixtures.element(63, "fq-place1", 20));
        // The cap is on the strategy waterfall rather than an element, so it limits the placement
        // as a whole.
        StrategyWaterFall strategy = waterfall.strategy_waterfall.newBuilder().frequency_day(1).build();
        server.register("fq-place", waterfall.strategy_waterfall(strategy).build());
        serve("fq-place");
        String refused = load("fq-place");
        // After one play, the second load is expected to fail with ERROR_STRATEGY_REQUEST and a
        // "frequency is limit" message.
        assertTrue(refused, refused.startsWith("ERROR_STRATEGY_REQUEST") && refused.contains("frequency is limit"));
    }

    @Test
    public void hourAndSecondsCaps() throws Exception {
        server.register("fq-hour", waterfall(Fixtures.element(64, "fq-hour1", 20).frequency_hour(1)).build());
        assertEquals("fq-hour1", serve("fq-hour"));
        assertEquals("fq-other", serve("fq-hour"));

        // A new controller for the second placement; load() builds it on the next call.
        controller = null;
        // A cap of 60 s: the second serve inside that window falls to fq-other.
        server.register("fq-secs", waterfall(Fixtures.element(65, "fq-secs1", 20).frequency_secs(60)).build());
        assertEquals("fq-secs1", serve("fq-secs"));
        assertEquals("fq-other", serve("fq-secs"));
    }
}
