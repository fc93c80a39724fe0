/*
 * Sets up the application process: resets the card database journal mode, keeps the application
 * context in a static field for getAppContext, starts Firebase and registers the FontAwesome
 * icons; onTerminate closes the database.
 */
package com.belvifen.cards.core;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import app.db.CardDatabase;

import androidx.multidex.MultiDexApplication;

public class BelvifenApplication extends MultiDexApplication {
    private static Context appContext;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        CardDatabase.getInstance(getApplicationContext()).resetJournalMode();

        appContext = getApplicationContext();
        FirebaseApp.initializeApp(this);
        super.onCreate();
        Iconify.with(new FontAwesomeModule());
    }

    @Override
    public void onTerminate() {
        CardDatabase.getInstance(getApplicationContext()).close();
        super.onTerminate();
    }
}
