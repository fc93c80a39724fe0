/*
 * Holds a list of CardBox objects, which stays null until something assigns it.
 */
package com.belvifen.cards.model;

import java.util.ArrayList;

public class CardboxHolder {

	public ArrayList<CardBox> cardBox;
	

}
