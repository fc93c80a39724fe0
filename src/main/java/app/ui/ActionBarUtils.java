/*
 * Hands out run-time view ids through View.generateViewId. The four methods differ only in name,
 * and each call returns a new id.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

/**
 * Ids for the buttons the screens add to the action bar at run time (BaseActivity.addActionButton):
 * every call returns a fresh view id. The names are the callers' names for that one thing.
 */
public abstract class ActionBarUtils {

    public static int generateId(Activity activity) {
        // The platform keeps these ids apart from the ones aapt assigns at build time, so they do
        // not clash with R.id values.
        return View.generateViewId();
    }

    public static int generateViewId(Activity activity) { return generateId(activity); }

    public static int newMenuId(Activity activity) { return generateId(activity); }

    public static int createActionId(Activity activity) { return generateId(activity); }
}
