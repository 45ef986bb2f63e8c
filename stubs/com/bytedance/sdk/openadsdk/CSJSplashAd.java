// Stand-in for a Pangle (CSJ) splash ad: a plain View in one solid colour; once the app takes the view, the ad shows and closes on the main looper.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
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
        this.splashView.setBackgroundColor(Color.rgb(0xF5, 0x7C, 0x00));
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
