/*
 * Wraps one card sort-order key and its context so that toString can give a localized label. The
 * constants list the keys that are recognized, and getValue returns the raw key unchanged.
 */
package com.belvifen.cards.model;

import android.content.Context;
import android.content.res.Resources;

import com.alpmann.cards.R;

public class CardBoxOrder  {

    public static final String NEW = "new";
    public static final String DIFFICULTY = "difficulty";
    public static final String ALPHABET = "alphabet";
    public static final String UPDATED = "updated";
    public static final String DISCUSSED = "discussion";
    public static final String LASTTIMEPLAYED = "lasttimeplayed";
    public static final String NEXTTIMEPLAY = "nexttimeplay";
    /**
     * The key for this constant is "fixedOrder", in mixed case unlike the others, and DISCUSSED
     * maps to "discussion".
     */
    public static final String FIXED = "fixedOrder";
	String value;
	Context context;

	public CardBoxOrder(String value, Context c) {
		this.value = value;
		this.context = c;
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * Keys are matched exactly, including case. An unmatched key gives the generic cardbox_order
	 * label, and a null value makes the String switch throw NullPointerException.
	 */
	public String toString() {
        Resources r = context.getResources();
        switch (value) {
            case NEW:
                return r.getString(R.string.cardbox_order_new);
            case DIFFICULTY:
                return r.getString(R.string.cardbox_order_difficulty);
            case ALPHABET:
                return r.getString(R.string.cardbox_order_alphabet);
            case UPDATED:
                return r.getString(R.string.cardbox_order_updated);
            case DISCUSSED:
                return r.getString(R.string.cardbox_order_discussed);
            case LASTTIMEPLAYED:
                return r.getString(R.string.cardbox_order_lasttimeplayed);
            case NEXTTIMEPLAY:
                return r.getString(R.string.cardbox_order_nexttimeplay);
            case FIXED:
                return r.getString(R.string.cardbox_order_fixed);
            default:
                return r.getString(R.string.cardbox_order);
        }

	}

}
