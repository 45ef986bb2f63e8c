// Stand-in: a small working replacement of the outside common library's tracking sender (com.czhj), written from its callers.
package com.czhj.sdk.common.track;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.czhj.sdk.common.network.Networking;
import com.czhj.volley.DefaultRetryPolicy;
import com.czhj.volley.NetworkResponse;
import com.czhj.volley.Request;
import com.czhj.volley.Response;
import com.czhj.volley.VolleyError;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fires tracking urls with GET (macros replaced). A failed tracker that is queued is sent again every
 * retry interval, up to its retry number, while it is younger than the retry expiration time.
 */
public class TrackManager {

    public interface Listener {
        void onSuccess(AdTracker tracker, NetworkResponse response);

        void onErrorResponse(AdTracker tracker, VolleyError error);
    }

    private static final TrackManager instance = new TrackManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> sentOnce = Collections.synchronizedSet(new HashSet<String>());
    private volatile long retryExpiredTimeSeconds = 86400;
    private volatile long retryIntervalSeconds = 180;

    private TrackManager() {
    }

    public static TrackManager getInstance() {
        return instance;
    }

    public void setRetryExpiredTime(long seconds) {
        retryExpiredTimeSeconds = seconds;
    }

    public void setRetryInterval(long seconds) {
        retryIntervalSeconds = seconds;
    }

    /**
     * @param isMulti  false: a url already fired for the same request and event is not fired again
     * @param inQueue  true: a failed tracker is kept for retries; false: one attempt
     */
    public static void sendTracking(AdTracker tracker, BaseMacroCommon macro, boolean isMulti, boolean inQueue, Listener listener) {
        if (tracker == null || TextUtils.isEmpty(tracker.getUrl())) {
            return;
        }
        String url = macro != null ? macro.macroProcess(tracker.getUrl()) : tracker.getUrl();
        if (!isMulti && !instance.sentOnce.add(tracker.getRequest_id() + "|" + tracker.getEvent() + "|" + url)) {
            return;
        }
        instance.send(tracker, url, inQueue, 0, listener);
    }

    private void send(final AdTracker tracker, final String url, final boolean inQueue, final int attempt, final Listener listener) {
        TrackingRequest request = new TrackingRequest(url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (inQueue && canRetry(tracker, attempt)) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            send(tracker, url, inQueue, attempt + 1, listener);
                        }
                    }, retryIntervalSeconds * 1000);
                } else if (listener != null) {
                    listener.onErrorResponse(tracker, error);
                }
            }
        }, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                if (listener != null) {
                    listener.onSuccess(tracker, response);
                }
            }
        });
        Networking.getRequestQueue().add(request);
    }

    private boolean canRetry(AdTracker tracker, int attempt) {
        Integer retryNum = tracker.getRetryNum();
        if (retryNum != null && attempt >= retryNum) {
            return false;
        }
        long age = System.currentTimeMillis() - tracker.getCreateTime() + retryIntervalSeconds * 1000;
        return age < retryExpiredTimeSeconds * 1000;
    }

    private static class TrackingRequest extends Request<NetworkResponse> {

        private final Response.Listener<NetworkResponse> listener;

        TrackingRequest(String url, Response.ErrorListener errorListener, Response.Listener<NetworkResponse> listener) {
            super(Method.GET, url, errorListener);
            this.listener = listener;
            setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 2, 0, 1f));
            setShouldCache(false);
        }

        @Override
        protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
            return Response.success(response, null);
        }

        @Override
        protected void deliverResponse(NetworkResponse response) {
            listener.onResponse(response);
        }
    }
}
