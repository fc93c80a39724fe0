package com.belvifen.cards.model;

import android.content.Context;

import com.alpmann.cards.R;

/**
 * Defines different study orders. This defines how cards will be ordered for the user to study.
 * value must be number between 0 and 7.
 */
public class StudyOrder {
    int value;
    Context context;
    /**
     * Each constant is a position in R.array.lernorder, so the codes must stay contiguous from 0.
     */
    public static final int FIXED = 0;
    public static final int RANDOM = 1;
    public static final int LOWEST_STUDYLEVEL = 2;
    public static final int MOST_DIFFICULT = 3;
    public static final int LEAST_PLAYED = 4;
    public static final int DUE_DATE = 5;
    public static final int CATEGORIES = 6;
    public static final int NEW_FIRST = 7;

    public StudyOrder(int value, Context context) {
        this.value = value;
        this.context = context;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Entry i of the array must describe the order equal to i. A value outside the array
        // throws, and context must be non-null.
        return context.getResources().getStringArray(R.array.lernorder)[value];
    }
}
