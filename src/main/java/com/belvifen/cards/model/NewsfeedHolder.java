/*
 * Holds a list of NewsItem entries, which stays null until something assigns it.
 */
package com.belvifen.cards.model;

import java.util.ArrayList;

public class NewsfeedHolder {

    public ArrayList<NewsItem> newsfeed;

}
