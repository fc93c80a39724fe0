/*
 * Pairs one yes/no apply code with a context, so that toString can show a localized label from the
 * applyOptions array, picked by the code's position in values.
 */
package com.belvifen.cards.model;

import android.content.Context;

import com.alpmann.cards.R;

import java.util.Arrays;

public class ApplyOption {

	public static final char YES = 'Y';
	public static final char NO = 'N';
	
	public static final Character values[] = {YES,NO};
	
	Context context;
	char value;
	
	public ApplyOption(char value, Context c) {
		this.value = value;
		this.context = c;
	}
	
	/**
	 * The char code widens to an int here, so YES comes back as 89.
	 */
	public int getValue() {
		return value;
	}
	
	public String toString() {
		String s[] = context.getResources().getStringArray(R.array.applyOptions);
		int index = Arrays.asList(values).indexOf(value);
		return s[index];
	}

}
