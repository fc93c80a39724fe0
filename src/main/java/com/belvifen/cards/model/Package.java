/*
 * Pairs a package id with its card set ids, and prints as that id.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

/**
 * Defines the Package data model
 */
public class Package implements Serializable {
    public String packageId;
    public String[] cardSetIds;

    @Override
    public String toString() {
        return packageId;
    }
}
