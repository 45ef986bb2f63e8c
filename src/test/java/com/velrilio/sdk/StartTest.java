package com.velrilio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrilio.sdk.controller.AdController;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.reward.WMRewardInfo;
import com.velrilio.sdk.strategy.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startFetchesTheConfigFromTheServer() throws Exception {
        Fixtures.start();
        assertTrue(ConfigManager.getInstance().getLogUrl().startsWith(Fixtures.server().url("/log")));
        assertTrue(Fixtures.server().received("/config").size() > 0);
    }
}
