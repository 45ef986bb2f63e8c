// Stand-in: a small working replacement of the outside common library's JSON serializer (com.czhj), written from its callers.
package com.czhj.sdk.common.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Serializes maps, collections, arrays, strings, numbers, booleans and other objects (through their
 * instance fields) to a JSON string over org.json.
 */
public class JSONSerializer {

    public static String Serialize(Object obj) throws JSONException {
        Object json = toJson(obj, new IdentityHashMap<Object, Boolean>());
        if (json instanceof String) {
            return JSONObject.quote((String) json);
        }
        return String.valueOf(json);
    }

    private static Object toJson(Object obj, IdentityHashMap<Object, Boolean> visiting) throws JSONException {
        if (obj == null) {
            return JSONObject.NULL;
        }
        if (obj instanceof String || obj instanceof Boolean || obj instanceof Number
                || obj instanceof JSONObject || obj instanceof JSONArray) {
            return obj;
        }
        if (obj instanceof Character || obj instanceof Enum) {
            return obj.toString();
        }
        if (visiting.containsKey(obj)) {
            return String.valueOf(obj);
        }
        visiting.put(obj, Boolean.TRUE);
        try {
            if (obj instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue(), visiting));
                }
                return object;
            }
            if (obj instanceof Collection) {
                JSONArray array = new JSONArray();
                for (Object item : (Collection<?>) obj) {
                    array.put(toJson(item, visiting));
                }
                return array;
            }
            if (obj.getClass().isArray()) {
                JSONArray array = new JSONArray();
                int length = Array.getLength(obj);
                for (int i = 0; i < length; i++) {
                    array.put(toJson(Array.get(obj, i), visiting));
                }
                return array;
            }
            String className = obj.getClass().getName();
            if (className.startsWith("java.") || className.startsWith("javax.") || className.startsWith("android.")) {
                return obj.toString();
            }
            JSONObject object = new JSONObject();
            for (Class<?> type = obj.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || object.has(field.getName())) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        object.put(field.getName(), toJson(field.get(obj), visiting));
                    } catch (IllegalAccessException | RuntimeException e) {
                        // a field that cannot be read is left out
                    }
                }
            }
            return object;
        } finally {
            visiting.remove(obj);
        }
    }
}
