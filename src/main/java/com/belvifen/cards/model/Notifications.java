/*
 * Serializable wrapper around a notification array, null until assigned.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

public class Notifications implements Serializable {
    public Notification notifications[];
}
