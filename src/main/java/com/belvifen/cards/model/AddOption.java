/*
 * Pairs one add-permission code ('Y' or 'N') with an Android context, so that toString can show a
 * localized label taken from the addOptions string array.
 */
package com.belvifen.cards.model;

import android.content.Context;

import com.alpmann.cards.R;

import java.util.Arrays;

public class AddOption {

	public static final char EVERYONE = 'Y';
	public static final char CREATOR = 'N';
	
	public static final Character values[] = {EVERYONE, CREATOR};
	
	Context context;
	char value;
	
	public AddOption(char value, Context c) {
		this.value = value;
		this.context = c;
	}
	
	public char getValue() {
		return value;
	}
	
	public String toString() {
		String s[] = context.getResources().getStringArray(R.array.addOptions);
		// The code's position in values picks the label, so values and the addOptions array must
		// list the codes in the same order.
		int index = Arrays.asList(values).indexOf(value);
		return s[index];
	}

}
