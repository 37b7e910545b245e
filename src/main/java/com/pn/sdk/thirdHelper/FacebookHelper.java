/*
 * Handles Facebook login through the Facebook SDK's LoginManager, and shares images or links by
 * starting Android's ACTION_SEND aimed at the Facebook or Instagram app. Images are written to one
 * cache file and exposed through the app's FileProvider. Login and Facebook shares both report
 * back through onActivityResult, which the host activity must forward. There, each result first
 * goes to the CallbackManager for login, and then the pending share listener is answered.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.pn.sdk.utils.PnLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

/**
 * Facebook sign-in, and shares to Facebook and Instagram through Android's share intent.
 */
public class FacebookHelper {
    private static final String TAG = "PnSDK FacebookHelper";
    /**
     * Request code for Facebook shares; onActivityResult answers the share listener only for this
     * code.
     */
    public static final int REQUEST_CODE_SHARE = 0xFB5;
    static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    static final String INSTAGRAM_PACKAGE = "com.instagram.android";
    /**
     * Created lazily under the class lock, so every caller shares one CallbackManager and one
     * pending share listener.
     */
    private static FacebookHelper instance;
    private final CallbackManager callbackManager = CallbackManager.Factory.create();
    /**
     * Only one share can wait for its result at a time; a newer share replaces the older listener.
     */
    private IFeedListener feedListener;

    public static synchronized FacebookHelper getInstance() {
        if (instance == null) {
            instance = new FacebookHelper();
        }
        return instance;
    }

    public void facebookFeedWithImage(Activity activity, Bitmap bitmap, IFeedListener listener) {
        try {
            share(activity, imageIntent(activity, bitmap, FACEBOOK_PACKAGE), listener);
        } catch (IOException e) {
            // A failure while saving the image is reported to the listener, and no activity is
            // started.
            listener.onError(e.toString());
        }
    }

    public void feedWithLink(Activity activity, String quote, String shareUrl, IFeedListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(FACEBOOK_PACKAGE)
                .putExtra(Intent.EXTRA_TEXT, quote == null ? shareUrl : quote + "\n" + shareUrl);
        share(activity, intent, listener);
    }

    private void share(Activity activity, Intent intent, IFeedListener listener) {
        try {
            // setPackage limits the intent to that one app, so it throws ActivityNotFoundException
            // when the app is missing; the listener is saved only after a successful start.
            activity.startActivityForResult(intent, REQUEST_CODE_SHARE);
            feedListener = listener;
        } catch (ActivityNotFoundException e) {
            PnLog.w(TAG, "Facebook is not installed");
            listener.onError("Facebook is not installed");
        }
    }

    public static void instagramFeed(Activity activity, Bitmap bitmap) {
        try {
            // Instagram shares have no listener: failures are only logged, and the result is never
            // reported.
            activity.startActivity(imageIntent(activity, bitmap, INSTAGRAM_PACKAGE));
        } catch (IOException | ActivityNotFoundException e) {
            PnLog.w(TAG, "instagramFeed: " + e);
        }
    }

    // The image is saved in the cache and handed to the app through the app's FileProvider.
    static Intent imageIntent(Activity activity, Bitmap bitmap, String appPackage) throws IOException {
        File dir = new File(activity.getCacheDir(), "pnsdk_share");
        // Fails when the folder is missing and cannot be created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can't create " + dir);
        }
        // A fixed name, so each share overwrites the previous image.
        File file = new File(dir, "share.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value; try-with-resources closes the file
            // before its URI is made.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The authority is the package name plus ".pnsdk.fileprovider"; FileProvider throws
        // IllegalArgumentException unless a provider declared with that authority covers this
        // cache path.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".pnsdk.fileprovider", file);
        return new Intent(Intent.ACTION_SEND).setType("image/png").setPackage(appPackage)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public void login(Activity activity, ILoginListener listener) {
        // These callbacks fire only once the login result reaches callbackManager through
        // onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // On success, the listener gets the access token and the Facebook user id, with an
                // empty error.
                listener.onLoginResult(true, loginResult.getAccessToken().getToken(), loginResult.getAccessToken().getUserId(), "");
            }

            @Override
            public void onCancel() {
                // A cancel reports failure with an empty error, which is how it differs from
                // onError's message.
                listener.onLoginResult(false, "", "", "");
            }

            @Override
            public void onError(FacebookException error) {
                listener.onLoginResult(false, "", "", error.getMessage());
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList("public_profile"));
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is first offered to the login CallbackManager, whatever its request code.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SHARE && feedListener != null) {
            // Cleared before answering, so each share's listener is called at most once.
            IFeedListener listener = feedListener;
            feedListener = null;
            // Only RESULT_OK counts as shared; any other code is reported as a cancel.
            if (resultCode == Activity.RESULT_OK) {
                listener.onSuccess();
            } else {
                listener.onCancel();
            }
        }
    }
}
