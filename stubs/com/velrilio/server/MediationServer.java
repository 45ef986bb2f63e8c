// Stand-in: a plain local replacement of the mediation backend (config, strategy, bidding, log, tracking and reward callbacks).
package com.velrilio.server;

import com.czhj.sdk.common.utils.AESUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velrilio.sdk.models.Android;
import com.velrilio.sdk.models.Common;
import com.velrilio.sdk.models.CommonEndpointsConfig;
import com.velrilio.sdk.models.SdkConfig;
import com.velrilio.sdk.models.SdkConfigResponse;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.models.WaterfallRequest;
import com.velrilio.sdk.models.WaterfallResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Listens on 127.0.0.1 (a free port). The config answer names this server's own endpoints; the strategy
 * and bidding endpoints answer with the waterfalls registered per placement; every request is recorded.
 */
public class MediationServer {

    /** The key the SDK encrypts its waterfall requests with. */
    public static final String AES_KEY = "YOUR_AES_KEY_16B";

    /** One request as received. */
    public static class Hit {
        public final String method;
        public final String path;
        public final String query;
        public final byte[] body;

        Hit(String method, String path, String query, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The decrypted waterfall request of a strategy or bidding hit. */
        public WaterfallRequest waterfallRequest() throws Exception {
            return WaterfallRequest.ADAPTER.decode(AESUtil.Decrypt(body, AES_KEY));
        }
    }

    private final HttpServer server;
    private final List<Hit> hits = new CopyOnWriteArrayList<>();
    private final Map<String, Waterfall> strategies = new ConcurrentHashMap<>();
    private final Map<String, Waterfall> biddings = new ConcurrentHashMap<>();
    private final Map<String, Integer> errorCodes = new ConcurrentHashMap<>();
    private volatile int configCode = 0;
    private final String uid;

    public MediationServer() throws IOException {
        try {
            uid = AESUtil.EncryptStringServer(UUID.randomUUID().toString(), AES_KEY);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public String configUrl() {
        return url("/config");
    }

    /** The waterfall that the strategy endpoint answers for a placement. */
    public void register(String placementId, Waterfall waterfall) {
        strategies.put(placementId, waterfall);
    }

    /** The final waterfall that the bidding endpoint answers for a placement (else the strategy one). */
    public void registerBidding(String placementId, Waterfall waterfall) {
        biddings.put(placementId, waterfall);
    }

    /** Strategy and bidding answers for this placement carry this error code. */
    public void registerError(String placementId, int code) {
        errorCodes.put(placementId, code);
    }

    /** The code of the config answer (0 = the config is sent). */
    public void setConfigCode(int code) {
        configCode = code;
    }

    public List<Hit> received(String path) {
        List<Hit> list = new ArrayList<>();
        for (Hit hit : hits) {
            if (hit.path.equals(path)) {
                list.add(hit);
            }
        }
        return list;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String path = exchange.getRequestURI().getPath();
        Hit hit = new Hit(exchange.getRequestMethod(), path, exchange.getRequestURI().getQuery(), body);
        hits.add(hit);
        int status = 200;
        byte[] answer = new byte[0];
        try {
            if (path.equals("/config")) {
                answer = configResponse().encode();
            } else if (path.equals("/strategy") || path.equals("/bidding")) {
                answer = waterfallResponse(path, hit.waterfallRequest()).encode();
            } else if (path.startsWith("/fail")) {
                status = 500;
            }
        } catch (Exception e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private SdkConfigResponse configResponse() {
        CommonEndpointsConfig endpoints = new CommonEndpointsConfig.Builder()
                .config(configUrl()).strategy(url("/strategy")).bidding_url(url("/bidding")).log(url("/log")).build();
        SdkConfig config = new SdkConfig.Builder()
                .common_config(new Common.Builder().endpoints(endpoints).configRefresh(1000).build())
                .android_config(new Android.Builder().build())
                .build();
        return new SdkConfigResponse.Builder().code(configCode)
                .error_message(configCode == 0 ? "" : "config refused").config(configCode == 0 ? config : null).build();
    }

    private WaterfallResponse waterfallResponse(String path, WaterfallRequest request) {
        String placementId = request.bidRequest.slots.get(0).adslot_id;
        Integer code = errorCodes.get(placementId);
        Waterfall waterfall = path.equals("/bidding") && biddings.containsKey(placementId)
                ? biddings.get(placementId) : strategies.get(placementId);
        if (code == null && waterfall == null) {
            code = 404;
        }
        WaterfallResponse.Builder builder = new WaterfallResponse.Builder().sign(placementId).uid(uid);
        if (code != null) {
            return builder.code(code).error_message("no waterfall for " + placementId).build();
        }
        return builder.code(0).error_message("").waterfall(waterfall).build();
    }
}
