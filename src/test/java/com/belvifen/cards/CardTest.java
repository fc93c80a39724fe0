/*
 * Drives adding, editing and browsing cards, and putting images, drawings and sounds into a card,
 * reusing CardSetTest's helpers for server calls, screen starts and dialogs. Cards are seeded with
 * setWithCards through server calls, edited through ActivityEditCard and the HTML editor that
 * editHtml drives, and read back with serverCard after a save or sync. Screens that return results
 * are chained by hand: next takes the started intent, the screen is built from it, and back hands
 * its result code and intent to the screen that started it. setUp and tearDown start and end the
 * app process around every test.
 */
package com.belvifen.cards;

import static com.belvifen.cards.CardSetTest.PW;
import static com.belvifen.cards.CardSetTest.call;
import static com.belvifen.cards.CardSetTest.clickText;
import static com.belvifen.cards.CardSetTest.dialog;
import static com.belvifen.cards.CardSetTest.next;
import static com.belvifen.cards.CardSetTest.open;
import static com.belvifen.cards.CardSetTest.openSet;
import static com.belvifen.cards.CardSetTest.row;
import static com.belvifen.cards.CardSetTest.serverSet;
import static com.belvifen.cards.CardSetTest.tap;
import static com.belvifen.cards.CardSetTest.text;
import static com.belvifen.cards.CardSetTest.type;
import static com.belvifen.cards.CardSetTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alpmann.cards.R;
import com.belvifen.cards.activity.ActivityCardbox;
import com.belvifen.cards.activity.ActivityEditCard;
import com.belvifen.cards.activity.ActivityEditCardCategories;
import com.belvifen.cards.activity.ActivityEditHtml;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.ActivityUploadImage;
import com.belvifen.cards.activity.CardPagerActivity;
import com.divyanshu.draw.activity.DrawingActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** J19, J20, J21, J25: adding, editing and browsing cards, and images, drawings and sounds in a card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class CardTest {
    /**
     * Toast text after a card is saved; it is compared with equals, so the whole text must match.
     */
    static final String SAVED = "The card was saved.";

    /**
     * Starts the app process before every test; tearDown ends it afterwards.
     */
    @Before
    public void setUp() throws Exception {
        Host.startProcess(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        Host.endProcess(RuntimeEnvironment.getApplication());
    }

    /** Registers the user with a set of the user's own holding these cards, made on another device; returns its number. */
    static String setWithCards(String user, String set, String... questions) throws Exception {
        // The set is made on the server first; its number, read back through serverSet, is what
        // createcard and the return value use.
        CardSetTest.ownSet(user, set);
        String box = serverSet(user, set).get("cardBoxNbr").getAsString();
        for (String question : questions) {
            // Takes the first entry of cardIds as the new card's number, then gives the card its
            // question and the fixed answer. The question is put into the JSON as it is, so it
            // must not hold quotes.
            String card = JsonParser.parseString(call("GET", "createcard/" + box + "/1", null, user))
                    .getAsJsonObject().getAsJsonArray("cardIds").get(0).getAsString();
            call("PUT", "updatecard", "{\"cardNbr\":\"" + card + "\",\"question\":\"" + question + "\",\"answer\":\"Antwort\"}", user);
        }
        return box;
    }

    /** The user's card as the server hands it to another device of the user, or null. */
    static JsonObject serverCard(String user, String question) {
        // Matches by contains, so part of the question is enough, and the first matching card in
        // syncCards wins.
        for (JsonElement e : JsonParser.parseString(call("PUT", "changesbothsides", "{}", user))
                .getAsJsonObject().getAsJsonArray("syncCards"))
            if (e.getAsJsonObject().get("question").getAsString().contains(question)) return e.getAsJsonObject();
        return null;
    }

    /** The row of the card in the set's list. */
    static View card(ActivityCardbox set, String question) {
        ListView list = set.findViewById(R.id.listOfCards);
        // Polls until the row is laid out, then returns its inner list_row_card_layout, the view
        // the tests tap and long-press.
        assertTrue(Host.waitFor(() -> row(list, question) != null));
        return row(list, question).findViewById(R.id.list_row_card_layout);
    }

    /** The edit entry of the card's long-press menu. */
    static ActivityEditCard editCard(ActivityCardbox set, String question) {
        card(set, question).performLongClick();
        // The long press opens a menu dialog whose first item is edit.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return open(set, ActivityEditCard.class);
    }

    /** Lifts a finger from the view, as at the end of a tap. */
    static void touch(View view) {
        // Sends only an ACTION_UP, with no down before it; the editHtml calls that follow show
        // that this starts the HTML editor.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Hands the result of a screen back to the screen that started it. */
    static void back(Activity from, Intent started, Activity to) {
        // Passes the result code and intent that Robolectric recorded for the finished screen to
        // the starting screen, for the intent it started.
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Runs the HTML editor the screen opened: types the HTML and saves it back. */
    static void editHtml(Activity screen, String html) {
        // The editor is built from the intent that was started, and its save button sets the
        // result that back returns to the screen.
        Intent started = next(screen, ActivityEditHtml.class);
        ActivityEditHtml editor = Robolectric.buildActivity(ActivityEditHtml.class, started).setup().get();
        type(editor, R.id.editHtml, html);
        editor.findViewById(R.id.btnSaveHtml).performClick();
        back(editor, started, screen);
    }

    /** The view of the card the pager shows. */
    static View page(CardPagerActivity pager) {
        // The pager keeps neighbouring pages alive too, so the fragment whose cardPos argument
        // equals the current item is looked for. Null means none is attached.
        int current = ((ViewPager) pager.findViewById(R.id.viewpager)).getCurrentItem();
        for (Fragment f : pager.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt("cardPos") == current) return f.getView();
        return null;
    }

    @Test
    public void aNewCardGetsItsNumberFromTheServerAndIsSavedThereOrDroppedOrOffersPro() throws Exception {
        CardSetTest.ownSet("ct_kai", "Arbeitsrecht");
        call("GET", "copybox/101", null, "ct_kai");
        ActivityMain main = StartTest.logIn("ct_kai", PW);
        // On the copied set the add button is gone; only the user's own set offers it.
        assertEquals(View.GONE, openSet(main, "Grundlagen Zivilrecht").findViewById(R.id.floating_add_card_button).getVisibility());

        ActivityCardbox set = openSet(main, "Arbeitsrecht");
        set.findViewById(R.id.floating_add_card_button).performClick();
        ActivityEditCard edit = open(set, ActivityEditCard.class);
        editHtml(edit, "Was ist eine <b>Abmahnung</b>?");
        // The question is set first; the touch on the answer view then opens the editor again,
        // this time for the answer.
        touch(edit.findViewById(R.id.editCardAnswerView));
        editHtml(edit, "Eine Warnung vor der Kuendigung.");
        CheckBox mc = edit.findViewById(R.id.checkMC);
        // Without pro, checking multiple choice is undone with a pro dialog, and the keywords
        // field stays disabled.
        mc.setChecked(true);
        assertFalse(mc.isChecked());
        assertTrue(dialog().contains(edit.getString(R.string.popup_become_pro_user_multiple_choice)));
        assertFalse(edit.findViewById(R.id.cardKeywords).isEnabled());
        tap(edit, R.string.icon_save);
        assertTrue(edit.isFinishing());
        assertTrue(Host.waitFor(() -> SAVED.equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("Eine Warnung vor der Kuendigung.", serverCard("ct_kai", "Abmahnung").get("answer").getAsString());

        set = openSet(main, "Arbeitsrecht");
        set.findViewById(R.id.floating_add_card_button).performClick();
        // Going back from a new card asks what to do with it; the negative button drops the card,
        // so the server still counts one.
        open(set, ActivityEditCard.class).onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.waitFor(() -> serverSet("ct_kai", "Arbeitsrecht").get("numOfCards").getAsInt() == 1));

        String box = serverSet("ct_kai", "Arbeitsrecht").get("cardBoxNbr").getAsString();
        // 1 card plus 199 more made through the server gives 200, and the next add is refused with
        // the pro dialog.
        for (int i = 1; i < 200; i++) call("GET", "createcard/" + box + "/1", null, "ct_kai");
        set = openSet(main, "Arbeitsrecht");
        set.findViewById(R.id.floating_add_card_button).performClick();
        assertTrue(Host.waitFor(() -> dialog().contains(main.getString(R.string.popup_become_pro_user_cards_msg))));
        yes();
        // Confirming starts the main screen with gotoShopMerchant 0; the -1 passed in is returned
        // only when the extra is missing.
        assertEquals(0, next(set, ActivityMain.class).getIntExtra("gotoShopMerchant", -1));
    }

    @Test
    public void editingACardSavesTextChoicesCategoriesAndKeywordsOnTheServer() throws Exception {
        String box = setWithCards("ct_lea", "Mietrecht", "Was ist Miete?");
        // The category is made on the server before login, so the categories screen lists it.
        call("PUT", "createcategory/" + box, "{\"categoryName\":\"Wohnraum\"}", "ct_lea");
        ActivityMain main = StartTest.logIn("ct_lea", PW);
        CardSetTest.pro(main);
        ActivityEditCard edit = editCard(openSet(main, "Mietrecht"), "Was ist Miete?");

        touch(edit.findViewById(R.id.editCardQuestionView));
        editHtml(edit, "Was ist ein <i>Mietvertrag</i>?");
        edit.findViewById(R.id.lblCategories).performClick();
        Intent started = next(edit, ActivityEditCardCategories.class);
        Activity cats = Robolectric.buildActivity(ActivityEditCardCategories.class, started).setup().get();
        // Tapping the row selects the category, and back hands the selection to the card editor.
        row(cats.findViewById(R.id.list_of_categories), "Wohnraum").performClick();
        back(cats, started, edit);
        ((CheckBox) edit.findViewById(R.id.checkMC)).setChecked(true);
        edit.findViewById(R.id.btnAddMC).performClick();
        edit.findViewById(R.id.btnAddMC).performClick();
        ViewGroup choices = edit.findViewById(R.id.containerMCAnwers);
        assertEquals(View.VISIBLE, choices.getVisibility());
        // The first choice is marked correct, and its text is set through the HTML editor.
        choices.getChildAt(0).findViewById(R.id.mc_correct).performClick();
        touch(choices.getChildAt(0).findViewById(R.id.mc_answer));
        editHtml(edit, "Gebrauch gegen Entgelt");
        type(edit, R.id.cardKeywords, "BGB, Wohnung");

        tap(edit, R.string.icon_save);
        assertTrue(Host.waitFor(() -> SAVED.equals(ShadowToast.getTextOfLatestToast())));
        JsonObject card = serverCard("ct_lea", "Mietvertrag");
        assertTrue(card.get("multipleChoice").getAsBoolean());
        assertEquals(2, card.getAsJsonArray("multipleChoiceAnswers").size());
        // The check depends on the server writing correct right before text in each choice.
        assertTrue(card.get("multipleChoiceAnswers").toString().contains("\"correct\":true,\"text\":\"Gebrauch gegen Entgelt\""));
        assertTrue(card.get("categories").toString().contains("Wohnraum"));
        // Keywords typed with a comma come back holding both words, in the order typed.
        assertTrue(card.get("keywords").toString().matches(".*BGB.*Wohnung.*"));
    }

    @Test
    public void browsingCardsMarksFavouritesAndLearningReadsAloudSharesEditsAndDeletes() throws Exception {
        setWithCards("ct_mia", "Kaufrecht", "Was ist ein Kauf?", "Was ist ein Mangel?");
        ActivityMain main = StartTest.logIn("ct_mia", PW);
        ActivityCardbox set = openSet(main, "Kaufrecht");
        card(set, "Was ist ein Kauf?").performClick();
        CardPagerActivity pager = open(set, CardPagerActivity.class);

        // The favourite toggle confirms with a toast, and the learning switch shows the card as
        // inactive.
        page(pager).findViewById(R.id.ic_favorite).performClick();
        assertEquals(pager.getString(R.string.marked_as_favorite), ShadowToast.getTextOfLatestToast());
        page(pager).findViewById(R.id.selectedForLearningSwitch).performClick();
        assertEquals(pager.getString(R.string.inactive), text(pager, R.id.cardActiveIndicator));
        // without the set's language on the device the app asks to install it, then opens the card again
        page(pager).findViewById(R.id.card_tts_q).performClick();
        Intent install = next(pager, TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        assertEquals(0, asked(pager, TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)); // asked once
        // The set's question language is de_DE, so making Locale.GERMANY available and returning
        // OK leads the pager to start itself again, and a new pager is opened from that start.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        shadowOf(pager).receiveResult(install, Activity.RESULT_OK, null);
        pager = open(pager, CardPagerActivity.class);
        page(pager).findViewById(R.id.card_tts_q).performClick();
        assertEquals("Was ist ein Kauf?", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        shadowOf(pager).clickMenuItem(R.id.card_menu_share);
        // The share goes through a chooser; the share intent itself is the chooser's EXTRA_INTENT.
        Intent share = next(pager, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(pager.getString(R.string.card_link_prefix)));
        // a link in the card goes to the browser, and the card stays in its view
        WebView question = page(pager).findViewById(R.id.card_questionWeb);
        // Returning true means the WebView does not load the link itself; the link goes out as an
        // ACTION_VIEW intent.
        assertTrue(shadowOf(question).getWebViewClient().shouldOverrideUrlLoading(question, "https://www.example.org/bgb"));
        assertEquals("https://www.example.org/bgb", next(pager, Intent.ACTION_VIEW).getDataString());
        // a link that no app on the device opens leaves the card as it is
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(question).getWebViewClient().shouldOverrideUrlLoading(question, "nichtda:bgb"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        ((ViewPager) pager.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(pager).clickMenuItem(R.id.card_menu_edit);
        Intent edit = next(pager, ActivityEditCard.class);
        assertEquals("editing", edit.getStringExtra("mode"));
        shadowOf(pager).receiveResult(edit, Activity.RESULT_OK, null);
        pager = open(pager, CardPagerActivity.class);
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.viewpager)).getCurrentItem());
        // Deleting the second card asks first, then closes the pager.
        shadowOf(pager).clickMenuItem(R.id.card_menu_delete);
        yes();
        assertTrue(pager.isFinishing());
        CardSetTest.sync(main);
        // After the sync, the first card keeps its favourite and learning flags, and the deleted
        // second card is gone.
        JsonObject card = serverCard("ct_mia", "Kauf?");
        assertTrue(card.get("favorite").getAsBoolean());
        assertFalse(card.get("selectedForLearning").getAsBoolean());
        assertNull(serverCard("ct_mia", "Mangel"));
    }

    /** Opens the upload screen through an insert button of the editor; started[0] is its intent. */
    static ActivityUploadImage insert(ActivityEditHtml editor, int button, Intent[] started) {
        // started is an out-parameter, so the caller can later hand the upload screen's result
        // back to the editor.
        editor.findViewById(button).performClick();
        started[0] = next(editor, ActivityUploadImage.class);
        return Robolectric.buildActivity(ActivityUploadImage.class, started[0]).setup().get();
    }

    /** How many screens of this action the app started since the last look (the others are passed over). */
    static int asked(Activity activity, String action) {
        // Drains the whole queue of started intents, consuming the other actions too, so a second
        // call right after returns 0.
        int n = 0;
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            if (action.equals(i.getAction())) n++;
        return n;
    }

    /** Crops in the crop screen the upload screen opened and returns the HTML after the upload. */
    static String cropAndUpload(ActivityUploadImage upload) {
        // The crop result goes back to the upload screen, which uploads and finishes with the new
        // HTML in its CONTENT extra.
        Intent started = next(upload, UCropActivity.class);
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, started).setup().get();
        clickText(crop.getWindow().getDecorView(), "Crop");
        back(crop, started, upload);
        assertTrue(Host.waitFor(upload::isFinishing));
        return shadowOf(upload).getResultIntent().getStringExtra("CONTENT");
    }

    /** Whether the server serves the upload the HTML's first id names. */
    static boolean served(String html) throws Exception {
        // Takes the first id attribute holding an http URL with /uploads/ and reads it. The result
        // is true only when the server sends at least one byte, and false when no such id is
        // found.
        Matcher m = Pattern.compile("id=\"(http[^\"]+/uploads/[^\"]+)\"").matcher(html);
        return m.find() && new java.net.URL(m.group(1)).openStream().readAllBytes().length > 0;
    }

    @Test
    public void anImageADrawingAndASoundAreUploadedIntoTheCard() throws Exception {
        setWithCards("ct_nina", "Sachenrecht", "Was ist ein Grundstueck?");
        ActivityEditCard edit = editCard(openSet(StartTest.logIn("ct_nina", PW), "Sachenrecht"), "Grundstueck");
        touch(edit.findViewById(R.id.editCardQuestionView));
        Intent toEditor = next(edit, ActivityEditHtml.class);
        ActivityEditHtml editor = Robolectric.buildActivity(ActivityEditHtml.class, toEditor).setup().get();
        EditText field = editor.findViewById(R.id.editHtml);
        Intent[] started = new Intent[1];

        // With the cursor at the end, the image goes after the question text, as the startsWith
        // check shows.
        field.setSelection(field.length());
        ActivityUploadImage upload = insert(editor, R.id.btnInsertImage, started);
        // A 40 by 30 PNG written to the cache directory is the file that is picked.
        File png = new File(editor.getCacheDir(), "foto.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The chooser is answered with OK and the file's URI, as if the user had picked it.
        shadowOf(upload).receiveResult(next(upload, Intent.ACTION_CHOOSER), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        String html = cropAndUpload(upload);
        assertTrue(html, html.startsWith("Was ist ein Grundstueck?<img") && served(html));
        back(upload, started[0], editor);

        // the upload screen made anew (e.g. turned) while the picker shows waits for that picker;
        // an upload the server fails leaves the text as it was
        field.setSelection(field.length());
        editor.findViewById(R.id.btnInsertImage).performClick();
        started[0] = next(editor, ActivityUploadImage.class);
        // The chooser intent is taken and the queue drained before recreate, so asked counts only
        // what the recreated screen starts, and it must start no second chooser.
        ActivityController<ActivityUploadImage> screen = Robolectric.buildActivity(ActivityUploadImage.class, started[0]).setup();
        Intent picker = next(screen.get(), Intent.ACTION_CHOOSER);
        asked(screen.get(), Intent.ACTION_CHOOSER);
        upload = screen.recreate().get();
        assertEquals(0, asked(upload, Intent.ACTION_CHOOSER));
        // The next upload answer is a 500 with an empty body, so the same crop and upload give
        // back the HTML unchanged.
        Host.nextAnswer(upload, "upload", 500, "").countDown();
        shadowOf(upload).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertEquals(html, cropAndUpload(upload));
        back(upload, started[0], editor);

        field.setSelection(field.length());
        upload = insert(editor, R.id.btnInsertDrawing, started);
        // The drawing screen returns through Done to the upload screen, which crops and uploads
        // like an image.
        Intent toDraw = next(upload, DrawingActivity.class);
        DrawingActivity draw = Robolectric.buildActivity(DrawingActivity.class, toDraw).setup().get();
        clickText(draw.getWindow().getDecorView(), "Done");
        back(draw, toDraw, upload);
        html = cropAndUpload(upload);
        // Splitting on <img gives 3 parts for two images, and only the last image is checked
        // against the server.
        assertTrue(html, html.split("<img").length == 3 && served(html.substring(html.lastIndexOf("<img"))));
        back(upload, started[0], editor);

        // a sound over 5 MB is refused, one the server fails to take leaves no trace, a smaller one goes in at the cursor
        File mp3 = new File(editor.getExternalFilesDir(null), "ton.mp3");
        // Three sizes in order: 5 * 1024 * 1024 + 1 = 5242881 bytes is refused with a toast, 3001
        // meets the failing answer, and 3000 goes in. Distinct sizes let the final check tell
        // which file was inserted.
        for (int size : new int[]{5 * 1024 * 1024 + 1, 3001, 3000}) {
            if (size == 3001) {
                Host.nextAnswer(editor, "upload", 500, "").countDown();
            }
            Files.write(mp3.toPath(), new byte[size]);
            // Cursor at 0 puts each sound before the existing text, hence the startsWith <audio
            // check.
            field.setSelection(0);
            upload = insert(editor, R.id.btnInsertSound, started);
            // Sounds are picked through ACTION_GET_CONTENT rather than the chooser, with a
            // FileProvider URI for the file.
            shadowOf(upload).receiveResult(next(upload, Intent.ACTION_GET_CONTENT), Activity.RESULT_OK,
                    new Intent().setData(FileProvider.getUriForFile(editor, "com.alpmann.cards.util.provider", mp3)));
            assertTrue(Host.waitFor(upload::isFinishing));
            back(upload, started[0], editor);
        }
        assertTrue(ShadowToast.showedToast(editor.getString(R.string.uploadFileTooLarge)));
        html = field.getText().toString();
        // Exactly one audio element is present, and it is served by the server.
        assertTrue(html, html.startsWith("<audio") && html.split("<audio").length == 2 && served(html.substring(0, html.indexOf("</audio>"))));
        Matcher sound = Pattern.compile("<source src=\"([^\"]+)\"").matcher(html);
        // The source path's file is 3000 bytes long, so neither the refused sound nor the failed
        // one left a trace.
        assertTrue(html, sound.find() && new File(sound.group(1)).length() == 3000);

        // Saving the editor hands the HTML to the card editor, and saving the card sends it. The
        // server's question then holds the sound and both images.
        editor.findViewById(R.id.btnSaveHtml).performClick();
        back(editor, toEditor, edit);
        tap(edit, R.string.icon_save);
        assertTrue(Host.waitFor(() -> SAVED.equals(ShadowToast.getTextOfLatestToast())));
        String question = serverCard("ct_nina", "Grundstueck").get("question").getAsString();
        assertTrue(question, question.contains("<audio") && question.split("<img").length == 3);
    }
}
