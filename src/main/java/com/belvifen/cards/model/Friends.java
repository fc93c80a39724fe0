/*
 * Serializable holder for an array of User objects named friends.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

public class Friends implements Serializable {

	public User friends[];
	

}
