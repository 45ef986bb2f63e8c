/*
 * Native-ad form of the lifecycle callbacks: click, start and adapterDidShowLangPageAd carry an
 * offer id, and load events carry the list of native ad data. CustomAdapter's list form of
 * callLoadSuccess reports ready with the list, then either the bidding price or success.
 */
package com.velrilio.sdk.base;

import com.velrilio.sdk.custom.CustomAdapter;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.strategy.AdStrategy;

import java.util.List;

/**
 * 原生adapter的回调
 */
public interface WMAdNativeConnector extends WMAdBaseConnector {

    void adapterDidAdClick(CustomAdapter adapter, AdStrategy strategy, String offerId);

    void adapterDidLoadNativeAdReady(CustomAdapter adapter, AdStrategy strategy, List<WMNativeAdData> ads);

    void adapterDidLoadNativeAdSuccessAd(CustomAdapter adapter, AdStrategy strategy, List<WMNativeAdData> ads);

    void adapterDidShowLangPageAd(CustomAdapter adapter, AdStrategy strategy, String offerId);

    void adapterDidStartPlayingAd(CustomAdapter adapter, AdStrategy strategy, String offerId);
}
