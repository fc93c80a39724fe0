/*
 * Serializable pair that links cardBoxNbr with cardBoxNbr_tmp; it contains no logic.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

public class CardBoxMapping implements Serializable {

	private static final long serialVersionUID = 3667823928463980184L;
	public String cardBoxNbr;
	public String cardBoxNbr_tmp;

	}
