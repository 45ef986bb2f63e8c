/*
 * Process-wide singleton that records the app id and context at startup, saves an init_status
 * preference, marks the SDK as initialised and asks ConfigManager to refresh. startWithAppId must
 * run first; until then the getters return null or false.
 */
package com.velrilio.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.czhj.sdk.common.ClientMetadata;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.strategy.ConfigManager;
import com.velrilio.sdk.utils.PrefsProvider;

/**
 * SDK入口：应用启动时调用 startWithAppId
 */
public class WindMillAd {

    /**
     * Volatile so that the double-checked locking in sharedAds publishes a fully built instance to
     * other threads.
     */
    private static volatile WindMillAd instance;

    private String appId;
    private Context context;
    private Activity activity;
    private boolean init;

    private WindMillAd() {
    }

    public static WindMillAd sharedAds() {
        if (instance == null) {
            synchronized (WindMillAd.class) {
                if (instance == null) {
                    instance = new WindMillAd();
                }
            }
        }
        return instance;
    }

    public void startWithAppId(Context context, String appId) {
        // On a null context or empty appId it only logs and returns, which leaves init false and
        // any earlier state intact.
        if (context == null || TextUtils.isEmpty(appId)) {
            WMLogUtil.e("startWithAppId: context or appId is empty");
            return;
        }
        this.appId = appId;
        // Only an Activity context updates activity; any other context keeps the previous value.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
        // Stores the application context when there is one, so a passed Activity is not kept as
        // the long-lived context; if there is none, it falls back to the given context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ClientMetadata.getInstance().initialize(this.context);

        SharedPreferences.Editor editor = PrefsProvider.getSharedPreferences(this.context).edit();
        editor.putString("init_status", "1");
        editor.apply();

        init = true;
        WMLogUtil.i("WindMillAd start, appId: " + appId);
        ConfigManager.getInstance().postRefresh();
    }

    public String getAppId() {
        return appId;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return context;
    }

    public boolean isInit() {
        return init;
    }
}
