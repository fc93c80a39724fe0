/*
 * Carries a publisher list, with the same shape as PublisherList.
 */
package com.belvifen.cards.model;

import java.util.ArrayList;

public class ShopContent {
    public ArrayList<Publisher> publishers;
}
