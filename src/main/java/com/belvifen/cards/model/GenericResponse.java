/*
 * Holds a success flag and a message string.
 */
package com.belvifen.cards.model;

public class GenericResponse {

    public boolean success;
    public String message;

}
