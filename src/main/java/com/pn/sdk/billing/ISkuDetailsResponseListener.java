/*
 * Callback interface that receives the product details a query returned.
 */
package com.pn.sdk.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface ISkuDetailsResponseListener {
    void onSkuDetailsResponse(List<SkuDetails> skuDetails);
}
