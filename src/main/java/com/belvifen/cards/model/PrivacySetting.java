/*
 * Wraps one privacy choice character together with a Context, so that toString can show the
 * localized label for that choice.
 */
package com.belvifen.cards.model;

import android.content.Context;

import com.alpmann.cards.R;

import java.util.Arrays;
import java.util.List;

public class PrivacySetting {
    public static final char ALL = 'A';
    public static final char FRIENDS = 'B';
    public static final char NOBODY = 'N';
    char value;
    public static final Character[] values = {ALL, FRIENDS, NOBODY};
    Context context;

    public PrivacySetting(char value, Context context) {
        this.value = value;
        this.context = context;
    }

    public char getValue() {
        return value;
    }

    @Override
    public String toString() {
        String[] options = context.getResources().getStringArray(R.array.privacyThreeOptions);
        List<Character> valueList = Arrays.asList(values);
        // The label is picked by the character's position in values, so
        // R.array.privacyThreeOptions must list its labels in the order ALL, FRIENDS, NOBODY. Any
        // other character gives index -1 and throws ArrayIndexOutOfBoundsException.
        return options[valueList.indexOf(value)];
    }
}
