/*
 * Device and text helpers of the SDK: a device description and id, a locally kept GUID, translated
 * texts, asset reading and screen orientation. Translations are read lazily from
 * assets/pnsdk/lang/<langid>.json into two static caches, one for the current language and one for
 * English. readAsset is the shared reader that PnConfigParameterUtil also uses.
 */
package com.pn.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.pn.sdk.application.PnApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Device, language and screen helpers of the SDK.
 */
public class PnUtils {
    private static final String TAG = "PnSDK PnUtils";
    private static final String DEFAULT_LANG = "en";
    private static JSONObject translations;
    private static JSONObject fallbackTranslations;

    // The system language, e.g. "en-us".
    public static String getSyslang() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // Example: language "en" with country "US" gives "en-us"; a locale with no country gives
        // only the language, e.g. "en".
        return (TextUtils.isEmpty(country) ? locale.getLanguage() : locale.getLanguage() + "-" + country).toLowerCase(Locale.ROOT);
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    // The device's Android id, or the local GUID where the device gives none.
    public static void initDeviceId(Activity activity, IDeviceIdListener listener) {
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The listener is called synchronously on the caller's thread. A null or empty Android id
        // falls back to the stored GUID.
        listener.onDeviceId(TextUtils.isEmpty(deviceId) ? getGuid() : deviceId);
    }

    // Made once, then kept.
    public static String getGuid() {
        String guid = PnSP.get("guid", "");
        if (TextUtils.isEmpty(guid)) {
            guid = UUID.randomUUID().toString();
            PnSP.put("guid", guid);
        }
        return guid;
    }

    // The text of the current language (langid), else English, else the key itself.
    public static String getTextTranslate(String key) {
        if (translations == null) {
            translations = readTranslations(PnSP.get("langid", DEFAULT_LANG));
        }
        String text = translations.optString(key);
        // optString returns "" for a missing key, so a blank translation in the current language
        // also falls through to English.
        if (TextUtils.isEmpty(text)) {
            if (fallbackTranslations == null) {
                fallbackTranslations = readTranslations(DEFAULT_LANG);
            }
            text = fallbackTranslations.optString(key, key);
        }
        return text;
    }

    public static void clearCacheTranslateText() {
        // Only the current-language cache is dropped, so the next getTextTranslate rereads langid
        // while the English fallback stays cached.
        translations = null;
    }

    private static JSONObject readTranslations(String langId) {
        try {
            return new JSONObject(readAsset("pnsdk/lang/" + langId + ".json"));
        } catch (Exception e) {
            PnLog.w(TAG, "no translations for " + langId);
            // A missing or malformed file yields an empty object, which is cached like any other.
            // Lookups then fall back instead of failing.
            return new JSONObject();
        }
    }

    static String readAsset(String path) throws IOException {
        try (InputStream in = PnApplication.mPnApplication.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until read returns no bytes. try-with-resources closes the
            // stream, and the bytes are decoded as UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getScreenOrientation(Context context) {
        return isLandscape(context) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    // Whether the configured login providers (comma separated) name this one.
    public static boolean containProvider(String provider) {
        // Spaces around commas are ignored: with providers "google, tap", both "google" and "tap"
        // match. An unset key splits to [""], so only an empty name matches.
        return Arrays.asList(PnConfigParameterUtil.getConfig("providers").split("\\s*,\\s*")).contains(provider);
    }

    // Closes the SDK screen and the game.
    public static void exit(Activity activity) {
        activity.finishAffinity();
        if (PnApplication.gameActivity != null) {
            PnApplication.gameActivity.finish();
        }
    }
}
