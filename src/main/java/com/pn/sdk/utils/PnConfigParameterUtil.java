package com.pn.sdk.utils;

import org.json.JSONObject;

/**
 * The SDK's settings, shipped with the app in assets/pnsdk/config.json.
 */
public class PnConfigParameterUtil {
    private static final String TAG = "PnSDK PnConfigParameterUtil";
    static JSONObject config;

    // "" when the key is not set.
    public static String getConfig(String key) {
        if (config == null) {
            try {
                config = new JSONObject(PnUtils.readAsset("pnsdk/config.json"));
            } catch (Exception e) {
                PnLog.e(TAG, "pnsdk/config.json can't be read: " + e);
                return "";
            }
        }
        return config.optString(key, "");
    }
}
