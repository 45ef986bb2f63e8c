/*
 * Wraps the CSJ (TTAdSdk) full-screen video ad behind the base interstitial adapter. requestAd
 * creates one TTAdNative the first time it runs and loads a vertical ad for getPosID(). When the
 * SDK reports the video cached, the adapter stores the ad and passes its eCPM, as a whole-number
 * price, to onSDKADLoad. showAd must come after that callback, because it does nothing while no ad
 * is stored. It sets a listener that reports the eCPM again through onSDKADReward when the ad
 * shows and calls closeAd when the ad closes. closeAd destroys the mediation manager and clears
 * the stored ad, so a new requestAd is needed before the next show.
 */
package com.zalrodor.adnetworks.sdk.csjopenad;

import android.util.Log;
import android.widget.FrameLayout;

import com.zalrodor.adnetworks.sdk.baseadadapter.BaseAdInterstitialAdapter;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.mediation.MediationAdEcpmInfo;

public class CSJADInterstitialAdapter extends BaseAdInterstitialAdapter {

    /**
     * Created on the first requestAd from the activity returned by getADViewActivity() at that
     * moment, then reused for later requests.
     */
    private TTAdNative mTTAdNative;
    /**
     * Set only in the cached callback and cleared by closeAd; showAd treats it as the ready flag.
     */
    private TTFullScreenVideoAd mTTFullScreenVideoAd;

    @Override
    public void closeAd() {
        super.closeAd();
        if (mTTFullScreenVideoAd != null && mTTFullScreenVideoAd.getMediationManager() != null) {
            mTTFullScreenVideoAd.getMediationManager().destroy();
        }
        // Cleared even when no mediation manager exists, so a later showAd returns without showing
        // anything.
        mTTFullScreenVideoAd = null;
    }

    @Override
    public void requestAd(int deviceH, int deviceW,String requestID) {
        super.requestAd(deviceH, deviceW,requestID);
        if (mTTAdNative == null) {
            mTTAdNative = TTAdSdk.getAdManager().createAdNative(getADViewActivity());
        }
        // orientation 1: vertical
        AdSlot adSlot = new AdSlot.Builder().setCodeId(getPosID()).setOrientation(1).build();
        mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {

            @Override
            public void onError(int code, String message) {
                Log.e(getAdAdapterTag(), "Callback: " + getPosID() + " --> onError: code: " + code + " message: " + message);
                onSDKADError("Callback: " + getPosID() + " --> onError: code: " + code + " message: " + message);
            }

            // Nothing is stored here; the adapter waits for the cached callback before it reports
            // a load.
            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {

                //加载成功

            }

            @Override
            public void onFullScreenVideoCached() {

            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                mTTFullScreenVideoAd = ad;
                MediationAdEcpmInfo showEcpm = mTTFullScreenVideoAd.getMediationManager().getShowEcpm();
                Log.i(getAdAdapterTag(), "Callback: " + getPosID() + " --> onFullScreenVideoCached ECPM: " + (showEcpm != null ? showEcpm.getEcpm() : null));
                // -1 stays the price when the eCPM info is null or not numeric, because the
                // exception is caught; otherwise a value such as 12.7 truncates to 12.
                int price = -1;
                try {
                    price = Double.valueOf(mTTFullScreenVideoAd.getMediationManager().getShowEcpm().getEcpm()).intValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onSDKADLoad(price);
            }
        });
    }

    @Override
    public void showAd(FrameLayout.LayoutParams params) {
        if (mTTFullScreenVideoAd == null) {
            return;
        }
        mTTFullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

            @Override
            public void onAdClose() {
                closeAd();
            }

            @Override
            public void onAdShow() {
                // The eCPM of the ad as shown is read again here and reported as the show-time
                // price.
                MediationAdEcpmInfo showEcpm = mTTFullScreenVideoAd.getMediationManager().getShowEcpm();
                Log.i(getAdAdapterTag(), "Callback: " + getPosID() + " --> onFullScreenVideoCached ECPM: " + (showEcpm != null ? showEcpm.getEcpm() : null));
                int price = -1;
                try {
                    price = Double.valueOf(mTTFullScreenVideoAd.getMediationManager().getShowEcpm().getEcpm()).intValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onSDKADReward(price);

            }

            @Override
            public void onAdVideoBarClick() {

            }

            @Override
            public void onSkippedVideo() {

            }

            @Override
            public void onVideoComplete() {

            }
        });
        mTTFullScreenVideoAd.showFullScreenVideoAd(getADViewActivity());
    }
}
