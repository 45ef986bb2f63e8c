// Stand-in for the Pangle (CSJ) ad loader: answers on the main looper, failing for the code id set in TTAdSdk.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.mediation.MediationManager;

public class TTAdNative {

    private static final int ERROR_NO_AD = 1;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadFullScreenVideoAd(AdSlot adSlot, final FullScreenVideoAdListener listener) {
        final String codeId = adSlot.getCodeId();
        // The stub makes no request: it fails only the code id marked in TTAdSdk, always with
        // error code 1, while the real loader reports the server's answer.
        final boolean failing = TTAdSdk.isFailing(codeId);
        final String ecpm = TTAdSdk.getEcpm();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (failing) {
                    listener.onError(ERROR_NO_AD, "no ad for code id " + codeId);
                    return;
                }
                TTFullScreenVideoAd ad = new TTFullScreenVideoAd(new MediationManager(ecpm));
                // Here the load and both cached callbacks come together in one posted task, while
                // Pangle calls the cached callbacks only after the video has been downloaded.
                listener.onFullScreenVideoAdLoad(ad);
                listener.onFullScreenVideoCached();
                listener.onFullScreenVideoCached(ad);
            }
        });
    }

    public void loadRewardVideoAd(AdSlot adSlot, final RewardVideoAdListener listener) {
        final String codeId = adSlot.getCodeId();
        final boolean failing = TTAdSdk.isFailing(codeId);
        final String ecpm = TTAdSdk.getEcpm();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (failing) {
                    listener.onError(ERROR_NO_AD, "no ad for code id " + codeId);
                    return;
                }
                TTRewardVideoAd ad = new TTRewardVideoAd(new MediationManager(ecpm));
                listener.onRewardVideoAdLoad(ad);
                listener.onRewardVideoCached();
                listener.onRewardVideoCached(ad);
            }
        });
    }

    /**
     * The stand-in answers at once, so the timeout is never reached.
     */
    public void loadSplashAd(AdSlot adSlot, final CSJSplashAdListener listener, int timeout) {
        final String codeId = adSlot.getCodeId();
        final boolean failing = TTAdSdk.isFailing(codeId);
        final String ecpm = TTAdSdk.getEcpm();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (failing) {
                    listener.onSplashLoadFail(new CSJAdError(ERROR_NO_AD, "no ad for code id " + codeId));
                    return;
                }
                CSJSplashAd ad = new CSJSplashAd(context, new MediationManager(ecpm));
                listener.onSplashLoadSuccess(ad);
                listener.onSplashRenderSuccess(ad);
            }
        });
    }

    public interface FullScreenVideoAdListener {

        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface RewardVideoAdListener {

        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface CSJSplashAdListener {

        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);
    }
}
