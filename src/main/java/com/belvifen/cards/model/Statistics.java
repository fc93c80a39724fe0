/*
 * Declares no fields or methods, so an instance carries only its type.
 */
package com.belvifen.cards.model;

import java.io.Serializable;

public class Statistics implements Serializable {
}
