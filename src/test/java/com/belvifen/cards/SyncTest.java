/*
 * Drives the app's sync, inside Robolectric, against the server that Host reaches. Each test
 * registers accounts and changes data on two sides: on the server through as and update, which act
 * as the user's other device, and on the device through its screens. It then runs the sync the app
 * requested with Host.runRequestedSync and compares the server's lists with the device's database.
 * The helpers build changesbothsides bodies as raw JSON strings and read back activecardboxes and
 * inactivecardboxes. Every account uses PW, and setUp and tearDown wrap each test in
 * Host.startProcess and Host.endProcess on the same application.
 */
package com.belvifen.cards;

import static com.belvifen.cards.MainScreenTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.alpmann.cards.R;
import com.belvifen.cards.activity.ActivityCardbox;
import com.belvifen.cards.activity.ActivityEditCardBox;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.model.Category;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.db.CardDatabase;
import app.prefs.AppSettings;

/** J12 and the sync's bookkeeping: at start, after changes, on refresh, server messages, ids and deletions. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    static final String PW = "secret1";

    /**
     * Robolectric ends a test with the application's onTerminate, after tearDown, which makes the
     * database again for that test's application: this test opens its own, as its application starts it.
     */
    @Before
    public void setUp() throws Exception {
        Host.startProcess(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        Host.endProcess(RuntimeEnvironment.getApplication());
    }

    /** The user's other device calls the server: GET without json, else PUT. */
    static JsonObject as(String user, String endpoint, String json) throws Exception {
        // Parses the server's answer as a JSON object; an answer that is not an object makes
        // Gson's getAsJsonObject throw.
        return JsonParser.parseString(Host.call(json == null ? "GET" : "PUT", endpoint, json, user, PW)).getAsJsonObject();
    }

    /** An account with the free shop set (answers its number) and maybe an own set of this name. */
    static String account(String user, String own) throws Exception {
        Host.register(user, PW);
        // Copies the server's set 101 into the account; the name looked up on the last line is
        // that copy's, so the result is the copy's number.
        Host.call("GET", "copybox/101", null, user, PW);
        if (own != null) {
            // createbox answers the new set's boxId, and update gives it the requested name so set
            // can find it later.
            update(user, "cardboxes", as(user, "createbox", null).get("boxId").getAsString(), "\"cardBoxName\":\"" + own + "\"");
        }
        return set(user, "Grundlagen Zivilrecht");
    }

    static void update(String user, String what, String nbr, String fields) throws Exception {
        // Only "cards" takes cardNbr; every other kind is keyed by cardBoxNbr. For example
        // update("syn", "cardboxes", "7", "\"cardBoxName\":\"X\"") sends
        // {"update":{"cardboxes":[{"cardBoxNbr":"7","cardBoxName":"X"}]}}. fields is pasted in
        // unescaped and must be valid JSON members.
        String key = what.equals("cards") ? "cardNbr" : "cardBoxNbr";
        as(user, "changesbothsides", "{\"update\":{\"" + what + "\":[{\"" + key + "\":\"" + nbr + "\"," + fields + "}]}}");
    }

    /** The number of the user's set of this name on the server ("-" before it if inactive), or null. */
    static String set(String user, String name) throws Exception {
        // The answer's two lists are searched with the active one first, and the first name match
        // wins, so with duplicate names the earliest active set is returned.
        JsonObject lists = as(user, "changesbothsides", "{\"noFetch\":true}");
        for (String list : new String[]{"activecardboxes", "inactivecardboxes"}) {
            for (JsonElement b : lists.getAsJsonArray(list)) {
                if (b.getAsJsonObject().get("cardBoxName").getAsString().equals(name)) {
                    return (list.startsWith("in") ? "-" : "") + b.getAsJsonObject().get("cardBoxNbr").getAsString();
                }
            }
        }
        return null;
    }

    /** The user leaves the main screen and comes back to it. */
    static void comeBack(Activity a) {
        // Calls Activity's own performPause and performResume by reflection, so the activity runs
        // its pause and resume callbacks as on a real return; the tests rely on that resume to
        // request a sync.
        ReflectionHelpers.callInstanceMethod(Activity.class, a, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, a, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
    }

    static String categories(Activity a, String set) {
        StringBuilder s = new StringBuilder();
        // Each category adds its id, its name and a space, in the order the database gives them,
        // e.g. "5Besitz 6Vertrag "; a box without categories gives "".
        for (Object c : CardDatabase.getInstance(a).getCategoriesForBox(set)) {
            s.append(((Category) c).categoryId).append(((Category) c).categoryName).append(' ');
        }
        return s.toString();
    }

    @Test
    public void syncRunsAtStartAfterChangesAndOnRefreshAndShowsServerMessages() throws Exception {
        account("syn", "Eigene Karten");
        account("synbob", "Bobs Karten");
        String own = set("syn", "Eigene Karten"), bobs = set("synbob", "Bobs Karten");
        // synbob invites syn to Bobs Karten and syn accepts, so syn's device also holds a set that
        // synbob created.
        Host.call("PUT", "invite", "{\"user\":\"syn\",\"boxId\":\"" + bobs + "\"}", "synbob", PW);
        Host.call("GET", "acceptsharedcardbox/" + bobs, null, "syn", PW);

        ActivityMain main = StartTest.logIn("syn", PW);
        // The sync at login must bring both the own set and the shared set.
        assertTrue(Host.waitFor(() -> rows(sets(main)).contains("Bobs Karten") && rows(sets(main)).contains("Eigene Karten")));

        // Menu action 2 of the set opens its edit screen, where the set is renamed.
        act(main, "Eigene Karten", 2);
        ActivityEditCardBox edit = open(main, ActivityEditCardBox.class);
        ((TextView) edit.findViewById(R.id.txtName)).setText("Meine Karten");
        clickIcon(edit, R.string.icon_save);
        assertTrue(edit.isFinishing());
        comeBack(main);
        // Coming back requests the sync that pushes the rename: the set keeps its server number,
        // and the device's list of updated sets is empty once the rename is sent.
        assertTrue(Host.waitFor(() -> Host.runRequestedSync(main)));
        assertEquals(own, set("syn", "Meine Karten"));
        assertEquals(0, CardDatabase.getInstance(main).getUpdatedCardBoxes().size());

        // Now the other side changes: syn renames the set on the server, and synbob deletes his
        // shared set.
        update("syn", "cardboxes", own, "\"cardBoxName\":\"Unsere Karten\"");
        as("synbob", "changesbothsides", "{\"delete\":{\"cardboxes\":[" + bobs + "]}}");
        clickIcon(main, R.string.icon_refresh);
        assertTrue(Host.waitFor(() -> Host.runRequestedSync(main)));
        // The server's note about the creator's deletion must appear as a dialog.
        dialog("The card set Bobs Karten was deleted by its creator.");
        assertTrue(Host.waitFor(() -> rows(sets(main)).contains("Unsere Karten") && !rows(sets(main)).contains("Bobs Karten")));
        // The set as the server sent it is no change of the device's: the next sync leaves the server's name.
        clickIcon(main, R.string.icon_refresh);
        assertTrue(Host.waitFor(() -> Host.runRequestedSync(main)));
        assertEquals(own, set("syn", "Unsere Karten"));
    }

    @Test
    public void categoriesMadeOnTheDeviceGetTheServersIds() throws Exception {
        Host.register("ids", PW);
        ActivityMain main = StartTest.logIn("ids", PW);
        // A new account has no sets, so the floating button starts one; btnShowMore is clicked to
        // reach the categories field.
        main.findViewById(R.id.floating_add_cardset_button).performClick();
        ActivityEditCardBox edit = open(main, ActivityEditCardBox.class);
        edit.findViewById(R.id.btnShowMore).performClick();
        ((TextView) edit.findViewById(R.id.txtName)).setText("Neuer Satz");
        ((TextView) edit.findViewById(R.id.txtCategories)).setText("Vertrag, Besitz");
        clickIcon(edit, R.string.icon_save);
        // The new set's number is read from the intent that saving starts for ActivityCardbox.
        String nbr = next(edit, ActivityCardbox.class).getStringExtra("cardBox");
        // Before any sync both categories carry client_ ids; the pattern expects Besitz before
        // Vertrag, although they were typed the other way round.
        assertTrue(categories(main, nbr).matches("client_\\S+Besitz client_\\S+Vertrag "));

        // The first sync is the one the edit screen requested; the second, after coming back, is
        // waited for without checking that it ran.
        assertTrue(Host.waitFor(() -> Host.runRequestedSync(edit)));
        comeBack(main);
        Host.waitFor(() -> Host.runRequestedSync(main));
        String server = "";
        // Takes the account's only active set. Each category is put in front, so the string holds
        // the server's order reversed: ids 5 for Vertrag and 6 for Besitz give "6Besitz 5Vertrag
        // ".
        for (JsonElement c : as("ids", "changesbothsides", "{\"noFetch\":true}").getAsJsonArray("activecardboxes")
                .get(0).getAsJsonObject().getAsJsonArray("categories")) {
            server = c.getAsJsonObject().get("categoryId").getAsString() + c.getAsJsonObject().get("categoryName").getAsString() + " " + server;
        }
        assertTrue(server.matches("\\d+Besitz \\d+Vertrag "));
        // Equal strings mean the device replaced both client_ ids with the server's.
        assertEquals(server, categories(main, nbr));
    }

    @Test
    public void aSyncWhoseCardCannotBeSavedIsNotCountedAsDone() throws Exception {
        String copy = account("sav", null);
        ActivityMain main = StartTest.logIn("sav", PW);
        // Read after the login sync, so any later recorded sync would change it.
        long done = AppSettings.getLongPref(main, "lastSuccessfulSync");
        // the server's answer holds a card the device fails to save
        JsonObject answer = as("sav", "changesbothsides", "{}");
        // The fetched answer's timestamp is moved 1000 past the last recorded sync, and a card
        // numbered 99999 with a null question is added to the copied set.
        answer.addProperty("serverTimeStamp", String.valueOf(done + 1000));
        answer.getAsJsonArray("syncCards").add(JsonParser.parseString("{\"cardNbr\":\"99999\",\"cardBoxNbr\":\"" + copy + "\",\"question\":null}"));
        // The device's next changesbothsides call gets this altered answer, with status 200, in
        // place of the server's.
        Host.nextAnswer(main, "changesbothsides", 200, answer.toString()).countDown();
        clickIcon(main, R.string.icon_refresh);
        assertTrue(Host.waitFor(() -> Host.runRequestedSync(main)));
        // An unchanged value means the sync holding the unsaved card was not recorded, since
        // recording it would store the answer's timestamp, which is 1000 later.
        assertEquals(done, AppSettings.getLongPref(main, "lastSuccessfulSync"));
    }

    @Test
    public void deletionsReachTheServerAndCardsOfRemovedSetsGo() throws Exception {
        account("del", "Eigene Karten");
        // The second call adds Zweite Karten to the same account.
        account("del", "Zweite Karten");
        for (String name : new String[]{"Eigene", "Zweite"}) {
            // createcard with count 1 answers the new card's id, and the card gets a question by
            // which the device's database finds it later.
            String card = as("del", "createcard/" + set("del", name + " Karten") + "/1", null).getAsJsonArray("cardIds").get(0).getAsString();
            update("del", "cards", card, "\"question\":\"" + name + " Frage\"");
        }
        ActivityMain main = StartTest.logIn("del", PW);
        // The login sync brought the second set's card.
        assertEquals(1, CardDatabase.getInstance(main).getCardsArray(null, "Zweite Frage").length);

        // Menu action 4 must be the delete entry, and its confirmation is accepted.
        assertTrue(act(main, "Eigene Karten", 4).endsWith("Löschen"));
        press(dialog("wirklich löschen"), AlertDialog.BUTTON_POSITIVE);
        // The user deletes the second set while the sync that takes the first deletion waits for the server.
        CountDownLatch busy = new CountDownLatch(1), free = new CountDownLatch(1);
        // Holding the monitor of Host.server() until free is counted down, for at most 20 seconds,
        // keeps the first deletion's sync waiting for its answer.
        new Thread(() -> {
            synchronized (Host.server()) {
                busy.countDown();
                try {
                    free.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }).start();
        // Waits until the monitor is taken, so the sync cannot reach the server before the hold
        // starts.
        busy.await();
        Handler ui = new Handler(Looper.getMainLooper());
        ui.post(new Runnable() {
            public void run() {
                // Re-posts itself every 20 ms until some thread's stack shows RequestFuture.get,
                // meaning the sync is blocked on its request; only then is the second set deleted,
                // on the main looper.
                if (Thread.getAllStackTraces().values().stream().noneMatch(t -> Arrays.toString(t).contains("RequestFuture.get"))) {
                    ui.postDelayed(this, 20);
                    return;
                }
                act(main, "Zweite Karten", 4);
                dialog("wirklich löschen").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // The server is released in a later post, after the click's own work on the main
                // looper has run.
                ui.post(free::countDown);
            }
        });
        comeBack(main);
        assertTrue(Host.waitFor(() -> Host.runRequestedSync(main)));
        // Zero shows that the second deletion happened while the first sync was still waiting.
        assertEquals(0, free.getCount());
        assertNull(set("del", "Eigene Karten"));
        // Cards of both sets must be gone from the device, including the second set's, although
        // its deletion came in the middle of a sync.
        assertEquals(0, CardDatabase.getInstance(main).getCardsArray(null, "Eigene Frage").length);
        assertEquals(0, CardDatabase.getInstance(main).getCardsArray(null, "Zweite Frage").length);
        assertFalse(rows(sets(main)).contains("Zweite Karten"));
    }
}
