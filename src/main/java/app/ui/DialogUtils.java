/*
 * Builds and immediately shows AlertDialogs of three kinds: confirm dialogs whose two buttons
 * report to a ConfirmCallback, message dialogs with a single OK button, and an error dialog with a
 * fixed title. The many showMessage-style names all end in the same three-argument showMessage.
 * They take the text either as a string or as a resource id, which is resolved through the
 * context.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alpmann.cards.R;

import app.callback.ConfirmCallback;

/**
 * The app's dialogs. The context must be an Activity. A message dialog has one OK button whose
 * listener may be null; a confirm dialog tells the callback true for the positive button and false
 * for the negative one.
 */
public abstract class DialogUtils {

    public static void showConfirmDialog(Context context, String title, String message, String positive,
            String negative, final ConfirmCallback callback) {
        // Either button closes the dialog after its listener runs. Dismissing it with back or an
        // outside tap calls neither listener, so the callback is not told at all.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm(true);
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm(false);
                    }
                })
                .show();
    }

    public static void showMessage(Context context, String message, DialogInterface.OnClickListener onOk) {
        // A null onOk still shows the OK button, which then only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    public static void showMessage(Context context, String message) {
        showMessage(context, message, null);
    }

    public static void showMessage(Context context, int messageRes) {
        // The resource id is resolved through the given context, so that context's configuration
        // picks the language.
        showMessage(context, context.getString(messageRes), null);
    }

    public static void showMessage(Context context, int messageRes, DialogInterface.OnClickListener onOk) {
        showMessage(context, context.getString(messageRes), onOk);
    }

    public static void showMessageDialog(Context context, String message) {
        showMessage(context, message, null);
    }

    public static void showMessageDialog(Context context, String message, DialogInterface.OnClickListener onOk) {
        showMessage(context, message, onOk);
    }

    public static void showDialog(Context context, String message, DialogInterface.OnClickListener onOk) {
        showMessage(context, message, onOk);
    }

    public static void showAlert(Context context, int messageRes) {
        showMessage(context, messageRes);
    }

    /** A message under the title "error". */
    public static void showErrorMessage(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
