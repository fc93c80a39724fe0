/*
 * Holds four User arrays, one for each of the ranking lists.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

public class Ranking implements Serializable {
    public User top10[];
    public User top10Month[];
    public User top10Friends[];
    public User top10FriendsMonth[];
}
