/*
 * Groups an order id, a product id, the purchase data and its signature.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

public class Order implements Serializable {
    public String orderId;
    public String productId;
    public String purchaseData;
    public String purchaseSignature;
}
