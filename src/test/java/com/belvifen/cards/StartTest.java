/*
 * Checks the first start end to end: the app opens on the login screen, a login against the local
 * server leads to the main screen, and that screen lists the account's sets once its requested
 * sync has run. logIn() is static and also serves other tests, which reuse it to reach a logged-in
 * main screen.
 */
package com.belvifen.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alpmann.cards.R;
import com.belvifen.cards.activity.ActivityLogin;
import com.belvifen.cards.activity.ActivityMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the app starts on the login screen; a logged-in user reaches the main screen with the sets from the server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test with the same application, so state from one test's run is ended
        // before the next test begins.
        Host.endProcess(RuntimeEnvironment.getApplication());
    }

    /** Logs in through the login screen as a person would and returns the main screen it opens. */
    static ActivityMain logIn(String login, String password) {
        // Called before the login screen is built; the returned server is not needed here.
        Host.server();
        ActivityLogin loginScreen = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // The login form must be visible, which also confirms that the app treats this start as
        // logged out.
        assertEquals(View.VISIBLE, loginScreen.findViewById(R.id.containerLogin).getVisibility());
        ((TextView) loginScreen.findViewById(R.id.txtLogin)).setText(login);
        ((TextView) loginScreen.findViewById(R.id.txtPassword)).setText(password);
        loginScreen.findViewById(R.id.btnLogin).performClick();
        // A one-element array lets the lambda store the match, since a lambda can only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        assertTrue(Host.waitFor(() -> {
            // Each poll consumes one started intent, and intents for other activities are dropped,
            // so only ActivityMain's intent is kept.
            Intent started = shadowOf(loginScreen).getNextStartedActivity();
            if (started != null && ActivityMain.class.getName().equals(started.getComponent().getClassName())) {
                next[0] = started;
            }
            return next[0] != null;
        }));
        // The main screen is built from the intent the login screen sent, so that intent's extras
        // reach it.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next[0]).setup().get();
        // Polls until a sync the main screen requested has run; the result is not asserted, so
        // callers check the data themselves.
        Host.waitFor(() -> Host.runRequestedSync(main));
        return main;
    }

    @Test
    public void loggedInUserSeesTheSetsFromTheServer() throws Exception {
        Host.register("anna", "secret1");
        // Copies set 101 into the new account on the server before the app logs in.
        Host.call("GET", "copybox/101", null, "anna", "secret1");

        ActivityMain main = logIn("anna", "secret1");

        ListView sets = main.findViewById(R.id.overview_container_cardboxes);
        // The list fills only after the sync, so its count is polled rather than read once; the
        // second row must carry the copied set's title.
        assertTrue(Host.waitFor(() -> sets.getAdapter().getCount() == 2));
        View row = sets.getAdapter().getView(1, null, sets);
        assertTrue(Host.visibleText(row).contains("Grundlagen Zivilrecht"));
    }
}
