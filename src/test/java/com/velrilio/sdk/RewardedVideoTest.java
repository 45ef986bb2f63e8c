package com.velrilio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.velrilio.sdk.controller.AdController;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.reward.WMRewardInfo;
import com.velrilio.server.MediationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {

    final List<String> events = new ArrayList<>();

    AdController controller(WindMillAdRequest request) {
        return new AdController(request, new AdController.VideoLoadListener() {
            public void onVideoAdLoadSuccess(String placementId) { events.add("load"); }
            public void onVideoAdLoadFail(WindMillError error, String placementId) { events.add("fail:" + error.name()); }
        }, new AdController.VideoPlayListener() {
            public void onVideoAdPlayStart(AdInfo info, boolean callbackSent) { events.add("start"); }
            public void onVideoAdPlayEnd(AdInfo info) { events.add("end"); }
            public void onVideoAdClosed(AdInfo info) { events.add("close"); }
            public void onVideoAdClicked(AdInfo info) { events.add("click"); }
            public void onVideoAdReward(AdInfo info, WMRewardInfo rewardInfo) { events.add("reward"); }
            public void onVideoAdPlayError(WindMillError error, String placementId) { events.add("playError:" + error.name()); }
        });
    }

    @Test
    public void loadsPlaysRewardsAndCloses() throws Exception {
        Activity activity = Fixtures.start();
        Fixtures.server().register("rv-1", Fixtures.waterfall(Fixtures.CSJ + "CSJADRewardVideoAdapter", 0, 1,
                Fixtures.element(11, "code-rv", 10)).rv_callback_url(Fixtures.server().url("/reward")).build());
        TTAdSdk.setEcpm("10");
        WindMillAdRequest request = new WindMillAdRequest(2, "rv-1", "user-7", null);
        AdController controller = controller(request);
        controller.loadAd(request, false);
        Fixtures.await(() -> events.size() > 0);
        assertEquals("load", events.get(0));
        controller.playAd(activity, new HashMap<>());
        Fixtures.await(() -> events.contains("close"));
        assertTrue(events.toString(), events.containsAll(List.of("start", "reward", "close")));
        MediationServer server = Fixtures.server();
        Fixtures.await(() -> server.received("/reward").size() > 0);
        String reward = server.received("/reward").get(0).text();
        assertTrue(reward, reward.contains("user-7") && reward.contains("rv-1"));
    }
}
