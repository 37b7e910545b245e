/*
 * Starts Google sign-in for an ID token and email, and hands the result to one waiting listener.
 * signIn keeps the listener in a static field and opens the sign-in screen under
 * REQUEST_CODE_SIGN_IN. The host activity must then forward its onActivityResult here. A matching
 * request code takes the listener and reports either the account's ID token and id or the
 * failure's status code. Each call to client builds a fresh client from the google_client_id
 * setting.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;

/**
 * Google sign-in: the sign-in screen's answer comes back through onActivityResult.
 */
public class GoogleHelper {
    private static final String TAG = "PnSDK GoogleHelper";
    /**
     * The same code starts the sign-in screen and is checked in onActivityResult, so results of
     * other requests pass through untouched.
     */
    public static final int REQUEST_CODE_SIGN_IN = 9001;
    private static ILoginListener loginListener;

    private static GoogleSignInClient client(Activity activity) {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(PnConfigParameterUtil.getConfig("google_client_id"))
                .requestEmail()
                .build();
        return GoogleSignIn.getClient(activity, options);
    }

    public static void signIn(Activity activity, String extra, ILoginListener listener) {
        PnLog.d(TAG, "signIn, extra: " + extra);
        loginListener = listener;
        activity.startActivityForResult(client(activity).getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    public static void signOut(Activity activity) {
        client(activity).signOut();
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SIGN_IN || loginListener == null) {
            return;
        }
        ILoginListener listener = loginListener;
        // The field is cleared before the result is read, so each signIn gets one answer. A
        // repeated result then stops at the null check above.
        loginListener = null;
        try {
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            listener.onLoginResult(true, account.getIdToken(), account.getId(), "");
        } catch (ApiException e) {
            PnLog.d(TAG, "signIn failed: " + e.getStatusCode());
            listener.onLoginResult(false, "", "", String.valueOf(e.getStatusCode()));
        }
    }
}
