/*
 * Exercises the study flow: accounts are prepared on the local server through its HTTP API, the
 * user logs in through StartTest.logIn, the options screen is driven through its spinners and
 * checkboxes, and the session is built from the intent the options queue. sync() and deactivatebox
 * act as the user's other device, and CardSetTest.sync pulls those changes into the app while a
 * screen is open. Time passes only through idle(), which advances the main looper, so taps, timers
 * and delayed page changes happen in a fixed order.
 */
package com.belvifen.cards;

import static com.belvifen.cards.MainScreenTest.clickIcon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alpmann.cards.R;
import com.belvifen.cards.activity.ActivityCategories;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.ActivityStudyConfig;
import com.belvifen.cards.activity.CardLearnPagerActivity;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Keyword;
import com.belvifen.views.KeywordCompletionView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import app.cardui.StudyCardFragment;
import app.db.CardDatabase;
import app.ui.ViewUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** J27 study options, J28 preselected categories, J29 the study session, and the plan rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class StudyTest {
    /**
     * Every account made here uses this password, so the helpers need only the login.
     */
    private static final String PW = "secret1";

    /** The last test's application ends (onTerminate) after its tearDown and makes the database singleton anew. */
    @Before
    public void setUp() throws Exception {
        Host.startProcess(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        Host.endProcess(RuntimeEnvironment.getApplication());
    }

    /** A user with the free set 101 and, for cards > 0, an own (first-listed) set of that many cards. */
    private static JsonObject user(String login, int cards) throws Exception {
        Host.register(login, PW);
        Host.call("GET", "copybox/101", null, login, PW);
        // With 0 cards no set is created and box stays empty; otherwise the createbox reply
        // supplies the new set's id, which every added card references.
        String add = "", box = cards == 0 ? "" : JsonParser.parseString(Host.call("GET", "createbox", null, login,
                PW)).getAsJsonObject().get("boxId").getAsString();
        // For 2 cards this builds
        // {'cardNbr_tmp':'client_1','cardBoxNbr':box,'question':'Q1','answer':'A1'},{...'client_2'...'Q2','A2'},
        // still in single quotes.
        for (int i = 1; i <= cards; i++) {
            add += (i > 1 ? "," : "") + "{'cardNbr_tmp':'client_" + i + "','cardBoxNbr':'" + box + "','question':'Q"
                    + i + "','answer':'A" + i + "'}";
        }
        // The server's reply is returned so that callers can read the card numbers it assigned.
        return sync(login, "{'add':{'cards':[" + add + "]}}");
    }

    private static ActivityMain logIn(String login, int cards) throws Exception {
        user(login, cards);
        // The login goes through the UI, so the data set up above reaches the app by the app's own
        // sync.
        return StartTest.logIn(login, PW);
    }

    /** The server's two-way sync as the user's other device calls it. */
    private static JsonObject sync(String login, String json) throws Exception {
        // Quotes are swapped so that JSON can be written inline with single quotes; an apostrophe
        // inside a value would be swapped as well.
        return JsonParser.parseString(Host.call("PUT", "changesbothsides", json.replace('\'', '"'), login, PW))
                .getAsJsonObject();
    }

    /** The study options as the overview's study (or exam) button opens them. */
    private static ActivityController<ActivityStudyConfig> options(Activity main, boolean exam) {
        // The controller is returned rather than the activity, so a test can later pause and
        // resume the options screen.
        return Robolectric.buildActivity(ActivityStudyConfig.class,
                new Intent(main, ActivityStudyConfig.class).putExtra("exam", exam)).setup();
    }

    private static CardLearnPagerActivity start(Activity config) {
        return session(config).get();
    }

    private static ActivityController<CardLearnPagerActivity> session(Activity config) {
        // The click only queues an intent; that intent is taken from the shadow and used to build
        // the session activity.
        config.findViewById(R.id.lernplan_button_repeat).performClick();
        ActivityController<CardLearnPagerActivity> learn = Robolectric.buildActivity(CardLearnPagerActivity.class,
                shadowOf(config).getNextStartedActivity()).setup();
        // Half a second of looper time lets the first card's page appear before callers look into
        // placeholderView.
        idle(500);
        return learn;
    }

    private static void idle(long ms) {
        // Advances the main looper's clock and runs the posts that fall due within that time;
        // idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void tap(CardLearnPagerActivity learn, int... ids) {
        for (int id : ids) {
            // Each id is looked up again because a tap can move to the next card and replace the
            // views; the 300 ms let that change finish.
            learn.placeholderView.findViewById(id).performClick();
            idle(300);
        }
    }

    private static void select(Activity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
    }

    private static String text(Object in, int id) {
        // Accepts a view or an activity, and for an activity it searches from the decor view; any
        // other argument fails the cast.
        return ((TextView) (in instanceof View ? (View) in : ((Activity) in).getWindow().getDecorView())
                .findViewById(id)).getText().toString();
    }

    private static Card card(String nbr) {
        // Reads the app's local database rather than the server, so it reflects what the session
        // recorded on the device.
        return CardDatabase.getInstance(RuntimeEnvironment.getApplication()).getCard(nbr);
    }

    /** The next sync the app makes (at its next start) uploads the answers; the server's study points. */
    private static int syncedScore(String login) throws Exception {
        // A freshly built main screen must request a sync, and assertTrue fails the test if none
        // ran.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertTrue(Host.waitFor(() -> Host.runRequestedSync(main)));
        // The empty change set only fetches the server's state, including currentScore.
        return sync(login, "{}").get("currentScore").getAsInt();
    }

    @Test
    public void optionsChooseTheCardsOfTheSession() throws Exception {
        // With 0 cards the account holds only the copied set, so every count below comes from that
        // set.
        ActivityMain main = logIn("opt", 0);
        ActivityStudyConfig config = options(main, false).get();
        assertEquals(View.GONE, config.findViewById(R.id.studyConfigFolderBlock).getVisibility()); // no folders
        assertEquals("4 neue Karten", text(config, R.id.studyConfigNewCardsCount));
        // Position 1 is the set itself; position 0 covers all sets, as the keyword check below
        // relies on.
        select(config, R.id.cardBoxesSpinner, 1);
        select(config, R.id.studyModeSpinner, 1);
        assertEquals("4", text(config, R.id.studyConfigCardsCount));
        ((CheckBox) config.findViewById(R.id.studyExtrasKeywordsCheckbox)).setChecked(true);
        KeywordCompletionView keywords = config.findViewById(R.id.keywordsCompletionView);
        // Picking the first offered keyword narrows the four cards to two.
        keywords.addObject((Keyword) keywords.getAdapter().getItem(0));
        idle(100);
        assertEquals("2", text(config, R.id.studyConfigCardsCount));
        // each set shows its own keywords: none for all sets, the one chosen for this set again
        select(config, R.id.cardBoxesSpinner, 0);
        idle(100);
        assertEquals(0, keywords.getObjects().size());
        select(config, R.id.cardBoxesSpinner, 1);
        idle(100);
        assertEquals(1, keywords.getObjects().size());
        assertEquals("2", text(config, R.id.studyConfigCardsCount));
        // "/ 2" in the card counter confirms that the session holds exactly the two cards with
        // that keyword.
        assertTrue(Host.visibleText(start(config).placeholderView).contains("/ 2"));

        // the set is deactivated on another device while its options are open: the session ends at once
        config = options(main, false).get();
        select(config, R.id.cardBoxesSpinner, 1);
        idle(100);
        // The only set is deactivated on the server while its options stay open; the sync then
        // brings this change into the app before the session starts.
        Host.call("GET", "deactivatebox/" + CardDatabase.getInstance(main).getAllBoxes(false).get(0).cardBoxNbr, null, "opt", PW);
        CardSetTest.sync(main);
        assertEquals("0 Karten gewusst", text(start(config), R.id.knownCount));
    }

    @Test
    public void categoriesLeftOutAreNotStudied() throws Exception {
        ActivityController<ActivityStudyConfig> controller = options(logIn("cats", 0), false);
        ActivityStudyConfig config = controller.get();
        select(config, R.id.cardBoxesSpinner, 1);
        // Both of the set's categories start out selected.
        assertEquals("Sachenrecht, Vertrag", text(config, R.id.categoriesSelectionText));

        config.findViewById(R.id.categoriesOptions).performClick();
        Intent intent = shadowOf(config).getNextStartedActivity();
        ActivityCategories categories = Robolectric.buildActivity(ActivityCategories.class, intent).setup().get();
        ListView list = categories.findViewById(R.id.list_of_categories);
        // Clicking the first row toggles that category off.
        list.getAdapter().getView(0, null, list).performClick(); // leaves out Sachenrecht
        categories.finish();
        // The categories screen returns no data, yet the text below changes, so the pause and
        // resume is what makes the options reload the choice.
        shadowOf(config).receiveResult(intent, Activity.RESULT_CANCELED, null);
        controller.pause().resume();

        assertEquals("Vertrag", text(config, R.id.categoriesSelectionText));
        // Leaving out one of the two categories brings the new cards from 4 down to 2.
        assertEquals("2 neue Karten", text(config, R.id.studyConfigNewCardsCount));
        assertTrue(Host.visibleText(start(config).placeholderView).contains("/ 2"));
    }

    @Test
    public void sessionRecordsAnswersShowsStatisticsAndSyncsThem() throws Exception {
        CardLearnPagerActivity learn = start(options(logIn("learn", 0), false).get());
        TextView icon = new TextView(learn);
        ViewUtils.styleAsIcon(icon);
        // The plan icon must share the typeface that styleAsIcon gives a fresh TextView.
        assertEquals(icon.getTypeface(), ((TextView) learn.placeholderView.findViewById(R.id.cardbox_icon_lernplan)).getTypeface());
        // Flips the first card, then answers three cards yes, partially and no; the fourth card
        // holds multiple choices.
        tap(learn, R.id.btnShowOtherSide, R.id.btnYes, R.id.btnPartially, R.id.btnNo);
        // a scroll across the first choice's text ticks nothing
        View scrolled = ((ViewGroup) learn.placeholderView.findViewById(R.id.containerMC)).getChildAt(0);
        // Down at y 10, then move and up at y 200 is a vertical drag of 190 pixels across the
        // first choice's text, which must not tick its box.
        for (int[] at : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}}) {
            scrolled.findViewById(R.id.card_answerbox_text).dispatchTouchEvent(MotionEvent.obtain(0, 0, at[0], 10, at[1], 0));
        }
        assertFalse(((CheckBox) scrolled.findViewById(R.id.card_answerbox)).isChecked());
        ((ViewGroup) learn.placeholderView.findViewById(R.id.containerMC)).getChildAt(1)
                .findViewById(R.id.card_answerbox).performClick(); // the right choice
        // The first check marks the choice and relabels the button; the second moves on and ends
        // the session.
        tap(learn, R.id.btnCheck);
        assertEquals("Richtig – weiter", text(learn.placeholderView, R.id.btnCheck));
        tap(learn, R.id.btnCheck);

        assertEquals("2 Karten gewusst", text(learn, R.id.knownCount));
        Spanned known = (Spanned) ((TextView) learn.findViewById(R.id.knownCount)).getText();
        // The first StyleSpan ends at 1, so only the leading digit of the count is styled.
        assertEquals(1, known.getSpanEnd(known.getSpans(0, known.length(), StyleSpan.class)[0]));
        learn.findViewById(R.id.after_learn_stats_share).performClick();
        // The share button starts a chooser, and the share intent itself is carried in its
        // EXTRA_INTENT.
        Intent share = shadowOf(learn).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Ich habe gerade 4 Karten gelernt und 2 davon gewusst – mit Karteikarten.",
                share.getStringExtra(Intent.EXTRA_TEXT));

        learn.findViewById(R.id.button_repeat_not_known_ones).performClick();
        idle(500);
        // The repeat session holds one card, and answering it yes brings the known count to 3.
        assertTrue(Host.visibleText(learn.placeholderView).contains("/ 1"));
        tap(learn, R.id.btnYes);
        assertEquals("3 Karten gewusst", text(learn, R.id.knownCount));
        // One term per scoring answer: 2 for yes, 1 for partially, 2 for the right choice and 2
        // for the repeated yes; the no adds nothing.
        assertEquals(2 + 1 + 2 + 2, syncedScore("learn"));
    }

    @Test
    public void typedAnswerOfFlippedCardAndReadingAloud() throws Exception {
        ActivityStudyConfig config = options(logIn("read", 0), false).get();
        ((CheckBox) config.findViewById(R.id.studyExtrasReverseCheckbox)).setChecked(true);
        ((CheckBox) config.findViewById(R.id.settingsCompareAnswersAutomatically)).setChecked(true);
        // The shadow engine reports German as available, so the set's language can be used for
        // reading aloud.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        ActivityController<CardLearnPagerActivity> session = session(config);
        CardLearnPagerActivity learn = session.get();

        EditText typed = learn.placeholderView.findViewById(R.id.studyingYourAnswer);
        // The leading space and the lower-case first letter still count as right, so the
        // comparison ignores both.
        typed.setText(" wie kommt ein Vertrag zustande?"); // the question: the answer is on the front
        tap(learn, R.id.btnShowOtherSide);
        assertEquals("Richtig – weiter", text(learn.placeholderView, R.id.btnShowOtherSide));
        tap(learn, R.id.card_tts_learn);
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance(); // the box's language de_DE
        assertEquals("Wie kommt ein Vertrag zustande?", shadowOf(speech).getLastSpokenText());
        // Tearing the session down must shut the speech engine down as well.
        session.pause().stop().destroy();
        assertTrue(shadowOf(speech).isShutdown());
    }

    @Test
    public void examLimitTimerAndPoints() throws Exception {
        // Eleven own cards, so that a ten-card limit actually cuts some out.
        ActivityMain main = logIn("exam", 11);
        ActivityStudyConfig config = options(main, true).get();
        select(config, R.id.cardBoxesSpinner, 1);
        // The second size entry limits the exam to ten cards, with 7 points needed to pass.
        select(config, R.id.examMaxNumberOfCards, 1);
        assertEquals("10", text(config, R.id.studyConfigCardsCount));
        assertEquals("7", text(config, R.id.studyConfigPointsToPass));

        CardLearnPagerActivity learn = start(config);
        // The subtitle shows the countdown; 00:10:00 or 00:09:5x allows up to ten seconds to have
        // passed already.
        assertTrue(learn.getSupportActionBar().getSubtitle().toString().matches("00:(10:00|09:5.)"));
        assertTrue(Host.visibleText(learn.placeholderView).contains("/ 10"));
        // the third card is deleted on another device and the sync runs: the session passes over it
        learn.cursor.moveToPosition(2);
        sync("exam", "{'delete':{'cards':[" + learn.cursor.getString(learn.cursor.getColumnIndex("cardNbr")) + "]}}");
        CardSetTest.sync(main);
        // Skips the first card and answers the next two yes while the session passes over the
        // deleted card.
        tap(learn, R.id.btnSkip, R.id.btnYes, R.id.btnYes);
        // 600000 ms are the full ten minutes, so the timer ends the exam.
        idle(600_000);
        assertEquals("2 Punkte erreicht", text(learn, R.id.afterLearnStatsPoints));
        assertEquals("Bestanden!", text(learn, R.id.afterLearnStatsPassed));
    }

    @Test
    public void planCountsDailyLimitAndLevels() throws Exception {
        // syncCards in the reply lists the set's cards under server numbers, and the first three
        // are used.
        JsonArray cards = user("plan", 0).getAsJsonArray("syncCards");
        String[] nbr = new String[3];
        String answers = "";
        for (int i = 0; i < 3; i++) { // the first two known 10 and 8 days ago: level 2, due today
            nbr[i] = cards.get(i).getAsJsonObject().get("cardNbr").getAsString();
            // For i 0 and 1 the loop yields ago 10 and then 8; for i 2 it never runs, so the third
            // card stays new.
            for (int ago = 10; i < 2 && ago > 7; ago -= 2) {
                answers += (answers.isEmpty() ? "" : ",") + "{'cardNbr':'" + nbr[i] + "','known':1,'dateTimeOfQuery':'"
                        + (System.currentTimeMillis() / 1000 - ago * 86400) + "'}";
            }
        }
        sync("plan", "{'statistics':[" + answers + "]}");
        // A daily quota of three: the two due cards plus one new card fill it, as the counts below
        // show.
        Host.call("PUT", "putprofile", "{\"questionsPerDay\":3}", "plan", PW);
        ActivityMain main = StartTest.logIn("plan", PW);

        ActivityStudyConfig config = options(main, false).get();
        assertEquals("2 Karten fällig", text(config, R.id.studyConfigCardsCount));
        assertEquals("1 neue Karten", text(config, R.id.studyConfigNewCardsCount));
        CardLearnPagerActivity learn = start(config);
        for (int i = 0; i < 3; i++) {
            // The session shows the cards in nbr order: the two due ones first, then the new one.
            assertEquals("card_" + nbr[i], learn.placeholderView.getTag());
            // Partially for the first card, no for the second and yes for the new third.
            tap(learn, new int[]{R.id.btnPartially, R.id.btnNo, R.id.btnYes}[i]);
        }
        // partially lowers level 2 by one, not known resets it, known raises a new card's
        assertTrue(Host.waitFor(() -> card(nbr[2]).knownInPlannedRow == 1));
        assertEquals(1, card(nbr[0]).knownInPlannedRow);
        assertEquals(0, card(nbr[1]).knownInPlannedRow);
        // The first 13 characters of both timestamps match, so the new card was first played in
        // this session.
        assertEquals(card(nbr[2]).lastPlayed.substring(0, 13), card(nbr[2]).firstTimePlayed.substring(0, 13));
        assertEquals(3, CardDatabase.getTomorrowCardCount(main));

        config = options(main, false).get();
        assertEquals("0 Karten fällig", text(config, R.id.studyConfigCardsCount));
        // With the day's new card used up, the new-card count is hidden.
        assertEquals(View.GONE, config.findViewById(R.id.studyConfigNewCardsCount).getVisibility());
        config.findViewById(R.id.lernplan_button_repeat).performClick();
        // With nothing due, the repeat button shows this dialog instead of starting a session.
        assertEquals("Heute gibt es hier keine Karten zu lernen.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // 4 * 2 for the four known answers in the uploaded statistics, then 1 for partially, 0 for
        // no and 2 for the new card's yes.
        assertEquals(4 * 2 + 1 + 0 + 2, syncedScore("plan"));
    }

    @Test
    public void ratingPromptComesThreeWeeksAfterInstall() throws Exception {
        ActivityMain main = logIn("rate", 11);
        // sourceDir points at a temp file, so each round sets through its modification time the
        // install age the test expects the prompt to follow.
        File apk = File.createTempFile("app", ".apk");
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName())
                .applicationInfo.sourceDir = apk.getPath();
        CardLearnPagerActivity learn = null;
        // Installed today gives no prompt; installed 22 days ago crosses 21 days and shows it.
        for (long days : new long[]{0, 22}) {
            assertTrue(apk.setLastModified(System.currentTimeMillis() - days * 86400_000L));
            ActivityStudyConfig config = options(main, false).get();
            select(config, R.id.cardBoxesSpinner, 1);
            // Study mode 1 takes all eleven cards, and each one is answered yes.
            select(config, R.id.studyModeSpinner, 1);
            learn = start(config);
            for (int i = 0; i < 11; i++) {
                tap(learn, R.id.btnYes);
            }
            assertEquals("11 Karten gewusst", text(learn, R.id.knownCount));
            // Concatenating with "" turns a missing title into "null", so no dialog simply
            // compares unequal.
            assertEquals(days > 21, "App bewerten".equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog())
                    .getTitle()));
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) runs the posted click handling without advancing time.
        idle(0);
        assertEquals("market://details?id=" + main.getPackageName(),
                shadowOf(learn).getNextStartedActivity().getDataString());
        assertTrue(main.getSharedPreferences("reprefs", 0).getBoolean("ratedTheApp", false));

        // editing from a session over both sets opens only a card the person may edit, with its own set
        ActivityStudyConfig both = options(main, false).get();
        // No set is chosen, so the session covers both sets.
        select(both, R.id.studyModeSpinner, 1);
        learn = start(both);
        ViewPager pager = learn.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            idle(300);
            Card shown = ((StudyCardFragment) pager.getAdapter().instantiateItem(pager, i)).card;
            // Cleared before each click, so only the intent the edit icon starts gets read.
            shadowOf(learn).clearNextStartedActivities(); // the notification permission's request
            clickIcon(learn, R.string.icon_edit);
            Intent edit = shadowOf(learn).getNextStartedActivity();
            CardBox own = CardDatabase.getInstance(main).getCardBox(shown.cardBoxNbr);
            // The editor opens only when the card's own set allows editing.
            assertEquals(own.editAllowed, edit != null);
            // When it opens, the editor must receive the shown card and its own set, compared by
            // their numbers.
            assertTrue(edit == null || shown.cardNbr.equals(((Card) edit.getSerializableExtra("card")).cardNbr)
                    && own.cardBoxNbr.equals(((CardBox) edit.getSerializableExtra("cardBox")).cardBoxNbr));
        }
    }
}
