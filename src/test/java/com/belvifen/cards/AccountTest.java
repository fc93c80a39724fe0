/*
 * Robolectric tests that drive the login, intro, registration, demo, Google sign-in, re-login,
 * logout and info screens against the Host test server. They assert on visible views, dialogs,
 * stored settings, the card database and scheduled alarms. The helpers poll with Host.waitFor
 * because the app works on background threads. started drains started intents until one matches,
 * dialogSaying waits for the latest dialog to show a message, withText searches a view tree
 * depth-first, and statusFor asks the server directly whether a token is accepted. tearDown calls
 * Host.endProcess on the application after each test.
 */
package com.belvifen.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alpmann.cards.R;
import com.belvifen.cards.activity.ActivityFaq;
import com.belvifen.cards.activity.ActivityIntro;
import com.belvifen.cards.activity.ActivityLogin;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.ActivityRegister;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import app.cardui.LoginDialog;
import app.db.CardDatabase;
import app.prefs.AppSettings;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** J2–J9: intro, log in, demo account, registration, Google sign-in, 401 re-login, log out, FAQ/About/feedback. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @After
    public void tearDown() throws Exception {
        Host.endProcess(RuntimeEnvironment.getApplication());
    }

    /** Waits for the app to start an activity of this class (others it starts meanwhile are passed over). */
    private static Intent started(Activity from, Class<?> cls) {
        // Matches on the component's class name, so intents without a component, such as implicit
        // VIEW intents, never match.
        return started(from, i -> i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName()));
    }

    private static Intent started(Activity from, Predicate<Intent> wanted) {
        // A one-element array is used because the lambda may only change the contents of an
        // effectively final local.
        Intent[] next = new Intent[1];
        // assertTrue fails the test when Host.waitFor returns false without a match.
        assertTrue(Host.waitFor(() -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            // Each poll takes one intent off the queue and drops it unless it matches, so intents
            // started before the wanted one are lost to later calls; polling stops at the first
            // match.
            next[0] = i != null && wanted.test(i) ? i : next[0];
            return next[0] != null;
        }));
        return next[0];
    }

    private static ActivityLogin loginScreen() {
        Host.server();
        return Robolectric.buildActivity(ActivityLogin.class).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static AlertDialog dialogSaying(String message) {
        // Only the latest dialog is checked, and an older dialog with the same text would match at
        // once; the tests call ShadowAlertDialog.reset before waiting for a repeated message for
        // this reason.
        assertTrue(message, Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static View withText(View view, String text) {
        // Searches depth-first, the view itself before its children in order; the first TextView
        // whose text equals the label wins, and null comes back if none does.
        View found = view instanceof TextView && text.contentEquals(((TextView) view).getText()) ? view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = withText(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** Clicks the drawer menu's row with this label. */
    private static void menu(ActivityMain main, int label) {
        View row = withText(main.findViewById(R.id.left_drawer), main.getString(label));
        ((View) row.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The HTML the page shown by this drawer row loaded into its web view. */
    private static String page(ActivityMain main, int label) {
        menu(main, label);
        // The drawer row swaps the fragment in content_frame, and that page's WebView got its HTML
        // through loadDataWithBaseURL.
        View page = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        return shadowOf((WebView) page.findViewById(R.id.textViewAbout)).getLastLoadDataWithBaseURL().data;
    }

    /** The status the server answers for getprofile with this Authorization header. */
    private static int statusFor(String authorization) {
        try {
            // Goes straight to the server, bypassing the app: 200 means the token is live, and 401
            // means the server refused it.
            HttpURLConnection c = (HttpURLConnection) new URL(Host.server().apiUrl() + "getprofile").openConnection();
            c.setRequestProperty("Authorization", authorization);
            return c.getResponseCode();
        } catch (java.io.IOException e) {
            // IOException is rethrown unchecked so that statusFor can be called inside waitFor
            // lambdas.
            throw new IllegalStateException(e);
        }
    }

    private static java.util.List<?> alarms(Context c) {
        // Alarms that are set on the shadow AlarmManager; an empty list means no reminder is
        // scheduled.
        return shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void introShowsOncePerVersion() {
        ActivityLogin login = loginScreen();
        // The first login screen launches the intro, and the intro is built from that very intent.
        ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class, started(login, ActivityIntro.class)).setup().get();
        assertTrue(Host.visibleText(intro).contains("Lernen mit Karteikarten"));
        // Skipping finishes the intro at once.
        withText(intro.getWindow().getDecorView(), "Überspringen").performClick();
        assertTrue(intro.isFinishing());

        ActivityLogin again = loginScreen();
        // The login screen asks on a thread of its own whether the intro is due: wait until it has asked.
        Host.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(s -> Arrays.toString(s).contains("ActivityLogin")));
        // No activity has started, so the intro is not shown a second time for the same version.
        assertNull(shadowOf(again).getNextStartedActivity());

        // Raising the installed versionName makes the intro due again, so the next login screen
        // starts it.
        shadowOf(again.getPackageManager()).getInternalMutablePackageInfo(again.getPackageName()).versionName = "99.0";
        started(loginScreen(), ActivityIntro.class);
    }

    @Test
    public void wrongPasswordShowsTheFormAgainAndTheRightOneLogsIn() throws Exception {
        Host.register("acc_lena", "secret3");
        // Analytics is switched on so that the failed login further down is logged.
        RuntimeEnvironment.getApplication().getSharedPreferences("reprefs", 0).edit()
                .putBoolean("enableGoogleAnalytics", true).commit();
        ActivityLogin login = loginScreen();
        type(login, R.id.txtLogin, "acc_lena");
        type(login, R.id.txtPassword, "wrong");
        login.findViewById(R.id.btnLogin).performClick();

        // A 401 shows the server's status text; the form comes back, the spinner is hidden and no
        // password is stored.
        dialogSaying("Verbindungsfehler: 401 - Unauthorized");
        assertEquals(View.VISIBLE, login.findViewById(R.id.containerLogin).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.progressBar1).getVisibility());
        assertEquals("", AppSettings.getPassword(login));

        // A server fault offers a retry; "Nein" shows the form again.
        type(login, R.id.txtPassword, "secret3");
        Host.nextAnswer(login, "getprofile", 500, "Internal Server Error").countDown();
        login.findViewById(R.id.btnLogin).performClick();
        dialogSaying(login.getString(R.string.msg_connection_error_msg)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.containerLogin).getVisibility());
        // A reply that is no profile is a failed login, and is logged as one.
        Host.AnalyticsEvents.LOGGED.clear();
        Host.nextAnswer(login, "getprofile", 200, "<html>Wartung</html>").countDown();
        login.findViewById(R.id.btnLogin).performClick();
        dialogSaying(login.getString(R.string.dialog_login_failed));
        assertEquals("login", Host.AnalyticsEvents.LOGGED.get(0).first);
        assertFalse(Host.AnalyticsEvents.LOGGED.get(0).second.getBoolean("success", true));

        login.findViewById(R.id.btnLogin).performClick();
        started(login, ActivityMain.class);
        // The server's token replaces the password; the first login sets the 10:00 reminder.
        assertEquals(200, statusFor(AppSettings.getAuthorization(login)));
        assertEquals("", AppSettings.getPassword(login));
        assertEquals("10:00", login.getSharedPreferences("reprefs", 0).getString("reminderTime", null));
        assertFalse(alarms(login).isEmpty());
    }

    @Test
    public void demoAccountLogsInWithTheDemoSet() {
        ActivityLogin login = loginScreen();
        login.findViewById(R.id.btnRegDemo).performClick();
        // The progress dialog is kept so the test can check that it closes once ActivityMain
        // starts.
        AlertDialog wait = dialogSaying("Demo-Zugang wird erstellt...");

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, started(login, ActivityMain.class)).setup().get();
        assertFalse(wait.isShowing());
        // The login is the failure message, so a failing run shows which demo account the server
        // lacked.
        assertTrue(AppSettings.getLogin(main), Host.server().hasAccount(AppSettings.getLogin(main)));
        // Waits until Host.runRequestedSync returns true before the list of card sets is searched.
        Host.waitFor(() -> Host.runRequestedSync(main));
        ListView sets = main.findViewById(R.id.overview_container_cardboxes);
        // Every adapter row is rendered and its visible text searched, polling because the list
        // may fill only after the sync.
        assertTrue(Host.waitFor(() -> IntStream.range(0, sets.getAdapter().getCount()).anyMatch(
                i -> Host.visibleText(sets.getAdapter().getView(i, null, sets)).contains("Grundlagen Zivilrecht"))));
        assertEquals(View.GONE, main.findViewById(R.id.floating_add_cardset_button).getVisibility());
    }

    @Test
    public void registerShowsTheServersRefusalThenLogsInTheNewAccount() throws Exception {
        ActivityLogin login = loginScreen();
        login.findViewById(R.id.btnReg).performClick();
        ActivityRegister reg = Robolectric.buildActivity(ActivityRegister.class, started(login, ActivityRegister.class)).setup().get();
        type(reg, R.id.txtLogin, "acc_mia");
        type(reg, R.id.txtEMail, "mia@example.org");
        type(reg, R.id.txtPassword, "abc");
        reg.findViewById(R.id.btnReg).performClick();
        // A three-character password is refused with the server's message, and no account is
        // created.
        dialogSaying("The password must have at least 4 characters.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(Host.server().hasAccount("acc_mia"));

        type(reg, R.id.txtPassword, "secret5");
        reg.findViewById(R.id.btnReg).performClick();
        dialogSaying("Registrierung erfolgreich.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(reg, ActivityMain.class);
        // The new account is found by its e-mail address, not by the login that was typed.
        assertTrue(Host.server().hasAccount("mia@example.org"));
        assertTrue(Host.waitFor(() -> AppSettings.getAuthorization(reg) != null));

        // the login after the next registration fails, by a server error and then without a
        // connection: each time a retry is offered, and "Nein" brings the form back
        Host.nextAnswer(reg, "getprofile", 500, "").countDown();
        type(reg, R.id.txtLogin, "acc_max");
        type(reg, R.id.txtEMail, "max@example.org");
        // Resetting before each wait keeps dialogSaying from matching the dialog already shown
        // with the same text.
        ShadowAlertDialog.reset();
        reg.findViewById(R.id.btnReg).performClick();
        dialogSaying("Registrierung erfolgreich.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog retry = dialogSaying(reg.getString(R.string.msg_connection_error_msg));
        ShadowAlertDialog.reset();
        Host.nextAnswer(reg, "getprofile", 0, "").countDown();
        // Retrying runs the login again, which now meets the second prepared failure.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialogSaying(reg.getString(R.string.msg_connection_error_msg)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, reg.findViewById(R.id.containerLogin).getVisibility());
    }

    @Test
    public void googleSignInNotAvailableLeavesTheForm() {
        ActivityLogin login = loginScreen();
        View button = login.findViewById(R.id.google_sign_in_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        ((ViewGroup) button).getChildAt(0).performClick();
        ShadowActivity.IntentForResult signIn;
        // Started activities are drained until the request with code 9000 comes up.
        do {
            signIn = shadowOf(login).getNextStartedActivityForResult();
        } while (signIn.requestCode != 9000);
        // A cancelled result must leave no Google token and keep the form open with the activity
        // still running.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        // The sign-in intent resolves to an activity, so it was a request that can be started.
        assertNotNull(login.getPackageManager().resolveActivity(signIn.intent, 0));
        assertNull(AppSettings.getGoogleIdToken(login));
        assertEquals(View.VISIBLE, login.findViewById(R.id.containerLogin).getVisibility());
        assertFalse(login.isFinishing());
    }

    @Test
    public void serverRefusingTheTokenAsksToLogInAgain() throws Exception {
        Host.register("acc_olaf", "secret7");
        StartTest.logIn("acc_olaf", "secret7");
        Context app = RuntimeEnvironment.getApplication();
        String old = AppSettings.getAuthorization(app);
        // Deleting the current token on the server makes the stored one invalid without the app
        // knowing.
        Host.call("POST", "deletetoken", "{\"token\":\"" + old + "\"}", "acc_olaf", "secret7");

        ActivityLogin login = loginScreen();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, started(login, ActivityMain.class)).setup().get();
        // On its next server call the app shows the LoginDialog under the tag auth.
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("auth") instanceof LoginDialog));
        AlertDialog form = (AlertDialog) ((LoginDialog) main.getSupportFragmentManager().findFragmentByTag("auth")).getDialog();
        ((TextView) form.findViewById(R.id.username)).setText("acc_olaf");
        ((TextView) form.findViewById(R.id.password)).setText("secret7");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A new token, different from the deleted one, replaces it, and the server accepts it.
        assertTrue(Host.waitFor(() -> AppSettings.getAuthorization(app) != null && !old.equals(AppSettings.getAuthorization(app))));
        assertEquals(200, statusFor(AppSettings.getAuthorization(app)));
    }

    @Test
    public void logoutEndsTheTokenClearsTheDataAndShowsTheLogin() throws Exception {
        Host.register("acc_paul", "secret8");
        // Copying box 101 into the account gives it card data, so the clearing of the database on
        // logout can be seen.
        Host.call("GET", "copybox/101", null, "acc_paul", "secret8");
        ActivityMain main = StartTest.logIn("acc_paul", "secret8");
        String token = AppSettings.getAuthorization(main);
        assertFalse(CardDatabase.getInstance(main).getAllBoxes(false).isEmpty());

        menu(main, R.string.menu_logout);
        dialogSaying(main.getString(R.string.logout_really)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent next = started(main, ActivityLogin.class);
        assertTrue(main.isFinishing());
        // Polled because the server may end the token only after the login screen has started.
        assertTrue(Host.waitFor(() -> statusFor(token) == 401));
        assertNull(AppSettings.getAuthorization(main));
        assertEquals("", AppSettings.getLogin(main));
        // Logout also empties the card database and cancels every alarm.
        assertTrue(CardDatabase.getInstance(main).getAllBoxes(false).isEmpty());
        assertTrue(alarms(main).isEmpty());
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.containerLogin).getVisibility());
    }

    @Test
    public void faqAboutForgotPasswordAndFeedback() throws Exception {
        ActivityLogin login = loginScreen();
        login.findViewById(R.id.btnFaq).performClick();
        ActivityFaq faq = Robolectric.buildActivity(ActivityFaq.class, started(login, ActivityFaq.class)).setup().get();
        assertEquals("Häufige Fragen", faq.getSupportActionBar().getTitle());
        assertTrue(Host.visibleText(faq).contains("Wie bekomme ich einen Zugang?"));
        login.findViewById(R.id.txtForgot).performClick();
        // Forgot password opens the URL from resources through a VIEW intent.
        assertEquals(login.getString(R.string.forgot_password_url),
                started(login, i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());

        Host.register("acc_rita", "secret9");
        ActivityMain main = StartTest.logIn("acc_rita", "secret9");
        // The About and FAQ pages from the drawer load their HTML into the page's web view, and
        // one phrase from each is checked.
        assertTrue(page(main, R.string.menu_about).contains("Leitner-System"));
        assertTrue(page(main, R.string.menu_faq).contains("Wie synchronisiere ich?"));

        menu(main, R.string.menu_feedback);
        // Feedback starts a SENDTO mail intent whose subject carries the version and whose text
        // begins with the user's login.
        Intent mail = started(main, i -> Intent.ACTION_SENDTO.equals(i.getAction()));
        assertEquals("mailto:feedback@flashcards.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Feedback v"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Benutzer: acc_rita"));
    }
}
