package com.pn.sdk.ali;

import android.content.Context;

import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;

import org.json.JSONObject;

/**
 * Aliyun one-click login (the phone number of the SIM card).
 */
public class AliMobileLoginHelper {
    private static final int TOKEN_TIMEOUT_MS = 5000;
    private final Context context;
    private final PhoneNumberAuthHelper authHelper;

    private AliMobileLoginHelper(Context context, TokenResultListener listener, String sdkInfo) {
        this.context = context;
        authHelper = PhoneNumberAuthHelper.getInstance(context, listener);
        authHelper.setAuthSDKInfo(sdkInfo);
    }

    public static AliMobileLoginHelper getInstance(Context context, TokenResultListener listener, String sdkInfo) {
        return new AliMobileLoginHelper(context, listener, sdkInfo);
    }

    // Shows the login page in the given orientation, with the privacy policy named, and asks for the token.
    public void getLoginToken(int orientation, String privacyName, String privacyUrl) {
        authHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setScreenOrientation(orientation)
                .setAppPrivacyOne(privacyName, privacyUrl)
                .create());
        authHelper.getLoginToken(context, TOKEN_TIMEOUT_MS);
    }

    // The message of a failure's result ({"code": ..., "msg": ...}); "" when it has none.
    public static String getErrorMsg(String result) {
        try {
            return new JSONObject(result).optString("msg");
        } catch (Exception e) {
            return "";
        }
    }
}
