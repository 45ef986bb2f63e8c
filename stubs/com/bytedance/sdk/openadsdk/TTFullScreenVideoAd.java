// Stand-in for a Pangle (CSJ) full-screen video ad: a show plays through at once (show, complete, close on the main looper).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.mediation.MediationManager;

public class TTFullScreenVideoAd {

    private final MediationManager mediationManager;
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

    /**
     * The activity is ignored and nothing is shown: the stub only posts show, complete and close,
     * whereas Pangle plays a video.
     */
    public void showFullScreenVideoAd(Activity activity) {
        if (listener == null) {
            return;
        }
        mediationManager.post(() -> listener.onAdShow());
        mediationManager.post(() -> listener.onVideoComplete());
        mediationManager.post(() -> listener.onAdClose());
    }

    public interface FullScreenVideoAdInteractionListener {

        void onAdClose();

        void onAdShow();

        void onAdVideoBarClick();

        void onSkippedVideo();

        void onVideoComplete();
    }
}
