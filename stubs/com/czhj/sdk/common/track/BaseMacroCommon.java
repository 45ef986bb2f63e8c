// Stand-in: a small working replacement of the outside common library's url macros (com.czhj), written from its callers.
package com.czhj.sdk.common.track;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Macro keys (such as _EVENT_) and their values, replaced URL-encoded in a tracking url.
 */
public class BaseMacroCommon {

    private final Map<String, String> macros = new LinkedHashMap<>();

    public void addMarcoKey(String key, String value) {
        if (key != null) {
            macros.put(key, value);
        }
    }

    public String macroProcess(String url) {
        if (url == null) {
            return null;
        }
        String result = url;
        for (Map.Entry<String, String> macro : macros.entrySet()) {
            if (result.contains(macro.getKey())) {
                result = result.replace(macro.getKey(), encode(macro.getValue()));
            }
        }
        return result;
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
