/*
 * Holds a user's ranking data and status flags. toString returns userName, which is null until it
 * is set.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

/**
 *  Defines a User
 */
public class User implements Serializable {
    public int userId;
    public String userName;
    public int score;
    public int rankingPosition;
    public boolean leader;
    public String avatarUrl;
    public boolean banned;
    public boolean invited;

    @Override
    public String toString() {
        return userName;
    }
}
