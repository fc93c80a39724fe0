/*
 * A checked exception that carries only a message, so callers must catch it or declare it.
 */
package ui;

/**
 * A card could not be saved; the message is shown to the user.
 */
public class CardException extends Exception {

    public CardException(String message) {
        super(message);
    }
}
