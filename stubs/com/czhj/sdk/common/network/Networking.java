// Stand-in: a small working replacement of the outside common library's networking entry (com.czhj), written from its callers.
package com.czhj.sdk.common.network;

import com.czhj.volley.RequestQueue;

public class Networking {

    private static volatile RequestQueue requestQueue;

    public static RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            synchronized (Networking.class) {
                if (requestQueue == null) {
                    requestQueue = new RequestQueue(4);
                }
            }
        }
        return requestQueue;
    }
}
