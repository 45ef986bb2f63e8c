// Stand-in: a small working replacement of the outside common library's base request (com.czhj), written from its callers.
package com.czhj.sdk.common.network;

import com.czhj.volley.Request;
import com.czhj.volley.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the SDK's requests: a Volley request whose headers are a fresh mutable map with the common headers.
 */
public abstract class SigmobRequest<T> extends Request<T> {

    public SigmobRequest(String url, int method, Response.ErrorListener listener) {
        super(method, url, listener);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        String agent = System.getProperty("http.agent");
        if (agent != null) {
            headers.put("User-Agent", agent);
        }
        return headers;
    }
}
