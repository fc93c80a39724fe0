package com.belvifen.cards.model;

import java.io.Serializable;

/**
 * Defines a list of users
 */
public class UserList implements Serializable {
    /**
     * The array is null until it is assigned, so a missing list is not the same as an empty one.
     */
    public User users[];
}
