/*
 * Drives the main screen in Robolectric against server state prepared through the statically
 * imported SyncTest helpers (account, set, as, update, PW), then logs in and checks the overview,
 * drawers, set menus, notifications, search and the consent question. The static helpers read list
 * rows through their adapters, find views by visible text, long-press rows to answer their menus,
 * and wait for started intents, dialogs and toasts through Host.waitFor, because server answers
 * and syncs arrive asynchronously. setUp and tearDown bracket every test with Host.startProcess
 * and Host.endProcess on the Robolectric application.
 */
package com.belvifen.cards;

import static org.junit.Assert.*;
import static com.belvifen.cards.SyncTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.alpmann.cards.R;
import com.belvifen.cards.activity.*;
import com.belvifen.cards.fragments.FragmentStatistics;
import com.belvifen.cards.model.CardBox;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.util.function.Predicate;

import app.cardui.FragmentOverview;
import app.prefs.AppSettings;

/** J10, J11, J13–J17: overview, drawers, creating sets, set actions, notifications, search, analytics consent. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void setUp() throws Exception {
        Host.startProcess(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs even when the test throws, so Host.endProcess is reached after every test.
     */
    @After
    public void tearDown() throws Exception {
        Host.endProcess(RuntimeEnvironment.getApplication());
    }

    /**
     * The overview's list of card sets; the helpers below read its rows through the adapter, not
     * through the laid-out children.
     */
    static ListView sets(Activity main) {
        return main.findViewById(R.id.overview_container_cardboxes);
    }

    /** The list's rows as its adapter makes them, icon glyphs left out. */
    static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        // Starts past the header views because adapter positions count headers too; each row is
        // made fresh with a null convertView, so the text is what the adapter would show now, and
        // an empty list gives "".
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            // Runs of whitespace and private-use glyphs collapse to one space and each row ends in
            // '|', so a row showing "0%", a newline and "Eigene Karten" reads "0% Eigene Karten".
            s.append(Host.visibleText(list.getAdapter().getView(i, null, list)).replaceAll("[\\s\\uE000-\\uF8FF]+", " ")).append('|');
        }
        return s.toString();
    }

    static View row(ListView list, String text) {
        // The text must appear in some row, since the loop stops only on a match.
        int i = list.getHeaderViewsCount();
        while (!Host.visibleText(list.getAdapter().getView(i, null, list)).contains(text)) {
            i++;
        }
        // Returns a newly made view for the matched position rather than the one just tested, so
        // clicks go to a view built the same way.
        return list.getAdapter().getView(i, null, list);
    }

    /** Long-presses a set in the list, chooses the menu's item (if >= 0) and answers the items. */
    static String act(Activity main, String set, int item) {
        // The long press opens the set's menu as an AlertDialog; its items are read before any
        // click and joined with commas.
        row(sets(main), set).performLongClick();
        String items = String.join(",", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        // A negative index only reads the menu and clicks nothing.
        if (item >= 0) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        }
        return items;
    }

    /**
     * Pre-order depth-first search: a matching view is returned before its children are visited,
     * otherwise each child subtree is searched in order and the first hit wins; null when nothing
     * in the tree matches.
     */
    static View find(View v, Predicate<View> p) {
        for (int i = 0; !p.test(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), p);
            if (found != null) {
                return found;
            }
        }
        return p.test(v) ? v : null;
    }

    /** Clicks the view showing this text, or the first clickable view around it. */
    static void click(View root, String text) {
        // Only visible TextViews whose whole text equals the given text count, so a hidden copy or
        // a longer text containing it is passed over.
        View v = find(root, x -> x instanceof TextView && x.getVisibility() == View.VISIBLE && ((TextView) x).getText().toString().equals(text));
        // Climbs to the nearest ancestor with a click listener, such as a row layout around its
        // label; the view must be found and some ancestor must be clickable.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    static void clickIcon(Activity a, int icon) {
        // Action bar icons are text views whose text is the icon string resource, so they are
        // found by that string; the activity must be an AppCompatActivity with a custom action bar
        // view.
        click(((androidx.appcompat.app.AppCompatActivity) a).getSupportActionBar().getCustomView(), a.getString(icon));
    }

    /** The next screen started of this class (null: a chooser). */
    static Intent next(Activity from, Class<?> cls) {
        // A one-element array lets the lambda hand the found intent out, since captured locals
        // must be effectively final.
        Intent[] started = new Intent[1];
        assertTrue(String.valueOf(cls), Host.waitFor(() -> {
            // Each poll takes the next started intent off the shadow's queue, so intents of other
            // classes are consumed and dropped while waiting.
            Intent i = shadowOf(from).getNextStartedActivity();
            // With cls null only a chooser intent matches; otherwise the component's class name
            // must equal cls.
            if (i != null && (cls == null ? Intent.ACTION_CHOOSER.equals(i.getAction())
                    : i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))) {
                started[0] = i;
            }
            return started[0] != null;
        }));
        return started[0];
    }

    static <T extends Activity> T open(Activity from, Class<T> cls) {
        // Builds the screen from the very intent the app sent, so its extras arrive, and runs it
        // through setup up to visible.
        return Robolectric.buildActivity(cls, next(from, cls)).setup().get();
    }

    static AlertDialog dialog(String text) {
        assertTrue(text, Host.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Title and message are joined so the text may come from either; the "" forces string
            // concatenation of the two CharSequences, and a null part becomes "null".
            return d != null && d.isShowing() && (shadowOf(d).getTitle() + "" + shadowOf(d).getMessage()).contains(text);
        }));
        // Returns the latest dialog again, which is the matched one unless another opened in
        // between.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog's button; the dialog answers on the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs what the click posted to the main looper, so the dialog's answer has
        // happened when press returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean toast(String text) {
        // Polls only the latest toast, so a matching toast is missed once a newer one replaces it.
        return Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void overviewShowsStudyPlanProgressFoldersAndInactiveSets() throws Exception {
        // copy is the number of the account's copy of the shop set; the second set is deactivated
        // on the server so it only shows in the inactive list.
        String copy = account("ovw", "Eigene Karten");
        account("ovw", "Alte Karten");
        Host.call("GET", "deactivatebox/" + set("ovw", "Alte Karten"), null, "ovw", PW);
        String jura = as("ovw", "createfolder", "{\"folderName\":\"Jura\"}").get("folderKey").getAsString();
        // Two cards of the shop set were studied three days ago on the other device: one known, one not.
        String day = LocalDateTime.now().minusDays(3).toString().replace('T', ' ').substring(0, 19);
        // An empty sync request answers with the account's cards; the first three serve as studied
        // cards.
        com.google.gson.JsonArray cards = as("ovw", "changesbothsides", "{}").getAsJsonArray("syncCards");
        // %2$s reuses the second argument, the date, for the second record.
        as("ovw", "changesbothsides", String.format("{\"statistics\":[{\"cardNbr\":%s,\"dateTimeOfQuery\":\"%s\",\"known\":1},"
                + "{\"cardNbr\":%s,\"dateTimeOfQuery\":\"%2$s\",\"known\":0}]}", cards.get(0).getAsJsonObject().get("cardNbr"), day,
                cards.get(1).getAsJsonObject().get("cardNbr")));
        // Moves the shop copy into the new folder, which the folder spinner filters on below.
        update("ovw", "cardboxes", copy, "\"folderKey\":" + jura);

        ActivityMain main = StartTest.logIn("ovw", PW);
        assertTrue(Host.waitFor(() -> Host.visibleText(main.findViewById(R.id.overview_container_today)).startsWith("2\nHeute")));
        assertEquals("5%", ((TextView) main.findViewById(R.id.txtTotalProgressCountCompactMain)).getText().toString());
        // Only active sets are listed; the deactivated one appears only after switching to the
        // inactive list.
        assertEquals("0% Eigene Karten 0 Lernen |5% Grundlagen Zivilrecht 4 Lernen |", rows(sets(main)));
        View shopSet = row(sets(main), "Grundlagen Zivilrecht");
        // The set row's icons must share the very typeface of the overview's set icon.
        for (int icon : new int[]{R.id.fragment_cardbox_cards_count_icon, R.id.fragment_cardbox_repeat, R.id.fragment_cardbox_exam}) {
            assertEquals(((TextView) main.findViewById(R.id.overview_icon_cardsets)).getTypeface(), ((TextView) shopSet.findViewById(icon)).getTypeface());
        }

        Spinner folders = main.findViewById(R.id.folderSpinner);
        // Position 1 selects the folder holding the shop copy, so only that set remains; position
        // 0 brings all sets back.
        folders.setSelection(1);
        assertTrue(Host.waitFor(() -> rows(sets(main)).equals("5% Grundlagen Zivilrecht 4 Lernen |")));
        folders.setSelection(0);
        click(main.findViewById(R.id.list_header_overview), "Inaktiv");
        assertTrue(Host.waitFor(() -> rows(sets(main)).equals("0% Alte Karten 0 Aktivieren |")));
        // A third card studied yesterday on the other device comes with the refresh, and the plan counts it.
        String yesterday = LocalDateTime.now().minusDays(1).toString().replace('T', ' ').substring(0, 19);
        as("ovw", "changesbothsides", String.format("{\"statistics\":[{\"cardNbr\":%s,\"dateTimeOfQuery\":\"%s\",\"known\":1}]}",
                cards.get(2).getAsJsonObject().get("cardNbr"), yesterday));
        // Refresh requests a sync that Host.runRequestedSync carries out, which brings the new
        // record into the yesterday box.
        clickIcon(main, R.string.icon_refresh);
        assertTrue(Host.waitFor(() -> Host.runRequestedSync(main)));
        assertTrue(Host.waitFor(() -> Host.visibleText(main.findViewById(R.id.overview_container_yesterday)).startsWith("1\nGestern")));
    }

    @Test
    public void drawerMenuAndNewsfeed() throws Exception {
        account("drw", null);
        ActivityMain main = StartTest.logIn("drw", PW);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The home button opens the left drawer.
        shadowOf(main).clickMenuItem(android.R.id.home);
        // The drawer moves as the frames a device draws move it.
        assertTrue(Host.waitFor(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(main.findViewById(R.id.left_drawer)); }));
        // Each icon glyph becomes '|' and newlines are dropped, so the menu reads as one separated
        // string.
        assertEquals("|Pro-Version|Startseite|Statistik|Freunde|Uni wählen|Shop|Einstellungen|Häufige Fragen|Feedback|Über die App|Abmelden",
                Host.visibleText(main.findViewById(R.id.left_drawer)).replaceAll("[\\uE000-\\uF8FF]", "|").replace("\n", ""));
        click(main.findViewById(R.id.left_drawer), "Statistik");
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentStatistics));
        // Back from statistics returns to the overview fragment in the same frame.
        main.onBackPressed();
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentOverview));

        clickIcon(main, R.string.icon_bullhorn);
        assertTrue(Host.waitFor(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(main.findViewById(R.id.right_drawer)); }));
        String news = "drw got the card set Grundlagen Zivilrecht.";
        assertTrue(Host.waitFor(() -> Host.visibleText(main.findViewById(R.id.right_drawer)).contains(news)));
        click(main.findViewById(R.id.right_drawer), news);
        // The newsfeed entry opens the profile of the user it names, passed as userId.
        assertTrue(next(main, ActivityProfile.class).hasExtra("userId"));
    }

    @Test
    public void creatingASetChecksTheLimitAndOffersPro() throws Exception {
        Host.register("crt", PW);
        ActivityMain main = StartTest.logIn("crt", PW);
        // A fresh account has no sets, so the empty-state container shows.
        assertTrue(main.findViewById(R.id.containerNoCardsets).isShown());
        main.findViewById(R.id.floating_add_cardset_button).performClick();
        // The add button first tells how many free sets remain, then opens the editor.
        assertTrue(toast("Du kannst noch zwei Kartensätze kostenlos erstellen."));
        ActivityEditCardBox edit = open(main, ActivityEditCardBox.class);
        ((TextView) edit.findViewById(R.id.txtName)).setText("Mein Satz");
        clickIcon(edit, R.string.icon_save);
        // Saving opens the new set's screen with its number, which after the sync must equal the
        // server's number for that name.
        String nbr = next(edit, ActivityCardbox.class).getStringExtra("cardBox");
        assertTrue(Host.waitFor(() -> Host.runRequestedSync(edit)));
        assertEquals(nbr, set("crt", "Mein Satz"));

        // A second set made straight on the server uses up the two free sets, so the next press
        // offers the upgrade, shows a failure toast and starts no editor.
        as("crt", "createbox", null);
        main.findViewById(R.id.floating_add_cardset_button).performClick();
        AlertDialog offer = dialog("Höchstzahl an Kartensätzen");
        assertTrue(toast("Der Kartensatz konnte nicht erstellt werden."));
        assertNull(shadowOf(main).getNextStartedActivity());
        press(offer, AlertDialog.BUTTON_POSITIVE);
        // Accepting restarts the main screen with gotoShopMerchant 0; -1 only marks an absent
        // extra.
        assertEquals(0, next(main, ActivityMain.class).getIntExtra("gotoShopMerchant", -1));
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void setActionsFromTheList() throws Exception {
        String copy = account("act", "Eigene Karten"), own = set("act", "Eigene Karten");
        ActivityMain main = StartTest.logIn("act", PW);
        // An own set's menu has five items; index 2 opens the editor with the set passed as a
        // serialized CardBox.
        assertEquals("Teilen,Einladen,Bearbeiten,Deaktivieren,Löschen", act(main, "Eigene Karten", 2));
        assertEquals("Eigene Karten", ((CardBox) next(main, ActivityEditCardBox.class).getSerializableExtra("cardBox")).cardBoxName);
        act(main, "Eigene Karten", 1);
        assertEquals(own, next(main, ActivityInvite.class).getStringExtra("boxId"));
        act(main, "Eigene Karten", 0);
        press(dialog("Der Link gibt den Empfängern direkt Zugang."), AlertDialog.BUTTON_POSITIVE);
        // Sharing goes through a chooser, so the class is null and the share intent itself is the
        // chooser's EXTRA_INTENT.
        Intent share = next(main, null).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared link is the server's legal-text URL with legalis replaced by cardset/ and the
        // set number appended.
        assertEquals(Host.server().legalisUrl().replace("legalis", "cardset/") + own, share.getStringExtra(Intent.EXTRA_TEXT));

        // A shop copy's menu lacks invite and delete, so index 2 is deactivate here.
        assertEquals("Teilen,Bearbeiten,Deaktivieren", act(main, "Grundlagen Zivilrecht", 2));
        assertTrue(toast("Kartensatz deaktiviert."));
        // The server marks a deactivated set by a leading minus before its number.
        assertEquals("-" + copy, set("act", "Grundlagen Zivilrecht"));
        assertFalse(Host.visibleText(sets(main)).contains("Grundlagen Zivilrecht"));
        // The deactivation also requested a sync, run here before switching lists.
        assertTrue(Host.waitFor(() -> Host.runRequestedSync(main)));

        click(main.findViewById(R.id.list_header_overview), "Inaktiv");
        assertTrue(Host.waitFor(() -> rows(sets(main)).equals("0% Grundlagen Zivilrecht 4 Aktivieren |")));
        row(sets(main), "Grundlagen Zivilrecht").performClick();
        press(dialog("Diesen Kartensatz aktivieren?"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> Host.runRequestedSync(main)));
        // Activation restores the number without the minus.
        assertEquals(copy, set("act", "Grundlagen Zivilrecht"));
        // the inactive list loads more than once after the activation: wait for the last answer
        assertTrue(Host.settle(main));
        assertEquals("", rows(sets(main)));
        click(main.findViewById(R.id.list_header_overview), "Aktiv");

        // Index 4 deletes the own set; after confirming only the shop copy remains.
        act(main, "Eigene Karten", 4);
        press(dialog("Möchtest Du diesen Kartensatz wirklich löschen?"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("0% Grundlagen Zivilrecht 4 Lernen |", rows(sets(main)));
    }

    @Test
    public void twoSetsDeactivatedBeforeTheServerAnswersTheFirst() throws Exception {
        account("deac", "Eigene Karten");
        ActivityMain main = StartTest.logIn("deac", PW);
        assertTrue(Host.settle(main)); // the overview's loads at the start are done
        // Index 3 deactivates the own set; Host.answersPosted between the two actions lets the
        // second deactivation go out before the first answer arrives.
        assertEquals("Teilen,Einladen,Bearbeiten,Deaktivieren,Löschen", act(main, "Eigene Karten", 3));
        assertTrue(Host.answersPosted(main));
        assertEquals("Teilen,Bearbeiten,Deaktivieren", act(main, "Grundlagen Zivilrecht", 2));
        assertTrue(Host.settle(main));
        assertEquals("", rows(sets(main)));
        // Both numbers carry the minus, so both requests reached the server.
        assertTrue(set("deac", "Eigene Karten").startsWith("-") && set("deac", "Grundlagen Zivilrecht").startsWith("-"));
    }

    @Test
    public void notificationsAreShownAndAnswered() throws Exception {
        account("ntf", null);
        account("ntfbob", "Bobs Karten");
        // A second account invites this one to its set and asks for friendship, giving two
        // notifications.
        Host.call("PUT", "invite", "{\"user\":\"ntf\",\"boxId\":\"" + set("ntfbob", "Bobs Karten") + "\"}", "ntfbob", PW);
        Host.call("PUT", "requestfriendship", "{\"userName\":\"ntf\"}", "ntfbob", PW);
        ActivityMain main = StartTest.logIn("ntf", PW);
        TextView bell = (TextView) find(main.getSupportActionBar().getCustomView(),
                x -> x instanceof TextView && ((TextView) x).getText().toString().equals(main.getString(R.string.icon_bell)));
        // The bell's text turns yellow once the waiting notifications are loaded; pressing it
        // resets the color and opens the list.
        assertTrue(Host.waitFor(() -> bell.getCurrentTextColor() == Color.YELLOW));
        clickIcon(main, R.string.icon_bell);
        assertNotEquals(Color.YELLOW, bell.getCurrentTextColor());
        ListView list = open(main, ActivityNotifications.class).findViewById(R.id.notificationList);
        assertTrue(Host.waitFor(() -> list.getAdapter() != null));
        // Friendship comes first, then the invite; .* covers the text between the inviter and the
        // set name.
        assertTrue(rows(list).matches("ntfbob wants to be your friend. Annehmen Ablehnen \\|ntfbob invites .* Bobs Karten. Annehmen Ablehnen \\|"));
        click(row(list, "friend"), "Ablehnen");
        // Both answered rows leave the list and the server keeps no notifications.
        assertTrue(Host.answersPosted(main)); // the second row is answered before the first answer arrives
        click(row(list, "Bobs Karten"), "Annehmen");
        assertTrue(toast("The card set Bobs Karten was added."));
        assertEquals("", rows(list));
        assertEquals(0, as("ntf", "getnotifications", null).getAsJsonArray("notifications").size());

        // Coming back to the main screen requests a sync that brings the accepted set into the
        // overview.
        comeBack(main);
        assertTrue(Host.waitFor(() -> Host.runRequestedSync(main)));
        assertTrue(Host.waitFor(() -> rows(sets(main)).contains("Bobs Karten")));
    }

    @Test
    public void searchFindsTextTagsAndFavourites() throws Exception {
        account("srch", null);
        for (JsonElement c : as("srch", "changesbothsides", "{}").getAsJsonArray("syncCards")) {
            // Marks the card with this question as favourite on the server before login.
            if (c.toString().contains("Was ist Besitz?")) update("srch", "cards", c.getAsJsonObject().get("cardNbr").getAsString(), "\"favorite\":true");
        }
        ActivityMain main = StartTest.logIn("srch", PW);
        clickIcon(main, R.string.icon_search);
        ActivitySearch search = open(main, ActivitySearch.class);
        assertTrue(Host.waitFor(() -> find(search.getWindow().getDecorView(), x -> x instanceof SearchView) != null));
        SearchView field = (SearchView) find(search.getWindow().getDecorView(), x -> x instanceof SearchView);
        ListView found = search.findViewById(R.id.listOfCards);
        // setQuery without submitting already filters, so rows are checked right after without
        // waiting.
        field.setQuery("besitz", false);
        assertTrue(rows(found).matches("Was ist Besitz\\? [^|]*\\|Welche Aussage zum Eigentum [^|]*\\|"));
        field.setQuery("tag:bgb", false);
        assertTrue(rows(found).matches("Wie kommt ein Vertrag zustande\\? [^|]*\\|Was regelt § 433 BGB\\? [^|]*\\|"));
        // A click on the first row view puts :favorites into the field, and then only the
        // favourite card is listed.
        found.getAdapter().getView(0, null, found).performClick();
        assertEquals(":favorites", field.getQuery().toString());
        assertTrue(rows(found).matches("Was ist Besitz\\? [^|]*\\|"));
    }

    @Test
    public void analyticsConsentIsAskedOnceAndKept() throws Exception {
        Host.register("gdpr", PW);
        ActivityMain main = StartTest.logIn("gdpr", PW);
        // The consent question is a DialogFragment tagged auth, shown at the first login.
        AlertDialog consent = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("auth")).getDialog();
        assertEquals("Nutzungsstatistik", shadowOf(consent).getTitle().toString());
        // Declining stores analytics as off.
        press(consent, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(AppSettings.isGoogleAnalyticsEnabled(main));

        // The app starts again: no question, and the answer stays.
        ActivityMain again = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The wait's result isn't asserted; it only gives a requested sync the chance to run
        // before the checks.
        Host.waitFor(() -> Host.runRequestedSync(again));
        // No auth fragment on the second start: the stored answer keeps the question away.
        assertNull(again.getSupportFragmentManager().findFragmentByTag("auth"));
        assertFalse(AppSettings.isGoogleAnalyticsEnabled(again));
    }
}
