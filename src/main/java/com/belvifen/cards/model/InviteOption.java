/*
 * Pairs one invite-permission code ('E' or 'L', the same codes EditOption uses) with a context, so
 * that toString can show a localized label from the inviteOptions array.
 */
package com.belvifen.cards.model;

import android.content.Context;

import com.alpmann.cards.R;

import java.util.Arrays;

public class InviteOption {

	public static final char EVERYONE = 'E';
	public static final char CREATOR = 'L';
	
	public static final Character values[] = {EVERYONE, CREATOR};
	
	Context context;
	char value;
	
	public InviteOption(char value, Context c) {
		this.value = value;
		this.context = c;
	}
	
	public int getValue() {
		return value;
	}
	
	/**
	 * The position of value in values picks the label, so the inviteOptions array must follow the
	 * order of values.
	 */
	public String toString() {
		String s[] = context.getResources().getStringArray(R.array.inviteOptions);
		int index = Arrays.asList(values).indexOf(value);
		return s[index];
	}

	
}
