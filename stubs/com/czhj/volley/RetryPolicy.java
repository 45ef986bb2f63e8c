// Stand-in: a small working replacement of the outside Volley-like retry policy (com.czhj.volley), written from its callers.
package com.czhj.volley;

public interface RetryPolicy {

    int getCurrentTimeout();

    /**
     * Prepares the next attempt; throws the error when no attempt is left.
     */
    void retry(VolleyError error) throws VolleyError;
}
