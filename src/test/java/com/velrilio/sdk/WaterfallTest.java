/*
 * Checks how AdController works through a waterfall of strategies on the CSJ rewarded adapter. The
 * cases are a fallback after a failure, grouped and parallel starts, no fill when every strategy
 * fails, strategy request errors, cached answers, and a strategy read from the app's assets. setUp
 * starts the SDK and makes code id "wf-bad" fail in TTAdNative. load returns once the first
 * callback arrives, then started inspects the controller's strategies to see which ones were
 * handed to adapters. strategyHits counts what the server was asked for each placement.
 */
package com.velrilio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.czhj.sdk.common.ClientMetadata;
import com.velrilio.sdk.controller.AdController;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.MediationApp;
import com.velrilio.sdk.models.MediationChannel;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.reward.WMRewardInfo;
import com.velrilio.sdk.strategy.AdCache;
import com.velrilio.sdk.strategy.AdStrategy;
import com.velrilio.server.MediationServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WaterfallTest {

    static final String RV = Fixtures.CSJ + "CSJADRewardVideoAdapter";
    final List<String> events = new ArrayList<>();
    MediationServer server;

    @Before
    public void setUp() throws Exception {
        Fixtures.start();
        server = Fixtures.server();
        TTAdSdk.setEcpm("10");
        // Every strategy with code id "wf-bad" fails to load; all others load with eCPM "10".
        TTAdSdk.setFailingCodeId("wf-bad");
    }

    AdController load(String placementId) throws Exception {
        WindMillAdRequest request = new WindMillAdRequest(2, placementId, "user-1", null);
        AdController controller = new AdController(request, new AdController.VideoLoadListener() {
            public void onVideoAdLoadSuccess(String id) { events.add("load"); }
            // Failures are tagged with the error's name and message, so tests can check which
            // strategies the message lists.
            public void onVideoAdLoadFail(WindMillError error, String id) { events.add(error.name() + " " + error.getMessage()); }
        }, new AdController.VideoPlayListener() {
            public void onVideoAdPlayStart(AdInfo info, boolean sent) { }
            public void onVideoAdPlayEnd(AdInfo info) { }
            public void onVideoAdClosed(AdInfo info) { }
            public void onVideoAdClicked(AdInfo info) { }
            public void onVideoAdReward(AdInfo info, WMRewardInfo rewardInfo) { }
            public void onVideoAdPlayError(WindMillError error, String id) { }
        });
        // Waits only for the first callback, success or failure.
        int before = events.size();
        controller.loadAd(request, false);
        Fixtures.await(() -> events.size() > before);
        return controller;
    }

    /** Whether the strategy with this network code id was handed to its adapter. */
    static boolean started(AdController controller, String codeId) {
        // Only the first strategy with that code id is checked; an unknown code id gives false.
        for (AdStrategy strategy : controller.ads) {
            if (codeId.equals(strategy.getPlatformId())) {
                return strategy.getLoadId() != null;
            }
        }
        return false;
    }

    int strategyHits(String placementId) {
        // A hit whose request cannot be decoded counts as not matching.
        return (int) server.received("/strategy").stream().filter(hit -> {
            try {
                return placementId.equals(hit.waterfallRequest().bidRequest.slots.get(0).adslot_id);
            } catch (Exception e) {
                return false;
            }
        }).count();
    }

    @Test
    public void secondStrategyLoadsWhenTheFirstFails() throws Exception {
        server.register("wf-single", Fixtures.waterfall(RV, 0, 1,
                Fixtures.element(41, "wf-bad", 20), Fixtures.element(42, "wf-ok", 10)).build());
        AdController controller = load("wf-single");
        assertEquals("load", events.get(0));
        // The failed first strategy was tried, and the second one loaded after it.
        assertTrue(started(controller, "wf-bad") && started(controller, "wf-ok"));
    }

    @Test
    public void groupedWaitsForItsGroupParallelStartsAll() throws Exception {
        server.register("wf-group", Fixtures.waterfall(RV, 1, 2, Fixtures.element(43, "wf-bad", 30),
                Fixtures.element(44, "wf-g2", 20), Fixtures.element(45, "wf-g3", 10)).build());
        AdController grouped = load("wf-group");
        assertEquals("load", events.get(0));
        // With this layout wf-g2 loads and wf-g3 is never handed to its adapter, so a later group
        // is not started while an earlier one can still fill.
        assertTrue(started(grouped, "wf-g2"));
        assertTrue("second group started before the first had failed", !started(grouped, "wf-g3"));

        server.register("wf-group1", Fixtures.waterfall(RV, 1, 1,
                Fixtures.element(46, "wf-bad", 20), Fixtures.element(47, "wf-g4", 10)).build());
        // wf-g4 is started once wf-bad has failed.
        assertTrue(started(load("wf-group1"), "wf-g4"));
        assertEquals("load", events.get(1));

        server.register("wf-par", Fixtures.waterfall(RV, 2, 1, Fixtures.element(48, "wf-bad", 30),
                Fixtures.element(49, "wf-p2", 20), Fixtures.element(50, "wf-p3", 10)).build());
        AdController parallel = load("wf-par");
        assertEquals("load", events.get(2));
        // In the parallel layout all three strategies start, wf-bad included, and one load still
        // follows.
        assertTrue(started(parallel, "wf-bad") && started(parallel, "wf-p2") && started(parallel, "wf-p3"));
    }

    @Test
    public void allStrategiesFailingIsNoFill() throws Exception {
        // the stand-in fails one code id: the second strategy uses it on a second network
        Waterfall.Builder waterfall = Fixtures.waterfall(RV, 0, 1,
                Fixtures.element(51, "wf-bad", 20), Fixtures.element(52, "wf-bad", 10).mediation_app_id(2));
        // The copied app and channel lists gain app 2 on channel 2 named "csj2", so the message
        // can tell the two failing strategies apart as "csj-wf-bad" and "csj2-wf-bad".
        List<MediationApp> apps = new ArrayList<>(waterfall.apps);
        apps.add(apps.get(0).newBuilder().app_id(2).mediation_channel_id(2).build());
        List<MediationChannel> channels = new ArrayList<>(waterfall.channels);
        channels.add(channels.get(0).newBuilder().channel_id(2).name("csj2").build());
        server.register("wf-nofill", waterfall.apps(apps).channels(channels).build());
        load("wf-nofill");
        // The result is no fill, with every failed strategy named in the message.
        assertTrue(events.get(0), events.get(0).startsWith("ERROR_AD_NO_FILL"));
        assertTrue(events.get(0), events.get(0).contains("csj-wf-bad") && events.get(0).contains("csj2-wf-bad"));
    }

    @Test
    public void strategyErrorFailsTheLoadAndAnswersAreCached() throws Exception {
        // A strategy request answered with error code 1 fails the load with
        // ERROR_STRATEGY_REQUEST.
        server.registerError("wf-err", 1);
        load("wf-err");
        assertTrue(events.get(0), events.get(0).startsWith("ERROR_STRATEGY_REQUEST"));

        // With strategy_realtime_refresh set, the later load below still succeeds from the cached
        // answer while a second /strategy request goes out.
        server.register("wf-cache", Fixtures.waterfall(RV, 0, 1, Fixtures.element(53, "wf-c1", 10))
                .strategy_realtime_refresh(true).build());
        load("wf-cache");
        assertEquals(1, strategyHits("wf-cache"));
        server.registerError("wf-cache", 1);
        load("wf-cache");
        // The tag is at index 2 because the error tag and the first wf-cache load come before it.
        assertEquals("load", events.get(2));
        Fixtures.await(() -> strategyHits("wf-cache") == 2);
    }

    /**
     * Robolectric under Maven sees no test assets, so the built-in strategy is put in an apk-like zip that the
     * app's AssetManager adds; AdCache lists its assets folder once, so its cached list is cleared.
     */
    @Test
    public void builtInStrategyIsUsedWithoutAskingTheServer() throws Exception {
        File zip = File.createTempFile("wf-assets", ".apk");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry is named after placement id "wf-pb", under AdCache's path inside an assets
            // folder, where the AssetManager looks.
            out.putNextEntry(new ZipEntry("assets/" + AdCache.getInstance().getPath() + "/wf-pb.pb"));
            out.write(Fixtures.waterfall(RV, 0, 1, Fixtures.element(54, "wf-b1", 10)).build().encode());
        }
        ClientMetadata.getInstance().getContext().getAssets().addAssetPath(zip.getPath());
        Field files = AdCache.class.getDeclaredField("files");
        files.setAccessible(true);
        // Clearing the cached file list makes AdCache list its assets again and find the new
        // entry.
        files.set(AdCache.getInstance(), null);
        load("wf-pb");
        assertEquals("load", events.get(0));
        // No /strategy request went out for wf-pb, so the load used the built-in strategy.
        assertEquals(0, strategyHits("wf-pb"));
    }
}
