/*
 * Drives the card set screen and the screens it opens under Robolectric against the server that
 * Host reaches. Each test first prepares users and sets through server calls made as another
 * device would make them, then logs in, taps through the UI, and checks both the views and what
 * the server hands back. The static helpers here are also imported by CardTest: next takes the
 * intent a screen started, open builds that screen from it, and openSet, editSet, choose, name and
 * yes chain into the UI steps. Server state is read back through serverSet after sync has run the
 * sync the app requested, and tearDown ends the process after every test.
 */
package com.belvifen.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alpmann.cards.R;
import com.belvifen.cards.activity.ActivityCardbox;
import com.belvifen.cards.activity.ActivityEditCardBox;
import com.belvifen.cards.activity.ActivityEditCardCategories;
import com.belvifen.cards.activity.ActivityFolders;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.model.AddOption;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.TtsLanguage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.db.CardDatabase;
import app.prefs.AppSettings;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J18, J22, J23, J24, J26: the card set screen, the screens it opens and the database rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class CardSetTest {
    /**
     * Password every test user is registered with and every server call sends; ownSet and call
     * rely on all users sharing it.
     */
    static final String PW = "secret1";

    /**
     * Runs after every test, whether it passed or failed, and ends the app process for the test
     * application.
     */
    @After
    public void tearDown() throws Exception {
        Host.endProcess(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs every task queued on the main looper now, so that clicks and posted UI updates take
     * effect before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the server as another device of the user would. */
    static String call(String method, String endpoint, String json, String user) {
        // Wraps the checked IOException in an unchecked one, so that call can be used inside
        // lambdas and helpers that declare no exceptions, such as serverSet and the waitFor
        // conditions.
        try {
            return Host.call(method, endpoint, json, user, PW);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The user's set as the server hands it to another device of the user, or null. */
    static JsonObject serverSet(String user, String name) {
        // Sends an empty change set, so the answer is only the server's current state. The first
        // active set whose cardBoxName equals the name exactly is returned, so of two sets with
        // the same name the earlier one in the array wins.
        for (JsonElement e : JsonParser.parseString(call("PUT", "changesbothsides", "{}", user))
                .getAsJsonObject().getAsJsonArray("activecardboxes"))
            if (e.getAsJsonObject().get("cardBoxName").getAsString().equals(name)) return e.getAsJsonObject();
        // Null means the server lists no active set of that name, which the deactivation test
        // asserts.
        return null;
    }

    /** Registers the user with a set of the user's own, made on another device. */
    static void ownSet(String user, String name) throws Exception {
        // The temporary number in cardBoxNbr_tmp is built from the user name, so it differs
        // between users. The name is put into the JSON as it is, so it must not hold quotes or
        // backslashes.
        Host.register(user, PW);
        call("PUT", "changesbothsides", "{\"add\":{\"cardboxes\":[{\"cardBoxNbr_tmp\":\"client_box_" + user + "\",\"cardBoxName\":\""
                + name + "\",\"addOption\":\"N\",\"questionLanguage\":\"de_DE\"}]}}", user);
    }

    /** Makes the user pro: pro bought in the app's shop, then back to the overview and its sync. */
    static void pro(ActivityMain main) {
        // Buys through the shop UI, then returns to the overview. The later wait on isProActive
        // means pro-only steps, such as the custom schedule and multiple choice, no longer open a
        // pro dialog.
        ShopTest.buy(main, "Pro", "Pro für 1 Monat", R.id.shopItemBuyButton);
        ShopTest.home(main);
        sync(main); // the refresh loads the profile too
        assertTrue(Host.waitFor(() -> AppSettings.isProActive(main)));
    }

    /** The next start of this screen class or action (other starts, e.g. permission requests, are passed over). */
    static Intent next(Activity activity, String screen) {
        // A one-element array lets the polling lambda hand its result out, because a lambda can
        // only capture effectively final locals.
        Intent[] found = new Intent[1];
        assertTrue(Host.waitFor(() -> {
            // Each poll takes one started intent off Robolectric's queue. An intent that does not
            // match is consumed and dropped, so a later call cannot find it.
            Intent i = shadowOf(activity).getNextStartedActivity();
            // Matches either an action string, as for chooser or install intents, or the class
            // name of an explicit component. Because && binds tighter than ||, the component check
            // applies only when the action did not match.
            if (i != null && (screen.equals(i.getAction()) || i.getComponent() != null
                    && i.getComponent().getClassName().equals(screen))) found[0] = i;
            return found[0] != null;
        }));
        return found[0];
    }

    /**
     * Class form of next; it matches by the fully qualified class name that explicit intents
     * carry.
     */
    static Intent next(Activity activity, Class<?> screen) {
        return next(activity, screen.getName());
    }

    /**
     * Builds the screen with the very intent that was started, so its extras, such as the set
     * number, reach it. setup drives it through create, start, resume and visible.
     */
    static <T extends Activity> T open(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, next(from, screen)).setup().get();
    }

    /** Taps the active set with this name in the overview and opens the card set screen. */
    static ActivityCardbox openSet(ActivityMain main, String name) {
        // Builds each row afresh from the adapter instead of reading the laid-out children, and
        // polls until a matching row is found.
        ListView sets = main.findViewById(R.id.overview_container_cardboxes);
        View[] row = new View[1];
        assertTrue(Host.waitFor(() -> {
            for (int i = 0; i < sets.getAdapter().getCount(); i++) {
                String shown = Host.visibleText(row[0] = sets.getAdapter().getView(i, null, sets));
                // A row matches only when it shows both the name and the learn label, so a row
                // with the name but without that label is passed over. When the loop returns true,
                // row[0] holds the matching row, because it was the last row built.
                if (shown.contains(name) && shown.contains(main.getString(R.string.learnplan_learn))) return true;
            }
            return false;
        }));
        // The click starts the card set screen, which open then builds from the intent that was
        // started.
        row[0].performClick();
        return open(main, ActivityCardbox.class);
    }

    /**
     * Opens the set's edit screen through the edit entry of its options menu.
     */
    static ActivityEditCardBox editSet(ActivityCardbox set) {
        shadowOf(set).clickMenuItem(R.id.cardset_menu_edit);
        return open(set, ActivityEditCardBox.class);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the clickable view around this text. */
    static void clickText(View root, String text) {
        // findViewsWithText matches text that contains the given text, ignoring case, and only the
        // first match is used. If nothing matches, get(0) throws.
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View v = found.get(0);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** Taps the action-bar button showing this icon. */
    static void tap(Activity activity, int icon) {
        // Action-bar buttons show an icon string as their text, so the text of the icon resource
        // identifies the button.
        clickText(activity.getWindow().getDecorView(), activity.getString(icon));
    }

    /** The main screen's refresh button, then the sync it requests. */
    static void sync(ActivityMain main) {
        // The refresh only requests a sync. runRequestedSync is polled until it reports that the
        // sync ran, so the server and device agree before the caller reads either.
        tap(main, R.string.icon_refresh);
        assertTrue(Host.waitFor(() -> Host.runRequestedSync(main)));
    }

    /**
     * Holds the title, message and button labels of the newest alert, so callers check it with
     * contains.
     */
    static String dialog() {
        return Host.visibleText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
    }

    static void yes() {
        // Idling after the positive button lets the dialog's handler, and anything it posts, run
        // before the next check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types into the name dialog and confirms it. */
    static void name(String text) {
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.categoryName)).setText(text);
        // Both category and folder dialogs use the categoryName field, so creating and renaming in
        // either screen go through this helper.
        yes();
    }

    /** The row on screen that shows this text. */
    static View row(ListView list, String text) {
        // Searches only the rows that are laid out now, unlike openSet, which asks the adapter;
        // idling first lets a list changed by a dialog redraw.
        idle();
        // The first row containing the text wins, so a shorter name inside a longer one matches
        // too: "Klausuren" would also find a "Klausurenkurs" row.
        for (int i = 0; i < list.getChildCount(); i++)
            if (Host.visibleText(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        return null;
    }

    /** Holds a finger on the view as long as a long press takes, then lifts it. */
    static void longPress(View v) {
        // Event times are in milliseconds. The down at 0, one second of looper time, and the up at
        // 1000 exceed the long-press timeout, so the long-press callback fires before the release.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    static void choose(Spinner spinner, String entry) {
        // Selects by each item's toString. If several entries match, the last one wins; if none
        // matches, the selection stays as it was.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(entry)) spinner.setSelection(i);
        idle();
    }

    /** Today's value of the progress chart (the last of its line; a dummy line before the server answered). */
    static float progress(Activity activity) {
        // Reads the last point of the chart's first line, and throws if the chart has no line or
        // the line has no points.
        List<PointValue> values = ((LineChartView) activity.findViewById(R.id.progressChart)).getLineChartData().getLines().get(0).getValues();
        return values.get(values.size() - 1).getY();
    }

    @Test
    public void cardSetScreenListsOrdersFiltersAndShowsInfoStatisticsAndCoLearners() throws Exception {
        // One set is shared with a second user who accepts the invite, so it has two learners. The
        // copy of box 101 appears as the four-card set "Grundlagen Zivilrecht".
        ownSet("cs_carla", "Verwaltungsrecht");
        Host.register("cs_dora", PW);
        String shared = serverSet("cs_carla", "Verwaltungsrecht").get("cardBoxNbr").getAsString();
        call("PUT", "invite", "{\"user\":\"cs_dora\",\"boxId\":\"" + shared + "\"}", "cs_carla");
        call("GET", "acceptsharedcardbox/" + shared, null, "cs_dora");
        call("GET", "copybox/101", null, "cs_carla");
        ActivityMain main = StartTest.logIn("cs_carla", PW);

        ActivityCardbox set = openSet(main, "Grundlagen Zivilrecht");
        // TextView06 shows in parentheses how many cards the list holds: 4 unfiltered, 2 with the
        // category, and 0 with the favourite filter, since no card is marked yet.
        assertTrue(Host.waitFor(() -> text(set, R.id.TextView06).contains("(4)")));
        assertTrue(text(set, R.id.fragment_cardbox_cards_count).contains("4"));
        ListView list = set.findViewById(R.id.listOfCards);
        choose(set.findViewById(R.id.cardsOrderBy), set.getString(R.string.cardbox_order_alphabet));
        assertTrue(Host.waitFor(() -> Host.visibleText(list.getAdapter().getView(0, null, list)).startsWith("Was ist Besitz?")));
        choose(set.findViewById(R.id.cardsCategories), "Sachenrecht");
        assertTrue(Host.waitFor(() -> text(set, R.id.TextView06).contains("(2)")));
        choose(set.findViewById(R.id.cardsFilter), set.getString(R.string.cardbox_filter_favorite));
        assertTrue(Host.waitFor(() -> text(set, R.id.TextView06).contains("(0)")));
        // With the filters leaving no card, the hint to create cards is shown.
        assertEquals(View.VISIBLE, set.findViewById(R.id.cardbox_create_cards_hint).getVisibility());

        // Info and statistics count the whole set, so they show 4 even though the active filter
        // leaves the list empty.
        set.findViewById(R.id.btnCardboxInfo).performClick();
        assertEquals(View.VISIBLE, set.findViewById(R.id.containerInfo).getVisibility());
        assertEquals("4", text(set, R.id.cardbox_numOfCards));
        assertTrue(text(set, R.id.cardbox_created).endsWith("Musterverlag"));
        set.findViewById(R.id.btnLernplanStatistics).performClick();
        assertEquals(View.VISIBLE, set.findViewById(R.id.fragmentStats).getVisibility());
        assertEquals("4", text(set, R.id.txtCountNL));

        ActivityCardbox own = openSet(main, "Verwaltungsrecht");
        own.findViewById(R.id.btnCardboxInfo).performClick();
        // The two learners are the creator and the invitee who accepted.
        assertEquals("2", text(own, R.id.cardbox_numOfLearners));
        // the learned count is read from its own column, not the learners'
        assertEquals(0, CardDatabase.getInstance(own).getCardBox(own.getIntent().getStringExtra("cardBox")).numOfLearned);
        own.findViewById(R.id.btnColearners).performClick();
        GridView colearners = own.findViewById(R.id.colearnersGridView);
        // The grid fills only once its adapter is set and has one entry, so both are polled; the
        // creator is not among the entries.
        assertTrue(Host.waitFor(() -> colearners.getAdapter() != null && colearners.getAdapter().getCount() == 1));
        String colearner = Host.visibleText(colearners.getAdapter().getView(0, null, colearners));
        assertTrue(colearner.contains("cs_dora") && !colearner.contains(own.getString(R.string.user_leader))); // not the creator
    }

    @Test
    public void editingASetSavesOptionsFolderLanguagesScheduleAndTargetAndPushesAndResetsTheStudyPlan() throws Exception {
        ownSet("cs_emil", "Vertragsrecht");
        // The folder key the server returns is what the saved set must carry after the sync.
        String folder = JsonParser.parseString(call("PUT", "createfolder", "{\"folderName\":\"Examen\"}", "cs_emil"))
                .getAsJsonObject().get("folderKey").getAsString();
        ActivityMain main = StartTest.logIn("cs_emil", PW);
        // Pro comes first; without it the schedule and target check boxes are refused with a pro
        // dialog, as the categories test shows.
        pro(main);
        ActivityEditCardBox edit = editSet(openSet(main, "Vertragsrecht"));

        type(edit, R.id.txtName, "clientseitige Notizen");
        choose(edit.findViewById(R.id.folderSpinner), "Examen");
        ((Spinner) edit.findViewById(R.id.spinnerTtsQuestion)).setSelection(Arrays.asList(TtsLanguage.values).indexOf("en_GB"));
        // Selects by the toString of an AddOption for 'Y', which the server later returns as
        // addOption Y.
        choose(edit.findViewById(R.id.spinnerAddOption), new AddOption('Y', edit).toString());
        ((CheckBox) edit.findViewById(R.id.enableCustomStudyScheduleInput)).setChecked(true);
        type(edit, R.id.firstAddition, "5");
        ((CheckBox) edit.findViewById(R.id.studyTargetCheckBox)).setChecked(true);
        edit.findViewById(R.id.studyTargetSetButton).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so month index 2 is stored as 03 in the yyyymmdd
        // targetDate checked at the end.
        picker.updateDate(2099, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The push and the reset act at once, before the save; the toast repeats the 3 days typed.
        type(edit, R.id.pushStudyScheduleByDays, "3");
        edit.findViewById(R.id.btnPushSchedule).performClick();
        assertTrue(Host.waitFor(() -> "The study plan was moved by 3 days.".equals(ShadowToast.getTextOfLatestToast())));
        edit.findViewById(R.id.btnResetStats).performClick();
        yes();
        // The reset's confirmation is another alert, so its text is polled through dialog().
        assertTrue(Host.waitFor(() -> dialog().contains(edit.getString(R.string.stats_deleted))));

        // Saving finishes the edit screen; the changes reach the server only with the overview's
        // sync that follows.
        tap(edit, R.string.icon_save);
        assertTrue(edit.isFinishing());
        sync(main);
        // a server number goes out as the set's number, also when the name starts with "client"
        JsonObject saved = serverSet("cs_emil", "clientseitige Notizen");
        // All of the edited options come back from the server, showing that each one was saved and
        // sent.
        assertEquals(folder, saved.get("folderKey").getAsString());
        assertEquals("en_GB", saved.get("questionLanguage").getAsString());
        assertEquals("Y", saved.get("addOption").getAsString());
        assertTrue(saved.get("customScheduleActive").getAsBoolean());
        assertEquals(5, saved.get("firstAddition").getAsInt());
        assertEquals(20990305, saved.get("targetDate").getAsInt());
    }

    @Test
    public void categoriesAreCreatedRenamedAndDeletedAndProOptionsStayLocked() throws Exception {
        ownSet("cs_fritz", "Familienrecht");
        ActivityMain main = StartTest.logIn("cs_fritz", PW);
        ActivityEditCardBox edit = editSet(openSet(main, "Familienrecht"));
        // Without pro, checking either box is undone at once and a pro dialog opens. Dismissing
        // that dialog makes the next round check a fresh one.
        for (int box : new int[]{R.id.enableCustomStudyScheduleInput, R.id.studyTargetCheckBox}) {
            ((CheckBox) edit.findViewById(box)).setChecked(true);
            assertTrue(!((CheckBox) edit.findViewById(box)).isChecked() && dialog().contains(edit.getString(R.string.popup_become_pro_user)));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        edit.findViewById(R.id.txtGotoEditCategories).performClick();
        // the screen is made anew (e.g. turned) with its intent, which holds its result by then
        Activity cats = Robolectric.buildActivity(ActivityEditCardCategories.class, next(edit, ActivityEditCardCategories.class))
                .setup().recreate().get();
        // Each name goes through the shared name dialog and is polled until its row is drawn.
        ListView list = cats.findViewById(R.id.list_of_categories);
        for (String c : new String[]{"Unterhalt", "Sorgerecht"}) {
            cats.findViewById(R.id.floating_add_category_button).performClick();
            name(c);
            assertTrue(Host.waitFor(() -> row(list, c) != null));
        }
        // A tap on a row opens the rename dialog, which name answers.
        row(list, "Unterhalt").performClick();
        name("Ehegattenunterhalt");
        // a long press asks to delete, and opens no rename dialog over it
        longPress(row(list, "Sorgerecht"));
        assertTrue(dialog().contains(cats.getString(R.string.delete_category_really)));
        yes();
        // Only the renamed category is left.
        assertEquals(1, list.getAdapter().getCount());
        // numbered names go by their number, a name of digits alone too
        for (String c : new String[]{"2", "10 Scheidung", "1 Kind"}) {
            cats.findViewById(R.id.floating_add_category_button).performClick();
            name(c);
            assertTrue(Host.waitFor(() -> row(list, c) != null));
        }
        // The spinner is read on a newly opened set screen, so it reflects the categories as they
        // are stored now.
        Spinner shown = openSet(main, "Familienrecht").findViewById(R.id.cardsCategories);
        String order = "";
        // The loop starts at position 2, past the spinner's first two entries. The expected order
        // puts numbered names by their number, 1 before 2 before 10, and the plain name after
        // them.
        for (int i = 2; i < shown.getCount(); i++) order += shown.getItemAtPosition(i) + "|";
        assertEquals("1 Kind|2|10 Scheidung|Ehegattenunterhalt|", order);

        sync(main);
        String names = serverSet("cs_fritz", "Familienrecht").get("categories").toString();
        // The first argument makes a failure print the whole category list from the server.
        assertTrue(names, names.contains("\"Ehegattenunterhalt\"") && !names.contains("\"Unterhalt\"") && !names.contains("Sorgerecht"));
    }

    @Test
    public void foldersAreCreatedRenamedAndDeletedOnTheServer() throws Exception {
        ownSet("cs_gerd", "Erbrecht");
        ActivityMain main = StartTest.logIn("cs_gerd", PW);
        ActivityEditCardBox edit = editSet(openSet(main, "Erbrecht"));
        // Choosing the edit-folders entry of the folder spinner starts the folders screen. Its
        // intent is kept so a result can be handed back to the editor later.
        choose(edit.findViewById(R.id.folderSpinner), edit.getString(R.string.edit_folders));
        Intent toFolders = next(edit, ActivityFolders.class);
        Activity folders = Robolectric.buildActivity(ActivityFolders.class, toFolders).setup().get();
        ListView list = folders.findViewById(R.id.list_of_folders);

        folders.findViewById(R.id.floating_add_folder_button).performClick();
        name("Klausuren");
        assertTrue(Host.waitFor(() -> row(list, "Klausuren") != null));
        // Each folder change is on the server straight away, without a sync, as the direct call
        // shows.
        assertTrue(call("PUT", "changesbothsides", "{}", "cs_gerd").contains("\"folderName\":\"Klausuren\""));
        row(list, "Klausuren").performClick();
        name("Klausurenkurs");
        assertTrue(Host.waitFor(() -> row(list, "Klausurenkurs") != null));
        assertTrue(call("PUT", "changesbothsides", "{}", "cs_gerd").contains("\"folderName\":\"Klausurenkurs\""));
        folders.findViewById(R.id.floating_add_folder_button).performClick();
        name("Übungen");
        assertTrue(Host.waitFor(() -> row(list, "Übungen") != null));
        // both rows are long-pressed, then deleted one after the other: the second after the first one's answer
        longPress(list.getChildAt(0));
        assertTrue(dialog().contains(folders.getString(R.string.delete_folder_really)));
        // A handle to the first dialog is kept, because after the next long press
        // getLatestAlertDialog returns the second one.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        longPress(list.getChildAt(1));
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // answersPosted is checked before the second, latest dialog is confirmed.
        assertTrue(Host.answersPosted(folders));
        yes();
        // Both folders are gone from the list and from the server.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 0));
        assertTrue(call("PUT", "changesbothsides", "{}", "cs_gerd").contains("\"folders\":[]"));

        // a folder made from the set editor is offered there when it comes back, and saved with its key
        folders.findViewById(R.id.floating_add_folder_button).performClick();
        name("Examen");
        assertTrue(Host.waitFor(() -> row(list, "Examen") != null));
        folders.finish();
        // The editor gets RESULT_CANCELED with no data, so the new folder cannot reach it through
        // the result.
        shadowOf(edit).receiveResult(toFolders, Activity.RESULT_CANCELED, null);
        choose(edit.findViewById(R.id.folderSpinner), "Examen");
        tap(edit, R.string.icon_save);
        sync(main);
        // After the deletions, Examen is the only folder on the server, so get(0) gives its key.
        JsonObject folder = JsonParser.parseString(call("PUT", "changesbothsides", "{}", "cs_gerd")).getAsJsonObject()
                .getAsJsonArray("folders").get(0).getAsJsonObject();
        assertEquals(folder.get("folderKey").getAsString(), serverSet("cs_gerd", "Erbrecht").get("folderKey").getAsString());
    }

    @Test
    public void statisticsOfASetAndOfAllSetsShowTheChartsFromTheServer() throws Exception {
        Host.register("cs_hanna", PW);
        call("GET", "copybox/101", null, "cs_hanna");
        // The first synced card's number is read so that one statistics entry can be posted for
        // it.
        String card = JsonParser.parseString(call("PUT", "changesbothsides", "{}", "cs_hanna")).getAsJsonObject()
                .getAsJsonArray("syncCards").get(0).getAsJsonObject().get("cardNbr").getAsString();
        // One known answer, dated now, in the "yyyy-MM-dd HH:mm:ss" form the request sends.
        call("PUT", "changesbothsides", "{\"statistics\":[{\"cardNbr\":\"" + card + "\",\"known\":1,\"dateTimeOfQuery\":\""
                + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()) + "\"}]}", "cs_hanna");
        ActivityMain main = StartTest.logIn("cs_hanna", PW);

        ActivityCardbox set = openSet(main, "Grundlagen Zivilrecht");
        set.findViewById(R.id.btnLernplanStatistics).performClick();
        // With 1 of the 4 cards known, txtCount1 shows 1 and txtCountNL shows 3. Today's chart
        // value is 1 / 4 = 25 percent.
        assertEquals("1", text(set, R.id.txtCount1));
        assertEquals("3", text(set, R.id.txtCountNL));
        assertTrue(Host.waitFor(() -> progress(set) == 25));
        Axis days = ((LineChartView) set.findViewById(R.id.progressChart)).getLineChartData().getAxisXBottom();
        // The day axis of the chart uses the dark gray font color.
        assertEquals(ContextCompat.getColor(set, R.color.belvifen_font_gray_dark), days.getTextColor());

        // The statistics of all sets open from the drawer. With this user's only set being the
        // same one, the numbers match those of the set.
        clickText(main.findViewById(R.id.left_drawer), main.getString(R.string.menu_statistics));
        idle();
        assertTrue(Host.waitFor(() -> progress(main) == 25));
        assertEquals("1", text(main, R.id.txtCount1));
    }

    @Test
    public void aSetGoneFromTheDeviceClosesItsScreen() throws Exception {
        ownSet("cs_jan", "Seerecht");
        ActivityMain main = StartTest.logIn("cs_jan", PW);
        ActivityCardbox set = openSet(main, "Seerecht");
        // The set's number from the intent extra is deleted from another device, and the sync
        // brings the deletion to this device.
        call("PUT", "changesbothsides", "{\"delete\":{\"cardboxes\":[" + set.getIntent().getStringExtra("cardBox") + "]}}", "cs_jan");
        sync(main);
        // After returning to the set screen, its set is no longer on the device and the screen
        // finishes.
        SyncTest.comeBack(set);
        assertTrue(set.isFinishing());
    }

    @Test
    public void aDeletedSetLeavesStudyAndADeactivatedSetLeavesTheDeviceWithItsChoices() throws Exception {
        ownSet("cs_ida", "Altes Recht");
        call("GET", "copybox/101", null, "cs_ida");
        ActivityMain main = StartTest.logIn("cs_ida", PW);
        CardDatabase db = CardDatabase.getInstance(main);

        ActivityCardbox old = openSet(main, "Altes Recht");
        // Deleting from the menu asks first; once confirmed, the screen finishes at once.
        shadowOf(old).clickMenuItem(R.id.cardset_menu_delete);
        yes();
        assertTrue(old.isFinishing());
        // marked deleted before the sync, the set is no longer active
        for (Object box : db.getActiveBoxes(false))
            assertTrue(!((CardBox) box).cardBoxNbr.equals(old.getIntent().getStringExtra("cardBox")));

        ActivityCardbox set = openSet(main, "Grundlagen Zivilrecht");
        ListView list = set.findViewById(R.id.listOfCards);
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4));
        String mc = null;
        // Keeps the number of the multiple-choice card among the four; if several had multiple
        // choice, the last one would be kept.
        for (int i = 0; i < 4; i++)
            if (((Card) list.getAdapter().getItem(i)).multipleChoice) mc = ((Card) list.getAdapter().getItem(i)).cardNbr;
        // Two choices of that card are stored on the device before the deactivation.
        assertEquals(2, db.getMultipleChoiceAnswers(mc, false).size());
        // deactivated, the sync removes the set with its cards' choices
        shadowOf(set).clickMenuItem(R.id.cardset_menu_deactivate);
        yes();
        assertTrue(Host.waitFor(set::isFinishing));
        // Deactivating only requests a sync, so runRequestedSync is polled. Afterwards the card's
        // stored choices are gone, and the set deleted above is absent on the server.
        assertTrue(Host.waitFor(() -> Host.runRequestedSync(main)));
        assertEquals(0, db.getMultipleChoiceAnswers(mc, false).size());
        assertNull(serverSet("cs_ida", "Altes Recht"));
    }
}
