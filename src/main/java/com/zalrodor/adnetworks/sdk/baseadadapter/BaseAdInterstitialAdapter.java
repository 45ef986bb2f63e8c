/*
 * Adapts an ad network's interstitial to CustomAdapter. loadInnerAd records the activity and calls
 * requestAd with the screen height, width and load id. showInnerAd checks readiness and then calls
 * showAd with full-screen layout params. Subclasses report back through onSDKADLoad, onSDKADError
 * and onSDKADReward, which map to load success, load failure and show. An exception thrown from
 * requestAd or showAd becomes a load or play error instead of escaping.
 */
package com.zalrodor.adnetworks.sdk.baseadadapter;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.CustomAdapter;
import com.velrilio.sdk.strategy.AdStrategy;

/**
 * 插屏adapter的基类：渠道adapter实现requestAd/showAd，并通过onSDKAD*回调结果
 */
public abstract class BaseAdInterstitialAdapter extends CustomAdapter {

    private Activity activity;

    @Override
    public void loadInnerAd(Activity activity, ViewGroup container, WindMillAdRequest request, AdStrategy strategy, boolean isBidding) {
        super.loadInnerAd(activity, container, request, strategy, isBidding);
        this.activity = activity;
        // A null activity ends the load as a failure without calling requestAd.
        if (activity == null) {
            onSDKADError("activity is null");
            return;
        }
        try {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            // Height is passed before width, matching requestAd's deviceH, deviceW order.
            requestAd(dm.heightPixels, dm.widthPixels, request.getLoadId());
        } catch (Throwable e) {
            onSDKADError("requestAd error: " + e.getMessage());
        }
    }

    @Override
    public void showInnerAd(Activity activity, ViewGroup container, AdStrategy strategy) {
        // Readiness is read before super.showInnerAd runs, so the check reflects the state from
        // before that call.
        boolean ready = isReady(strategy);
        super.showInnerAd(activity, container, strategy);
        if (!ready) {
            callAdPlayError(new WMAdapterError(WindMillError.ERROR_AD_PLAY.getErrorCode(), "ad is not ready"));
            return;
        }
        // The show activity replaces the one from load, so getADViewActivity returns it during
        // showAd.
        this.activity = activity;
        try {
            showAd(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } catch (Throwable e) {
            callAdPlayError(new WMAdapterError(WindMillError.ERROR_AD_PLAY.getErrorCode(), "showAd error: " + e.getMessage()));
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Destroying also runs closeAd, which reports a close through callAdClose.
        closeAd();
        activity = null;
    }

    /**
     * 渠道adapter在这里发起请求（先调用super）
     */
    public void requestAd(int deviceH, int deviceW, String requestID) {
    }

    public abstract void showAd(FrameLayout.LayoutParams params);

    public void closeAd() {
        callAdClose();
    }

    public Activity getADViewActivity() {
        return activity;
    }

    public String getPosID() {
        return getAdStrategy().getPlatformId();
    }

    public String getAdAdapterTag() {
        return getClass().getSimpleName();
    }

    public void onSDKADLoad(int price) {
        // A negative price means no price: 10 is passed as "10", and -1 as null.
        callLoadSuccess(price < 0 ? null : String.valueOf(price));
    }

    public void onSDKADError(String message) {
        callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), message));
    }

    /**
     * 插屏广告展示
     */
    public void onSDKADReward(int price) {
        // Reports the interstitial as shown; no reward is involved.
        callAdShow();
    }
}
