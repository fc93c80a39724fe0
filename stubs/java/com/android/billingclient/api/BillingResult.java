// Stand-in for the Play billing client library's BillingResult (not served here).
package com.android.billingclient.api;

/**
 * Keeps no debug message, unlike the library's result.
 */
public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
