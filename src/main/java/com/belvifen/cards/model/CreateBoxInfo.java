/*
 * Serializable result that carries a success flag and the id of a newly created box.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

public class CreateBoxInfo implements Serializable {

	public boolean success;
	public int boxId;


}
