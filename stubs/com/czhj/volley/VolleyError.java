// Stand-in: a small working replacement of the outside Volley-like error (com.czhj.volley), written from its callers.
package com.czhj.volley;

public class VolleyError extends Exception {

    public final NetworkResponse networkResponse;

    public VolleyError(String message) {
        super(message);
        networkResponse = null;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }

    public VolleyError(NetworkResponse response) {
        super("http status " + (response != null ? response.statusCode : -1));
        networkResponse = response;
    }
}
