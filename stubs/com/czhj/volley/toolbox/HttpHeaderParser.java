// Stand-in: a small working replacement of the outside Volley-like header parser (com.czhj.volley), written from its callers.
package com.czhj.volley.toolbox;

import com.czhj.volley.Cache;
import com.czhj.volley.NetworkResponse;

import java.util.Collections;
import java.util.Map;

public class HttpHeaderParser {

    /**
     * Builds a cache entry from the response headers (Date, Cache-Control max-age, ETag); null when the
     * response must not be cached.
     */
    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        long now = System.currentTimeMillis();
        Map<String, String> headers = response.headers != null ? response.headers : Collections.<String, String>emptyMap();
        long maxAgeSeconds = 0;
        // Only max-age, no-cache and no-store are read here; Volley also honours Expires,
        // must-revalidate and stale-while-revalidate, and can set ttl past softTtl.
        String cacheControl = headers.get("Cache-Control");
        if (cacheControl != null) {
            for (String token : cacheControl.split(",")) {
                token = token.trim();
                if (token.equals("no-cache") || token.equals("no-store")) {
                    return null;
                }
                if (token.startsWith("max-age=")) {
                    try {
                        maxAgeSeconds = Long.parseLong(token.substring(8));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = headers.get("ETag");
        entry.serverDate = parseDate(headers.get("Date"));
        entry.softTtl = now + maxAgeSeconds * 1000;
        entry.ttl = entry.softTtl;
        entry.responseHeaders = headers;
        return entry;
    }

    private static long parseDate(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return java.time.ZonedDateTime.parse(value, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (Exception e) {
            return 0;
        }
    }
}
