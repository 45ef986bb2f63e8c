// Stand-in for a Pangle (CSJ) splash ad: a plain View; once the app takes the view, the ad shows and closes on the main looper.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.mediation.MediationManager;

public class CSJSplashAd {

    private static final int CLOSE_TYPE_COUNTDOWN = 1;

    private final View splashView;
    private final MediationManager mediationManager;
    private SplashAdListener listener;
    private boolean shown;

    CSJSplashAd(Context context, MediationManager mediationManager) {
        this.splashView = new View(context);
        this.mediationManager = mediationManager;
    }

    public MediationManager getMediationManager() {
        return mediationManager;
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    public View getSplashView() {
        if (!shown) {
            shown = true;
            if (listener != null) {
                mediationManager.post(() -> listener.onSplashAdShow(this));
                mediationManager.post(() -> listener.onSplashAdClose(this, CLOSE_TYPE_COUNTDOWN));
            }
        }
        return splashView;
    }

    public interface SplashAdListener {

        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }
}
