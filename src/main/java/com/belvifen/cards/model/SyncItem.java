/*
 * Sync state of one card: its card number, query time, known value and favorite flag.
 */
package com.belvifen.cards.model;

public class SyncItem {
    public String cardNbr;
    public  int dateTimeOfQuery;
    public int known;
    public boolean favorite;
}
