// Stand-in for Aliyun one-click login's AuthUIConfig (the service is not rebuilt here).
package com.mobile.auth.gatewayauth;

public class AuthUIConfig {
    public static class Builder {
        public Builder setScreenOrientation(int orientation) {
            return this;
        }

        public Builder setAppPrivacyOne(String name, String url) {
            return this;
        }

        public AuthUIConfig create() {
            return new AuthUIConfig();
        }
    }
}
