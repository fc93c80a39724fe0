// Stand-in for the Play billing client library (com.android.billingclient), which is not served here.
// The store answers unpaid: a purchase succeeds only after a test has called approveNextPurchaseForTest().
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    private static boolean nextPurchaseSucceeds;
    private static final Set<String> ownedTokens = new HashSet<>();
    private static final Map<String, String> paidProducts = new ConcurrentHashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the next purchase flow ends in a PURCHASED purchase instead of USER_CANCELED. */
    public static void approveNextPurchaseForTest() {
        nextPurchaseSucceeds = true;
    }

    /** The store's record, asked by the local server: whether this token's purchase of this product was completed as paid. */
    public static boolean isPaidPurchase(String purchaseToken, String productId) {
        return purchaseToken != null && productId != null && productId.equals(paidProducts.get(purchaseToken));
    }

    /**
     * The context is not used.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Reports OK at once on the main looper without binding any store service, so
     * onBillingServiceDisconnected is never called.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /**
     * Makes a ProductDetails for every id asked, holding only that id, and answers OK; the library
     * asks the store and leaves out unknown products.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener detailsListener) {
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            details.add(new ProductDetails(product.productId));
        }
        mainHandler.post(() -> detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /**
     * No purchase screen is shown and only the first product is read; the Purchase made here has
     * an empty signature.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        final boolean paid = nextPurchaseSucceeds;
        nextPurchaseSucceeds = false;
        mainHandler.post(() -> {
            if (!paid) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            String token = UUID.randomUUID().toString();
            ownedTokens.add(token);
            paidProducts.put(token, productId);
            try {
                String json = new JSONObject().put("orderId", "GPA." + Math.abs(token.hashCode()))
                        .put("productId", productId).put("purchaseToken", token).toString();
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                        Collections.singletonList(new Purchase(json, "")));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final boolean owned = ownedTokens.remove(params.purchaseToken);
        mainHandler.post(() -> consumeListener.onConsumeResponse(
                new BillingResult(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        final boolean owned = ownedTokens.contains(params.purchaseToken);
        mainHandler.post(() -> ackListener.onAcknowledgePurchaseResponse(
                new BillingResult(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED)));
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

        /**
         * A null listener is kept here; the library's build throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
