/*
 * Wraps the CSJ splash ad behind the base splash adapter. requestAd creates one TTAdNative the
 * first time it runs and loads a splash sized to the full display, with a 3500 ms timeout. The
 * adapter keeps the ad only once it has rendered, then sends its eCPM, truncated to an int, to
 * onSDKADLoad. Load failures and render failures both go to onSDKADError. showAd does nothing
 * before render success. It sets a listener that reports the eCPM through onSDKADReward when the
 * splash shows and calls closeAd when it closes, then adds the splash view on the UI thread.
 * closeAd destroys the mediation manager and clears the ad.
 */
package com.zalrodor.adnetworks.sdk.csjopenad;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.zalrodor.adnetworks.sdk.baseadadapter.BaseAdSplashAdapter;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.mediation.MediationAdEcpmInfo;

public class CSJADSplashAdapter extends BaseAdSplashAdapter {

    private TTAdNative mTTAdNative;
    /**
     * Assigned only on render success, so an ad that loaded but failed to render is never shown.
     */
    private CSJSplashAd mCsjSplashAd;

    @Override
    public void closeAd() {
        super.closeAd();
        if (mCsjSplashAd != null && mCsjSplashAd.getMediationManager() != null) {
            mCsjSplashAd.getMediationManager().destroy();
        }
        mCsjSplashAd = null;
    }

    @Override
    public void requestAd(int deviceH, int deviceW,String requestID) {
        super.requestAd(deviceH, deviceW,requestID);

        // Built once per adapter instance, from the activity that getADViewActivity() returns at
        // the first request.
        if (mTTAdNative == null) {
            mTTAdNative = TTAdSdk.getAdManager().createAdNative(getADViewActivity());
        }

        // The slot asks for an image the size of the whole screen in pixels, for example 1080 by
        // 2400 on such a display. The metrics come from the application's resources.
        Resources resources = getADViewActivity().getApplicationContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(getPosID())
                .setImageAcceptedSize(dm.widthPixels, dm.heightPixels)
                .build();

        // load timeout in milliseconds
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            // A loaded splash is not yet usable; the adapter waits for onSplashRenderSuccess.
            @Override
            public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {

            }

            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                Log.d(getAdAdapterTag(), "splash load fail PosID: " + getPosID() + " , errCode: " + csjAdError.getCode() + ", errMsg: " + csjAdError.getMsg());
                onSDKADError("splash load fail PosID: " + getPosID() + " , errCode: " + csjAdError.getCode() + ", errMsg: " + csjAdError.getMsg());
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                Log.d(getAdAdapterTag(), "splash Render fail PosID: " + getPosID() + " , errCode: " + csjAdError.getCode() + ", errMsg: " + csjAdError.getMsg());
                // The message passed on for a render failure leaves out the PosID, unlike the one
                // for a load failure.
                onSDKADError("splash Render fail, errCode: " + csjAdError.getCode() + ", errMsg: " + csjAdError.getMsg());
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                mCsjSplashAd = csjSplashAd;

                MediationAdEcpmInfo showEcpm = mCsjSplashAd.getMediationManager().getShowEcpm();
                Log.i(getAdAdapterTag(), "Callback: " + getPosID() + " --> onSplashRenderSuccess ECPM: " + (showEcpm != null ? showEcpm.getEcpm() : null));

                // The price stays -1 when the eCPM info is null or cannot be parsed, because the
                // exception is caught; an eCPM of 8.4 would become 8.
                int price = -1;
                try {
                    price = Double.valueOf(mCsjSplashAd.getMediationManager().getShowEcpm().getEcpm()).intValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onSDKADLoad(price);
            }
        }, 3500);
    }

    @Override
    public void showAd(FrameLayout.LayoutParams params) {
        if (mCsjSplashAd == null) {
            return;
        }
        mCsjSplashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
            @Override
            public void onSplashAdShow(CSJSplashAd csjSplashAd) {

                // The show-time eCPM is reported through onSDKADReward, the same path the other
                // adapters use when their ad shows or rewards.
                MediationAdEcpmInfo showEcpm = mCsjSplashAd.getMediationManager().getShowEcpm();
                Log.i(getAdAdapterTag(), "Callback: " + getPosID() + " --> onSplashRenderSuccess ECPM: " + (showEcpm != null ? showEcpm.getEcpm() : null));

                int price = -1;
                try {
                    price = Double.valueOf(mCsjSplashAd.getMediationManager().getShowEcpm().getEcpm()).intValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onSDKADReward(price);
            }

            @Override
            public void onSplashAdClick(CSJSplashAd csjSplashAd) {

            }

            @Override
            public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {
                // Closing destroys the ad, so another requestAd must render a new one before
                // showAd works again.
                closeAd();
            }
        });

        // The params passed to showAd are not used; the splash view always fills its parent.
        final FrameLayout.LayoutParams splashViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Posting to the UI thread means the view is added there whichever thread calls showAd, as
        // Android view changes require.
        getADViewActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View splashView = mCsjSplashAd.getSplashView();
                addAdView(splashView, splashViewLayoutParams);
            }
        });
    }
}
