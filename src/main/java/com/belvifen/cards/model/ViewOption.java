/*
 * Wraps a visibility choice character together with a Context, so that toString can show its
 * localized label.
 */
package com.belvifen.cards.model;

import android.content.Context;

import com.alpmann.cards.R;

import java.util.Arrays;
import java.util.List;

/**
 * Defines the different view options.
 */
public class ViewOption {
    public static final char EVERYONE = 'E';
    public static final char ME_AND_FRIENDS = 'F';
    public static final char ME_AND_SPECIFIC = 'M';
    char value;
    /**
     * The order here is ME_AND_FRIENDS, ME_AND_SPECIFIC, EVERYONE, which differs from the
     * declaration order, and R.array.viewOptions must follow it.
     */
    public static final Character[] values = {ME_AND_FRIENDS, ME_AND_SPECIFIC, EVERYONE};
    Context context;

    public ViewOption(char value, Context context) {
        this.value = value;
        this.context = context;
    }

    /**
     * Returns the char widened to an int, for example 69 for 'E', so comparisons with the char
     * constants still match.
     */
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        String[] options = context.getResources().getStringArray(R.array.viewOptions);
        List<Character> valueList = Arrays.asList(values);
        // A character that is not in values gives index -1 and throws
        // ArrayIndexOutOfBoundsException.
        return options[valueList.indexOf(value)];
    }
}
