/*
 * Sends a JSON string as a UTF-8 POST body through the shared Volley request queue. It reports
 * only success or failure to a listener and discards the response body. The constructor is
 * private, so post is the only entry point. When no queue is available, post reports an error to
 * the listener at once instead of queuing.
 */
package com.velrilio.sdk.strategy;

import com.czhj.sdk.common.network.Networking;
import com.czhj.sdk.common.network.SigmobRequest;
import com.czhj.volley.DefaultRetryPolicy;
import com.czhj.volley.NetworkResponse;
import com.czhj.volley.RequestQueue;
import com.czhj.volley.Response;
import com.czhj.volley.VolleyError;
import com.czhj.volley.toolbox.HttpHeaderParser;
import com.velrilio.sdk.base.WMLogUtil;

import java.nio.charset.StandardCharsets;

/**
 * 以JSON为请求体的POST请求
 */
public class JsonRequest extends SigmobRequest<NetworkResponse> {

    private final String jsonBody;
    private final JsonListener listener;

    private JsonRequest(String url, String jsonBody, JsonListener listener) {
        super(url, Method.POST, null);
        this.jsonBody = jsonBody;
        this.listener = listener;
        // Five-second timeout with zero retries and no backoff, so a slow server produces one
        // failure rather than a resend; response caching is also off.
        setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        setShouldCache(false);
    }

    public static void post(String url, String jsonBody, JsonListener listener) {
        RequestQueue queue = Networking.getRequestQueue();
        // A missing queue is reported as a VolleyError through the same onError path as network
        // failures.
        if (queue == null) {
            WMLogUtil.e("queue is null");
            if (listener != null) {
                listener.onError(new VolleyError("RequestQueue is null"));
            }
            return;
        }
        queue.add(new JsonRequest(url, jsonBody, listener));
    }

    @Override
    public byte[] getBody() {
        // A null body sends no payload.
        return jsonBody == null ? null : jsonBody.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The raw response passes through unparsed; only the cache entry is derived from its
        // headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // The response itself never reaches the listener, which learns only that the request
        // succeeded.
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    public interface JsonListener {
        void onSuccess();

        void onError(VolleyError error);
    }
}
