/*
 * Strategy request that adds an optional sign to the request's ext options. On a response it first
 * caches a successful waterfall for the placement and then, only when a listener is set, passes
 * the response to StrategyDelivery together with the stage type given at construction.
 */
package com.velrilio.sdk.strategy;

import android.text.TextUtils;

import com.czhj.sdk.common.models.BidRequest;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.models.WaterfallResponse;

/**
 * 后台策略请求：刷新策略缓存，有回调时按 type 阶段下发
 */
public class BackStrategyRequest extends WaterfallNetworkRequest {

    private final String sign;
    private final int type;
    private final WindMillAdRequest adRequest;

    public BackStrategyRequest(String url, String sign, WindMillAdRequest adRequest, int type, WaterfallLoader.StrategyRequestCallback listener) {
        super(url, null, adRequest, listener);
        this.sign = sign;
        this.type = type;
        this.adRequest = adRequest;
    }

    @Override
    public BidRequest.Builder buildBidRequest() {
        BidRequest.Builder builder = super.buildBidRequest();
        if (!TextUtils.isEmpty(sign)) {
            // A null or empty sign adds nothing, leaving the parent's ext options as built.
            builder.ext_options.put("sign", sign);
        }
        return builder;
    }

    @Override
    public void handleResponse(WaterfallResponse waterfallResponse) {
        // Caching runs first and even when there is no listener; put ignores failed or
        // waterfall-less responses.
        CatchResponseCache.getInstance().put(adRequest.getPlacementId(), waterfallResponse);
        if (getListener() != null) {
            StrategyDelivery.deliverResponse(type, waterfallResponse, adRequest, getListener());
        }
    }
}
