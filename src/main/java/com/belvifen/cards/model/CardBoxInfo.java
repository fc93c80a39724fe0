/*
 * Serializable holder for a card box number, its name and its card count; it contains no logic.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

public class CardBoxInfo implements Serializable {

	public int cardBoxNbr;
	public String cardBoxName;
	public int numOfCards;

	}
