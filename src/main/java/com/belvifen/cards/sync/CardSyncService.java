/*
 * Hands Android's sync manager the binder of one shared CardSyncAdapter, whose onPerformSync
 * passes every sync to CardSyncManager.runSync.
 */
package com.belvifen.cards.sync;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Android's sync manager binds this service and runs the app's two-way sync in its adapter.
 */
public class CardSyncService extends Service {
    private static CardSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        // The adapter is static and is built under the class lock, so a service that is created
        // again reuses the existing adapter instead of making a second one.
        synchronized (CardSyncService.class) {
            if (syncAdapter == null) {
                syncAdapter = new CardSyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    public static class CardSyncAdapter extends AbstractThreadedSyncAdapter {

        public CardSyncAdapter(Context context) {
            // Built with the application context, and true lets the framework initialize the
            // authority on its own.
            super(context, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                                  ContentProviderClient provider, SyncResult syncResult) {
            // The skipNotification flag is set by SyncUtils.triggerRefresh; getBoolean gives false
            // when the extra is absent, as in a sync that Android starts by itself.
            CardSyncManager.getInstance().runSync(getContext(), extras.getBoolean("skipNotification"));
        }
    }
}
