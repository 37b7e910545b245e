/*
 * Passes each message straight to android.util.Log at the level its method name gives. Messages go
 * under the caller's tag or, in the one-argument forms, under the shared "PnSDK" tag. Nothing is
 * filtered or buffered here.
 */
package com.pn.sdk.utils;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log.
 */
public class PnLog {
    private static final String TAG = "PnSDK";

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
