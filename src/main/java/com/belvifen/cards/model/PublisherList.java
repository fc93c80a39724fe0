/*
 * Holds a list of publishers, but unlike Publisher it is not Serializable.
 */
package com.belvifen.cards.model;

import java.util.ArrayList;

public class PublisherList {
    public ArrayList<Publisher> publishers;
}
