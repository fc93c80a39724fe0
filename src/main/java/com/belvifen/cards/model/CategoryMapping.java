/*
 * Serializable pair that links categoryId with categoryId_tmp; it contains no logic.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

public class CategoryMapping implements Serializable {

	private static final long serialVersionUID = 3667823334443980184L;
	public String categoryId;
	public String categoryId_tmp;

	}
