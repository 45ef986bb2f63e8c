/*
 * Checks SDK start and the mediation config. Loading is refused with ERROR_NOT_INIT until
 * Fixtures.start, after which ConfigManager's URLs point at the test server. A freshly built
 * ConfigManager has the config again at once, and an error answer to a refresh leaves the config
 * in place.
 */
package com.velrilio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import com.velrilio.sdk.controller.AdController;
import com.velrilio.sdk.strategy.ConfigManager;
import com.velrilio.server.MediationServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Undoes the error code set by errorAnswerKeepsTheConfigInForce, since all tests share the
     * server.
     */
    @After
    public void acceptConfig() throws Exception {
        Fixtures.server().setConfigCode(0);
    }

    @Test
    public void loadIsRefusedBeforeStartAndConfigComesFromTheServerAfter() throws Exception {
        // Resetting both singletons makes the SDK look not started.
        Fixtures.reset(WindMillAd.class);
        Fixtures.reset(ConfigManager.class);
        WindMillError[] error = new WindMillError[1];
        WindMillAdRequest request = new WindMillAdRequest(2, "start-1", "user-1", null);
        new AdController(request, new AdController.VideoLoadListener() {
            public void onVideoAdLoadSuccess(String placementId) { }
            public void onVideoAdLoadFail(WindMillError e, String placementId) { error[0] = e; }
        }, null).loadAd(request, false);
        Fixtures.await(() -> error[0] != null);
        assertEquals(WindMillError.ERROR_NOT_INIT, error[0]);

        Fixtures.start();
        assertTrue(ConfigManager.getInstance().getLogUrl().startsWith(Fixtures.server().url("/log")));
    }

    @Test
    public void freshConfigManagerLoadsTheCachedConfig() throws Exception {
        Fixtures.start();
        MediationServer server = Fixtures.server();
        Fixtures.await(() -> ConfigManager.getInstance().getStrategyUrl().startsWith(server.url("/strategy")));
        // The check runs at once with no await, so the fresh instance must hold the config as soon
        // as it is created.
        Fixtures.reset(ConfigManager.class);
        assertTrue(ConfigManager.getInstance().getStrategyUrl().startsWith(server.url("/strategy")));
    }

    @Test
    public void errorAnswerKeepsTheConfigInForce() throws Exception {
        Fixtures.start();
        MediationServer server = Fixtures.server();
        // Config code 1 makes the server's answer an error; the sleep and idle let the refresh's
        // handling finish before the URL is checked.
        server.setConfigCode(1);
        int hits = server.received("/config").size();
        ConfigManager.getInstance().postRefresh();
        Fixtures.await(() -> server.received("/config").size() > hits);
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertTrue(ConfigManager.getInstance().getStrategyUrl().startsWith(server.url("/strategy")));
    }
}
