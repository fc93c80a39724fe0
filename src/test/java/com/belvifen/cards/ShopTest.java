/*
 * Drives the shop from the drawer down to one set's offer, and checks purchases, rentals, free
 * activations and server errors that arrive after the shop was left. Several helpers are shared
 * with other tests: list waits for a content fragment's grid, clickRow and rows work on visible
 * row text, openSet chains drawer, publisher and set, buy completes a store purchase, and home
 * runs the sync that delivers bought sets. Server state is read through Host and local state
 * through CardDatabase, the latter only after the sync has run.
 */
package com.belvifen.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.alpmann.cards.R;
import com.android.billingclient.api.BillingClient;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Folder;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CountDownLatch;

import app.cardui.PublisherListFragment;
import app.cardui.PublisherShopFragment;
import app.cardui.ShopCardboxDetailsFragment;
import app.db.CardDatabase;
import app.prefs.AppSettings;

/** J35–J37: the shop's publishers, sets and offers, purchases through the store, free sets. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @After
    public void tearDown() throws Exception {
        Host.endProcess(RuntimeEnvironment.getApplication());
    }

    static ActivityMain logIn(String login) throws Exception {
        // Every account made here gets the same password, which the direct Host.call checks in
        // these tests repeat.
        Host.register(login, "pw1234");
        return SocialTest.logIn(login);
    }

    /** The list of the content fragment of that class, once it shows something. */
    static ListView list(ActivityMain main, Class<? extends Fragment> cls) {
        ListView[] list = new ListView[1];
        assertTrue(Host.waitFor(() -> {
            // The content frame holds one fragment at a time. Only a fragment of the wanted class
            // gives up its shopgrid, and the wait ends once that grid has an adapter.
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            list[0] = cls.isInstance(f) ? f.getView().findViewById(R.id.shopgrid) : null;
            return list[0] != null && list[0].getAdapter() != null;
        }));
        return list[0];
    }

    static void clickRow(ListView list, String text) {
        // Rows are built through getView with no recycled view, so rows beyond the visible area
        // are matched as well.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Host.visibleText(row).contains(text)) {
                // Position and id are both passed as i, and the search stops at the first row that
                // contains the text.
                list.performItemClick(row, i, i);
                return;
            }
        }
        // A missing row fails the test and names the text, instead of returning quietly.
        throw new AssertionError(text + " not in the list");
    }

    static String rows(ListView list) {
        // Rows are joined with no separator, so a check can also match text that runs across two
        // rows.
        String rows = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows += Host.visibleText(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    static View details(ActivityMain main) {
        // The offer screen replaces the shop list in the content frame, so the wait ends only once
        // the frame holds a ShopCardboxDetailsFragment.
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof ShopCardboxDetailsFragment));
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /** From the drawer's shop entry to the offer of one set of one publisher. */
    static View openSet(ActivityMain main, String publisher, String set) {
        SocialTest.click(main.findViewById(R.id.left_drawer), main.getString(R.string.menu_shop));
        clickRow(list(main, PublisherListFragment.class), publisher);
        clickRow(list(main, PublisherShopFragment.class), set);
        return details(main);
    }

    /** Buys in the app's shop, the store approving the payment as only a test may; waits for the server's thanks. */
    static void buy(ActivityMain main, String publisher, String set, int button) {
        View offer = openSet(main, publisher, set);
        // Without this call no purchase is approved, as proComesOnlyWithAPaidPurchase shows by
        // clicking buy first without it.
        BillingClient.approveNextPurchaseForTest();
        // Clearing earlier dialogs makes sure the dialog waited for below is the one this purchase
        // opens.
        ShadowAlertDialog.reset();
        offer.findViewById(button).performClick();
        // Both a dialog and the purchase_successful message are required, so any other dialog
        // keeps the wait going.
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && main.getString(R.string.purchase_successful)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
    }

    static String price(int cent) {
        // Cents become euros with two decimals in the default locale, then a space and the euro
        // sign. For example, 499 gives 4.99, and 99 gives 0.99 because of the leading #0.
        return new DecimalFormat("#0.00").format(cent / 100d) + " €";
    }

    static void home(ActivityMain main) {
        SocialTest.click(main.findViewById(R.id.left_drawer), main.getString(R.string.menu_home));
        // The home click is followed by running the sync the app requested, so bought sets are in
        // CardDatabase afterwards.
        assertTrue(Host.waitFor(() -> Host.runRequestedSync(main)));
    }

    static boolean hasSet(ActivityMain main, String name) {
        // Each element is cast to CardBox, and its name must match exactly.
        for (Object box : CardDatabase.getInstance(main).getActiveBoxes(false)) {
            if (name.equals(((CardBox) box).cardBoxName)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theShopShowsPublishersTheirSetsAndTheOffersOfASet() throws Exception {
        ActivityMain main = logIn("sina");

        SocialTest.click(main.findViewById(R.id.left_drawer), main.getString(R.string.menu_shop));
        ListView publishers = list(main, PublisherListFragment.class);
        // Two publishers are listed, and the first row holds the pro offers.
        assertEquals(2, publishers.getAdapter().getCount());
        assertTrue(Host.visibleText(publishers.getAdapter().getView(0, null, publishers)).contains("Pro"));
        clickRow(publishers, "Musterverlag");
        ListView sets = list(main, PublisherShopFragment.class);
        String rows = rows(sets);
        for (String row : new String[]{"ZIVILRECHT", "Grundlagen Zivilrecht", "3 Karten", "STRAFRECHT", "Strafrecht AT", price(499)}) {
            // Each expected text must be followed by a line break, so it has to end a line of a
            // row rather than sit inside a longer text.
            assertTrue(rows, rows.contains(row + "\n"));
        }
        clickRow(sets, "Strafrecht AT");

        String offer = Host.visibleText(details(main));
        assertTrue(offer, offer.contains("Strafrecht AT\n"));
        for (int cent : new int[]{499, 199, 1499}) {
            assertTrue(offer, offer.contains(price(cent)));
        }

        // The notice of an ending pro account opens the first publisher's shop: the pro offers.
        ActivityMain extend = Robolectric.buildActivity(ActivityMain.class,
                new Intent(main, ActivityMain.class).putExtra("gotoShopMerchant", 0)).setup().get();
        assertTrue(rows(list(extend, PublisherShopFragment.class)).contains("Pro für 1 Monat"));

        // A bought set's link in a profile opens its offer; a set the shop doesn't sell says so.
        ActivityMain link = Robolectric.buildActivity(ActivityMain.class,
                new Intent(main, ActivityMain.class).putExtra("gotoCardset", 101)).setup().get();
        assertTrue(Host.visibleText(details(link)).contains("Grundlagen Zivilrecht"));
        // The reset ensures the dialog read below comes from the activity built for the set the
        // shop doesn't sell.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(ActivityMain.class,
                new Intent(main, ActivityMain.class).putExtra("gotoCardset", 103)).setup();
        // The expected message is the boxNotAvailableInShop text, a space, and the server root
        // URL.
        assertEquals(main.getString(R.string.boxNotAvailableInShop) + " " + AppSettings.getServerRootUrl(),
                SocialTest.answerDialog());
    }

    /** Goes home while the shop screen of that class waits for its answer, then lets the error come. */
    static void leaveBeforeTheError(ActivityMain main, Class<? extends Fragment> shop, CountDownLatch error) throws Exception {
        // The wait makes sure the shop screen was really shown, so the error arrives only after
        // that screen was there and then removed.
        assertTrue(Host.waitFor(() -> shop.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content_frame))));
        Fragment left = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        SocialTest.click(main.findViewById(R.id.left_drawer), main.getString(R.string.menu_home));
        // Once isAdded is false, the fragment has left the manager, so the held answer reaches a
        // detached screen.
        assertTrue(Host.waitFor(() -> !left.isAdded()));
        ShadowAlertDialog.reset();
        // Counting down the latch lets the held error answer come only now, after the shop was
        // left.
        error.countDown();
        assertTrue(Host.settle(main));
        // After settling, no alert dialog may have appeared since the reset above.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aShopErrorArrivingAfterTheShopIsLeftShowsNothing() throws Exception {
        ActivityMain main = logIn("sven");
        // The next shopcontent answer is a 500 with an empty body, held back until
        // leaveBeforeTheError counts the latch down.
        CountDownLatch error = Host.nextAnswer(main, "shopcontent", 500, "");
        SocialTest.click(main.findViewById(R.id.left_drawer), main.getString(R.string.menu_shop));
        leaveBeforeTheError(main, PublisherListFragment.class, error);

        // the notice of an ending pro account loads the first publisher's sets
        error = Host.nextAnswer(main, "shopcontent", 500, "");
        leaveBeforeTheError(Robolectric.buildActivity(ActivityMain.class,
                new Intent(main, ActivityMain.class).putExtra("gotoShopMerchant", 0)).setup().get(), PublisherShopFragment.class, error);
    }

    @Test
    public void proComesOnlyWithAPaidPurchase() throws Exception {
        ActivityMain main = logIn("petra");
        View offer = openSet(main, "Pro", "Pro für 1 Monat");

        offer.findViewById(R.id.shopItemBuyButton).performClick();
        // Idling the main looper runs the pending work of the click. Then the checks show no
        // dialog, no pro on the server and no order kept locally.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(Host.server().isPro("petra"));
        assertEquals(0, CardDatabase.getInstance(main).getClientSideOrders().size());
        // an order that no paid purchase stands behind grants nothing, sent alone or carried by the sync
        String madeUp = "{\"orderId\":\"GPA.1\",\"productId\":\"pro_12_months\",\"purchaseToken\":\"made-up\"}";
        assertThrows(java.io.IOException.class,
                () -> Host.call("PUT", "orderFromPlayStore", "{\"purchaseData\":" + madeUp + "}", "petra", "pw1234"));
        Host.call("PUT", "changesbothsides", "{\"orders\":[{\"purchaseData\":" + new Gson().toJson(madeUp) + "}]}", "petra", "pw1234");
        assertFalse(Host.server().isPro("petra"));

        BillingClient.approveNextPurchaseForTest();
        offer.findViewById(R.id.shopItemBuyButton).performClick();
        assertEquals(main.getString(R.string.purchase_successful), SocialTest.answerDialog());
        assertTrue(Host.server().isPro("petra"));
        // The approved purchase leaves exactly one order on the client side.
        assertEquals(1, CardDatabase.getInstance(main).getClientSideOrders().size());
    }

    @Test
    public void aBoughtAndARentedSetArriveWithTheNextSync() throws Exception {
        ActivityMain main = logIn("bea");
        buy(main, "Musterverlag", "Strafrecht AT", R.id.shopItemBuyButton);
        home(main);
        assertTrue(hasSet(main, "Strafrecht AT"));
        // Buying outright adds the set without any rented folder; only the rental below creates
        // one.
        assertEquals(0, CardDatabase.getInstance(main).getRentedFolders().size());

        buy(main, "Musterverlag", "Strafrecht AT", R.id.shopItemRentThreeMonthsButton);
        home(main);
        // rentedUntil is compared as an int in BASIC_ISO_DATE form, yyyyMMdd, three months from
        // today.
        assertEquals(Integer.parseInt(LocalDate.now().plusMonths(3).format(DateTimeFormatter.BASIC_ISO_DATE)),
                ((Folder) CardDatabase.getInstance(main).getRentedFolders().get(0)).rentedUntil);
        // Neither a bought nor a rented set may make the account pro.
        assertFalse(Host.server().isPro("bea"));
    }

    @Test
    public void aFreeSetIsActivatedAndSynced() throws Exception {
        ActivityMain main = logIn("frida");
        View offer = openSet(main, "Musterverlag", "Grundlagen Zivilrecht");
        // A free set offers no rental, so its rent block is gone.
        assertEquals(View.GONE, offer.findViewById(R.id.shopItemRentBlock).getVisibility());

        offer.findViewById(R.id.shopItemBuyButton).performClick();
        // The free set gives a toast instead of a purchase dialog, and it reaches the database
        // only after the requested sync.
        assertTrue(Host.waitFor(() -> main.getString(R.string.activatingCardboxSucceeded)
                .equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Host.waitFor(() -> Host.runRequestedSync(main)));
        assertTrue(hasSet(main, "Grundlagen Zivilrecht"));
        assertFalse(Host.server().isPro("frida"));
    }
}
