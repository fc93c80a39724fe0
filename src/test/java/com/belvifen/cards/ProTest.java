/*
 * Checks that the upgrade entries on the main screen lead to the pro offers, and that an account
 * which is already pro gets no upgrade entry. Accounts and sets are created through Host calls
 * before the UI is opened. The tests then click drawer entries, found by their visible text, and
 * read the shop list that opens.
 */
package com.belvifen.cards;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alpmann.cards.R;
import com.belvifen.cards.activity.ActivityMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cardui.PublisherShopFragment;

/** J44: the upgrade entries lead to the shop's pro offers; a pro user isn't offered them. */
@RunWith(RobolectricTestRunner.class)
public class ProTest {

    @After
    public void tearDown() throws Exception {
        Host.endProcess(RuntimeEnvironment.getApplication());
    }

    static void assertProOffers(ActivityMain main) {
        // The shop rows are joined into one string, so the checks below match the visible text of
        // any row.
        String rows = ShopTest.rows(ShopTest.list(main, PublisherShopFragment.class));
        assertTrue(rows, rows.contains("Pro für 1 Monat") && rows.contains("Pro für 12 Monate"));
        // A publisher's set in the list would mean the upgrade path opened a shop other than the
        // pro offers.
        assertFalse(rows, rows.contains("Grundlagen Zivilrecht"));
    }

    @Test
    public void theUpgradeEntriesOpenTheProOffers() throws Exception {
        Host.register("prue", "pw1234");
        // Both sets are created before login, so the floating add button later leads to the
        // upgrade question instead of a new set.
        for (int i = 0; i < 2; i++) {
            Host.call("GET", "createbox", null, "prue", "pw1234"); // all the sets a free account may create
        }
        ActivityMain main = SocialTest.logIn("prue");

        SocialTest.click(main.findViewById(R.id.left_drawer), main.getString(R.string.menu_upgrade));
        assertProOffers(main);

        SocialTest.click(main.findViewById(R.id.left_drawer), main.getString(R.string.menu_home));
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.floating_add_cardset_button) != null
                && main.findViewById(R.id.floating_add_cardset_button).isShown()));
        // The add button is clicked only after the wait, because it must exist and be shown first.
        main.findViewById(R.id.floating_add_cardset_button).performClick();
        SocialTest.confirm(); // become a pro user?
        assertProOffers(SettingsTest.next(main, ActivityMain.class));
    }

    @Test
    public void aProUserGetsNoUpgradeEntry() throws Exception {
        CardSetTest.pro(ShopTest.logIn("pria"));
        // A new ActivityMain rebuilds the drawer, so the check sees the entries made after the
        // account became pro.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get(); // the app's next start
        // find returns null when no TextView under the drawer contains the text, and here that
        // means the entry is missing.
        assertNull(SocialTest.find(main.findViewById(R.id.left_drawer), main.getString(R.string.menu_upgrade)));
    }
}
