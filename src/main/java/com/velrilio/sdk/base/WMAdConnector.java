/*
 * Adds the playback and load lifecycle callbacks used by non-native adapters.
 * CustomAdapter.callLoadSuccess calls adapterDidLoadAdReady first and then either the
 * bidding-price callback or adapterDidLoadAdSuccessAd, so an implementation always sees ready
 * before success.
 */
package com.velrilio.sdk.base;

import com.velrilio.sdk.custom.CustomAdapter;
import com.velrilio.sdk.strategy.AdStrategy;

/**
 * 激励视频、插屏、开屏、横幅adapter的回调
 */
public interface WMAdConnector extends WMAdBaseConnector {

    void adapterDidSkipAd(CustomAdapter adapter, AdStrategy strategy);

    void adapterDidStartPlayingAd(CustomAdapter adapter, AdStrategy strategy);

    void adapterDidAdClick(CustomAdapter adapter, AdStrategy strategy);

    void adapterDidPlayEndAd(CustomAdapter adapter, AdStrategy strategy);

    void adapterDidCloseAd(CustomAdapter adapter, AdStrategy strategy);

    void adapterDidRewardAd(CustomAdapter adapter, AdStrategy strategy, boolean isReward);

    void adapterDidLoadAdReady(CustomAdapter adapter, AdStrategy strategy);

    void adapterDidLoadAdSuccessAd(CustomAdapter adapter, AdStrategy strategy);
}
