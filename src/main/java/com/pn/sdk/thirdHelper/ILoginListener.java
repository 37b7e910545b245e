package com.pn.sdk.thirdHelper;

/**
 * A third-party sign-in's answer: on success the provider's token and the player's id there;
 * on failure the provider's code, where it gives one.
 */
public interface ILoginListener {
    void onLoginResult(boolean success, String token, String openid, String code);
}
