/*
 * Exercises the settings screen, the two reminder alarms and the university chooser. It also
 * supplies helpers that other tests reuse: openSettings reaches the settings view, started and
 * next follow the activity a screen launched, and alarm and fire inspect and trigger scheduled
 * reminders. Changes are checked on both sides: locally through AppSettings, the shadowed alarm
 * and notification managers and toasts, and on the server through Host.call answers. tearDown
 * calls Host.endProcess after every test.
 */
package com.belvifen.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alpmann.cards.R;
import com.belvifen.cards.activity.ActivityChooseUni;
import com.belvifen.cards.activity.ActivityListCardsetsOfUni;
import com.belvifen.cards.activity.ActivityLogin;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.receivers.LearningReminderReceiver;
import com.belvifen.cards.receivers.StudyTargetReminderReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Calendar;

import app.db.CardDatabase;
import app.prefs.AppSettings;

/** J38 settings, J39 reminders, J40 the university chooser. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() throws Exception {
        Host.endProcess(RuntimeEnvironment.getApplication());
    }

    /** Logs in and opens the settings from the drawer; returns the settings view. */
    static View openSettings(ActivityMain main) {
        SocialTest.click(main.findViewById(R.id.left_drawer), main.getString(R.string.menu_settings));
        // Both conditions are needed because a tagged fragment can be found before its view is
        // created, and the view is what gets returned.
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("settings") != null
                && main.getSupportFragmentManager().findFragmentByTag("settings").getView() != null));
        return main.getSupportFragmentManager().findFragmentByTag("settings").getView();
    }

    /** The next screen the activity started, past the permission requests. */
    static Intent started(Activity from) {
        // A one-element array lets the lambda store the intent it finds, since a lambda may only
        // capture effectively final locals.
        Intent[] i = new Intent[1];
        assertTrue(Host.waitFor(() -> {
            // Robolectric's getNextStartedActivity removes the intent it returns, so each poll
            // looks at the next one. Intents that name no component are consumed and skipped.
            Intent n = shadowOf(from).getNextStartedActivity();
            // Only an intent with a component is kept, so i[0] stays null, and the wait goes on,
            // until an activity class turns up.
            if (n != null && n.getComponent() != null) i[0] = n;
            return i[0] != null;
        }));
        return i[0];
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = started(from);
        // The launched class is compared by name before the activity is built, so a wrong screen
        // fails here rather than inside setup.
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // The activity is built from the very intent that was started, so its extras reach it as
        // they would in the app.
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    @Test
    public void settingsAreStoredLocallyAndOnTheServer() throws Exception {
        ActivityMain main = ShopTest.logIn("setty");
        // The one-month rental gives the settings a single package with an end date to list.
        ShopTest.buy(main, "Musterverlag", "Strafrecht AT", R.id.shopItemRentOneMonthButton);
        ShopTest.home(main);
        View s = openSettings(main);
        assertTrue(Host.visibleText(s).contains("setty"));
        // The expected end is LocalDate.now().plusMonths(1) in ISO form, so the app must show the
        // rental end with the same month arithmetic and format.
        assertEquals("\u2022 Strafrecht AT (bis " + LocalDate.now().plusMonths(1) + ")",
                ((TextView) s.findViewById(R.id.settingsListOfPackages)).getText().toString().trim());

        s.findViewById(R.id.setting_wifisync).performClick();
        // The Wi-Fi choice is read back from AppSettings right away, which shows it is stored
        // locally without waiting for the server.
        assertTrue(AppSettings.isSyncWifiOnly(main));
        s.findViewById(R.id.setting_hideInRanking).performClick();
        ((EditText) s.findViewById(R.id.questionsPerDay)).setText("50");
        ((Spinner) s.findViewById(R.id.privacyMailSpinner)).setSelection(0);
        // The other three changes are checked only on the server. The profile is fetched again and
        // again until all three values appear in its JSON.
        assertTrue(Host.waitFor(() -> {
            try {
                String p = Host.call("GET", "getprofile", null, "setty", "pw1234");
                return p.contains("\"hideInRanking\":true") && p.contains("\"questionsPerDay\":50")
                        && p.contains("\"privacyMail\":\"A\"");
            } catch (Exception e) {
                // An exception fails only that attempt, so the wait goes on instead of the test
                // failing at once.
                return false;
            }
        }));

        // The toast count is taken before both pushes, so the check below can prove that the push
        // by zero days showed no toast.
        int toasts = ShadowToast.shownToastCount();
        ((EditText) s.findViewById(R.id.pushStudyScheduleByDays)).setText("0");
        s.findViewById(R.id.btnPushSchedule).performClick(); // no days: nothing is sent
        ((EditText) s.findViewById(R.id.pushStudyScheduleByDays)).setText("3");
        s.findViewById(R.id.btnPushSchedule).performClick();
        assertTrue(Host.waitFor(() -> "The study plan was moved by 3 days.".equals(ShadowToast.getTextOfLatestToast())));
        // Exactly one toast more than before means the zero-day click showed none and the
        // three-day click showed one.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        s.findViewById(R.id.btnResetSchedulePush).performClick();
        assertTrue(Host.waitFor(() -> "The study plan was reset.".equals(ShadowToast.getTextOfLatestToast())));
    }

    /** The one alarm for the receiver, or null. */
    static ScheduledAlarm alarm(Class<?> receiver) {
        // Each alarm is matched by the component class in its PendingIntent's saved intent, and
        // the first match is returned.
        for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms())
            if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
        return null;
    }

    static AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    /** Fires the alarm and returns the notification it posts; a tap on it opens the app. */
    static Notification fire(ScheduledAlarm a, int id) {
        // Firing sends the alarm's PendingIntent, so the receiver runs and must post the
        // notification under the given id.
        shadowOf(alarms()).fireAlarm(a);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The caller passes the id: the test below uses 2 for the study target reminder and 1 for
        // the daily reminder.
        assertTrue(Host.waitFor(() -> shadowOf(nm).getNotification(id) != null));
        Notification n = shadowOf(nm).getNotification(id);
        // Whichever reminder fired, a tap on its notification must lead to the login screen.
        assertEquals(ActivityLogin.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        return n;
    }

    @Test
    public void dailyAndStudyTargetRemindersNotify() throws Exception {
        Host.register("remo", "pw1234");
        Host.call("GET", "copybox/101", null, "remo", "pw1234");
        // The regex cuts the number of the copied set out of the sync answer. The lazy prefix
        // skips to the first cardBoxNbr, the group keeps its digits and the rest is dropped. If
        // there is no match, replaceAll leaves the whole answer unchanged.
        String box = Host.call("PUT", "changesbothsides", "{}", "remo", "pw1234").replaceAll(".*?\"cardBoxNbr\":\"(\\d+)\".*", "$1");
        // A target date is set on that set before login, so the login has a study target to
        // schedule a reminder for.
        Host.call("PUT", "changesbothsides", "{\"update\":{\"cardboxes\":[{\"cardBoxNbr\":\"" + box
                + "\",\"targetDate\":20991231}]}}", "remo", "pw1234");
        ActivityMain main = SocialTest.logIn("remo");
        ScheduledAlarm target = alarm(StudyTargetReminderReceiver.class);
        Calendar at = Calendar.getInstance();
        // triggerAtTime is in epoch milliseconds; a Calendar in the default time zone turns it
        // into the local hour checked below.
        at.setTimeInMillis(target.triggerAtTime);
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(main.getString(R.string.reminder_study_target_text),
                shadowOf(fire(target, 2)).getContentText());

        View s = openSettings(main);
        TextView time = s.findViewById(R.id.learningReminderChosenTime);
        assertEquals("10:00", time.getText().toString()); // set at the first login
        at.setTimeInMillis(alarm(LearningReminderReceiver.class).triggerAtTime);
        assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
        // Unticking the box must cancel the daily alarm, blank the shown time and disable the time
        // button. Ticking it again must schedule the alarm once more.
        s.findViewById(R.id.studyReminderCheckBox).performClick();
        assertEquals(null, alarm(LearningReminderReceiver.class));
        assertEquals("--", time.getText().toString());
        assertFalse(s.findViewById(R.id.learningReminderSetButton).isEnabled());
        s.findViewById(R.id.studyReminderCheckBox).performClick();
        assertTrue(alarm(LearningReminderReceiver.class) != null);
        s.findViewById(R.id.learningReminderSetButton).performClick();
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime fills the picker as a user would, and the positive button then hands the time
        // to the app's listener.
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> "07:05".equals(time.getText().toString())));
        at.setTimeInMillis(alarm(LearningReminderReceiver.class).triggerAtTime);
        // Hour and minute are checked together as minutes of the day: 7 * 60 + 5 = 425.
        assertEquals(7 * 60 + 5, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(LearningReminderReceiver.class).interval);
        Notification n = fire(alarm(LearningReminderReceiver.class), 1);
        assertEquals(main.getString(R.string.reminder_learning_text), shadowOf(n).getContentText());
        // The login screen is built from the notification's saved intent, as a tap would do. With
        // the login still stored, it must go straight on to the main screen.
        ActivityLogin opened = Robolectric.buildActivity(ActivityLogin.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertEquals(ActivityMain.class.getName(), started(opened).getComponent().getClassName());
    }

    @Test
    public void resetsAndDeletingTheAccount() throws Exception {
        Host.register("rosa", "pw1234");
        Host.call("GET", "copybox/101", null, "rosa", "pw1234");
        ActivityMain main = SocialTest.logIn("rosa");
        View s = openSettings(main);

        s.findViewById(R.id.btnResetStats).performClick();
        SocialTest.confirm();
        assertEquals("The statistics were reset.", SocialTest.answerDialog());

        s.findViewById(R.id.btnResetSync).performClick();
        // No active set is in the database before the reset is confirmed. Exactly one, the set
        // copied before login, is there after the requested sync has run.
        assertEquals(0, CardDatabase.getInstance(main).getActiveBoxes(false).size());
        SocialTest.confirm();
        assertTrue(Host.waitFor(() -> Host.runRequestedSync(main)));
        assertEquals(1, CardDatabase.getInstance(main).getActiveBoxes(false).size());

        s = openSettings(main);
        s.findViewById(R.id.btnDeleteAccount).performClick();
        SocialTest.confirm();
        // The account must be gone from the server first. Then the app must move to the login
        // screen with the stored login emptied.
        assertTrue(Host.waitFor(() -> !Host.server().hasAccount("rosa")));
        next(main, ActivityLogin.class);
        assertEquals("", AppSettings.getLogin(main));
        assertEquals(null, alarm(LearningReminderReceiver.class)); // the logout ends the reminder
    }

    @Test
    public void choosingAUniversityJoinsItsSetsOrListsThem() throws Exception {
        Host.register("uwe", "pw1234");
        ActivityMain main = SocialTest.logIn("uwe");
        SocialTest.click(main.findViewById(R.id.left_drawer), main.getString(R.string.menu_university));
        ActivityChooseUni choose = next(main, ActivityChooseUni.class);
        ListView unis = choose.findViewById(R.id.list_of_unis);
        assertTrue(Host.waitFor(() -> unis.getAdapter() != null));
        assertEquals(3, unis.getAdapter().getCount()); // the header and two universities
        View first = unis.getAdapter().getView(1, null, unis);
        assertTrue(Host.visibleText(first).contains("Universität Musterstadt (2 Lernkarten)"));
        // The last university row is clicked first. The app answers with a toast rather than a
        // confirmation, and the toast is matched by part of its text.
        unis.performItemClick(unis.getAdapter().getView(2, null, unis), 2, 0);
        assertTrue(Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("noch kein Kartensatz")));

        // Choosing the first university asks for confirmation. Accepting closes the chooser,
        // stores the name and adds the university's set, which the next sync answer lists.
        unis.performItemClick(first, 1, 0);
        SocialTest.confirm();
        assertTrue(Host.waitFor(choose::isFinishing));
        assertEquals("Universität Musterstadt", AppSettings.readStringPref(main, "uni_name", ""));
        assertTrue(Host.call("PUT", "changesbothsides", "{}", "uwe", "pw1234").contains("Einführung BWL"));

        // Within 30 days the server allows no other change: the university's sets are listed instead.
        ActivityChooseUni again = Robolectric.buildActivity(ActivityChooseUni.class,
                new Intent(main, ActivityChooseUni.class)).setup().get();
        ListView list = again.findViewById(R.id.list_of_unis);
        assertTrue(Host.waitFor(() -> list.getAdapter() != null));
        View chosen = list.getAdapter().getView(1, null, list);
        // The chosen university is marked by its uni_preselected view, and clicking it now opens
        // the list of its sets instead of asking again.
        assertEquals(View.VISIBLE, chosen.findViewById(R.id.uni_preselected).getVisibility());
        list.performItemClick(chosen, 1, 0);
        ActivityListCardsetsOfUni sets = next(again, ActivityListCardsetsOfUni.class);
        ListView boxes = sets.findViewById(R.id.list_of_cardboxes);
        // Two rows: a header naming the university, then its one set.
        assertEquals(2, boxes.getAdapter().getCount());
        assertTrue(Host.visibleText(boxes.getAdapter().getView(0, null, boxes)).contains("Universität Musterstadt"));
        View box = boxes.getAdapter().getView(1, null, boxes);
        assertTrue(Host.visibleText(box).contains("Einführung BWL"));
        box.performClick();
        // Clicking the set opens a dialog, which is matched only on one word of its message.
        assertTrue(SocialTest.answerDialog().contains("Lernclub"));
    }
}
