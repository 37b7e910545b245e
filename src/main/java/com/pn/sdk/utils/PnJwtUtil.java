package com.pn.sdk.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.pn.sdk.bean.PnAccountInfo;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Reads the account from the claims of the JWT saved under "jwt".
 */
public class PnJwtUtil {
    private static final String TAG = "PnSDK PnJwtUtil";

    // Null when no JWT is saved or its payload can't be read.
    public static PnAccountInfo parseJwt() {
        String jwt = PnSP.get("jwt", "");
        if (TextUtils.isEmpty(jwt)) {
            return null;
        }
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            PnLog.e(TAG, "jwt has no payload");
            return null;
        }
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            return new PnAccountInfo(jwt, claims.optString("uid"), claims.optInt("age"),
                    claims.optString("idmd5"), claims.optInt("guest"));
        } catch (Exception e) {
            PnLog.e(TAG, "jwt can't be read: " + e);
            return null;
        }
    }
}
