/*
 * Serializable result of card creation: a success flag, the new card ids, a pro flag and two card
 * counts.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

public class CreateCardInfo implements Serializable {

	public boolean success;
	public int[] cardIds;
	public boolean proUser;
	public int numOfCreatedCards;
	public int numOfCardsPerBox;

}
