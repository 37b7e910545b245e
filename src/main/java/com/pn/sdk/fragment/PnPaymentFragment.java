/*
 * Runs one Google Play in-app purchase for the "product" argument. onViewCreated looks up the
 * product's details and starts the purchase flow, and onPurchaseUpdate passes the purchase to the
 * page through jsApi.callPage("onPurchase"). The page answers with onDelivered, which consumes the
 * purchase; onConsumeFinished then broadcasts ACTION_PAYMENT and finishes the host activity. Every
 * failure path goes through fail(), and the shared ended flag makes the run report a result at
 * most once.
 */
package com.pn.sdk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.pn.sdk.PnSDK;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IBillingUpdatesListener;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.wrappWebview.JsApi;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment screen (delivery.html): buys the product with Google Play, hands the purchase to
 * the page, which has the PN server deliver it, then consumes it and tells the game.
 */
public class PnPaymentFragment extends BaseFragment implements IBillingUpdatesListener {
    private static final String TAG = "PnSDK PnPaymentFragment";
    private BillingManager billingManager;
    private SkuDetails skuDetails;
    /**
     * Set by onPurchaseUpdate; onDelivered and onConsumeFinished read it later, so it must be set
     * before the page answers.
     */
    private Purchase purchase;
    private String transactionId;
    /**
     * Set by whichever ending comes first, the consume result or a failure; fail() checks it so
     * nothing is reported after the run has ended.
     */
    private boolean ended;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        billingManager = new BillingManager(requireActivity(), this);
        String product = requireArguments().getString("product");
        billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, Collections.singletonList(product), (billingResult, list) -> {
            // A non-OK response, a null list and an empty list all count as the product not being
            // found.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null || list.isEmpty()) {
                PnLog.e(TAG, "product not found: " + product);
                fail();
                return;
            }
            // Only one product id was queried, so the first entry is the one to buy.
            skuDetails = list.get(0);
            billingManager.initiatePurchaseFlow(skuDetails);
        });
    }

    @Override
    public void onBillingClientSetupFinished(boolean billingStatus) {
        // Only a failed setup matters here; a successful setup needs no action in this method.
        if (!billingStatus) {
            fail();
        }
    }

    @Override
    public void onBillingStates(int erroCode) {
        // Every code, including the player cancelling, ends the payment the same way; the code
        // itself is not used.
        fail();
    }

    @Override
    public void launchBillingFlow() {
    }

    @Override
    public void onPurchaseUpdate(Purchase purchases, boolean isPurchasing) {
        if (purchases == null) {
            fail();
            return;
        }
        purchase = purchases;
        Bundle args = requireArguments();
        try {
            // JSONObject.put with a null value removes the key, so arguments that are absent are
            // left out of the payload rather than sent as null.
            jsApi.callPage("onPurchase", new JSONObject()
                    .put("product", args.getString("product"))
                    .put("srvid", args.getString("srvid"))
                    .put("nonce", args.getString("nonce"))
                    .put("extra", args.getString("extra"))
                    .put("purchase", purchase.getOriginalJson())
                    .put("signature", purchase.getSignature()));
        } catch (JSONException e) {
            PnLog.e(TAG, e.toString());
            fail();
        }
    }

    // The page's answer: the PN server's transaction id, empty when it did not deliver.
    public void onDelivered(String transactionId) {
        // A reply that comes before any purchase, or that has an empty id, ends the payment
        // without consuming anything.
        if (purchase == null || TextUtils.isEmpty(transactionId)) {
            fail();
            return;
        }
        this.transactionId = transactionId;
        // Consumption carries the server's transaction id with the price formatted by
        // PnSDK.formatPrice and the currency code, all taken from the details looked up in
        // onViewCreated.
        billingManager.consumeAsync(purchase.getPurchaseToken(), transactionId,
                PnSDK.formatPrice(skuDetails), skuDetails.getPriceCurrencyCode());
    }

    @Override
    public void onConsumeFinished(String token, int result) {
        // Set before closing so that any later call to fail() returns at once.
        ended = true;
        Intent intent = new Intent(PnSDK.ACTION_PAYMENT);
        // The game receives the product id, its own nonce, Google Play's order id and the PN
        // server's transaction id.
        intent.putExtra("productid", purchase.getSku());
        intent.putExtra("nonce", requireArguments().getString("nonce"));
        intent.putExtra("orderid", purchase.getOrderId());
        intent.putExtra("transactionid", transactionId);
        PnApplication.mPnApplication.sendBroadcast(intent);
        close();
    }

    private void fail() {
        // Guards against duplicate failures, for example a setup failure followed by an error
        // callback.
        if (ended) {
            return;
        }
        ended = true;
        JsApi.billingFailed();
        close();
    }

    /**
     * Releases the billing manager, then finishes the host activity if the fragment is still
     * attached; when detached, only the billing manager is released.
     */
    private void close() {
        billingManager.destroy();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
