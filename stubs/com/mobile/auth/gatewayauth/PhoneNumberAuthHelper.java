// Stand-in for Aliyun one-click login (sign-in services are not rebuilt here). getLoginToken
// answers on the main thread as a login the user cancelled, unless a test's own call to
// setTestToken gave it a token; without setAuthSDKInfo it fails as the real one does.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PhoneNumberAuthHelper {
    public static final String CODE_USER_CANCEL = "700000";
    public static final String CODE_SDK_INFO_INVALID = "600017";
    private static String testToken;
    private final TokenResultListener listener;
    private String sdkInfo;

    private PhoneNumberAuthHelper(TokenResultListener listener) {
        this.listener = listener;
    }

    /** For tests: the next login gives this token. */
    public static void setTestToken(String token) {
        testToken = token;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        return new PhoneNumberAuthHelper(listener);
    }

    public void setAuthSDKInfo(String info) {
        sdkInfo = info;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
    }

    public void getLoginToken(Context context, int timeout) {
        String token = testToken;
        testToken = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sdkInfo == null || sdkInfo.isEmpty()) {
                listener.onTokenFailed("{\"code\":\"" + CODE_SDK_INFO_INVALID + "\",\"msg\":\"sdk info invalid\"}");
            } else if (token == null) {
                listener.onTokenFailed("{\"code\":\"" + CODE_USER_CANCEL + "\",\"msg\":\"user cancelled\"}");
            } else {
                listener.onTokenSuccess(token);
            }
        });
    }
}
