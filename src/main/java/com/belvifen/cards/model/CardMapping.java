/*
 * Serializable pair that links cardNbr with cardNbr_tmp; it contains no logic.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

public class CardMapping implements Serializable {

	private static final long serialVersionUID = 3667823924443980184L;
	public String cardNbr;
	public String cardNbr_tmp;

	}
