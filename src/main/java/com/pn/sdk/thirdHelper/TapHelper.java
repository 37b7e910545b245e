/*
 * Signs the player in to TapTap and turns its callbacks into one ILoginListener answer. initTapTap
 * must run first with a configured taptap_client_id; when the id is empty it only logs and
 * returns. login registers its callback before starting the login with the public_profile scope.
 * Success passes the token's kid as the token, cancel reports failure with an empty code, and an
 * error passes its message as the code.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.text.TextUtils;

import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.TapLoginHelper;

/**
 * TapTap sign-in, with the client id of the SDK's config (taptap_client_id).
 */
public class TapHelper {
    private static final String TAG = "PnSDK TapHelper";

    public static void initTapTap(Activity activity) {
        String clientId = PnConfigParameterUtil.getConfig("taptap_client_id");
        if (TextUtils.isEmpty(clientId)) {
            PnLog.d(TAG, "taptap_client_id is not configured");
            return;
        }
        TapLoginHelper.init(activity.getApplicationContext(), clientId);
    }

    public static void login(Activity activity, ILoginListener listener) {
        TapLoginHelper.registerLoginCallback(new TapLoginHelper.TapLoginResultCallback() {
            @Override
            public void onLoginSuccess(AccessToken accessToken) {
                listener.onLoginResult(true, accessToken.kid, "", "");
            }

            @Override
            public void onLoginCancel() {
                listener.onLoginResult(false, "", "", "");
            }

            @Override
            public void onLoginError(String message) {
                listener.onLoginResult(false, "", "", message);
            }
        });
        TapLoginHelper.startTapLogin(activity, "public_profile");
    }

    public static void logout() {
        TapLoginHelper.logout();
    }
}
