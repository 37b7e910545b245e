// Stand-in for Aliyun one-click login's TokenResultListener (the service is not rebuilt here).
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String token);

    void onTokenFailed(String result);
}
