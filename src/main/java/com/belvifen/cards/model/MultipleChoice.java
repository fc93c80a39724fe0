/*
 * Serializable model of one multiple-choice answer: its number, its card, whether it is correct,
 * and its text.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

public class MultipleChoice implements Serializable {

	private static final long serialVersionUID = 7253144427909380164L;
	
	public int id;
	/**
	 * Card picks the lowest free value for this field and matches on it when updating the text.
	 */
	public int answerNbr;
	public String cardNbr;
	public boolean correct;
	public String text;
	public int allImagesDownloaded;


	}
