// Stand-in for Facebook Login's AccessToken (Facebook Login is not rebuilt here).
package com.facebook;

public class AccessToken {
    private static AccessToken currentAccessToken;
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Only sets the field; Facebook's setter also saves the token and broadcasts the change.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
