package com.pn.sdk.billing;

import com.android.billingclient.api.Purchase;

public interface ISpeificPurchaseListener {
    // The acknowledged purchase asked for; null when there is none.
    void onPurchaseResponse(Purchase purchase);
}
