package com.belvifen.cards.model;

/**
 * Counts and the waiting interval for one learning plan.
 */
public class Lernplan {
	
	public int daysToWait;
	public int numOfAllCardsInPlan;
	public int numOfNextCards;
	public int numOfNotPlayedCards;

}
