/*
 * Callback interface through which an adapter of any ad type reports a load failure, a playback
 * failure or a bidding price back to the SDK.
 */
package com.velrilio.sdk.base;

import com.velrilio.sdk.custom.CustomAdapter;
import com.velrilio.sdk.strategy.AdStrategy;

/**
 * wm提供给adapter的回调（所有广告类型共有的部分）
 */
public interface WMAdBaseConnector {

    void adapterDidFailToLoadAd(CustomAdapter adapter, AdStrategy strategy, WMAdapterError error);

    void adapterDidFailToPlayingAd(CustomAdapter adapter, AdStrategy strategy, WMAdapterError error);

    void adapterDidLoadBiddingPriceSuccess(CustomAdapter adapter, AdStrategy strategy, String price);
}
