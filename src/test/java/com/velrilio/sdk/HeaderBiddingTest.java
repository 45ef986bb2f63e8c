/*
 * Tests of header bidding in the reward-video waterfall. Each test registers a waterfall mixing
 * normal elements with bidders, then checks which network placement ends up ready, which win URLs
 * the server receives and what bid requests reach it. Apps 1 to 3 map to channels 1 to 3: channels
 * 1 and 3 use the CSJ reward adapter, channel 2 uses SilentBidder, and channel 1's currency is a
 * parameter so a test can give it one absent from currency_setting, which holds only USD at 1.
 * load() builds a fresh controller whose listener writes "load" or "fail:<name>" to events, and
 * readyAd() waits for it.
 */
package com.velrilio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.czhj.sdk.common.models.BidRequest;
import com.velrilio.sdk.controller.AdController;
import com.velrilio.sdk.custom.CustomAdapter;
import com.velrilio.sdk.models.HBResponse;
import com.velrilio.sdk.models.MediationApp;
import com.velrilio.sdk.models.MediationChannel;
import com.velrilio.sdk.models.MediationElement;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.strategy.AdStrategy;
import com.velrilio.server.MediationServer;
import com.zalrodor.adnetworks.sdk.baseadadapter.BaseAdRewardVideoAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HeaderBiddingTest {

    static final String RV = Fixtures.CSJ + "CSJADRewardVideoAdapter";

    /** A bidder network of the test: gives a bid token, never answers a load. */
    public static class SilentBidder extends BaseAdRewardVideoAdapter {
        @Override
        public Map<String, String> loadBidding(Activity activity, WindMillAdRequest request, AdStrategy strategy) {
            // The fixed token that the server-bid test expects to find in the bid request.
            return Collections.singletonMap("token", "tok-1");
        }

        /**
         * Does nothing; these tests never play an ad.
         */
        @Override
        public void showAd(FrameLayout.LayoutParams params) {
        }
    }

    final List<String> events = new ArrayList<>();
    MediationServer server;

    @Before
    public void start() throws Exception {
        Fixtures.start();
        server = Fixtures.server();
        TTAdSdk.setEcpm("10");
    }

    /** App i serves channel i: 1 and 3 CSJ (1 in currency cur1), 2 the silent bidder. */
    static Waterfall.Builder waterfall(String cur1, MediationElement.Builder... elements) {
        // Type 0, group size 1, with client bidding switched on and USD as the only exchange rate
        // (1).
        Waterfall.Builder builder = Fixtures.waterfall(RV, 0, 1, elements)
                .client_bidding_switch(true).currency_setting(Collections.singletonMap("USD", 1f));
        List<MediationApp> apps = new ArrayList<>();
        // App id equals channel id, so an element's mediation_app_id picks its network.
        for (int id = 1; id <= 3; id++) {
            apps.add(new MediationApp.Builder().app_id(id).mediation_channel_id(id).build());
        }
        return builder.apps(apps).channels(List.of(channel(1, RV, cur1), channel(2, SilentBidder.class.getName(), "USD"),
                channel(3, RV, "USD")));
    }

    static MediationChannel channel(int id, String adClass, String cur) {
        // Ratio 1 on every channel; only the currency differs.
        return new MediationChannel.Builder().channel_id(id).name("net-" + id).ad_class(adClass)
                .ad_init_class(Fixtures.CSJ + "CSJAdapterProxy").cur(cur).ratio(1).build();
    }

    /** bidType 1: C2C, 0: S2S. */
    static MediationElement.Builder bidder(int id, String codeId, int appId, int bidType) {
        // eCPM 0 in the fixture element, with hb(1) marking it a bidder; appId selects its
        // channel.
        return Fixtures.element(id, codeId, 0).mediation_app_id(appId).hb(1).bid_type(bidType);
    }

    HBResponse win(String path) {
        // Points at the test server so firing the win URL can be checked through received(path).
        return new HBResponse.Builder().win_url(server.url(path)).build();
    }

    AdController load(String placementId, Waterfall waterfall) {
        server.register(placementId, waterfall);
        WindMillAdRequest request = new WindMillAdRequest(2, placementId, "u", null);
        AdController controller = new AdController(request, new AdController.VideoLoadListener() {
            public void onVideoAdLoadSuccess(String id) { events.add("load"); }
            public void onVideoAdLoadFail(WindMillError error, String id) { events.add("fail:" + error.name()); }
        }, null);
        controller.loadAd(request, false);
        return controller;
    }

    /** The network placement of the ad that became ready. */
    String readyAd(AdController controller) throws Exception {
        Fixtures.await(() -> !events.isEmpty());
        assertEquals("load", events.get(0));
        // The first ad info of the controller is taken as the ready ad.
        return controller.buildAdInfos().get(0).getNetworkPlacementId();
    }

    /** The header biddings of each bid request received for a placement. */
    List<String> biddings(String placementId) throws Exception {
        List<String> list = new ArrayList<>();
        for (MediationServer.Hit hit : server.received("/bidding")) {
            BidRequest request = hit.waterfallRequest().bidRequest;
            // Only hits whose first slot is the placement count, since the server's /bidding
            // history spans every test.
            if (request.slots.get(0).adslot_id.equals(placementId)) {
                list.add(request.hbs.toString());
            }
        }
        return list;
    }

    @Test
    public void clientBidderOutbiddingTheNormalStrategyIsReadyAndItsWinUrlFired() throws Exception {
        // Normal element at 5 against a client bidder on CSJ channel 1, priced from the eCPM of 10
        // set above.
        AdController controller = load("bidding-c2c", waterfall("USD", Fixtures.element(1, "bidding-normal", 5),
                bidder(2, "bidding-c2c", 1, 1).hb_response(win("/win-c2c"))).build());
        // The 10 bid outranks the normal 5, so the bidder's placement is ready and its win URL is
        // expected to be fired.
        assertEquals("bidding-c2c", readyAd(controller));
        Fixtures.await(() -> server.received("/win-c2c").size() > 0);
        // No element has bid type 0, so no bid request is expected.
        assertTrue(biddings("bidding-c2c").isEmpty());
    }

    @Test
    public void bidderSilentPastTheTimeoutIsPassedOverForTheNormalOnePreloadedMeanwhile() throws Exception {
        // The bidder is on app 2, the SilentBidder, which never answers a load.
        Waterfall.Builder builder = waterfall("USD", Fixtures.element(1, "bidding-late-normal", 5), bidder(2, "bidding-late", 2, 1));
        builder.strategy_waterfall(builder.strategy_waterfall.newBuilder()
                .bidding_timeout(1).enable_concurrency(true).max_concurrent_count(2).build());
        AdController controller = load("bidding-late", builder.build());
        Fixtures.await(() -> controller.getAdapterMap().values().stream().anyMatch(CustomAdapter::isLoadSuccess));
        // The normal ad has loaded, yet nothing is reported while the bidder is still inside its
        // timeout.
        assertTrue(events.isEmpty());
        // One second of clock passes the timeout, so the normal ad is reported as ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("bidding-late-normal", readyAd(controller));
    }

    @Test
    public void bidsWithoutAnExchangeRateOrUnderTheirFloorAreFilteredOut() throws Exception {
        // The EUR bidder on channel 1 has no exchange rate, and the channel 3 bidder's floor of 50
        // is above its CSJ price of 10. Both are expected to drop out, leaving the normal element
        // on app 3.
        AdController controller = load("bidding-filter", waterfall("EUR", Fixtures.element(1, "bidding-filter-normal", 5).mediation_app_id(3),
                bidder(2, "bidding-eur", 1, 1), bidder(3, "bidding-floor", 3, 1).bid_floor(50)).build());
        assertEquals("bidding-filter-normal", readyAd(controller));
        assertTrue(biddings("bidding-filter").isEmpty());
    }

    @Test
    public void serverBidRequestCarriesTokensAndPricesAndItsAnswerDecides() throws Exception {
        // The server answers this placement's bid request with a waterfall where the client bidder
        // is priced 60 over the normal 50 and carries a win URL.
        server.registerBidding("bidding-s2s", waterfall("USD", bidder(2, "bidding-s2s-c2c", 1, 1).price(60)
                .hb_response(win("/win-s2s")), Fixtures.element(1, "bidding-s2s-normal", 50)).build());
        // A client bidder on CSJ app 1 plus a server-side bidder on app 2 (SilentBidder), whose
        // token goes into the bid request.
        AdController controller = load("bidding-s2s", waterfall("USD", Fixtures.element(1, "bidding-s2s-normal", 50),
                bidder(2, "bidding-s2s-c2c", 1, 1), bidder(3, "bidding-s2s-token", 2, 0)).build());
        assertEquals("bidding-s2s-c2c", readyAd(controller));
        Fixtures.await(() -> server.received("/win-s2s").size() > 0);
        String hbs = biddings("bidding-s2s").get(0);
        // The request is expected to carry the server-side bidder's token and the client bidder's
        // CSJ price of 10 in USD.
        assertTrue(hbs, hbs.contains("options={token=tok-1}, p_id=bidding-s2s-token") && hbs.contains("options={price=10}, cur=USD, p_id=bidding-s2s-c2c"));
    }
}
