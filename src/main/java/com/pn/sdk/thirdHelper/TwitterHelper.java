/*
 * Opens Twitter's app with a text share, or with text and an image through the intent
 * FacebookHelper.imageIntent builds. The URL, when given, is appended after a space. If
 * imageIntent throws IOException or no app takes the intent, the method only logs a warning and
 * reports nothing back.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;

import com.pn.sdk.utils.PnLog;

import java.io.IOException;
import java.net.URL;

/**
 * Shares to Twitter through Android's share intent.
 */
public class TwitterHelper {
    private static final String TAG = "PnSDK TwitterHelper";
    static final String TWITTER_PACKAGE = "com.twitter.android";

    public static void feedWithImage(Activity activity, String message, URL url, Bitmap image) {
        try {
            Intent intent = image == null
                    ? new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(TWITTER_PACKAGE)
                    : FacebookHelper.imageIntent(activity, image, TWITTER_PACKAGE);
            intent.putExtra(Intent.EXTRA_TEXT, url == null ? message : message + " " + url);
            activity.startActivity(intent);
        } catch (IOException | ActivityNotFoundException e) {
            PnLog.w(TAG, "feedWithImage: " + e);
        }
    }
}
