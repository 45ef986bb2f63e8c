// Stand-in: a small working replacement of the outside Volley-like parse error (com.czhj.volley), written from its callers.
package com.czhj.volley;

public class ParseError extends VolleyError {

    public ParseError(Throwable cause) {
        super(cause);
    }
}
