/*
 * Serializable wrapper for a User array, with the same shape as UserList.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

public class Users implements Serializable {
    public User users[];
}
