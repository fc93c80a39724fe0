// Stand-in for the Play billing client library's ProductDetails (not served here).
package com.android.billingclient.api;

/**
 * Only the id is held here: no title or price.
 */
public class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
