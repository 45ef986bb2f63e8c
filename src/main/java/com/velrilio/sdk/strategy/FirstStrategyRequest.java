package com.velrilio.sdk.strategy;

import android.text.TextUtils;

import com.czhj.sdk.common.models.BidRequest;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.models.WaterfallResponse;

/**
 * 首次策略请求：结果按阶段1下发，并刷新策略缓存
 */
public class FirstStrategyRequest extends WaterfallNetworkRequest {

    private final String sign;
    private final WindMillAdRequest adRequest;

    public FirstStrategyRequest(String url, String sign, WindMillAdRequest adRequest, WaterfallLoader.StrategyRequestCallback listener) {
        super(url, null, adRequest, listener);
        this.sign = sign;
        this.adRequest = adRequest;
    }

    @Override
    public BidRequest.Builder buildBidRequest() {
        BidRequest.Builder builder = super.buildBidRequest();
        if (!TextUtils.isEmpty(sign)) {
            builder.ext_options.put("sign", sign);
        }
        return builder;
    }

    @Override
    public void handleResponse(WaterfallResponse waterfallResponse) {
        CatchResponseCache.getInstance().put(adRequest.getPlacementId(), waterfallResponse);
        StrategyDelivery.deliverResponse(1, waterfallResponse, adRequest, getListener());
    }
}
