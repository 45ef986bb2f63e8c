// Stand-in: a small working replacement of the outside Volley-like cache entry (com.czhj.volley), written from its callers.
package com.czhj.volley;

import java.util.Map;

public interface Cache {

    class Entry {
        public byte[] data;
        public String etag;
        public long serverDate;
        public long ttl;
        public long softTtl;
        public Map<String, String> responseHeaders;
    }
}
