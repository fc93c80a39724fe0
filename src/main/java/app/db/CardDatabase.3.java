package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Keyword;
import com.belvifen.cards.model.MultipleChoice;
import com.belvifen.cards.model.SyncItem;

import app.prefs.AppSettings;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.ui.HtmlUtils;

import app.time.CalendarDate;

import app.log.AppLog;

import app.text.TextEscaper;

import app.reflect.TypeToken;

public class CardDatabase extends SQLiteOpenHelper {
    private Context context;

    private SQLiteDatabase database;

    private static final Type multipleChoiceListType = new TypeToken<ArrayList<MultipleChoice>>(){}.getType();
    private static final Gson gson = new Gson();

    /**
     * Builds a SQL fragment to append to a WHERE clause that joins a table under the alias cats.
     * It returns " " when every category is selected, otherwise a clause starting with " AND (".
     * For example, unselected ids 7 and 9 give " AND (( cats.categoryId != 7 AND  cats.categoryId
     * != 9) OR  cats.categoryId=0 OR cats.categoryId IS NULL )".
     */
    public static String buildCategoryFilter(CardBox cb, Context context) {

        String[] allCategories = cb.getCategoryIdsAsArray();

        Object[] allSelectedCategories = cb.getSelectedCategoriesAsArray();
        Object[] allNonselectedCategories = cb.getNonselectedCategoriesAsArray();

        AppLog.log(CardDatabase.class.getName(), "***** All selected categories: ");

        for(int i=0; i < allSelectedCategories.length; i++) {
            AppLog.log(CardDatabase.class.getName(), allSelectedCategories[i].toString());
        }

        AppLog.log(CardDatabase.class.getName(), "***** All NOT selected categories: ");

        boolean includeDefaultCategory = false;

        for(int i=0; i < allNonselectedCategories.length; i++) {
            AppLog.log(CardDatabase.class.getName(), allNonselectedCategories[i].toString());
            if(allNonselectedCategories[i].toString().equals("0") || allNonselectedCategories[i].toString().equals("")) {
                includeDefaultCategory = true;
            }
        }

        // Only the counts are compared, so any selection of the same size as the full category
        // list counts as "all selected" and adds no filter.
        if(allSelectedCategories.length == allCategories.length) {
            return " ";
        }

        String catStr = "";

        boolean addedToStr = false;

        catStr += " AND (";

        // The unselected ids are grouped in their own parentheses, so the OR terms for the default
        // category below apply to the whole AND chain. The ids are concatenated into the SQL text
        // as they are.
        for (int i=0; i < allNonselectedCategories.length; i++) {

            if(i == 0) {
                catStr += "(";
            }

            if(addedToStr) {
                catStr += " AND ";
            }

            catStr += " cats.categoryId != " + allNonselectedCategories[i];


            if(i == allNonselectedCategories.length-1) {
                catStr += ")";
            }

            addedToStr = true;


        }

        // An unselected "0" or "" means the default category is also excluded, so rows with
        // category 0 or NULL are dropped. Otherwise they are always let through. With no
        // unselected ids, the clause reduces to matching only category 0 or NULL.
        if(includeDefaultCategory) {

            if(addedToStr) {
                catStr += " AND ";
            }

            catStr += " cats.categoryId != 0" + " AND NOT cats.categoryId IS NULL ";
        }
        else {

            if(addedToStr) {
                catStr += " OR ";
            }

            catStr += " cats.categoryId=0" + " OR cats.categoryId IS NULL ";
        }

        catStr += ")";

        AppLog.log(CardDatabase.class.toString(), "### catStr IS: "+catStr);

        return catStr;

    }

    private ArrayList parseMultipleChoiceList(String str)
    {
        return gson.fromJson(str,
                multipleChoiceListType);
    }

    public void addSyncItem(SyncItem syncItem) {

        AppLog.log("*** SQL-EXEC: addSyncItem");

        ContentValues values = new ContentValues();
        values.put("cardNbr", syncItem.cardNbr);
        values.put("known", syncItem.known);
        values.put("dateTimeOfQuery", syncItem.dateTimeOfQuery);

        // The refresh flag is set before the row is inserted.
        AppSettings.setNeedsRefresh(context, true);
        database.insert("syncdata", null, values);
    }

    public int deleteFolder(String folderKey) {
        ContentValues values = new ContentValues();
        return database.delete("folders", "folderKey=?", new String[]{folderKey});
    }

    /**
     * The where string is passed without arguments, so it must be complete SQL text. A null where
     * updates every card.
     */
    public void updateCards(ContentValues values, String where) {
        database.update("cards", values, where, null);
        AppSettings.setNeedsRefresh(context, true);
    }

    public void deleteAllFolders() {
        database.delete("folders", null, null);
    }

    /**
     * Returns null when no keyword matches or when the text matches more than one row.
     */
    public String getKeywordNbrByText(String keywordText) {

        String keywordNbr = null;

        Cursor cursor = database.query("keywords", new String[]{"keywordNbr", "keywordText"}, "keywordText=?", new String[]{String.valueOf(keywordText)}, null, null, null);
        if(cursor.getCount() == 1) {
            cursor.moveToFirst();
            keywordNbr = cursor.getString(cursor.getColumnIndex("keywordNbr"));
        }

        return keywordNbr;

    }

    /**
     * Always sets updated=1 on the values passed in, which changes the caller's ContentValues.
     */
    public int updateCats(ContentValues values, String where, String[] whereArgs) {
        values.put("updated", 1);
        int ret = database.update("cats", values, where, whereArgs);
        AppSettings.setNeedsRefresh(context, true);
        return ret;
    }

    /**
     * Keeps one audition row per cardNbr by inserting or updating it. A stored result resets
     * repeatMe and marks the card as just studied. It returns 1 only when an existing row was
     * updated. It returns 0 both for an insert and when more than one row already matches, in
     * which case nothing is written.
     */
    public int saveAuditionResult(String cardNbr, int correct) {
        ContentValues values = new ContentValues();
        values.put("cardNbr", cardNbr);
        values.put("correct", correct);
        values.put("repeatMe", 0);
        values.put("justStudied", 1);

        Cursor cursor = database.query("audition", new String[]{"cardNbr"}, "cardNbr=?", new String[]{cardNbr}, null, null, null);
        if(cursor.getCount() == 0) {
            database.insert("audition", null, values);
            return 0;
        } else if(cursor.getCount() == 1) {
            AppLog.log( "*** UPDATING card " + cardNbr + " correctness to " + correct);
            database.update("audition", values, "cardNbr=?", new String[]{cardNbr});

            return 1;
        } else {
            return 0;
        }
    }

    public void deleteCardKeywords(String cardNbr) {
        String[] cardNbr2 = new String[1];
        cardNbr2[0] = cardNbr;

        database.delete("card_has_keyword", "cardNbr=?", cardNbr2);
    }

    public int updateFolders(ContentValues values, String where, String[] whereArgs) {
        return database.update("folders", values, where, whereArgs);
    }

    /**
     * Removes the card's answers and clears its multipleChoice flag, so the card no longer counts
     * as multiple choice.
     */
    public void resetMultipleChoice(String cardNbr) {
        database.delete("mchoice", "cardNbr=?", new String[]{cardNbr});

        ContentValues values = new ContentValues();
        values.put("multipleChoice", 0);
        database.update("cards", values, "cardNbr=?", new String[]{cardNbr});
        AppSettings.setNeedsRefresh(context, true);
    }

    public int updateMultipleChoices(ContentValues values, String where, String[] whereArgs) {
        int ret = database.update("mchoice", values, where, whereArgs);
        AppSettings.setNeedsRefresh(context, true);
        return ret;
    }

    /**
     * True if any of the ten pending-sync queries returns at least one item. Every query runs in
     * full, even after one has matched.
     */
    public boolean hasUnsyncedData() {
        boolean hasDataToSync = false;

        JsonArray syncItems = getSyncItemsJson();

        if(syncItems.size() > 0) {
            hasDataToSync = true;
        }

        JsonArray cardBoxesToLoad = getNewClientBoxesJson();

        if(cardBoxesToLoad.size() >0) {
            hasDataToSync = true;
        }

        JsonArray cardBoxesToUpdate = getUpdatedCardBoxes();

        if(cardBoxesToUpdate.size() > 0) {
            hasDataToSync = true;
        }

        JsonArray cardBoxesToDelete = getDeletedCardBoxes();

        if(cardBoxesToDelete.size() > 0) {
            hasDataToSync = true;
        }

        JsonArray cardsToLoad = getNewClientCardsJson();

        if(cardsToLoad.size() > 0) {
            hasDataToSync = true;
        }

        JsonArray cardsToUpdate = getUpdatedCards();
        if(cardsToUpdate.size() > 0) {
            hasDataToSync = true;
        }

        JsonArray cardsToDelete = getDeletedCards();
        if(cardsToDelete.size() > 0) {
            hasDataToSync = true;
        }

        JsonArray categoriesToLoad = getClientSideCategories();
        if(categoriesToLoad.size() > 0) {
            hasDataToSync = true;
        }

        JsonArray categoriesToUpdate = getUpdatedCategories();

        if(categoriesToUpdate.size() > 0) {
            hasDataToSync = true;
        }

        JsonArray categoriesToDelete = getDeletedCategories();

        if(categoriesToDelete.size() > 0) {
            hasDataToSync = true;
        }

        return hasDataToSync;
    }

    public void deleteMultipleChoicesForCard(String cardNbr) {
        database.delete("mchoice", "cardNbr=?", new String[]{cardNbr});
    }

    public void updateCardBoxCardCount(String cardBoxNbr) {
        int cardsInBox = getCardCountInBox(cardBoxNbr);

        ContentValues boxValues = new ContentValues();
        boxValues.put("numOfCards", cardsInBox);

        database.update("cardboxes", boxValues, "cardBoxNbr=?", new String[]{cardBoxNbr});

    }

    public void deletePackageCardBoxes() {
        database.delete("package_has_cardbox", null, null);
    }

    /**
     * Every element must be a Keyword, or the cast throws ClassCastException.
     */
    public JsonArray keywordsToJsonArray(ArrayList keywords) {
        JsonArray jaKeywords = new JsonArray();

        for(int i=0; i < keywords.size(); i++) {
            Keyword keyword = (Keyword) keywords.get(i);

            jaKeywords.add(TextEscaper.escape(keyword.keywordText));
        }

        return jaKeywords;

    }

    /**
     * The card count is refreshed first, then the count for each learning step is stored.
     */
    public void updateCardBoxStatistics(String cardBoxNbr) {
        updateCardBoxCardCount(cardBoxNbr);

        float numOfCardsInStepFive = getKnownInPlannedRowCount(false, 5, cardBoxNbr);
        float numOfCardsInStepFour = getKnownInPlannedRowCount(false, 4, cardBoxNbr);
        float numOfCardsInStepThree = getKnownInPlannedRowCount(false, 3, cardBoxNbr);
        float numOfCardsInStepTwo= getKnownInPlannedRowCount(false, 2, cardBoxNbr);
        float numOfCardsInStepOne = getKnownInPlannedRowCount(false, 1, cardBoxNbr);
        float numOfCardsInStepZero = getKnownInPlannedRowCount(false, 0, cardBoxNbr);
        float numOfNotLearnedCards = getKnownInPlannedRowCount(true, 0, cardBoxNbr);
        ContentValues cardBoxStatsValues = new ContentValues();

        cardBoxStatsValues.put("stepNotLearned", numOfNotLearnedCards);
        cardBoxStatsValues.put("stepZero", numOfCardsInStepZero);
        cardBoxStatsValues.put("stepOne", numOfCardsInStepOne);
        cardBoxStatsValues.put("stepTwo", numOfCardsInStepTwo);
        cardBoxStatsValues.put("stepThree", numOfCardsInStepThree);
        cardBoxStatsValues.put("stepFour", numOfCardsInStepFour);
        cardBoxStatsValues.put("stepFive", numOfCardsInStepFive);

        long niucs = getFirstTimePlayedTodayCount(cardBoxNbr);

        // The new-card counter and its date are only written when at least one card was first
        // played today. With zero, the values from the last study day remain.
        if(niucs > 0) {
            cardBoxStatsValues.put("thisDateNumOfNewCardsStudied", niucs);
            cardBoxStatsValues.put("lastDateNewCardsStudied", String.valueOf(HtmlUtils.todayAsInt()));
        }

        database.update("cardboxes", cardBoxStatsValues, "cardBoxNbr=?", new String[]{cardBoxNbr});
    }

    public void refreshCategories(String cardBoxNbr, ArrayList unselectedCategories) {

        ArrayList cats = new ArrayList<>();

        cats = getCategoriesForBox(cardBoxNbr);

    }

    /**
     * A null or empty box number is queried as "0". DISTINCT keeps a keyword linked several times
     * in the box to one entry.
     */
    public Keyword[] getKeywordsForBox(String cardBoxNbr) {

        if(cardBoxNbr == null || cardBoxNbr.equals("")) {
            cardBoxNbr = "0";
        }

        String selectSQL = "SELECT DISTINCT " +

                "keywords.keywordNbr, " +
                "keywords.keywordText" +

                "  FROM audition_has_keyword" +

                " INNER JOIN keywords" +
                " ON audition_has_keyword.keywordNbr" +
                "=keywords.keywordNbr" +

                "  WHERE audition_has_keyword.cardBoxNbr=?";

        Cursor cursor = database.rawQuery(selectSQL, new String[]{cardBoxNbr});

        ArrayList keywords = new ArrayList();

        if (cursor != null && cursor.getCount() > 0) {
            if(cursor.moveToFirst()) {

                do {
                    String keywordNbr = cursor.getString(cursor.getColumnIndexOrThrow("keywordNbr"));
                    String keywordText = cursor.getString(cursor.getColumnIndexOrThrow("keywordText"));

                    keywords.add(new Keyword(keywordNbr, keywordText));

                } while(cursor.moveToNext());
            }
        }

        if(cursor != null) {
            cursor.close();
        }

        return (Keyword[]) keywords.toArray(new Keyword[keywords.size()]);

    }

    public void deleteUnusedKeywords() {


        // The LEFT JOIN with a NULL cardNbr picks keywords that no card links to.
        String c_sql = "SELECT * FROM keywords LEFT JOIN card_has_keyword ON "

                + "keywords.keywordNbr"
                + "=card_has_keyword.keywordNbr"
                +" "


                +" WHERE "

                +"card_has_keyword.cardNbr IS null";


        Cursor cursor = database.rawQuery(c_sql, null);

        if (cursor != null && cursor.getCount() > 0) {
            if(cursor.moveToFirst()) {

                // All numbers are read from the cursor before any row is deleted.
                ArrayList keywordNbrs = new ArrayList();

                do {
                    String cardNbr = cursor.getString(cursor.getColumnIndex("keywordNbr"));
                    keywordNbrs.add(cardNbr);
                } while(cursor.moveToNext());

                getInstance(context).beginTransaction();

                for(int i=0; i < keywordNbrs.size(); i++) {
                    database.delete("keywords", "keywordNbr=?", new String[]{String.valueOf(keywordNbrs.get(i))});
                }

                getInstance(context).commitTransaction();
                getInstance(context).endTransaction();

            }
        }

        if(cursor != null) {
            cursor.close();
        }

    }

    public ArrayList getMultipleChoicesWithoutOfflineImages() {

        AppLog.log("*** SQL-EXEC: getMChoicesWithoutOfflineImages");

        ArrayList cards = new ArrayList();

        try {
            Cursor cursor = database.query("mchoice", null,
                    "allImagesDownloaded=0 OR allImagesDownloaded IS null"
                    , null,null, null, null);

            AppLog.log("found cards with online-images: " + cursor.getCount());
            if (cursor.getCount() > 0) {

                if(cursor.moveToFirst()) {

                    do {

                        MultipleChoice mChoice = new MultipleChoice();
                        mChoice.id = cursor.getInt(cursor.getColumnIndex("_id"));
                        mChoice.answerNbr = cursor.getInt(cursor.getColumnIndex("answerNbr"));
                        mChoice.cardNbr  = cursor.getString(cursor.getColumnIndex("cardNbr"));
                        mChoice.text = cursor.getString(cursor.getColumnIndex("answer"));

                        cards.add(mChoice);

                    } while(cursor.moveToNext());
                }
            }

            cursor.close();
        } catch (SQLiteException e) {
            // A missing table is created, and the method then returns an empty list for this call.
            if(e.getMessage().startsWith("no such table")) {
                createTables(database);
            }
        }

        return cards;

    }

    /**
     * Compares against today's yyyyMMdd int. A target set to today does not count. A failing query
     * yields false.
     */
    public boolean hasBoxesWithTargetDate() {
        Cursor cursor = null;
        int today = HtmlUtils.dateToInt(new CalendarDate());

        String sql = "SELECT * FROM cardboxes WHERE targetDate > " + today;

        try {
            cursor = database.rawQuery(sql, null);
        } catch (SQLiteException e) {

        }
        return (cursor != null && cursor.getCount() > 0);
    }

    /**
     * The default of 1 is kept when the query throws. A box with no cards still returns one row,
     * because MAX yields NULL.
     */
    public int getMaxOrderIndexOfBox(String cardBoxNbr) {

        AppLog.log("*** SQL-EXEC: getMaxOrderIndexOfBox");

        String selectSQL = "";
        int maxOrderIndex = 1;

        try {
            selectSQL = "SELECT MAX(orderIndex) AS maxOrderIndex FROM cards WHERE cardBoxNbr=?;";
            Cursor cursor = database.rawQuery(selectSQL, new String[]{cardBoxNbr});

            if (cursor != null && cursor.getCount() > 0) {
                if(cursor.moveToFirst()) {
                    maxOrderIndex = cursor.getInt(cursor.getColumnIndex("maxOrderIndex"));
                    cursor.close();
                }
            }

        } catch (SQLiteException e) {
        }

        return maxOrderIndex;

    }

    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * An aggregate without GROUP BY always yields one row, so on an empty syncdata table the value
     * read is NULL, not "0". The "0" fallback is reached only when no row comes back.
     */
    public String getLastSyncDateTime() {
        String sql = "SELECT MAX(dateTimeOfQuery) AS maxVal FROM syncdata";

        Cursor cursor = database.rawQuery(sql, null);
        if(cursor != null && cursor.getCount() > 0) {

            if(cursor.moveToFirst()) {
                CardBox card = new CardBox();
                String s = cursor.getString(cursor.getColumnIndex("maxVal"));

                return s;

            }

        }

        return "0";
    }

    public ArrayList getMultipleChoiceAnswers(String cardNbr, boolean randomOrder) {

        AppLog.log("*** SQL-EXEC: getMultipleChoiceAnswers");

        ArrayList answers = new ArrayList();

        String selectSQL;
        Cursor cursor;

        // RANDOM() gives a fresh order on each call when randomOrder is set.
        selectSQL = "SELECT DISTINCT answerNbr, * FROM mchoice WHERE "
                + "cardNbr=?"+(randomOrder?" ORDER BY RANDOM() ":"");

        cursor = database.rawQuery(selectSQL, new String[]{cardNbr});

        if (cursor != null && cursor.getCount() > 0) {
            if(cursor.moveToFirst()) {

                do {
                    answers.add(cursorToMultipleChoice(cursor));
                } while(cursor.moveToNext());
            }
        }
        cursor.close();
        return answers;
    }

    public int countJustStudiedCards() {

        String selectSQL = "SELECT COUNT(*) AS numOfCards FROM audition WHERE justStudied=1";

        Cursor cursor = database.rawQuery(selectSQL, null);
        if (cursor != null && cursor.getCount() > 0) {
            if(cursor.moveToFirst()) {

                int num = cursor.getInt(cursor.getColumnIndex("numOfCards"));

                return num;
            }
        }

        return 0;

    }

    /**
     * Keeps only boxes that are not deleted and are active.
     */
    public ArrayList getActiveBoxes(boolean calculateRecommendation) {

        ArrayList allBoxes = getAllBoxes(calculateRecommendation);
        ArrayList activeBoxes = new ArrayList();

        for(int i=0; i < allBoxes.size(); i++) {
            CardBox box = (CardBox) allBoxes.get(i);

            if(!box.deleted && box.active) {
                activeBoxes.add(box);
            }

        }

        return activeBoxes;

    }

    /**
     * Boxes created on this device carry a cardBoxNbr starting with client_box. That number is
     * sent as cardBoxNbr_tmp.
     */
    public JsonArray getNewClientBoxesJson() {

        Cursor cursor = database.query("cardboxes", null, "cardBoxNbr LIKE 'client_box%'", null, null, null, null);
        JsonArray jaNewBoxes = new JsonArray();

        AppLog.log("found new boxes on client side: " + cursor.getCount());

        while(cursor.moveToNext()) {

            CardBox cb = cursorToCardBox(cursor);

            JsonObject joCardBox = new JsonObject();


            joCardBox.addProperty("cardBoxDescription", TextEscaper.escape(cb.cardBoxDescriptionMobile));
            joCardBox.addProperty("cardBoxName", TextEscaper.escape(cb.cardBoxName));

            joCardBox.addProperty("cardBoxNbr_tmp", cb.cardBoxNbr);

            joCardBox.addProperty("created", cb.created);

            // Categories:
            joCardBox.add("categories", getCategories(cb.cardBoxNbr));


            // The learning settings are sent as fixed values, not the box's stored ones.
            joCardBox.addProperty("learningCompareAutomatically", false);
            joCardBox.addProperty("learningFlipSides", false);
            joCardBox.addProperty("learningMchoiceRandom", false);


            joCardBox.addProperty("learningMode", "leitner");
            joCardBox.addProperty("learningOrder", "fixed");


            joCardBox.addProperty("editOption", cb.editOption);
            joCardBox.addProperty("addOption", cb.addOption);
            joCardBox.addProperty("inviteOption", cb.inviteOption);
            joCardBox.addProperty("applyOption", cb.applyOption);
            joCardBox.addProperty("viewOption", cb.viewOption);

            joCardBox.addProperty("questionLanguage", cb.questionLanguage);
            joCardBox.addProperty("answerLanguage", cb.answerLanguage);

            joCardBox.addProperty("folderKey", cb.folderKey);

            jaNewBoxes.add(joCardBox);

        }

        cursor.close();

        return jaNewBoxes;

    }

    /**
     * Clears the just-studied mark on every audition row, which brings countJustStudiedCards back
     * to 0.
     */
    public void resetJustStudied() {

        ContentValues values = new ContentValues();
        values.put("justStudied", 0);

        database.update("audition", values, null, null);

    }


    public ArrayList getAllBoxes(boolean includeCategories) {

        AppLog.log("*** SQL-EXEC: getAllBoxes");

        ArrayList cardBoxes = new ArrayList();

        Cursor cursor = null;

        try {
            cursor = database.rawQuery("SELECT * FROM cardboxes ORDER BY cardBoxName ASC", null);
        } catch (SQLiteException e) {

        }

        if (cursor != null && cursor.getCount() > 0) {
            if(cursor.moveToFirst()) {

                do {

                    CardBox cardBox = new CardBox();

                    cardBox.cardBoxDescriptionMobile = cursor.getString(cursor.getColumnIndex("cardBoxDescriptionMobile"));
                    cardBox.cardBoxName = cursor.getString(cursor.getColumnIndex("cardBoxName"));
                    cardBox.cardBoxNbr = cursor.getString(cursor.getColumnIndex("cardBoxNbr"));

                    cardBox.folderKey = cursor.getInt(cursor.getColumnIndex("folderKey"));
                    cardBox.folderName = cursor.getString(cursor.getColumnIndex("folderName"));

                    cardBox.merchantKey = cursor.getInt(cursor.getColumnIndex("merchantKey"));
                    cardBox.merchantName = cursor.getString(cursor.getColumnIndex("merchantName"));

                    cardBox.numOfCards = cursor.getInt(cursor.getColumnIndex("numOfCards"));
                    cardBox.numOfLearned = cursor.getInt(cursor.getColumnIndex("numOfLearned"));

                    cardBox.vendorKey = cursor.getInt(cursor.getColumnIndex("vendorId"));
                    cardBox.vendorName = cursor.getString(cursor.getColumnIndex("vendorName"));

                    cardBox.questionLanguage = cursor.getString(cursor.getColumnIndex("questionLanguage"));
                    cardBox.answerLanguage = cursor.getString(cursor.getColumnIndex("answerLanguage"));

                    cardBox.targetDate = cursor.getInt(cursor.getColumnIndex("targetDate"));
                    cardBox.numOfCards = cursor.getInt(cursor.getColumnIndex("numOfCards"));

                    cardBox.stepNotLearned = cursor.getInt(cursor.getColumnIndex("stepNotLearned"));
                    cardBox.stepZero = cursor.getInt(cursor.getColumnIndex("stepZero"));
                    cardBox.stepOne = cursor.getInt(cursor.getColumnIndex("stepOne"));
                    cardBox.stepTwo = cursor.getInt(cursor.getColumnIndex("stepTwo"));
                    cardBox.stepThree = cursor.getInt(cursor.getColumnIndex("stepThree"));
                    cardBox.stepFour = cursor.getInt(cursor.getColumnIndex("stepFour"));
                    cardBox.stepFive = cursor.getInt(cursor.getColumnIndex("stepFive"));

                    // Get recommended new cards per day

                    int today = HtmlUtils.todayAsInt();
                    int target = cardBox.targetDate;

                    // targetDate is an int in yyyyMMdd form. A value of 0 means no target, and
                    // past targets are skipped.
                    if(target > 0 && target >= today) {

                        String strTarget = String.valueOf(target);

                        AppLog.log("*** There is a study target: "+strTarget);

                        DateFormat df = new SimpleDateFormat("yyyyMMdd");

                        Date targetDate = null;
                        try {
                            targetDate = df.parse(strTarget);
                            Date today2 = new Date();

                            // The target parses to midnight at its start, and the day count is
                            // truncated, then raised by one. At 10:00 with a target three days
                            // ahead, diff is 2 days 14 hours, giving 2 + 1 = 3. If parsing fails,
                            // daysLeftTillTarget keeps its value from CardBox.
                            long diff = targetDate.getTime() - today2.getTime();

                            cardBox.daysLeftTillTarget = (int) (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS))+1;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        AppLog.log("*** Days left till target: "+cardBox.daysLeftTillTarget);

                        // Five days before the target are kept free of new cards. With 15 days
                        // left, all cards must be seen within 10.
                        if(cardBox.daysLeftTillTarget > 5) {

                            cardBox.daysLeftTillAllMustBeSeen = cardBox.daysLeftTillTarget-5;

                        }

                        AppLog.log("*** Days left till all must be seen: "+cardBox.daysLeftTillAllMustBeSeen);

                        // Unlearned cards are spread evenly and rounded up. For example, 95
                        // unlearned over 10 days gives ceil(9.5) = 10 per day. With one day or
                        // less, every unlearned card is recommended at once.
                        if(cardBox.daysLeftTillAllMustBeSeen > 1) {

                            cardBox.recommendedNewPerDay = (int) Math.ceil(cardBox.stepNotLearned / ((double)(cardBox.daysLeftTillAllMustBeSeen)));
                        }
                        else {
                            cardBox.recommendedNewPerDay = cardBox.stepNotLearned;
                        }

                        AppLog.log("*** Recommended new per day for box: "+cardBox.cardBoxNbr+" with target "+cardBox.targetDate+": "+cardBox.recommendedNewPerDay);

                    }

                    cardBox.lastDateNewCardsStudied = cursor.getInt(cursor.getColumnIndex("lastDateNewCardsStudied"));

                    cardBox.thisDateNumOfNewCardsStudied = cursor.getInt(cursor.getColumnIndex("thisDateNumOfNewCardsStudied"));

                    cardBox.active = cursor.getInt(cursor.getColumnIndex("active")) == 1? true: false;

                    // The recommendation above is computed for every box. This flag only controls
                    // whether categories are loaded.
                    if(includeCategories) {
                        ArrayList cats = getCategoriesForBox(cardBox.cardBoxNbr);
                        cardBox.categories = cats;
                    }

                    cardBoxes.add(cardBox);

                } while(cursor.moveToNext());
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return cardBoxes;
    }

    /**
     * In LIKE, "_" matches any single character and "%" any run of characters, so this selects
     * every cardNbr beginning with "client" plus at least one more character. SQLite LIKE also
     * ignores ASCII case.
     */
    public JsonArray getNewClientCardsJson() {

        // client related cards must have a cardnumber starting with client_

        Cursor cursor = database.query("cards", null, "cardNbr LIKE 'client_%'", null, null, null, null);
        JsonArray jaNewCards = new JsonArray();

        AppLog.log("found new cards on client side: " + cursor.getCount());

        while(cursor.moveToNext()) {

            Card card = cursorToCard(cursor, true);

            card.selectedForLearning = true;

            jaNewCards.add(cardToJson(card));

        }

        cursor.close();

        return jaNewCards;

    }

    /**
     * Flags for repetition every audition row whose stored result is 2.
     */
    public void markAuditionRepeat() {
        ContentValues values = new ContentValues();
        values.put("repeatMe", 1);

        database.update("audition", values, "correct=2", null);
    }

}
