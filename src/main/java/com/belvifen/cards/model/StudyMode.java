/*
 * Wraps a study mode code from 0 to 8 together with a Context, so that toString can show the
 * localized name of the mode.
 */
package com.belvifen.cards.model;

import android.content.Context;

import com.alpmann.cards.R;

/**
 *  Defines different modes of study for a CardBox.
 *  value must be a number between 0 and 8
 */
public class StudyMode {
    public static final int SCHEDULE = 0;
    public static final int ALL = 1;
    public static final int FAVORITES = 2;
    public static final int NOT_YET_LEARNED = 3;
    public static final int NOT_KNOWN = 4;
    public static final int PARTIALLY_KNOWN = 5;
    public static final int STUDY_TARGET = 6;
    public static final int NOT_KNOWN_IN_LAST_SESSION = 7;
    public static final int PARTIALLY_KNOWN_IN_LAST_SESSION = 8;
    int value;
    Context context;

    public StudyMode(int value, Context context) {
        this.value = value;
        this.context = context;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        // The code indexes R.array.lernsettings directly, so the array must follow the constant
        // order starting with SCHEDULE at 0. For example, NOT_YET_LEARNED (3) shows the fourth
        // entry. Any value outside the array throws ArrayIndexOutOfBoundsException.
        return context.getResources().getStringArray(R.array.lernsettings)[value];
    }
}
