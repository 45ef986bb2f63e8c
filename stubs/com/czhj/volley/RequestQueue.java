// Stand-in: a small working replacement of the outside Volley-like request queue (com.czhj.volley), written from its callers.
package com.czhj.volley;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs each request on a worker thread over HttpURLConnection, retrying I/O failures per its RetryPolicy,
 * and delivers the parsed result or the error on the main looper.
 */
public class RequestQueue {

    private final ExecutorService workers;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Workers start here as daemon threads; Volley's RequestQueue takes a Cache and a Network and
     * runs only after start().
     */
    public RequestQueue(int threadCount) {
        final AtomicInteger count = new AtomicInteger();
        workers = Executors.newFixedThreadPool(threadCount, r -> {
            Thread thread = new Thread(r, "czhj-volley-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Requests go straight to the network; Volley first serves cacheable requests from its Cache.
     */
    public <T> Request<T> add(final Request<T> request) {
        workers.execute(new Runnable() {
            @Override
            public void run() {
                process(request);
            }
        });
        return request;
    }

    private <T> void process(final Request<T> request) {
        Response<T> response;
        try {
            NetworkResponse networkResponse = performWithRetries(request);
            response = request.parseNetworkResponse(networkResponse);
            if (response == null) {
                response = Response.error(new ParseError(new IllegalStateException("no response parsed")));
            }
        } catch (VolleyError error) {
            response = Response.error(error);
        } catch (Throwable t) {
            response = Response.error(new VolleyError(t));
        }
        final Response<T> result = response;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result.isSuccess()) {
                    request.deliverResponse(result.result);
                } else {
                    request.deliverError(result.error);
                }
            }
        });
    }

    private NetworkResponse performWithRetries(Request<?> request) throws VolleyError {
        while (true) {
            try {
                NetworkResponse response = perform(request);
                // Any non-2xx status fails at once as a plain VolleyError; Volley returns 304 as a
                // response and retries 401, 403 and, when allowed, 5xx.
                if (response.statusCode < 200 || response.statusCode > 299) {
                    throw new VolleyError(response);
                }
                return response;
            } catch (IOException e) {
                // Every IOException is retried; Volley by default retries only timeouts and fails
                // others at once, for example as NoConnectionError.
                request.getRetryPolicy().retry(new VolleyError(e));
            }
        }
    }

    private NetworkResponse perform(Request<?> request) throws IOException {
        long start = System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            int timeout = request.getRetryPolicy().getCurrentTimeout();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            Map<String, String> headers = request.getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (request.getMethod() == Request.Method.POST) {
                connection.setRequestMethod("POST");
                byte[] body = request.getBody();
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", request.getBodyContentType());
                    connection.setFixedLengthStreamingMode(body.length);
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                }
            } else {
                connection.setRequestMethod("GET");
            }
            int statusCode = connection.getResponseCode();
            byte[] data = new byte[0];
            try (InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (in != null) {
                    data = in.readAllBytes();
                }
            }
            Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    responseHeaders.put(entry.getKey(), entry.getValue().get(0));
                }
            }
            return new NetworkResponse(statusCode, data, responseHeaders, System.currentTimeMillis() - start);
        } finally {
            connection.disconnect();
        }
    }
}
