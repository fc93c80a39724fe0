/*
 * Posts and removes the single sync progress notification and asks ContentResolver for an
 * immediate sync of the app's account. The notification helpers are static and use the application
 * context. triggerRefresh needs the singleton from getInstance, which keeps only the application
 * context, so no activity is retained.
 */
package util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alpmann.cards.R;
import com.belvifen.cards.core.BelvifenApplication;

import app.prefs.AppSettings;

/**
 * The sync's progress notification and the trigger of the sync adapter.
 */
public class SyncUtils {

    private static final String CHANNEL_ID = "sync";
    private static final int NOTIFICATION_ID = 1;
    private static SyncUtils instance;
    private final Context context;

    private SyncUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SyncUtils getInstance(Context context) {
        if (instance == null) {
            instance = new SyncUtils(context);
        }
        return instance;
    }

    public static void showProgressNotification(String title, int max, int progress, boolean indeterminate) {
        Context context = BelvifenApplication.getAppContext();
        // Channels exist from Android O on. Creating a channel that already exists only updates
        // its name, so this can run on every progress update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(title)
                .setProgress(max, progress, indeterminate)
                .setOnlyAlertOnce(true);
        // Reusing NOTIFICATION_ID replaces the previous progress notification instead of adding
        // another one.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * The merge is done: the progress notification goes away.
     */
    public static void notifyMergeDone(Context context) {
        // Removes that notification by its id, whatever title or progress it showed.
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    /**
     * Asks Android to run the sync adapter of the authority now for the app's sync account.
     */
    public void triggerRefresh(String authority, boolean skipNotification) {
        Bundle extras = new Bundle();
        // MANUAL and EXPEDITED together ask for the sync to run at once, ignoring backoff and the
        // user's automatic-sync setting.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        // Read back by CardSyncAdapter.onPerformSync, where an absent value counts as false.
        extras.putBoolean("skipNotification", skipNotification);
        ContentResolver.requestSync(AppSettings.findSyncAccount(context), authority, extras);
    }
}
