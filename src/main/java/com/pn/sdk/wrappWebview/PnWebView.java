/*
 * Turns on JavaScript, DOM storage and file access in the constructor. It also installs a client
 * that keeps http, https and file links inside the view.
 */
package com.pn.sdk.wrappWebview;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pn.sdk.utils.PnLog;

/**
 * The web view the SDK's pages run in. Pages stay in it; other schemes (market:, mailto: ...)
 * go to the app that handles them.
 */
public class PnWebView extends WebView {
    private static final String TAG = "PnSDK PnWebView";

    @SuppressLint("SetJavaScriptEnabled")
    public PnWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String scheme = uri.getScheme();
                if ("http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)) {
                    // Returning false lets the WebView load the link itself.
                    return false;
                }
                try {
                    // NEW_TASK is added because the view's context need not be an activity. If no
                    // app handles the scheme, the link is only logged.
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) {
                    PnLog.w(TAG, "no app for " + uri);
                }
                // True tells the WebView not to load the link, even when no app could open it.
                return true;
            }
        });
    }
}
