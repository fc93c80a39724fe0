/*
 * Pairs one edit-permission code ('E' or 'L') with a context, so that toString can show a
 * localized label from the editOptions array. The label is picked by the code's position in
 * values.
 */
package com.belvifen.cards.model;

import android.content.Context;

import com.alpmann.cards.R;

import java.util.Arrays;

public class EditOption {

	public static final char EVERYONE = 'E';
	public static final char CREATOR = 'L';
	
	public static final Character values[] = {EVERYONE, CREATOR};
	
	Context context;
	char value;
	
	public EditOption(char value, Context c) {
		this.value = value;
		this.context = c;
	}
	
	/**
	 * Returns the char code widened to an int, so EVERYONE comes back as 69.
	 */
	public int getValue() {
		return value;
	}
	
	public String toString() {
		String s[] = context.getResources().getStringArray(R.array.editOptions);
		int index = Arrays.asList(values).indexOf(value);
		return s[index];
	}

	
}
