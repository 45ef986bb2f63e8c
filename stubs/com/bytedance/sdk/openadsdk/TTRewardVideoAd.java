// Stand-in for a Pangle (CSJ) rewarded video ad: a show plays through at once (show, complete, reward, close on the main looper).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

import com.bytedance.sdk.openadsdk.mediation.MediationManager;

public class TTRewardVideoAd {

    private final MediationManager mediationManager;
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(MediationManager mediationManager) {
        this.mediationManager = mediationManager;
    }

    public MediationManager getMediationManager() {
        return mediationManager;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * The activity is ignored and nothing is shown: the stub posts show, complete, a fixed valid
     * reward of amount 1, and close, whereas Pangle plays the video first.
     */
    public void showRewardVideoAd(Activity activity) {
        if (listener == null) {
            return;
        }
        mediationManager.post(() -> listener.onAdShow());
        mediationManager.post(() -> listener.onVideoComplete());
        mediationManager.post(() -> {
            listener.onRewardVerify(true, 1, "", 0, "");
            listener.onRewardArrived(true, 0, new Bundle());
        });
        mediationManager.post(() -> listener.onAdClose());
    }

    public interface RewardAdInteractionListener {

        void onAdShow();

        void onAdVideoBarClick();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onAdClose();

        void onSkippedVideo();

        void onVideoComplete();

        void onVideoError();

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);
    }
}
