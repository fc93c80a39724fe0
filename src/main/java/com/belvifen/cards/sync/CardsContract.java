package com.belvifen.cards.sync;

import android.net.Uri;

/**
 * The content authority the sync adapter runs for and the cards URI it announces changes on.
 */
public final class CardsContract {
    public static final String AUTHORITY = "com.alpmann.cards.sync.cards";

    private CardsContract() {
    }

    public static final class Cards {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/cards");

        private Cards() {
        }
    }
}
