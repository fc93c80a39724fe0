/*
 * Carries the yes/no answer of a two-button confirm dialog.
 */
package app.callback;

/**
 * Answer of a confirm dialog: true for the positive button, false for the negative one.
 */
public interface ConfirmCallback {

    void onConfirm(boolean confirmed);
}
