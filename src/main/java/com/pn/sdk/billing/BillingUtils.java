/*
 * Maps a Google Play Billing response code to the name of its BillingResponseCode constant and
 * writes the number and the name to the debug log through PnLog. Nothing is returned, so it can be
 * called on any response without changing the caller's flow.
 */
package com.pn.sdk.billing;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.pn.sdk.utils.PnLog;

public class BillingUtils {
    private static final String TAG = "PnSDK BillingUtils";

    // Logs the name of a Google Play response code.
    public static void OutputBillingResponseCodeLog(int responseCode) {
        String name;
        switch (responseCode) {
            case BillingResponseCode.SERVICE_TIMEOUT: name = "SERVICE_TIMEOUT"; break;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED: name = "FEATURE_NOT_SUPPORTED"; break;
            case BillingResponseCode.SERVICE_DISCONNECTED: name = "SERVICE_DISCONNECTED"; break;
            case BillingResponseCode.OK: name = "OK"; break;
            case BillingResponseCode.USER_CANCELED: name = "USER_CANCELED"; break;
            case BillingResponseCode.SERVICE_UNAVAILABLE: name = "SERVICE_UNAVAILABLE"; break;
            case BillingResponseCode.BILLING_UNAVAILABLE: name = "BILLING_UNAVAILABLE"; break;
            case BillingResponseCode.ITEM_UNAVAILABLE: name = "ITEM_UNAVAILABLE"; break;
            case BillingResponseCode.DEVELOPER_ERROR: name = "DEVELOPER_ERROR"; break;
            case BillingResponseCode.ERROR: name = "ERROR"; break;
            case BillingResponseCode.ITEM_ALREADY_OWNED: name = "ITEM_ALREADY_OWNED"; break;
            case BillingResponseCode.ITEM_NOT_OWNED: name = "ITEM_NOT_OWNED"; break;
            // A code matching none of the cases above is logged as UNKNOWN, and its raw number is
            // still in the message, so it can be looked up.
            default: name = "UNKNOWN";
        }
        // For example, responseCode 1 (USER_CANCELED) logs "billing response code 1:
        // USER_CANCELED".
        PnLog.d(TAG, "billing response code " + responseCode + ": " + name);
    }
}
