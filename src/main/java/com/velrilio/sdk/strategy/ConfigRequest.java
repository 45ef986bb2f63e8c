/*
 * Fetches the SDK configuration with a GET request, decodes the body into SdkConfigResponse
 * through its generated adapter, and passes either the result or the error to an optional
 * listener.
 */
package com.velrilio.sdk.strategy;

import com.czhj.sdk.common.network.SigmobRequest;
import com.czhj.volley.DefaultRetryPolicy;
import com.czhj.volley.NetworkResponse;
import com.czhj.volley.ParseError;
import com.czhj.volley.Response;
import com.czhj.volley.VolleyError;
import com.czhj.volley.toolbox.HttpHeaderParser;
import com.velrilio.sdk.models.SdkConfigResponse;

/**
 * 拉取SDK远程配置
 */
public class ConfigRequest extends SigmobRequest<SdkConfigResponse> {

    private final ConfigResponseListener listener;

    public ConfigRequest(String url, ConfigResponseListener listener) {
        super(url, Method.GET, null);
        this.listener = listener;
        // 5000 ms timeout, no retries, and a backoff multiplier of 0.
        setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        // Caching is off, so every call fetches fresh configuration.
        setShouldCache(false);
    }

    @Override
    protected Response<SdkConfigResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            // Any decode failure becomes a ParseError, which Volley delivers through deliverError.
            return Response.success(SdkConfigResponse.ADAPTER.decode(response.data), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Throwable t) {
            return Response.error(new ParseError(t));
        }
    }

    @Override
    protected void deliverResponse(SdkConfigResponse response) {
        // With no listener the result is dropped silently.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if (listener != null) {
            listener.onErrorResponse(error);
        }
    }

    public interface ConfigResponseListener {
        void onResponse(SdkConfigResponse response);

        void onErrorResponse(VolleyError error);
    }
}
