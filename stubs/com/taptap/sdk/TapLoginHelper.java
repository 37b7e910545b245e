// Stand-in for TapTap login (sign-in services are not rebuilt here). A login answers on the main
// thread as one the user cancelled, unless a test's own call to setTestAccount gave it an account.
package com.taptap.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TapLoginHelper {
    private static String clientId;
    private static TapLoginResultCallback callback;
    private static AccessToken currentAccessToken;
    private static AccessToken testAccount;

    public interface TapLoginResultCallback {
        void onLoginSuccess(AccessToken accessToken);

        void onLoginCancel();

        void onLoginError(String message);
    }

    /** For tests: the next login gives this account. */
    public static void setTestAccount(AccessToken accessToken) {
        testAccount = accessToken;
    }

    public static void init(Context context, String id) {
        clientId = id;
    }

    public static void registerLoginCallback(TapLoginResultCallback loginCallback) {
        callback = loginCallback;
    }

    public static void startTapLogin(Activity activity, String... permissions) {
        AccessToken account = testAccount;
        testAccount = null;
        TapLoginResultCallback answerTo = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (clientId == null) {
                answerTo.onLoginError("TapLoginHelper.init was not called");
            } else if (account == null) {
                answerTo.onLoginCancel();
            } else {
                currentAccessToken = account;
                answerTo.onLoginSuccess(account);
            }
        });
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void logout() {
        currentAccessToken = null;
    }
}
