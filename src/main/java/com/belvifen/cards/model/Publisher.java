/*
 * Serializable shop publisher record with descriptive text, a sort index, a category and the shop
 * items it offers.
 */
package com.belvifen.cards.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Publisher implements Serializable {
    /**
     * A fixed serialVersionUID keeps older serialized instances readable after compatible field
     * changes.
     */
    private static final long serialVersionUID = -6255637444419815L;
    public long publisherId;
    public String publisherName;
    public String publisherLogoFile;
    public String publisherDescription;
    public String publisherLongDescription;
    public long publisherOrderIndex;
    public int categoryId;
    public String categoryName;
    public ArrayList<ShopItem> cardboxes;
}
