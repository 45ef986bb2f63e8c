// Stand-in for a Pangle (CSJ) full-screen video ad: a show plays through at once (show, complete, close on the main looper).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.mediation.MediationManager;

public class TTFullScreenVideoAd {

    private final MediationManager mediationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FullScreenVideoAdInteractionListener listener;

    TTFullScreenVideoAd(MediationManager mediationManager) {
        this.mediationManager = mediationManager;
    }

    public MediationManager getMediationManager() {
        return mediationManager;
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showFullScreenVideoAd(Activity activity) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !mediationManager.isDestroyed()) {
                    listener.onAdShow();
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !mediationManager.isDestroyed()) {
                    listener.onVideoComplete();
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !mediationManager.isDestroyed()) {
                    listener.onAdClose();
                }
            }
        });
    }

    public interface FullScreenVideoAdInteractionListener {

        void onAdClose();

        void onAdShow();

        void onAdVideoBarClick();

        void onSkippedVideo();

        void onVideoComplete();
    }
}
