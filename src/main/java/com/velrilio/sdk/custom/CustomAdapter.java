/*
 * Base class for channel adapters that keeps per-load state and turns channel results into
 * connector callbacks. The SDK passes in a connector through initWithAdConnector, then calls
 * loadInnerAd, which resets the state for a new attempt. The subclass reports results through the
 * protected call* methods, which update loadSuccess, readyTime and showing before notifying the
 * connector. The connector must match the ad type: the non-native methods cast it to
 * WMAdConnector, and the list form of callLoadSuccess casts it to WMAdNativeConnector.
 */
package com.velrilio.sdk.custom;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdBaseConnector;
import com.velrilio.sdk.base.WMAdConnector;
import com.velrilio.sdk.base.WMAdNativeConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.splash.IWMSplashEyeAd;
import com.velrilio.sdk.strategy.AdStrategy;

import java.util.List;
import java.util.Map;

/**
 * 渠道adapter的基类：具体的adapter位于本类之下两层（按广告类型的中间类），并提供public无参构造。
 * 子类重写loadInnerAd/showInnerAd时先调用super，再通过call*方法把渠道的回调交给wm。
 */
public abstract class CustomAdapter {

    private static final int ADAPTER_VERSION = 1;

    /**
     * Null until initWithAdConnector runs; every call* method dereferences it, so reporting
     * earlier throws a NullPointerException.
     */
    private WMAdBaseConnector connector;
    private AdStrategy adStrategy;
    private boolean init;
    private boolean bidding;
    private boolean loadSuccess;
    private boolean showing;
    private long readyTime;
    private View bannerView;
    private List<WMNativeAdData> nativeAdDataList;

    /**
     * The base ignores the proxy argument and keeps only the connector.
     */
    public void initWithAdConnector(WMCustomAdapterProxy proxy, WMAdBaseConnector connector) {
        this.connector = connector;
    }

    public boolean isInit() {
        return init;
    }

    public void initializeSdk(Context context, AdStrategy strategy) {
        init = true;
    }

    public int getAdapterVersion() {
        return ADAPTER_VERSION;
    }

    public int getBaseOnToBidCustomVersion() {
        return ADAPTER_VERSION;
    }

    public String getChannelSdkVersion() {
        return "";
    }

    /**
     * Calling this super method records the strategy and bidding mode that callLoadSuccess reports
     * with; without it, stale values from the previous load would be used.
     */
    public void loadInnerAd(Activity activity, ViewGroup container, WindMillAdRequest request, AdStrategy strategy, boolean isBidding) {
        adStrategy = strategy;
        bidding = isBidding;
        loadSuccess = false;
        showing = false;
        readyTime = 0;
    }

    public Map<String, String> loadBidding(Activity activity, WindMillAdRequest request, AdStrategy strategy) {
        return null;
    }

    public void notifyAdapterBiddingResult(boolean win, String price, Map<String, Object> bidInfo) {
    }

    /**
     * 只有ready的广告才进入展示状态，展示后不可再复用
     */
    public void showInnerAd(Activity activity, ViewGroup container, AdStrategy strategy) {
        // The order matters here: isReady is read before loadSuccess is cleared. Swapping the two
        // lines would leave showing always false when the base isReady is used.
        adStrategy = strategy;
        showing = isReady(strategy);
        loadSuccess = false;
    }

    /**
     * Base readiness is just the loadSuccess flag, and the strategy is ignored. An override
     * changes what showInnerAd records as showing.
     */
    public boolean isReady(AdStrategy strategy) {
        return loadSuccess;
    }

    public boolean isLoadSuccess() {
        return loadSuccess;
    }

    public long getAdapterReadyTime() {
        return readyTime;
    }

    public Map<String, Object> getExtraOption() {
        return null;
    }

    public Map<String, Object> getRewardExtraOption() {
        return null;
    }

    public View getBannerView() {
        return bannerView;
    }

    public List<WMNativeAdData> getNativeAdDataList() {
        return nativeAdDataList;
    }

    public IWMSplashEyeAd getSplashEyeAd() {
        return null;
    }

    public void updateAdStrategy(AdStrategy strategy) {
        adStrategy = strategy;
    }

    /**
     * 销毁时不再回调关闭
     */
    public void destroy() {
        // The banner view and the native list are not cleared.
        loadSuccess = false;
        showing = false;
        readyTime = 0;
    }

    protected WMAdBaseConnector getAdConnector() {
        return connector;
    }

    protected AdStrategy getAdStrategy() {
        return adStrategy;
    }

    /**
     * 加载成功；price为渠道返回的价格，竞价时必须有价格
     */
    protected void callLoadSuccess(String price) {
        // markLoaded may already have reported a load failure, so returning here avoids also
        // reporting success.
        if (!markLoaded(price)) {
            return;
        }
        // Throws a ClassCastException if a native connector was supplied.
        WMAdConnector adConnector = (WMAdConnector) connector;
        adConnector.adapterDidLoadAdReady(this, adStrategy);
        // Ready is always sent first; a bidding load then reports only its price, not success.
        if (bidding) {
            adConnector.adapterDidLoadBiddingPriceSuccess(this, adStrategy, price);
        } else {
            adConnector.adapterDidLoadAdSuccessAd(this, adStrategy);
        }
    }

    protected void callLoadSuccess(View bannerView, String price) {
        this.bannerView = bannerView;
        callLoadSuccess(price);
    }

    protected void callLoadSuccess(List<WMNativeAdData> nativeAdDataList, String price) {
        this.nativeAdDataList = nativeAdDataList;
        if (!markLoaded(price)) {
            return;
        }
        WMAdNativeConnector nativeConnector = (WMAdNativeConnector) connector;
        nativeConnector.adapterDidLoadNativeAdReady(this, adStrategy, nativeAdDataList);
        if (bidding) {
            nativeConnector.adapterDidLoadBiddingPriceSuccess(this, adStrategy, price);
        } else {
            nativeConnector.adapterDidLoadNativeAdSuccessAd(this, adStrategy, nativeAdDataList);
        }
    }

    /**
     * In bidding mode a null or empty price turns the success into a load failure and returns
     * false; otherwise it sets loadSuccess and stamps readyTime. For example, a bidding load with
     * price "" calls callLoadFail with ERROR_AD_ADAPTER_LOAD's code, 600301.
     */
    private boolean markLoaded(String price) {
        if (bidding && TextUtils.isEmpty(price)) {
            callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "bidding ad has no price"));
            return false;
        }
        loadSuccess = true;
        readyTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Clears loadSuccess so that isReady is already false when the connector hears of the failure.
     */
    protected void callLoadFail(WMAdapterError error) {
        WMLogUtil.e(getClass().getSimpleName() + " load fail: " + error);
        loadSuccess = false;
        connector.adapterDidFailToLoadAd(this, adStrategy, error);
    }

    protected void callAdShow() {
        ((WMAdConnector) connector).adapterDidStartPlayingAd(this, adStrategy);
    }

    protected void callAdPlayError(WMAdapterError error) {
        WMLogUtil.e(getClass().getSimpleName() + " play fail: " + error);
        // Clearing showing stops a later callAdClose from notifying for this show.
        showing = false;
        connector.adapterDidFailToPlayingAd(this, adStrategy, error);
    }

    /**
     * 每次展示只回调一次关闭
     */
    protected void callAdClose() {
        // The close is dropped unless showInnerAd set showing and no play error, destroy or
        // earlier close has cleared it since.
        if (!showing) {
            return;
        }
        showing = false;
        ((WMAdConnector) connector).adapterDidCloseAd(this, adStrategy);
    }
}
