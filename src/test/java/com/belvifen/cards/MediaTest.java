/*
 * Checks how cards show media: a card's web view calls LegalisBridge to load legal norms into a
 * dialog, open the legal-texts screen or show images, the image and media player screens start
 * from intents, and images in card HTML are downloaded, pointed at local files and deleted at
 * logout. Login and set opening come from SocialTest and CardSetTest, started-screen lookup from
 * SettingsTest and server access from Host, whose process setUp and tearDown start and end around
 * each test. Every test runs at a 360 by 1200 dp screen.
 */
package com.belvifen.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alpmann.cards.R;
import com.belvifen.cards.activity.ActivityCardbox;
import com.belvifen.cards.activity.ActivityFullScreenImage;
import com.belvifen.cards.activity.ActivityLegalis;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.ActivityMediaPlayer;
import com.belvifen.cards.activity.CardPagerActivity;
import com.belvifen.cards.model.Card;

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

import java.io.File;
import java.util.ArrayList;

import app.ui.LegalisBridge;
import app.ui.MediaSync;
import app.db.CardDatabase;
import app.ui.TextHelper;

/** J41 legal texts from a card, J42 the image and media screens, J43 offline images of cards. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class MediaTest {

    @Before
    public void setUp() throws Exception {
        Host.startProcess(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        Host.endProcess(RuntimeEnvironment.getApplication());
    }

    /** Opens the set from the overview and its first card from the card list. */
    static CardPagerActivity openCard(ActivityMain main, String set) {
        // Opens the set's screen from the overview; its card list fills asynchronously, so this
        // waits for at least one row.
        ActivityCardbox box = CardSetTest.openSet(main, set);
        ListView cards = box.findViewById(R.id.listOfCards);
        assertTrue(Host.waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() > 0));
        // The click goes to the row's inner layout, which carries the listener.
        cards.getAdapter().getView(0, null, cards).findViewById(R.id.list_row_card_layout).performClick();
        return SettingsTest.next(box, CardPagerActivity.class);
    }

    static String shown(WebView view) {
        // Gives "" until something was loaded with a base URL, so contains checks keep polling
        // instead of failing on null.
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    static String root() {
        // The server root, the API URL without its api/v5/ part, under which the test images are
        // served.
        return Host.server().apiUrl().replace("api/v5/", "");
    }

    @Test
    public void aCardOpensLegalTexts() throws Exception {
        Host.register("lena", "pw1234");
        // Copies set 101 into the new account so the overview has a card to open.
        Host.call("GET", "copybox/101", null, "lena", "pw1234");
        ActivityMain main = SocialTest.logIn("lena");
        CardPagerActivity card = openCard(main, "Grundlagen Zivilrecht");
        WebView question = card.findViewById(R.id.card_questionWeb);
        assertTrue(Host.waitFor(() -> shown(question).contains("Wie kommt ein Vertrag zustande?")));

        // What the card's script calls on a link to a legal norm: the norm's text in a dialog.
        LegalisBridge bridge = (LegalisBridge) shadowOf(question).getJavascriptInterface("Android");
        // Sign, number, two empty parts and law abbreviation: this asks for § 433 of the BGB.
        bridge.loadLegalisDoc("§", "433", "", "", "BGB");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        WebView text = dialog.findViewById(R.id.legalisWebView);
        assertTrue(Host.waitFor(() -> shown(text).contains("Durch den Kaufvertrag wird der Verkäufer")));
        assertTrue(shown(text), shown(text).contains("<h3>§ 433 BGB</h3>"));
        // Once the text has arrived the progress view is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.progressLegalis).getVisibility());

        bridge.showToast("Gespeichert");
        assertEquals("Gespeichert", ShadowToast.getTextOfLatestToast());

        // With no stored text the legal-texts screen shows a notice instead.
        bridge.loadTestActivity();
        ActivityLegalis legalis = SettingsTest.next(card, ActivityLegalis.class);
        WebView page = legalis.findViewById(R.id.legalisWebView);
        assertTrue(Host.waitFor(() -> shown(page).contains("No text is stored")));

        // the server fails: the spinner goes and the person is told
        Host.nextAnswer(card, "legalis", 500, "").countDown();
        bridge.loadLegalisDoc("§", "32", "", "", "StGB");
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.waitFor(() -> failed.findViewById(R.id.progressLegalis).getVisibility() == View.GONE));
        // A failure still hides the spinner and shows the connection error title as a toast.
        assertEquals(card.getString(R.string.msg_connection_error_title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theImageAndMediaScreensShowTheirContent() throws Exception {
        // Starts the test server so root() and the image URL can be built without a login.
        Host.server();
        ActivityFullScreenImage image = Robolectric.buildActivity(ActivityFullScreenImage.class,
                new Intent().putExtra("cardImage", root() + "images/musterverlag.png")).setup().get();
        ImageView view = image.findViewById(R.id.touchImage);
        assertTrue(Host.waitFor(() -> view.getDrawable() != null));

        ActivityMediaPlayer player = Robolectric.buildActivity(ActivityMediaPlayer.class,
                new Intent().putExtra("cardBoxNbr", "101")).setup().get();
        // The player must not finish at once when given a set number.
        assertFalse(player.isFinishing());
    }

    @Test
    public void cardImagesAreKeptOfflineAndDeletedAtLogout() throws Exception {
        Host.register("olga", "pw1234");
        // Template for a card of the set olga-b: %d numbers the temporary card key, %s is the
        // image URL; one image exists on the server, the other does not.
        String card = "{\"cardBoxNbr\":\"olga-b\",\"cardNbr_tmp\":\"olga-%d\",\"question\":\"<p><img src=\\\"%s\\\"></p>\",\"answer\":\"x\"}";
        // Creates the set and both cards in one sync request, linked by the temporary set key.
        Host.call("PUT", "changesbothsides", "{\"add\":{\"cardboxes\":[{\"cardBoxNbr_tmp\":\"olga-b\",\"cardBoxName\":\"Bilder\"}],"
                + "\"cards\":[" + String.format(card, 1, root() + "images/musterverlag.png") + ","
                + String.format(card, 2, root() + "images/fehlt.png") + "]}}", "olga", "pw1234");
        ActivityMain main = SocialTest.logIn("olga");

        // Login syncs and fetches the card images, so the files are checked right after it.
        File dir = new File(MediaSync.getImageDirectory(main));
        assertTrue(new File(dir, "musterverlag.png").exists());
        assertFalse(new File(dir, "fehlt.png").exists());
        // The card whose image couldn't be fetched is tried again at the next sync.
        ArrayList<Card> open = CardDatabase.getInstance(main).getCardsWithoutOfflineImages();
        // Only the card with the missing image is left without an offline image.
        assertEquals(1, open.size());
        assertTrue(open.get(0).question.contains("fehlt.png"));

        CardPagerActivity pager = openCard(main, "Bilder");
        WebView question = pager.findViewById(R.id.card_questionWeb);
        // The shown HTML points the image at the local file instead of the server.
        assertTrue(Host.waitFor(() -> shown(question).contains("src=\"file://" + dir + "/musterverlag.png\"")));
        // A tap on the image opens the local file in an image viewer.
        ((LegalisBridge) shadowOf(question).getJavascriptInterface("Android")).showImage("file://" + dir + "/musterverlag.png");
        // Skips other started intents until the view intent.
        Intent view = shadowOf(pager).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(view.getAction())) view = shadowOf(pager).getNextStartedActivity();
        assertEquals("image/*", view.getType());
        // The local file goes out as a content URI of the file provider, not as a file URI.
        assertTrue(view.getData().toString().startsWith("content://com.alpmann.cards.util.provider/"));
        // Sources without a file name of their own are shown as they are.
        for (String src : new String[]{"data:image/png;base64,iVBORw0KGgo=", root() + "images/karte"})
            assertTrue(TextHelper.replaceRemoteImages("<img src=\"" + src + "\">").contains("src=\"" + src + "\""));

        // Finishing the card screen returns to the main screen before the logout.
        pager.finish();
        SocialTest.click(main.findViewById(R.id.left_drawer), main.getString(R.string.menu_logout));
        SocialTest.confirm();
        // Logout removes the whole image directory.
        assertTrue(Host.waitFor(() -> !dir.exists()));
    }
}
