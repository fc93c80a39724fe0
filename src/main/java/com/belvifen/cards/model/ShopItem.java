/*
 * One shop entry for a card box. It extends BaseItem so the card UI can show it, and it carries
 * price, currency, category and sort fields.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

import app.cardui.BaseItem;

public class ShopItem extends BaseItem implements Serializable {
    private static final long serialVersionUID = -3466549460474620604L;

    public long boxId;
    public String boxName;
    public long boxNumOfCards;
    /**
     * The price is a whole number of cents stored in a long, for example 499 for 4.99. Show it
     * together with currency and currencySymbol.
     */
    public long boxPriceInEurocent;
    public String boxDescription;
    public long boxOrderIndex;
    public String categoryName;
    public long categoryOrderIndex;
    public String categoryNamePureText;
    public String currency;
    public String currencySymbol;
    public String boxLastUpdated;
    public String sku;
    public long boxProMonthsIncluded;
    public long priceOneMonth;
    public long priceThreeMonths;
    public long priceOneYear;
}
