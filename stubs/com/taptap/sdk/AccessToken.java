// Stand-in for TapTap login's AccessToken (TapTap login is not rebuilt here).
package com.taptap.sdk;

public class AccessToken {
    public final String kid;

    public AccessToken(String kid) {
        this.kid = kid;
    }
}
