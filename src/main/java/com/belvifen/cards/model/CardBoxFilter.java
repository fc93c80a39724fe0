/*
 * Wraps one card-box filter key and its context so that toString can show a localized label for
 * it. getValue returns the raw key, one of the constants below or any other string.
 */
package com.belvifen.cards.model;

import android.content.Context;
import android.content.res.Resources;

import com.alpmann.cards.R;

public class CardBoxFilter {

    private Context context;
    /**
     * These key strings are matched exactly, including case, in toString.
     */
    public static final String NOT_YET_PLAYED = "not_yet_played";
    public static final String NOT_KNOWN = "not_known";
    public static final String PARTIALLY_KNOWN = "partially_known";
    public static final String KNOWN = "known";
    public static final String ALL = "all";
    public static final String ACTIVE = "active";
    public static final String NOT_ACTIVE = "not_active";
    public static final String FAVORITES = "favorites";

    /*
    not yet played
    unknown
    half known
    known
    all
    active
    not active
    favorites
    */
	private String filter ;
	
	public CardBoxFilter(String f, Context c) {
		this.filter = f;
		this.context = c;
	}
	
	public String getValue() {
		return this.filter;
	}
	
	/**
	 * A switch on a String throws NullPointerException when filter is null. A non-null key that no
	 * case matches falls back to the generic cardbox_filter label.
	 */
	public String toString() {
        Resources r = context.getResources();
        switch (filter) {
            case NOT_YET_PLAYED:
                return r.getString(R.string.cardbox_filter_not_yet_played);
            case NOT_KNOWN:
                return r.getString(R.string.cardbox_filter_not_known);
            case PARTIALLY_KNOWN:
                return r.getString(R.string.cardbox_filter_partially_known);
            case KNOWN:
                return r.getString(R.string.cardbox_filter_known);
            case ALL:
                return r.getString(R.string.cardbox_filter_all);
            case ACTIVE:
                return r.getString(R.string.cardbox_filter_active);
            case NOT_ACTIVE:
                return r.getString(R.string.cardbox_filter_not_active);
            case FAVORITES:
                return r.getString(R.string.cardbox_filter_favorite);
            default:
                return r.getString(R.string.cardbox_filter);
        }

    }
	
	
}
