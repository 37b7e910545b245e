/*
 * Keeps strings in the private "pnsdk" preferences of PnApplication.mPnApplication, which must be
 * set before any call. Writes use apply, so they show in reads at once and reach disk later.
 */
package com.pn.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pn.sdk.application.PnApplication;

/**
 * Persistent key/value store of the SDK.
 */
public class PnSP {
    private static final String SP_NAME = "pnsdk";

    private static SharedPreferences sp() {
        return PnApplication.mPnApplication.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void put(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public static String get(String key, String defaultValue) {
        return sp().getString(key, defaultValue);
    }

    public static void remove(String key) {
        sp().edit().remove(key).apply();
    }
}
