// Stand-in: a small working replacement of the outside Volley-like network response (com.czhj.volley), written from its callers.
package com.czhj.volley;

import java.util.Map;

public class NetworkResponse {

    public final int statusCode;
    public final byte[] data;
    public final Map<String, String> headers;
    public final long networkTimeMs;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers, long networkTimeMs) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
        this.networkTimeMs = networkTimeMs;
    }
}
