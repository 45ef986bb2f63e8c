/*
 * Creates a strategy request that passes stage 1 to BackStrategyRequest and leaves the URL,
 * signature, ad request and callback unchanged.
 */
package com.velrilio.sdk.strategy;

import com.velrilio.sdk.WindMillAdRequest;

/**
 * 首次策略请求：结果按阶段1下发，并刷新策略缓存
 */
public class FirstStrategyRequest extends BackStrategyRequest {

    public FirstStrategyRequest(String url, String sign, WindMillAdRequest adRequest, WaterfallLoader.StrategyRequestCallback listener) {
        super(url, sign, adRequest, 1, listener);
    }
}
