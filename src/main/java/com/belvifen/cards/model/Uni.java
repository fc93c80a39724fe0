/*
 * Serializable university record with a key, a name, counts and its card boxes. It prints as its
 * name.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

public class Uni implements Serializable {
    public String uuid;
    public int uniKey;
    public String uniName;
    public int numOfCards;
    public CardBox cardboxes[];
    public int numPublishedBoxes;

    @Override
    public String toString() {
        return uniName;
    }
}
