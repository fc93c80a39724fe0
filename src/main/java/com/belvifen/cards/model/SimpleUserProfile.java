/*
 * Reduced user profile holding a name, an avatar, a friend flag and the user's card sets.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

public class SimpleUserProfile implements Serializable {
    public long userId;
    public String userName;
    public String avatar;
    public boolean isFriend;
    public CardBox[] cardsets;
}
