/*
 * Serves the sync authority, and only insert does any work: it stores the card through
 * CardDatabase and then tells observers of the cards URI. Query, getType, delete and update return
 * null or 0.
 */
package com.belvifen.cards.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.db.CardDatabase;

/**
 * The provider of the sync authority: cards inserted through it go into the card database.
 */
public class CardsProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri inserted = CardDatabase.getInstance(getContext()).insertCardFromUri(uri, values);
        // Observers of CardsContract.Cards.CONTENT_URI hear of every insert, whatever URI the
        // insert came in on; false keeps the change from being passed on to a network sync.
        getContext().getContentResolver().notifyChange(CardsContract.Cards.CONTENT_URI, null, false);
        return inserted;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
