package com.pn.sdk.application;

import android.app.Activity;
import android.app.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's hold on the application and its per-run state.
 */
public class PnApplication {
    public static Application mPnApplication;
    // Per-run state (privateSigned, privateAntiAStatus); gone when the process ends.
    public static Map<String, String> tempCache;
    // The game's activity, saved by PnSDK.signIn.
    public static Activity gameActivity;

    public static void onCreate(Application application) {
        mPnApplication = application;
        tempCache = new HashMap<>();
        gameActivity = null;
    }
}
