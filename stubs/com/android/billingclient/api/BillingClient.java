// Stand-in for Google Play Billing 3's BillingClient (Google Play Billing is not rebuilt here).
// It connects at once and answers on the main thread from a small store: product details come
// from store.json beside this file, and it owns no purchases. A purchase flow ends unpaid
// (USER_CANCELED) unless a test's own call to setNextPurchasePaid or addOwnedPurchase says otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    // The store's side: purchases it owns (each with its "type") and whether the next flow is paid.
    private static final List<JSONObject> ownedPurchases = new ArrayList<>();
    private static boolean nextPurchasePaid;

    /** For tests: the next purchase flow ends paid instead of cancelled. */
    public static synchronized void setNextPurchasePaid(boolean paid) {
        nextPurchasePaid = paid;
    }

    /** For tests: the store owns a paid purchase of this product. */
    public static synchronized Purchase addOwnedPurchase(String sku, String type, boolean acknowledged) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("productId", sku)
                    .put("type", type)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", acknowledged);
            ownedPurchases.add(json);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For tests: the store forgets every purchase. */
    public static synchronized void clearOwnedPurchases() {
        ownedPurchases.clear();
        nextPurchasePaid = false;
    }

    private static synchronized List<Purchase> owned(String type) {
        List<Purchase> purchases = new ArrayList<>();
        for (JSONObject json : ownedPurchases) {
            if (type.equals(json.optString("type"))) {
                try {
                    purchases.add(new Purchase(json.toString(), ""));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return purchases;
    }

    private static synchronized JSONObject findOwned(String purchaseToken) {
        for (JSONObject json : ownedPurchases) {
            if (json.optString("purchaseToken").equals(purchaseToken)) {
                return json;
            }
        }
        return null;
    }

    private static List<SkuDetails> catalogue(String type, List<String> skus) {
        List<SkuDetails> found = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("store.json");
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            JSONArray products = new JSONArray(scanner.next());
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (product.optString("type").equals(type) && skus.contains(product.optString("productId"))) {
                    found.add(new SkuDetails(product.toString()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("store.json can't be read", e);
        }
        return found;
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored, and build() here needs neither a listener nor
     * enablePendingPurchases. The library's build() throws IllegalArgumentException without them.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Connects at once and always reports OK. Unlike the library, no method here checks ready, so
     * queries and flows also work before or after a connection.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * No purchase screen is shown and the return is always OK. The outcome arrives later through
     * the listener: cancelled unless nextPurchasePaid was set, a flag that each launch resets.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails skuDetails = params.getSkuDetails();
        boolean paid;
        synchronized (BillingClient.class) {
            paid = nextPurchasePaid;
            nextPurchasePaid = false;
        }
        if (!paid) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        } else {
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(addOwnedPurchase(skuDetails.getSku(), skuDetails.getType(), false));
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases));
        }
        return result(BillingResponseCode.OK);
    }

    /**
     * Reads store.json on every call and leaves out products of another type or not listed. An
     * unreadable file throws IllegalStateException rather than giving an error result.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = catalogue(params.getSkuType(), params.getSkusList());
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), owned(skuType));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            JSONObject json = findOwned(params.getPurchaseToken());
            if (json != null) {
                ownedPurchases.remove(json);
                code = BillingResponseCode.OK;
            }
        }
        BillingResult billingResult = result(code);
        mainHandler.post(() -> listener.onConsumeResponse(billingResult, params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            JSONObject json = findOwned(params.getPurchaseToken());
            if (json != null) {
                try {
                    json.put("acknowledged", true);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                code = BillingResponseCode.OK;
            }
        }
        BillingResult billingResult = result(code);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(billingResult));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
