package com.pn.sdk.billing;

import com.android.billingclient.api.Purchase;

/**
 * What a BillingManager tells its owner.
 */
public interface IBillingUpdatesListener {
    void onBillingClientSetupFinished(boolean billingStatus);

    // A failed or cancelled request, with Google Play's response code.
    void onBillingStates(int erroCode);

    void launchBillingFlow();

    // A purchase to deliver (null when there is none); isPurchasing tells a purchase the player
    // just made from one found by a query.
    void onPurchaseUpdate(Purchase purchases, boolean isPurchasing);

    void onConsumeFinished(String token, int result);
}
