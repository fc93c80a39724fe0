/*
 * Shows an analytics consent prompt with Yes and No buttons. Yes stores consent as enabled through
 * AppSettings.setGoogleAnalyticsEnabled and then obtains the FirebaseAnalytics instance for the
 * activity. No cancels the dialog and stores consent as disabled. The choice is kept only in
 * AppSettings, so other code reads it from there.
 */
package app.cardui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.alpmann.cards.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.prefs.AppSettings;

public class AnalyticsConsentDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.gdpr_analytics_agreement_text)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AppSettings.setGoogleAnalyticsEnabled(true, getActivity());
                    FirebaseAnalytics.getInstance(getActivity());
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User declined
                    AnalyticsConsentDialog.this.getDialog().cancel();
                    // Declining writes false explicitly, so a refusal is recorded as a stored
                    // value.
                    AppSettings.setGoogleAnalyticsEnabled(false, getActivity());
                }
            })
            .setTitle(R.string.gdpr_analytics_agreement_title);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
