/*
 * Serializable holder for a list of cards, which stays null until something assigns it.
 */
package com.belvifen.cards.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CardsHolder implements Serializable {

	private static final long serialVersionUID = 1828827567641621727L;
	public ArrayList<Card> cards;
	

}
