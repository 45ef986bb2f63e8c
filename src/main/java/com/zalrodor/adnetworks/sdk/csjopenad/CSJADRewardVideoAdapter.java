/*
 * Wraps the CSJ reward video ad behind the base reward video adapter, using the same request,
 * cache, show and close cycle. requestAd creates one TTAdNative the first time it runs and loads a
 * vertical ad for getPosID(), with the user ID and the request ID attached. When the video is
 * cached, the adapter stores the ad and sends its eCPM, truncated to an int, to onSDKADLoad.
 * showAd does nothing until then. It sets a listener that reports the eCPM through onSDKADReward
 * when the reward arrives and calls closeAd on close. closeAd destroys the ad's mediation manager
 * and drops the reference.
 */
package com.zalrodor.adnetworks.sdk.csjopenad;

import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.zalrodor.adnetworks.sdk.baseadadapter.BaseAdRewardVideoAdapter;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.MediationAdEcpmInfo;

public class CSJADRewardVideoAdapter extends BaseAdRewardVideoAdapter {

    private TTAdNative mTTAdNative;
    /**
     * Non-null only between the cached callback and closeAd; showAd returns early while it is
     * null.
     */
    private TTRewardVideoAd mRewardVideoAd;

    @Override
    public void closeAd() {
        super.closeAd();
        if (mRewardVideoAd != null && mRewardVideoAd.getMediationManager() != null) {
            mRewardVideoAd.getMediationManager().destroy();
        }
        mRewardVideoAd = null;
    }

    @Override
    public void requestAd(int deviceH, int deviceW, String requestID) {
        super.requestAd(deviceH, deviceW, requestID);

        // The native loader is created once per adapter instance, from whichever activity
        // getADViewActivity() returns at the first request.
        if (mTTAdNative == null) {
            mTTAdNative = TTAdSdk.getAdManager().createAdNative(getADViewActivity());
        }

        // orientation 1: vertical
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(getPosID())
                .setUserID(getUserId())
                .setOrientation(1)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setExtraObject("pangle", getRequestID())
                        .setExtraObject("gromoreExtra", getRequestID())
                        .setExtraObject("gdt", getRequestID())
                        .setExtraObject("ks", getRequestID())
                        .build())
                .build();
        // The slot built above carries the user ID from getUserId(). It also holds the same
        // getRequestID() value under each of its four mediation extra keys.
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            //请求广告失败
            @Override
            public void onError(int code, String message) {
                Log.e(getAdAdapterTag(), "Callback: " + getPosID() + " --> onError: code: " + code + " message: " + message);
                onSDKADError("Callback: " + getPosID() + " --> onError: code: " + code + " message: " + message);
            }

            // Nothing is stored on load; only the cached callback below makes the ad available to
            // showAd.
            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {

            }

            @Override
            public void onRewardVideoCached() {

            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
                mRewardVideoAd = ad;

                MediationAdEcpmInfo showEcpm = mRewardVideoAd.getMediationManager().getShowEcpm();
                Log.i(getAdAdapterTag(), "Callback: " + getPosID() + " --> onRewardVideoCached ECPM: " + (showEcpm != null ? showEcpm.getEcpm() : null));

                // If getShowEcpm() is null or its value is not numeric, the caught exception
                // leaves the price at -1; an eCPM of 35.9 becomes 35.
                int price = -1;
                try {
                    price = Double.valueOf(ad.getMediationManager().getShowEcpm().getEcpm()).intValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onSDKADLoad(price);
            }
        });
    }

    @Override
    public void showAd(FrameLayout.LayoutParams params) {
        if (mRewardVideoAd == null) {
            return;
        }
        mRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

            @Override
            public void onAdShow() {

            }

            @Override
            public void onAdVideoBarClick() {

            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {

            }

            @Override
            public void onAdClose() {
                // Closing destroys the ad, so the adapter must request again before another showAd
                // displays anything.
                closeAd();
            }


            @Override
            public void onSkippedVideo() {

            }

            @Override
            public void onVideoComplete() {

            }

            @Override
            public void onVideoError() {

            }

            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                // The reward is reported with the eCPM of the ad as shown, whatever isRewardValid,
                // rewardType or extraInfo hold.
                MediationAdEcpmInfo showEcpm = mRewardVideoAd.getMediationManager().getShowEcpm();
                Log.i(getAdAdapterTag(), "Callback: " + getPosID() + " --> onRewardVideoCached ECPM: " + (showEcpm != null ? showEcpm.getEcpm() : null));
                int price = -1;
                try {
                    price = Double.valueOf(mRewardVideoAd.getMediationManager().getShowEcpm().getEcpm()).intValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onSDKADReward(price);
            }
        });
        mRewardVideoAd.showRewardVideoAd(getADViewActivity());
    }

}
