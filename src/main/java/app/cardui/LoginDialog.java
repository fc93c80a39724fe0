package app.cardui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alpmann.cards.R;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.sync.CardSyncManager;

import app.log.AppLog;
import app.prefs.AppSettings;
import app.ui.AuthHelper;

/**
 * Dialog that stores new credentials and starts a sync, or logs out from its negative button.
 */
public class LoginDialog extends DialogFragment {
    private ActivityMain mainActivity;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // mainActivity stays null unless the host is an ActivityMain. In that case only
        // requestSync runs after login.
        if (getActivity() instanceof ActivityMain) {
            mainActivity = (ActivityMain) getActivity();
        }

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.dialog_authenticate, null))
               // Add action buttons
               .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       // save username and pw
                       AppSettings.saveLogin(getActivity(), ((EditText)LoginDialog.this.getDialog().findViewById(R.id.username)).getText().toString(),
                                                     ((EditText)LoginDialog.this.getDialog().findViewById(R.id.password)).getText().toString());
                       // clear authorization
                       AppSettings.clearAuthorization(getActivity());

                       // With a main activity, the order is: syncWithServer, then
                       // refreshAuthorization, then startSync.
                       if (mainActivity != null) {
                           mainActivity.syncWithServer();

                           AuthHelper.refreshAuthorization(mainActivity);
                           CardSyncManager.getInstance().startSync(getActivity(), mainActivity, "0");
                       } else {
                           CardSyncManager.getInstance().requestSync(getActivity(), false);
                       }
                   }
               })
               .setNegativeButton(R.string.menu_logout, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // close the dialog and log out
                       LoginDialog.this.getDialog().cancel();
                       // Logging out happens regardless of what was typed into the fields.
                       AppSettings.logout(getActivity());
                   }
               })
               .setTitle(R.string.login);


        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * The IllegalStateException is never rethrown, so callers cannot tell whether the dialog was
     * added.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        // add via a transaction; a failing commit is only logged
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (IllegalStateException e) {
            AppLog.logException(e);
        }
    }
}
