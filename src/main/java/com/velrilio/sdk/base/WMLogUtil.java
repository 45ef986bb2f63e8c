/*
 * Thin static wrappers over android.util.Log. The one-argument forms use the fixed TAG, and every
 * message goes through String.valueOf, so a null message logs as "null" instead of failing.
 */
package com.velrilio.sdk.base;

import android.util.Log;

/**
 * SDK日志工具
 */
public class WMLogUtil {

    public static final String TAG = "WindMill";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * dd logs at verbose level, not at debug.
     */
    public static void dd(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
