/*
 * Applies one of two app themes to an activity, with or without an action bar, chosen by the
 * shared static themeName. Any value other than Dark or Light, in any case, leaves the activity's
 * theme unchanged.
 */
package app.ui;

import android.app.Activity;

import com.alpmann.cards.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.log.AppLog;

public abstract class ThemeUtils {

    public static String themeName = "Light";

    public static void applyThemeNoActionBar(Activity activity) {
        try {
            // setTheme only affects views inflated afterwards, so these methods have to run before
            // the activity's content view is created.
            if (themeName.equalsIgnoreCase("Dark")) {
                activity.setTheme(R.style.Theme_Belvifen_Dark_NoActionBar);
            }
            if (themeName.equalsIgnoreCase("Light")) {
                activity.setTheme(R.style.Theme_Belvifen_Light_NoActionBar);
            }
        } catch (Exception exception) {
            // Errors are sent to Crashlytics; if that call fails too, the error is only logged.
            try {
                FirebaseCrashlytics.getInstance().recordException(exception);
            } catch (Exception e) {
                AppLog.error("Fabric was not yet initialized!");
            }
        }
    }


    public static void applyTheme(Activity activity) {
        try {
            if (themeName.equalsIgnoreCase("Dark")) {
                activity.setTheme(R.style.Theme_Belvifen_Dark);
            }
            if (themeName.equalsIgnoreCase("Light")) {
                activity.setTheme(R.style.Theme_Belvifen_Light);
            }
        } catch (Exception exception) {
            try {
                FirebaseCrashlytics.getInstance().recordException(exception);
            } catch (Exception e) {
                AppLog.error("Fabric was not yet initialized!");
            }
        }
    }


}
