/*
 * Stores strings in PnApplication.tempCache. put needs the cache to be set, while remove does
 * nothing when it is null.
 */
package com.pn.sdk.utils;

import com.pn.sdk.application.PnApplication;

/**
 * Per-run key/value store over PnApplication.tempCache.
 */
public class PnTemp {
    public static void put(String key, String value) {
        PnApplication.tempCache.put(key, value);
    }

    public static void remove(String key) {
        if (PnApplication.tempCache != null) {
            PnApplication.tempCache.remove(key);
        }
    }
}
