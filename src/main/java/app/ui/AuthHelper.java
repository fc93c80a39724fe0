/*
 * Gathers the sign-in side of the app's requests. getAuthToken chooses the Authorization header
 * value, and generateId and recordAnswer prepare local data for the next sync. init,
 * refreshAuthorization and reset manage the Google sign-in through a client built the same way
 * each time. A Google ID token older than GOOGLE_TOKEN_MAX_AGE is renewed silently, and the new
 * token reaches AppSettings only through saveGoogleIdToken.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.alpmann.cards.R;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.SyncItem;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import app.db.CardDatabase;
import app.prefs.AppSettings;

/**
 * The credentials the requests send, the temporary ids of new items and the Google ID token's upkeep.
 */
public class AuthHelper {

    // Google ID tokens expire after an hour; an older one (timestamp 0 after a 401) is renewed.
    private static final int GOOGLE_TOKEN_MAX_AGE = 3000;

    /**
     * The Authorization header: the stored server token, else Basic login and password, else null.
     */
    public static String getAuthToken(Context context) {
        // A stored server token takes precedence over any stored login and password.
        String authorization = AppSettings.getAuthorization(context);
        if (authorization != null) {
            return authorization;
        }
        String login = AppSettings.getLogin(context);
        String password = AppSettings.getPassword(context);
        if (login.length() > 0 && password.length() > 0) {
            // Example: login "a" and password "b" give "Basic YTpi". NO_WRAP keeps the header on
            // one line.
            return "Basic " + Base64.encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8),
                    Base64.NO_WRAP);
        }
        return null;
    }

    /**
     * A temporary id for an item made on the device; the sync replaces it with the server's id.
     */
    public static String generateId() {
        // The prefix marks the id as local, and the random UUID keeps ids created offline from
        // clashing with each other.
        return "client_" + UUID.randomUUID();
    }

    /**
     * Keeps the answer (1 known, 0 not known, 2 partially) for the statistics the next sync
     * uploads.
     */
    public static void recordAnswer(Activity activity, Card card, int result) {
        SyncItem item = new SyncItem();
        item.cardNbr = card.cardNbr;
        item.known = result;
        // The answer time is taken now, not at upload.
        item.dateTimeOfQuery = TextHelper.currentUnixTime();
        CardDatabase.getInstance(activity).addSyncItem(item);
    }

    public static void init(ActivityMain activity) {
        // ActivityMain's start-up only triggers the token-age check.
        refreshAuthorization(activity);
    }

    /**
     * Renews the Google ID token by a silent sign-in when the user signed in with Google and the token is old.
     */
    public static void refreshAuthorization(final Activity activity) {
        // The age is the current time minus the saved timestamp. A timestamp of 0 makes the
        // difference the whole current time, so the token is always renewed.
        if (hasGoogleToken(activity)
                && TextHelper.currentUnixTime() - AppSettings.getGoogleIdTokenTimestamp(activity) > GOOGLE_TOKEN_MAX_AGE) {
            // Only success is handled, so a failed silent sign-in leaves the old token in place. A
            // listener bound to the activity is removed when that activity stops.
            googleClient(activity).silentSignIn().addOnSuccessListener(activity,
                    account -> AppSettings.saveGoogleIdToken(activity, account.getIdToken()));
        }
    }

    public static void reset(Activity activity) {
        if (hasGoogleToken(activity)) {
            // Only the Google session ends here; this method does not clear the stored token.
            googleClient(activity).signOut();
        }
    }

    private static boolean hasGoogleToken(Context context) {
        String token = AppSettings.getGoogleIdToken(context);
        // Both null and empty count as no Google sign-in.
        return token != null && token.length() > 0;
    }

    private static GoogleSignInClient googleClient(Activity activity) {
        // requestIdToken with server_client_id asks for an ID token issued for that client id,
        // together with the email scope.
        return GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.server_client_id)).requestEmail().build());
    }
}
