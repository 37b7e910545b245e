// Stand-in for Facebook Login's LoginManager (sign-in services are not rebuilt here). A login
// answers on the main thread as one the user cancelled, unless a test's own call to
// setTestAccount gave it an account.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static AccessToken testAccount;
    private FacebookCallback<LoginResult> callback;

    /** For tests: the next login gives this account. */
    public static void setTestAccount(AccessToken accessToken) {
        testAccount = accessToken;
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        AccessToken account = testAccount;
        testAccount = null;
        FacebookCallback<LoginResult> answerTo = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (account == null) {
                answerTo.onCancel();
            } else {
                AccessToken.setCurrentAccessToken(account);
                answerTo.onSuccess(new LoginResult(account));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
