package com.velrilio.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.velrilio.sdk.models.MediationApp;
import com.velrilio.sdk.models.MediationChannel;
import com.velrilio.sdk.models.MediationElement;
import com.velrilio.sdk.models.StrategyWaterFall;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.strategy.ConfigManager;
import com.velrilio.server.MediationServer;

import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared test set-up: one stand-in server per run, the SDK started as an app starts it, waterfalls to register. */
public final class Fixtures {

    public static final String CSJ = "com.zalrodor.adnetworks.sdk.csjopenad.";
    private static MediationServer server;

    public static MediationServer server() throws Exception {
        if (server == null) {
            server = new MediationServer();
            ConfigManager.setOverrideConfigUrl(server.configUrl());
        }
        return server;
    }

    /** Starts the SDK with an activity and waits until the stand-in's config is in force. */
    public static Activity start() throws Exception {
        server();
        TTAdSdk.setEcpm(null);
        TTAdSdk.setFailingCodeId(null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindMillAd.sharedAds().startWithAppId(activity, "app-1");
        await(() -> ConfigManager.getInstance().getStrategyUrl().startsWith(server.url("/strategy")));
        return activity;
    }

    /** Drops a singleton, as a new process would. */
    public static void reset(Class<?> singleton) throws Exception {
        Field field = singleton.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds (network answers come from other threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Runs the steps with System.err silenced: the CSJ adapters print the stack trace of a price they cannot read. */
    public static void quietly(Steps steps) throws Exception {
        PrintStream err = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            steps.run();
        } finally {
            System.setErr(err);
        }
    }

    public interface Steps {
        void run() throws Exception;
    }

    /** An element of channel 1 for the given network code id, at this eCPM. */
    public static MediationElement.Builder element(int id, String codeId, double ecpm) {
        return new MediationElement.Builder().element_id(id).mediation_app_id(1).ecpm(ecpm).price(ecpm)
                .options(Collections.singletonMap("placementId", codeId));
    }

    /** A waterfall of the given elements in order: type 0 single, 1 grouped, 2 parallel; groupSize at once. */
    public static Waterfall.Builder waterfall(String adClass, int type, int groupSize, MediationElement.Builder... elements) {
        List<Integer> ids = new ArrayList<>();
        List<MediationElement> list = new ArrayList<>();
        for (MediationElement.Builder element : elements) {
            MediationElement built = element.build();
            ids.add(built.element_id);
            list.add(built);
        }
        return new Waterfall.Builder().strategy_id("s-1").elements(list)
                .strategy_waterfall(new StrategyWaterFall.Builder().element_ids(ids).type(type).concurrent_count(groupSize).build())
                .apps(Collections.singletonList(new MediationApp.Builder().app_id(1).mediation_channel_id(1)
                        .options(Collections.singletonMap("appId", "csj-app")).build()))
                .channels(Collections.singletonList(new MediationChannel.Builder().channel_id(1).name("csj")
                        .ad_class(adClass).ad_init_class(CSJ + "CSJAdapterProxy").build()));
    }
}
