/*
 * Serializable wrapper that holds a list of Uni entries.
 */
package com.belvifen.cards.model;

import java.io.Serializable;
import java.util.ArrayList;

public class UniList implements Serializable {
    public ArrayList<Uni> unis;
}
