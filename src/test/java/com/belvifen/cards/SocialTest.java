/*
 * Covers friends, user search, invitations, profiles and the ranking, and holds the UI helpers the
 * other test classes share. find walks the view tree for a TextView containing a text, and click
 * climbs from there to a clickable ancestor. next follows the activity a screen started,
 * answerDialog and confirm read or accept the latest alert dialog, and logIn gets past the main
 * screen's first question. Accounts and friendships are set up through Host calls before the UI
 * opens, and the UI's effects are checked again through the server's answers.
 */
package com.belvifen.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.alpmann.cards.R;
import com.belvifen.cards.activity.ActivityFindFriends;
import com.belvifen.cards.activity.ActivityFriends;
import com.belvifen.cards.activity.ActivityInvite;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.ActivityProfile;
import com.belvifen.cards.activity.ActivityRanking;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.prefs.AppSettings;

/** J30–J34: friends, finding users, invitations, a user's profile and the ranking. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    @After
    public void tearDown() throws Exception {
        Host.endProcess(RuntimeEnvironment.getApplication());
    }

    /** Both ask each other: the server makes them friends. */
    static void befriend(String a, String b) throws Exception {
        // Both users are registered here, so tests call befriend instead of registering them
        // themselves.
        Host.register(a, "pw1234");
        Host.register(b, "pw1234");
        Host.call("PUT", "requestfriendship", "{\"userName\":\"" + b + "\"}", a, "pw1234");
        Host.call("PUT", "requestfriendship", "{\"userName\":\"" + a + "\"}", b, "pw1234");
    }

    /** Clicks the view showing the text, or the first clickable view around it. */
    static void click(View root, String text) {
        // The text must exist under root, and the view showing it must have a parent with a click
        // listener somewhere above it.
        View v = find(root, text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    static View find(View v, String text) {
        // Matching is by contains, not equals, and the search goes depth first. The first matching
        // TextView in child order wins, so an earlier longer text can hide a later exact one.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Unlike SettingsTest.next, this takes the next started intent at once, without waiting or
        // skipping intents that name no component. It must therefore run after the screen has
        // started the activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The action bar's added icon buttons, in order. */
    static ViewGroup toolbarButtons(Activity a) {
        // The tests pick these buttons by child index: index 0 opens the invite screen and index 2
        // the ranking. The order of the added icons therefore matters.
        return (ViewGroup) ((AppCompatActivity) a).getSupportActionBar().getCustomView();
    }

    static String answerDialog() {
        // The dialog must be showing, not just created, before its message is read.
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // The reset after reading makes the next answerDialog or confirm wait for a new dialog
        // instead of returning this one.
        ShadowAlertDialog.reset();
        return message;
    }

    static void confirm() {
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The reset comes before the click, so a dialog the click opens becomes the one the next
        // wait finds.
        ShadowAlertDialog.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Logs in and answers no to the analytics question the main screen asks first. */
    static ActivityMain logIn(String login) {
        ActivityMain main = StartTest.logIn(login, "pw1234");
        // The first question is the dialog of the DialogFragment tagged "auth". Its negative
        // button is pressed, and the dialogs are then cleared so later waits don't see it.
        MainScreenTest.press((AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("auth")).getDialog(), DialogInterface.BUTTON_NEGATIVE);
        ShadowAlertDialog.reset();
        return main;
    }

    static ActivityFriends openFriends(ActivityMain main) {
        click(main.findViewById(R.id.left_drawer), main.getString(R.string.menu_friends));
        return next(main, ActivityFriends.class);
    }

    @Test
    public void friendsFromTheMenuOpenTheirProfiles() throws Exception {
        befriend("fia", "fred");
        ActivityMain main = logIn("fia");

        ActivityFriends friends = openFriends(main);
        GridView grid = friends.findViewById(R.id.friendsGridView);
        assertTrue(Host.waitFor(() -> grid.getAdapter() != null));
        View row = grid.getAdapter().getView(0, null, grid);
        assertTrue(Host.visibleText(row).contains("fred"));
        assertFalse(Host.visibleText(row).contains(main.getString(R.string.user_leader))); // a list without a set has no leader
        assertEquals(View.GONE, friends.findViewById(R.id.noFriendsButtons).getVisibility());

        grid.performItemClick(row, 0, 0);
        Intent profile = shadowOf(friends).getNextStartedActivity();
        assertEquals(ActivityProfile.class.getName(), profile.getComponent().getClassName());
        // The profile intent carries the friend's user id as a string extra. The expected id is
        // the run of digits after "userId": in the friend's profile JSON.
        assertEquals(Host.call("GET", "getprofile", null, "fred", "pw1234").replaceAll(".*\"userId\":(\\d+).*", "$1"),
                profile.getStringExtra("userId"));
    }

    @Test
    public void aUserWithoutFriendsFindsOneByName() throws Exception {
        Host.register("finn", "pw1234");
        Host.register("frieda", "pw1234");
        Host.register("friedrich", "pw1234");
        ActivityMain main = logIn("finn");

        ActivityFriends friends = openFriends(main);
        assertTrue(Host.waitFor(() -> friends.findViewById(R.id.noFriendsButtons).getVisibility() == View.VISIBLE));
        friends.findViewById(R.id.btnFindFriends).performClick();
        ActivityFindFriends find = next(friends, ActivityFindFriends.class);

        AutoCompleteTextView input = find.findViewById(R.id.userComplete);
        input.setText("frie");
        // Two registered names begin with the typed text, so two suggestions appear.
        assertTrue(Host.waitFor(() -> input.getAdapter().getCount() == 2));
        input.setText("FRIEDA"); // the suggestions narrow as one types, case aside
        assertEquals(1, input.getAdapter().getCount());
        assertEquals("frieda", input.getAdapter().getItem(0).toString());
        // The item listener is called directly with null views, so only position 0 chooses the
        // suggestion.
        input.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(ActivityProfile.class.getName(),
                shadowOf(find).getNextStartedActivity().getComponent().getClassName());

        // frieda becomes a friend: back on the screen, she is listed alone; once the friendship ends, nobody is
        Host.call("PUT", "requestfriendship", "{\"userName\":\"finn\"}", "frieda", "pw1234");
        Host.call("PUT", "requestfriendship", "{\"userName\":\"frieda\"}", "finn", "pw1234");
        // The list is checked only after coming back to the screen, where it must show exactly one
        // friend.
        SyncTest.comeBack(friends);
        GridView grid = friends.findViewById(R.id.friendsGridView);
        assertTrue(Host.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1));
        assertEquals(View.GONE, friends.findViewById(R.id.noFriendsButtons).getVisibility());
        // The friendship is ended from the other account, which names this user by the id cut from
        // its profile. Afterwards the grid has no adapter and the no-friends buttons show again.
        Host.call("PUT", "cancelfriendship", "{\"userId\":\"" + Host.call("GET", "getprofile", null, "finn", "pw1234")
                .replaceAll(".*\"userId\":(\\d+).*", "$1") + "\"}", "frieda", "pw1234");
        SyncTest.comeBack(friends);
        assertTrue(Host.waitFor(() -> grid.getAdapter() == null));
        assertEquals(View.VISIBLE, friends.findViewById(R.id.noFriendsButtons).getVisibility());
    }

    @Test
    public void invitationsToTheAppAndToASetReachTheServer() throws Exception {
        befriend("ina", "ivo");
        // The new set's id is cut from the createbox answer and passed to the invite screen as the
        // boxId extra.
        String box = Host.call("GET", "createbox", null, "ina", "pw1234").replaceAll(".*\"boxId\":(\\d+).*", "$1");
        ActivityMain main = logIn("ina");

        ActivityFriends friends = openFriends(main);
        toolbarButtons(friends).getChildAt(0).performClick();
        ActivityInvite invite = next(friends, ActivityInvite.class);
        ((TextView) invite.findViewById(R.id.txtInviteMail)).setText("newcomer@example.org");
        invite.findViewById(R.id.btnInvite).performClick();
        assertEquals("An invitation was sent to newcomer@example.org.", answerDialog());

        ActivityInvite toSet = Robolectric.buildActivity(ActivityInvite.class,
                new Intent(main, ActivityInvite.class).putExtra("boxId", box)).setup().get();
        GridView grid = toSet.findViewById(R.id.friendsGridView);
        assertTrue(Host.waitFor(() -> grid.getAdapter() != null));
        assertFalse(Host.visibleText(grid.getAdapter().getView(0, null, grid)).contains(main.getString(R.string.user_leader)));
        // With a boxId, the invite screen lists friends, and clicking one fills the recipient
        // field with that friend's name.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals("ivo", ((TextView) toSet.findViewById(R.id.txtInviteMail)).getText().toString());
        toSet.findViewById(R.id.btnInvite).performClick();
        assertEquals("An invitation was sent to ivo.", answerDialog());
        // The set invitation reaches the friend as a notification that carries the set's id.
        assertTrue(Host.call("GET", "getnotifications", null, "ivo", "pw1234").contains("\"boxId\":" + box));
    }

    @Test
    public void aProfileShowsTheSetsAndRequestsOrEndsAFriendship() throws Exception {
        Host.register("paul", "pw1234");
        Host.register("pia", "pw1234");
        String pia = Host.call("GET", "getprofile", null, "pia", "pw1234").replaceAll(".*\"userId\":(\\d+).*", "$1");
        ActivityMain main = logIn("paul");

        ActivityProfile publisher = Robolectric.buildActivity(ActivityProfile.class,
                new Intent(main, ActivityProfile.class).putExtra("userId", "1")).setup().get();
        ListView sets = publisher.findViewById(R.id.profile_container_cardboxes);
        assertTrue(Host.waitFor(() -> sets.getAdapter() != null));
        assertEquals(3, sets.getAdapter().getCount()); // the header and the two sets of publisher 1
        assertTrue(Host.visibleText(sets.getAdapter().getView(1, null, sets)).contains("Grundlagen Zivilrecht"));
        ActivityProfile own = Robolectric.buildActivity(ActivityProfile.class, new Intent(main, ActivityProfile.class)
                .putExtra("userId", String.valueOf(AppSettings.getUserId(main)))).setup().get();
        assertTrue(Host.waitFor(() -> ((ListView) own.findViewById(R.id.profile_container_cardboxes)).getAdapter() != null));
        // The own profile has no toolbar button. Another user's profile has one: first to request
        // a friendship, and once both have asked, the icon_user_times button that ends it.
        assertEquals(0, toolbarButtons(own).getChildCount());

        ActivityProfile profile = Robolectric.buildActivity(ActivityProfile.class,
                new Intent(main, ActivityProfile.class).putExtra("userId", pia)).setup().get();
        assertTrue(Host.waitFor(() -> toolbarButtons(profile).getChildCount() == 1));
        toolbarButtons(profile).getChildAt(0).performClick();
        // The request button asks for confirmation before it sends, then shows a message naming
        // the user.
        confirm();
        assertEquals("A friendship request was sent to pia.", answerDialog());
        assertTrue(Host.call("GET", "getnotifications", null, "pia", "pw1234").contains("paul wants to be your friend."));

        // With the other side now asking back, both have asked, so a freshly built profile shows
        // the two as friends.
        Host.call("PUT", "requestfriendship", "{\"userName\":\"paul\"}", "pia", "pw1234");
        ActivityProfile friend = Robolectric.buildActivity(ActivityProfile.class,
                new Intent(main, ActivityProfile.class).putExtra("userId", pia)).setup().get();
        assertTrue(Host.waitFor(() -> toolbarButtons(friend).getChildCount() == 1));
        assertEquals(main.getString(R.string.icon_user_times),
                ((TextView) toolbarButtons(friend).getChildAt(0).findViewById(R.id.abMenuButtonIcon)).getText().toString());
        toolbarButtons(friend).getChildAt(0).performClick();
        confirm();
        assertEquals("pia is no longer your friend.", answerDialog());
        // Afterwards the server's friend list is compared as exact JSON text and must be empty.
        assertEquals("{\"friends\":[]}", Host.call("GET", "friends", null, "paul", "pw1234"));
    }

    @Test
    public void theRankingListsTheFriendsAndKeepsTheExplanationHidden() throws Exception {
        befriend("rita", "rolf");
        ActivityMain main = logIn("rita");

        ActivityFriends friends = openFriends(main);
        toolbarButtons(friends).getChildAt(2).performClick();
        ActivityRanking ranking = next(friends, ActivityRanking.class);
        ViewGroup rows = ranking.findViewById(R.id.rankingContainer);
        assertTrue(Host.waitFor(() -> find(rows, "rolf") != null));
        // The ranking lists the logged-in user next to the friend.
        assertTrue(find(rows, "rita") != null);

        View explanation = ranking.findViewById(R.id.studyPointsExplanation);
        assertEquals(View.VISIBLE, explanation.getVisibility());
        // The hidden state is kept, so a new ranking screen starts with the explanation not shown.
        ranking.findViewById(R.id.showHideStudyPointsExplanation).performClick();
        assertEquals(View.GONE, explanation.getVisibility());
        ActivityRanking again = Robolectric.buildActivity(ActivityRanking.class,
                new Intent(main, ActivityRanking.class)).setup().get();
        // isShown is false when the view or any of its parents is not visible.
        assertFalse(again.findViewById(R.id.studyPointsExplanation).isShown());
    }
}
