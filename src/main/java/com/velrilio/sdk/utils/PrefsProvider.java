/*
 * Opens the single private SharedPreferences file the SDK uses, under a fixed name, for whatever
 * context is passed.
 */
package com.velrilio.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK唯一的SharedPreferences文件
 */
public class PrefsProvider {

    private static final String PREFS_NAME = "windmill_sdk";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
