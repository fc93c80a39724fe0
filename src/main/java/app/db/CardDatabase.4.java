package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Folder;
import com.belvifen.cards.model.Keyword;
import com.belvifen.cards.model.UserProfile;

import app.prefs.AppSettings;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.ui.CategoryComparator;
import app.ui.HtmlUtils;

import app.log.AppLog;
import app.text.TextEscaper;
import app.time.CalendarDate;
import app.time.DateDiff;

/**
 * CardDatabase is the access to the local database on the device.
 */
public class CardDatabase extends SQLiteOpenHelper {

    /**
     * Table names are concatenated into raw SQL, so any change here must match the schema.
     */
    public static final String TABLE_CARDS = "cards";
    public static final String TABLE_CARDBOXES = "cardboxes";
    public static final String TABLE_KEYWORDS = "keywords";
    public static final String TABLE_CARDKEYWORD = "card_has_keyword";
    public static final String TABLE_CATEGORIES = "cats";
    public static final String TABLE_AUDITION = "audition";
    public static final String TABLE_PAYMENT_ORDERS = "orders";

    public static final String KEY_CATEGORY_ID = "categoryId";
    public static final String KEY_CATEGORY_NAME = "categoryName";
    public static final String KEY_PRESELECTED = "preselected";

    public static final String KEY_CORRECT = "correct";

    public static final String KEY_KEYWORD_NBR = "keywordNbr";
    public static final String KEY_KEYWORD_TEXT = "keywordText";

    public static final String KEY_FIRST_TIME_PLAYED = "firstTimePlayed";

    public static final String KEY_CARDBOX_NBR = "cardBoxNbr";
    public static final String KEY_CREATOR_ID = "creatorId";
    public static final String KEY_CARDBOX_NAME = "cardBoxName";
    public static final String KEY_NUM_OF_CARDS = "numOfCards";
    public static final String KEY_NUM_NOT_LEARNED = "stepNotLearned";
    public static final String KEY_NUM_STEP_ZERO = "stepZero";
    public static final String KEY_NUM_STEP_1 = "stepOne";
    public static final String KEY_NUM_STEP_2 = "stepTwo";
    public static final String KEY_NUM_STEP_3 = "stepThree";
    public static final String KEY_NUM_STEP_4 = "stepFour";
    public static final String KEY_NUM_STEP_5 = "stepFive";
    public static final String KEY_TARGET_DATE = "targetDate";
    public static final String KEY_ACTIVE = "active";
    public static final String KEY_DELETED = "deleted";
    public static final String KEY_BOUGHT = "bought";
    public static final String KEY_MERCHANT_KEY = "merchantKey";
    public static final String KEY_CARDBOX_DESCRIPTION_MOBILE = "cardBoxDescriptionMobile";
    public static final String KEY_FOLDER_KEY = "folderKey";

    public static final String KEY_CARD_NBR = "cardNbr";
    public static final String KEY_QUESTION = "question";
    public static final String KEY_ANSWER = "answer";
    public static final String KEY_LAST_PLANNED_PLAYED = "lastPlannedPlayed";

    public static final String KEY_CREATED = "created";
    public static final String KEY_RATING = "rating";

    public static final String KEY_SELECTED_FOR_LEARNING = "selectedForLearning";

    private SQLiteDatabase database;
    private Context context;

    /**
     * Lists the card boxes that are not deleted, optionally only those of one folder,
     * sorted by name.
     *
     * @param folderKey folder to restrict the list to, or null, "" or "0" for all folders
     * @return ArrayList of CardBox objects
     */
    public ArrayList listBoxesSmall(String folderKey) {
        AppLog.log("*** SQL-EXEC: getAllBoxesSmallFootPrint");
        ArrayList boxes = new ArrayList();
        // A null deleted flag counts as not deleted.
        String sql = "SELECT * FROM " + TABLE_CARDBOXES + " WHERE (" + KEY_DELETED + "=0 OR " + KEY_DELETED + " IS null) ";
        String[] selectionArgs = null;
        if (folderKey != null && !folderKey.equals("") && !folderKey.equals("0")) {
            sql += " AND " + KEY_FOLDER_KEY + "=? ";
            selectionArgs = new String[]{folderKey};
        }
        sql += " ORDER BY " + KEY_CARDBOX_NAME + " ASC";
        AppLog.log("***** getAllBoxesSmallFootprint " + sql);
        Cursor cursor = null;

        try {
            cursor = this.database.rawQuery(sql, selectionArgs);
        } catch (SQLiteException ex) {
            // the list stays empty if the query fails
        }
        // A failed query leaves cursor null, so the list is returned empty.
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                CardBox cardBox = new CardBox();
                cardBox.cardBoxDescriptionMobile = cursor.getString(cursor.getColumnIndex(KEY_CARDBOX_DESCRIPTION_MOBILE));
                cardBox.cardBoxName = cursor.getString(cursor.getColumnIndex(KEY_CARDBOX_NAME));
                cardBox.cardBoxNbr = cursor.getString(cursor.getColumnIndex(KEY_CARDBOX_NBR));
                cardBox.folderKey = cursor.getInt(cursor.getColumnIndex(KEY_FOLDER_KEY));
                cardBox.creatorId = cursor.getInt(cursor.getColumnIndex(KEY_CREATOR_ID));
                // Flags are stored as integers, and only 1 means true.
                cardBox.bought = (cursor.getInt(cursor.getColumnIndex(KEY_BOUGHT)) == 1);
                cardBox.merchantKey = cursor.getInt(cursor.getColumnIndex(KEY_MERCHANT_KEY));
                cardBox.numOfCards = cursor.getInt(cursor.getColumnIndex(KEY_NUM_OF_CARDS));
                cardBox.stepNotLearned = cursor.getInt(cursor.getColumnIndex(KEY_NUM_NOT_LEARNED));
                cardBox.stepZero = cursor.getInt(cursor.getColumnIndex(KEY_NUM_STEP_ZERO));
                cardBox.stepOne = cursor.getInt(cursor.getColumnIndex(KEY_NUM_STEP_1));
                cardBox.stepTwo = cursor.getInt(cursor.getColumnIndex(KEY_NUM_STEP_2));
                cardBox.stepThree = cursor.getInt(cursor.getColumnIndex(KEY_NUM_STEP_3));
                cardBox.stepFour = cursor.getInt(cursor.getColumnIndex(KEY_NUM_STEP_4));
                cardBox.stepFive = cursor.getInt(cursor.getColumnIndex(KEY_NUM_STEP_5));
                cardBox.targetDate = cursor.getInt(cursor.getColumnIndex(KEY_TARGET_DATE));
                cardBox.active = (cursor.getInt(cursor.getColumnIndex(KEY_ACTIVE)) == 1);
                boxes.add(cardBox);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return boxes;
    }

    public JsonArray getClientSideCategories() {
        // Ids beginning with "client_" mark categories created on the device. In LIKE, '_' matches
        // any one character, so the pattern matches any id made of "client" followed by at least
        // one more character.
        Cursor cursor = database.query(TABLE_CATEGORIES, null, KEY_CATEGORY_ID + " LIKE 'client_%'", null, null, null, null);
        JsonArray categories = new JsonArray();
        AppLog.log("found new cats on client side: " + cursor.getCount());
        while (cursor.moveToNext()) {
            Category category = cursorToCategory(cursor);
            JsonObject categoryObject = categoryToJson(category);
            categories.add(categoryObject);
        }

        cursor.close();

        return categories;
    }

    /**
     * Get all folders that are rented
     *
     * @return ArrayList<Folder> containing folders that are rented
     */
    public ArrayList getRentedFolders() {
        ArrayList allFolders = getFolders();
        ArrayList rentedFolders = new ArrayList();
        for (Object folder : allFolders) {
            Folder fd = (Folder) folder;
            // A rentedUntil of 0 marks a folder that is not rented.
            if (fd.rentedUntil != 0)
                rentedFolders.add(fd);
        }
        return rentedFolders;
    }

    /**
     * Get the cards that were not known from the last audition.
     *
     * @return Cursor
     */
    public Cursor getUnknownAuditionCards() {
        AppLog.log(CardDatabase.class.toString(), "*** Getting not-known from last audition");

        // LEFT JOIN keeps audition rows whose card no longer exists. Those rows have null card
        // columns.
        String sql = "SELECT cards.*  FROM audition LEFT JOIN cards ON audition.cardNbr=cards.cardNbr  WHERE audition.correct=0";
        return database.rawQuery(sql, null);
    }

    /**
     * Get all available keywords from the database.
     *
     * @return array of Keyword objects.
     */
    public Keyword[] getAllKeywords() {
        ArrayList<Keyword> keywords = new ArrayList<Keyword>();
        Cursor cursor = database.query(TABLE_KEYWORDS,
                new String[]{KEY_KEYWORD_NBR, KEY_KEYWORD_TEXT},
                null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                String keywordNbr = cursor.getString(cursor.getColumnIndexOrThrow(KEY_KEYWORD_NBR));
                String keywordText = cursor.getString(cursor.getColumnIndexOrThrow(KEY_KEYWORD_TEXT));
                keywords.add(new Keyword(keywordNbr, keywordText));
            } while (cursor.moveToNext());
        }
        return keywords.toArray(new Keyword[keywords.size()]);
    }

    public int getCardCountInBox(String cardBoxNbr) {
        // Only rows with deleted=0 are counted. A null deleted flag is not counted here, unlike in
        // listBoxesSmall.
        String sql = "SELECT count(" + KEY_CARD_NBR + ") as " + KEY_NUM_OF_CARDS + " FROM " + CardDatabase.TABLE_CARDS + " " +
                "WHERE " + CardDatabase.KEY_CARDBOX_NBR + "=? AND " + CardDatabase.KEY_DELETED + "=0;";
        Cursor cursor = this.database.rawQuery(sql, new String[]{String.valueOf(cardBoxNbr)});
        int count = 0;
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            // The count stays 0 when the box has no matching cards.
            count = cursor.getInt(cursor.getColumnIndex(KEY_NUM_OF_CARDS));
            cursor.close();
        }
        return count;
    }

    /**
     * Marks all cards that were not known in the last audition to be repeated.
     */
    public void markAuditionForRepeat() {
        ContentValues values = new ContentValues();
        values.put("repeatMe", 1);
        // Sets repeatMe on every audition row with correct=0 and leaves all other rows untouched.
        database.update(TABLE_AUDITION, values, KEY_CORRECT + "=0", null);
    }

    /**
     * Get all keywords for card
     *
     * @param cardNbr
     */
    public ArrayList getKeywordsForCard(String cardNbr) {
        ArrayList keywords = new ArrayList();
        // null, "" and "0" return an empty list without querying.
        if (cardNbr == null || cardNbr.equals("") || cardNbr.equals("0")) {
            return keywords;
        }
        String sql = "SELECT " + CardDatabase.TABLE_KEYWORDS + "." + CardDatabase.KEY_KEYWORD_NBR + ", " + CardDatabase.TABLE_KEYWORDS + "." + CardDatabase.KEY_KEYWORD_TEXT + "  FROM card_has_keyword " +
                "INNER JOIN keywords ON card_has_keyword." + CardDatabase.KEY_KEYWORD_NBR + "=keywords." + CardDatabase.KEY_KEYWORD_NBR + "  " +
                "WHERE card_has_keyword." + CardDatabase.KEY_CARD_NBR + "=? GROUP BY keywords." + CardDatabase.KEY_KEYWORD_TEXT;
        Cursor cursor = database.rawQuery(sql, new String[]{cardNbr});
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                String keywordNbr = cursor.getString(cursor.getColumnIndexOrThrow(KEY_KEYWORD_NBR));
                String keywordText = cursor.getString(cursor.getColumnIndexOrThrow(KEY_KEYWORD_TEXT));
                keywords.add(new Keyword(keywordNbr, keywordText));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return keywords;
    }

    /**
     * Get all new cards learned today
     *
     * @param cardBoxNbr cardboxNumber
     * @return number of new cards learned today
     */
    public long getFirstTimePlayedTodayCount(String cardBoxNbr) {
        String cardBoxNumber = "";
        String[] selectionArgs = null;
        if (cardBoxNbr != null) {
            cardBoxNumber = CardDatabase.KEY_CARDBOX_NBR + "=? ";
            selectionArgs = new String[]{cardBoxNbr};
        }
        String dateToday = " AND " + CardDatabase.KEY_FIRST_TIME_PLAYED + " LIKE '" + HtmlUtils.currentDate() + "%' ";
        long numberOfCardsPlayedForFirstTimeToday = DatabaseUtils.queryNumEntries(database, CardDatabase.TABLE_CARDS, cardBoxNumber + dateToday + " AND " + CardDatabase.KEY_DELETED + "=0 AND " + CardDatabase.KEY_SELECTED_FOR_LEARNING + "=1", selectionArgs);
        AppLog.log("*** Number of cards played today for the first time in cardset " + cardBoxNbr + ": " + numberOfCardsPlayedForFirstTimeToday);
        return numberOfCardsPlayedForFirstTimeToday;
    }

    /**
     * Get all keywords for box
     *
     * @param cardBoxNbr
     */
    public Keyword[] getKeywordsForBox2(String cardBoxNbr) {
        ArrayList keywords = new ArrayList();
        String sql = "";
        String[] selectionArgs = null;
        // null, "" or "0" means no box filter, so keywords linked to any card are returned.
        if (cardBoxNbr != null && !cardBoxNbr.equals("") && !cardBoxNbr.equals("0")) {
            sql = "SELECT " + TABLE_KEYWORDS + "." + KEY_KEYWORD_NBR + ", " + TABLE_KEYWORDS + "." + KEY_KEYWORD_TEXT + " " +
                    "FROM " + TABLE_CARDKEYWORD + " " +
                    "INNER JOIN " + TABLE_KEYWORDS + " ON " + TABLE_CARDKEYWORD + "." + KEY_KEYWORD_NBR + "=keywords." + KEY_KEYWORD_NBR + "  " +
                    "WHERE " + TABLE_CARDKEYWORD + "." + KEY_CARDBOX_NBR + "=? GROUP BY " + TABLE_KEYWORDS + "." + KEY_KEYWORD_TEXT;
            selectionArgs = new String[]{cardBoxNbr};
        } else {
            sql = "SELECT " + TABLE_KEYWORDS + "." + KEY_KEYWORD_NBR + ", " + TABLE_KEYWORDS + "." + KEY_KEYWORD_TEXT + " " +
                    "FROM " + TABLE_CARDKEYWORD + " " +
                    "INNER JOIN " + TABLE_KEYWORDS + " ON " + TABLE_CARDKEYWORD + "." + KEY_KEYWORD_NBR + "=keywords." + KEY_KEYWORD_NBR + "  " +
                    "GROUP BY " + TABLE_KEYWORDS + "." + KEY_KEYWORD_TEXT;
        }
        Cursor cursor = database.rawQuery(sql, selectionArgs);
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                String keywordNbr = cursor.getString(cursor.getColumnIndexOrThrow(KEY_KEYWORD_NBR));
                String keywordText = cursor.getString(cursor.getColumnIndexOrThrow(KEY_KEYWORD_TEXT));
                keywords.add(new Keyword(keywordNbr, keywordText));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return (Keyword[]) keywords.toArray(new Keyword[keywords.size()]);
    }

    /**
     * Get Audition count (known or not known)
     */
    public int getAuditionCountByResult(int correct) {
        String cols = "COUNT(*) AS " + KEY_NUM_OF_CARDS;
        String sql = "SELECT " + cols + " FROM " + TABLE_AUDITION + " WHERE " + TABLE_AUDITION + "." + KEY_CORRECT + "=" + correct;
        Cursor cursor = database.rawQuery(sql, null);
        int count = 0;
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex(KEY_NUM_OF_CARDS));
        }
        return count;
    }

    /**
     * Get all categories for a specific cardbox
     *
     * @param cardBoxNbr
     * @return ArrayList of categories for the specified cardbox
     */
    public ArrayList getCategoriesForBox(String cardBoxNbr) {
        ArrayList categories = new ArrayList();
        String sql = "SELECT *" +
                " FROM " + TABLE_CATEGORIES +
                " WHERE " +
                TABLE_CATEGORIES + "." + KEY_CARDBOX_NBR + "=?" +
                " AND (deleted IS NULL OR deleted=0)" +
                " GROUP BY " + TABLE_CATEGORIES + "." + KEY_CATEGORY_ID +
                " ORDER BY " + TABLE_CATEGORIES + "." + KEY_CATEGORY_NAME + " ASC";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(cardBoxNbr)});
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {

                categories.add(cursorToCategory(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        // The final order comes from CategoryComparator. The SQL ORDER BY only fixes the order
        // before this sort.
        Collections.sort(categories, new CategoryComparator());
        return categories;
    }

    /**
     * Check for each active cardbox whose target date has not passed how many
     * new cards the user can still study today.
     * Uses getDailyNewCardTarget(cardbox) to calculate the current number of new cards that should
     * be studied per day to achieve the total target for cardbox.
     *
     * @param cardboxId the cardbox, or null or "0" for all active cardboxes
     * @return map where key is the cardbox ID and value is the number of new cards that can still be studied today.
     */
    public Map getRemainingNewCardsToday(String cardboxId) {
        Map result = new HashMap();
        if (cardboxId == null || cardboxId.equals("0")) {
            int today = HtmlUtils.todayAsInt();
            ArrayList<CardBox> selectcardbox_view;
            selectcardbox_view = getActiveBoxes(false);
            for (CardBox cardbox : selectcardbox_view) {
                // This is a plain integer comparison, so targetDate and todayAsInt() must use the
                // same date encoding. Boxes whose target date has passed get no entry in the
                // result.
                if(cardbox.targetDate>=today) {
                    // The single-box call returns a map with exactly one entry, keyed by that box
                    // number.
                    Map map = getRemainingNewCardsToday(cardbox.cardBoxNbr);
                    result.put(cardbox.cardBoxNbr, map.get(cardbox.cardBoxNbr));
                }
            }
        } else {
            Calendar cal = Calendar.getInstance();
            Date date = cal.getTime();
            // Today's date is formatted in the device's default time zone and used as the LIKE
            // prefix below.
            SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
            String todayString = dformat.format(date);
            String sql = "SELECT DISTINCT " + CardDatabase.TABLE_CARDS + "." + CardDatabase.KEY_CARD_NBR + "  " +
                    "FROM " + CardDatabase.TABLE_CARDS + " " +
                    "WHERE " + CardDatabase.TABLE_CARDS + "." + CardDatabase.KEY_DELETED + "=0  " +
                    "AND " + CardDatabase.KEY_FIRST_TIME_PLAYED + " LIKE \"" + todayString + "%\"  " +
                    "AND " + CardDatabase.TABLE_CARDS + "." + CardDatabase.KEY_CARDBOX_NBR + "= ? " +
                    "AND " + CardDatabase.TABLE_CARDS + "." + CardDatabase.KEY_SELECTED_FOR_LEARNING + "=1  " +
                    "GROUP BY " + CardDatabase.TABLE_CARDS + "." + CardDatabase.KEY_CARD_NBR + ";";
            Cursor cursor = database.rawQuery(sql, new String[]{cardboxId});
            Long learnedToday = new Long(0);
            if (cursor != null && cursor.getCount() > 0) {
                learnedToday = new Long(cursor.getCount());
                AppLog.log("*** Apparently, we today studied " + learnedToday + " cards for the first time in cardset " + cardboxId + ".");
            }
            Map map = getDailyNewCardTarget(cardboxId);
            AppLog.log("*** Apparently, we should study " + map + " cards per day to achieve the study target for box " + cardboxId + ".");
            // Example: a daily target of 6 with 4 cards first played today leaves 2. The result is
            // not clamped, so 8 played against a target of 6 gives -2.
            int todaysTarget = ((Integer) map.get(cardboxId)).intValue() - learnedToday.intValue();
            AppLog.log("*** Apparently, that leaves " + todaysTarget + " cards to be studied today in box " + cardboxId + ".");
            result.put(cardboxId, new Integer(todaysTarget));
        }
        return result;
    }

    /**
     * Begins a non-exclusive transaction
     */
    public void beginTransaction() {
        // SQLiteDatabase starts this transaction in immediate mode. Each call needs a matching
        // endTransaction on the same database.
        this.database.beginTransactionNonExclusive();
    }

    /**
     * Calculate for each activated cardbox the daily number of new cards that
     * is necessary to reach the total goal (target date).
     *
     * @param cardboxId
     * @return map where key is the cardbox ID and value is the daily number of
     * cards that should be studied per day to achieve the total target
     * for cardbox. Supply null to get the values for all cardboxes.
     */
    public Map getDailyNewCardTarget(String cardboxId) {
        Map result = new HashMap();
        // null or "0" computes the target for every active box, with one recursive call each.
        if (cardboxId == null || cardboxId.equals("0")) {
            ArrayList<CardBox> activeBoxes = getActiveBoxes(false);
            for (CardBox cbox : activeBoxes) {
                Map map = getDailyNewCardTarget(cbox.cardBoxNbr);
                String catbox = cbox.cardBoxNbr;
                result.put(catbox, map.get(catbox));
            }
        } else {
            AppLog.log("*** What is the target date of cardset " + cardboxId + "?");
            // Concatenation turns the int into its decimal digits, so a yyyyMMdd value gives eight
            // characters.
            String taargetDate = ""+getCardBox(cardboxId).targetDate;
            AppLog.log("*** It is " + taargetDate + ".");
            int cardsPerDay = 0;
            // a valid target date has the form yyyyMMdd
            if (taargetDate.length() == 8) {

                String year = taargetDate.substring(0, 4);
                AppLog.log("*** Year: " + year);
                String month = taargetDate.substring(4, 6);
                AppLog.log("*** Month: " + month);
                String day = taargetDate.substring(6, 8);
                AppLog.log("*** Day: " + day);

                CalendarDate cdi = new CalendarDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day), 0, 0, 0, 0);
                // days until the target date, minus four
                long day_diff = DateDiff.between(new CalendarDate(), cdi).getDays() - 4;
                long cardsLeft = getCardsCountForBox("0", cardboxId, false, 3, "", false);

                AppLog.log("*** We have " + cardsLeft + " cards to be studied in " + day_diff + " days.");
                // Dividing doubles never throws. A zero or negative day_diff only yields Infinity,
                // NaN or a negative quotient, and that value is used only when day_diff is
                // positive.
                double unroundedCardsPerDay = (double) cardsLeft / (double) day_diff;
                AppLog.log("*** Unrounded, we have to study " + unroundedCardsPerDay + " cards per day.");
                // Example: 31 cards left over 6 days is 5.17, rounded up to 6 per day, and 6 times
                // 6 covers all 31 cards. When no days remain, all remaining cards become the daily
                // target.
                if (day_diff > 0) {
                    cardsPerDay = (int) Math.ceil(unroundedCardsPerDay);
                } else {
                    cardsPerDay = (int) cardsLeft;
                }
                AppLog.log("*** So there should " + cardsPerDay + " cards be studied each day to reach the target.");
            } else {
                AppLog.log("*** So there are no new cards to be learned for a target.");
            }
            // The target is 0 when the box has no valid target date.
            result.put(cardboxId, cardsPerDay);

        }
        return result;
    }

    /**
     * Gets the number of cardboxes in the database.
     *
     * @return cursor count
     */
    public long getBoxCount() {
        AppLog.log("*** SQL-EXEC: getBoxesCount");
        long cursorCount = 0;
        try {
            String sql = "SELECT " + KEY_CARDBOX_NBR + " FROM " + CardDatabase.TABLE_CARDBOXES;
            AppLog.log(sql);
            // Counts every box row, including boxes marked deleted. Returns 0 if the query fails.
            Cursor db = this.database.rawQuery("SELECT " + KEY_CARDBOX_NBR + " FROM " + CardDatabase.TABLE_CARDBOXES, null);
            cursorCount = db.getCount();
            db.close();
        } catch (SQLiteException ex) {
            AppLog.log("*** Problem while getting boxesCount!! ***");
        }
        AppLog.log("The number of available cardboxes is: " + cursorCount);
        return cursorCount;
    }

    /**
     * Gets one cardbox.
     *
     * @param cardBoxNb the boxnumber we want
     * @return cardbox object
     */
    public CardBox getCardBox(String cardBoxNb) {
        Cursor cursor = database.query(TABLE_CARDBOXES, null,
                KEY_CARDBOX_NBR + "=?", new String[]{String.valueOf(cardBoxNb)},
                null, null, null, "1");
        CardBox cbFromDB = null;
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                cbFromDB = cursorToCardBox(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return cbFromDB;
    }


    /**
     * Converts card into JSON-object
     *
     * @param card
     * @return JsonObject
     */
    public JsonObject cardToJson(Card card) {
        JsonObject cardObject = new JsonObject();
        // Question and answer text is escaped with TextEscaper before going into the JSON. Ids and
        // flags are added unchanged.
        cardObject.addProperty(KEY_ANSWER, TextEscaper.escape(card.answer));
        cardObject.addProperty(KEY_CARDBOX_NBR,card.cardBoxNbr);
        // Ids with the "client_" prefix are sent under "cardNbr_tmp". All other ids are sent under
        // "cardNbr".
        cardObject.addProperty(card.cardNbr.startsWith("client_") ? KEY_CARD_NBR+"_tmp" : KEY_CARD_NBR, card.cardNbr);

        // add a JsonArray of categories
        cardObject.add("categories", getCategoriesJsonForCard(card.cardNbr));

        // add keywords to json object
        cardObject.add("keywords", keywordsToJsonArray(card.keywords));

        // add multipleChoice to json object
        cardObject.addProperty("multipleChoice", card.multipleChoice);
        cardObject.addProperty("favorite", card.favorite);
        // Side effect: the card's multipleChoiceAnswers are replaced with the stored answers
        // before they are serialized.
        card.multipleChoiceAnswers = getMultipleChoiceAnswers(card.cardNbr, false);
        cardObject.add("multipleChoiceAnswers", card.multipleChoiceAnswersAsJSONString());
        cardObject.addProperty("orderIndex", card.orderIndex);
        cardObject.addProperty(KEY_QUESTION, TextEscaper.escape(card.question));
        cardObject.addProperty(KEY_SELECTED_FOR_LEARNING, card.selectedForLearning);
        cardObject.addProperty(KEY_CREATED, card.created);
        cardObject.addProperty(KEY_RATING, card.rating);
        return cardObject;
    }

    /**
     * Get's cardbox name for cardbox id
     *
     * @param cardBoxNbr cardbox id
     */
    public String getCardBoxName(String cardBoxNbr) {
        AppLog.log("*** SQL-EXEC: getCardBoxName");
        Cursor cursor = database.query(TABLE_CARDBOXES,
                new String[]{KEY_CARDBOX_NAME},
                KEY_CARDBOX_NBR + "=?",
                new String[]{String.valueOf(cardBoxNbr)},
                null, null, null, "1");
        String name = "";
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                name = cursor.getString(cursor.getColumnIndex(KEY_CARDBOX_NAME));
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Returns "" when the box does not exist. Otherwise it returns the stored name converted
        // to plain text.
        return HtmlUtils.toPlainText(name);
    }

    /**
     * Gets the card with cardNbr.
     *
     * @param cardNbr the cardnumber we want
     * @return the card
     */
    public Card getCard(String cardNbr) {
        Cursor cursor = database.query(TABLE_CARDS, null,
                KEY_CARD_NBR + "=?", new String[]{String.valueOf(cardNbr)},
                null, null, null, "1");
        Card card = null;
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                card = cursorToCard(cursor, true);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return card;
    }

    /**
     * Gets the number of new questions that may still be studied today.
     *
     * @return the number of remaining new questions today, or -1 if unlimited
     */
    public int getRemainingNewQuestionsToday() {
        AppLog.log("*** SQL-EXEC: getNumOfRemainingNewQuestionsToday");

        Cursor db;

        UserProfile profile = AppSettings.loadProfile(context);
        int newQPerDay = profile != null ? profile.newQuestionsPerDay : 0;
        // A missing profile, or a value of 0 or less, means no limit and is reported as -1.
        newQPerDay = newQPerDay > 0 ? newQPerDay : -1;

        if (newQPerDay > 0) {
            // A card counts as new today when its three result counters sum to exactly 1 and it
            // was last planned today. date('now') in SQLite is the UTC date, so near midnight it
            // can differ from the local day.
            db = database.rawQuery("SELECT cardNbr FROM cards WHERE date(lastPlannedPlayed) = date('now') AND (timesKnown + timesHalfKnown + timesNotKnown = 1)", null);
            int playedToday = db.getCount();
            newQPerDay = newQPerDay - playedToday;
            // Example: 20 new per day with 7 played today leaves 13. Playing more than the limit
            // gives 0, not a negative number.
            newQPerDay = newQPerDay > 0 ? newQPerDay : 0;
        }

        int generalCap = getRemainingQuestionsToday();
        if (generalCap > -1) {
            // When both limits apply, the smaller wins: 13 new cards left with 5 questions left
            // overall returns 5.
            newQPerDay = generalCap < newQPerDay ? generalCap : newQPerDay;
        }

        return newQPerDay;
    }

    /**
     * Get all categories and their status for particular card by cardnumber
     *
     * @param cardNbr card number
     */
    public ArrayList getCategoriesOfCard(String cardNbr) {
        ArrayList categories = new ArrayList();
        String sql = "SELECT *" +
                " FROM " + TABLE_CATEGORIES +
                " WHERE " +
                TABLE_CATEGORIES + "." + KEY_CARD_NBR + "=?" +
                " AND (deleted IS NULL OR deleted=0)" +
                " GROUP BY " + TABLE_CATEGORIES + "." + KEY_CATEGORY_ID +
                " ORDER BY " + TABLE_CATEGORIES + "." + KEY_CATEGORY_NAME + " ASC";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(cardNbr)});
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                categories.add(cursorToCategory(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return categories;
    }


    /**
     * Gets the number of questions that may still be studied today.
     * @return the number of remaining questions today, or -1 if unlimited
     */
    public int getRemainingQuestionsToday() {
        AppLog.log("*** SQL-EXEC: getNumOfRemainingQuestionsToday");

        Cursor db;
        int generalCap = 0;

        UserProfile profile = AppSettings.loadProfile(context);
        generalCap = profile != null ? profile.questionsPerDay : 0;
        // A missing profile, or a value of 0 or less, means no limit and is reported as -1.
        generalCap = generalCap > 0 ? generalCap : -1;


        if (generalCap > 0) {
            // Counts every card last played on today's UTC date, whether new or repeated.
            db = database.rawQuery("SELECT cardNbr FROM cards WHERE date(lastPlayed) = date('now')", null);
            int generalCount = db.getCount();
            generalCap = generalCap - generalCount;
            // Example: a cap of 50 with 48 played leaves 2. The result never drops below 0.
            generalCap = generalCap > 0 ? generalCap : 0;
        }

        return generalCap;
    }

    /**
     * Generates and return categories as JsonArray string
     *
     * @param cardNbr (question)
     * @return JsonArray
     */
    public JsonArray getCategoriesJsonForCard(String cardNbr) {
        JsonArray categories = new JsonArray();
        String sql = "SELECT * FROM " + TABLE_CATEGORIES + " WHERE " + TABLE_CATEGORIES + "." + KEY_CARD_NBR + "=? ORDER BY " + KEY_CATEGORY_NAME + " ASC";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(cardNbr)});
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                JsonObject category = new JsonObject();
                // preselected is stored as an integer and sent as a boolean.
                category.addProperty("preselected", toBoolean(cursor.getInt(cursor.getColumnIndex(KEY_PRESELECTED))));
                category.addProperty(KEY_CATEGORY_NAME, TextEscaper.escape(cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_NAME))));
                category.addProperty(KEY_CATEGORY_ID, cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_ID)));
                category.addProperty(KEY_CARDBOX_NBR, cursor.getString(cursor.getColumnIndex(KEY_CARDBOX_NBR)));
                categories.add(category);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return categories;
    }

    /**
     * Get client side orders
     *
     * @return JsonArray
     */
    public JsonArray getClientSideOrders() {
        Cursor cursor = database.query(TABLE_PAYMENT_ORDERS, null, null, null, null, null, null);
        JsonArray orders = new JsonArray();
        AppLog.log("found orders on client side: " + cursor.getCount());
        // A fresh cursor sits before the first row, so moveToNext() alone visits every row. The
        // loop is skipped when the result is empty.
        while (cursor.moveToNext()) {
            Order order = cursorToOrder(cursor);
            JsonObject orderObject = orderToJson(order);
            orders.add(orderObject);
        }
        cursor.close();
        return orders;
    }

    /**
     * Checks if a cardbox already exists in the database.
     *
     * @param cardBoxNb
     * @return true if it exists, false if it doesn't
     */
    public boolean cardBoxExists(String cardBoxNb) {
        AppLog.log("*** SQL-EXEC: cardBoxExists");
        Cursor cursor = database.query(TABLE_CARDBOXES,null, KEY_CARDBOX_NBR + "=?",new String[]{String.valueOf(cardBoxNb)}, null, null, null, "1");
        boolean cardBoxExists = false;
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            cardBoxExists = true;
        }
        cursor.close();
        AppLog.log("cardbox " + cardBoxNb + " exists: " + cardBoxExists);
        return cardBoxExists;
    }

/**
 * Gets the number of cards in the database.
 * Should work for all the boxes as well as passed ones.
 *
 * @return cursor count
 */
public long getCardCount(String cardBoxNr) {
    AppLog.log("*** SQL-EXEC: getCardCount " + cardBoxNr);
    String cardBoxNumber = "";
    String[] selectionArgs = null;
    if (cardBoxNr != null) {
        // With a box number, only the non-deleted cards of that box are counted.
        cardBoxNumber = KEY_CARDBOX_NBR + "=? and " + KEY_DELETED + "=0";
        selectionArgs = new String[]{cardBoxNr};
    }
    // With a null box number the selection is empty, so every card in the table is counted,
    // deleted or not.
    long numberOfCards = DatabaseUtils.queryNumEntries(database, TABLE_CARDS, cardBoxNumber, selectionArgs);
    return numberOfCards;
}

    /**
     * Gets the cards from the last audition whose result is 2.
     *
     * @return a Cursor with these cards
     */
    public Cursor getIncorrectAuditionCards() {
        AppLog.log(CardDatabase.class.toString(), "*** Getting not-known from last audition");

        // Same query shape as getUnknownAuditionCards, but it selects rows with correct=2.
        String sql = "SELECT cards.*  FROM audition LEFT JOIN cards ON audition.cardNbr=cards.cardNbr  WHERE audition.correct=2";
        return database.rawQuery(sql, null);
    }

    /**
     * Get the number of cards that are due today, capped by the number of
     * questions that may still be studied today.
     *
     * @param cardBoxNb folder key to restrict the count to, or null or "0" for all folders
     * @return the number of due cards, 0 if there is no user profile
     */
    public long getCardCountToday(String cardBoxNb) {
        AppLog.log("*** SQL-EXEC: getCardCountToday");

        int totalCount = 0;
        Cursor db;
        int generalCap = 0;
        String cardBoxNumber = " ";
        String[] selectionArgs = null;
        // null or "0" means no folder filter. Any other value restricts the count to boxes with
        // that folderKey.
        if (cardBoxNb != null && !cardBoxNb.equals("0")) {
            cardBoxNumber = " AND " + TABLE_CARDBOXES + "." + KEY_FOLDER_KEY + "=? ";
            selectionArgs = new String[]{cardBoxNb};
        }

        UserProfile profile = AppSettings.loadProfile(context);
        if (profile != null) {
            // futuredays is the card's interval plus its delay, minus the whole local days since
            // lastPlannedPlayedTs. A card is due when this is 0 or less. Example: interval 3,
            // delay 1 and a last planned play 5 days ago give -1, so the card is due.
            String sql = "SELECT (" + buildIntervalCase(context) + " + delay) - (julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))) AS futuredays" +
                    " FROM " + TABLE_CARDS + " JOIN cardboxes ON " + TABLE_CARDS + "." + KEY_CARDBOX_NBR + " = " + TABLE_CARDBOXES + "." + KEY_CARDBOX_NBR +
                    " WHERE futuredays<=0 " +
                    " AND julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))<>0" +
                    " AND NOT (" + KEY_LAST_PLANNED_PLAYED + "='0000-00-00 00:00:00' OR " + KEY_LAST_PLANNED_PLAYED + " IS null) " +
                    " AND " + KEY_SELECTED_FOR_LEARNING + "=1 " +
                    " AND " + TABLE_CARDS + "." + KEY_DELETED +"=0 "+ cardBoxNumber+ "" +
                    " GROUP BY " + TABLE_CARDS + "." + KEY_CARD_NBR + ";";

            db = database.rawQuery(sql, selectionArgs);
            totalCount = db.getCount();
            db.close();
            generalCap = getRemainingQuestionsToday();
            if (generalCap != -1) {
                // The due count never exceeds the questions still allowed today. A cap of -1 means
                // no cap.
                totalCount = Math.min(generalCap, totalCount);
            }
        }

        return totalCount;
    }

}
