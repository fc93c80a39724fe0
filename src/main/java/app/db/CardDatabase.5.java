package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.Keyword;
import com.belvifen.cards.model.MultipleChoice;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.sync.CardsContract;

import app.prefs.AppSettings;
import logging.AppLog;
import reflect.GenericTypeHolder;
import text.TextEscaper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Wraps the app's SQLite store. Every method here runs on the database field except saveCard,
 * which writes its card row through the handle it is given.
 */
public class CardDatabase extends SQLiteOpenHelper {

	/**
	 * An anonymous subclass keeps the ArrayList<MultipleChoice> type argument, which erasure would
	 * otherwise drop, so the list can be rebuilt with its element type.
	 */
	private static final Type multipleChoiceListType = new GenericTypeHolder<ArrayList<MultipleChoice>>(){}.getType();

	private Context context;
	private SQLiteDatabase database;

	/**
	 * Counts cards that have never been planned (lastPlannedPlayedTs=0), are selected for learning
	 * and are not deleted. The count is capped by today's remaining questions and remaining new
	 * questions. categoryWhereClause is appended as raw SQL, so it must be empty or begin with "
	 * AND"; a null would put the text "null" into the query.
	 */
	public long getCardCountTodayNew(boolean checkCategory, String folderKey, String cardBoxNbr, String categoryWhereClause){
		AppLog.log("*** SQL-EXEC: getCardCountTodayNew");

		// without a profile there is nothing to count
		if (AppSettings.loadProfile(context) == null)
			return 0;


		String folderQuery = " ";
		String joinCardboxes = " ";
		String boxQuery = " ";
		String categories = "";
		String categoriesFrom = "";
		String categoriesGroup = "";
		// Null or "0" means no folder filter. The cardboxes join is added only here because
		// folderKey lives in that table.
		if(folderKey != null && !folderKey.equals("0")){
			folderQuery = " AND cardboxes.folderKey=" + DatabaseUtils.sqlEscapeString(folderKey) + " ";
			joinCardboxes = " JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr ";
		}
		if(cardBoxNbr != null && !cardBoxNbr.equals("0")){
			boxQuery = " AND cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardBoxNbr);
		}
		if(checkCategory){
			categories = keywordJoinClause(cardBoxNbr);
			categoriesGroup = havingKeywordCount(cardBoxNbr);
			// The count column is added only when a HAVING clause came back, so the two are always
			// used together.
			if(!categoriesGroup.equals(""))
				categoriesFrom = countKeywordsColumn();
		}

		// The LEFT JOIN on cats can give one row per category. GROUP BY cards.cardNbr folds these
		// back to one row per card, so the cursor's row count is the card count.
		String query =
				"SELECT DISTINCT cards.cardNbr "+
				categoriesFrom+
						" FROM cards"+
						joinCardboxes+
						categories +
						" LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "+
						" WHERE " +
						"cards.lastPlannedPlayedTs=0 "+
						" AND " +
						"cards.selectedForLearning=1 "+
						" AND " +
						"cards.deleted=0 "+
						folderQuery+boxQuery+categoryWhereClause+" GROUP BY cards.cardNbr"+categoriesGroup+";";
		AppLog.log("*** Starting getCardCountTodayNew...");
		Cursor c = database.rawQuery(query, null);
		AppLog.log(CardDatabase.class.toString(), query);
		long count = c.getCount();
		c.close();

        // limit to the questions per day
        int limit = getRemainingQuestionsToday();
        // -1 means no limit. With 40 new cards, 25 questions left and 10 new questions left, the
        // result is min(10, min(25, 40)) = 10.
        if (limit > -1)
        	count = Math.min(limit, count);

        // limit to the new questions per day
        limit = getRemainingNewQuestionsToday();
        if (limit > -1)
        	count = Math.min(limit, count);

		AppLog.log(CardDatabase.class.toString(), "*** Finishing getCardCountTodayNew!");
		return count;
	}

	/**
	 * Returns the rows oldest first. cardNbr and dateTimeOfQuery are read as strings and known as
	 * an int. An empty table gives an empty array.
	 */
	public JsonArray getSyncItems(){
		AppLog.log("*** SQL-EXEC: getSyncItems");
		JsonArray results = new JsonArray();
		Cursor c = database.query("syncdata", null, null, null, null, null, "dateTimeOfQuery ASC");
		if (c != null && c.getCount() > 0 && c.moveToFirst()){
			do {
				JsonObject dataObject = new JsonObject();
				dataObject.addProperty("cardNbr", c.getString(c.getColumnIndex("cardNbr")));
				dataObject.addProperty("dateTimeOfQuery", c.getString(c.getColumnIndex("dateTimeOfQuery")));
				dataObject.addProperty("known", c.getInt(c.getColumnIndex("known")));
				results.add(dataObject);
			} while (c.moveToNext());
		}
		c.close();
		return results;
    }

	/**
	 * Counts cards due by schedule: futuredays = interval + delay - days since the last planned
	 * play. With interval 3, delay 1 and a last play 5 days ago, futuredays = 4 - 5 = -1, so the
	 * card is due. Cards played today (difference 0) and cards never planned are left out. Only
	 * the overall daily limit applies here, not the new-card limit.
	 */
	public long getCardCountTodayOnlyLearnplan(boolean checkCategory, String folderKey, String cardBoxNbr, String categoryWhereClause){
		AppLog.log("*** SQL-EXEC: getCardCountTodayOnlyLearnplan");
        AppSettings.loadProfile(context);
		String folderQuery = " ";
		String boxQuery = " ";
		String categories = "";
		String categoriesFrom = "";
		String categoriesGroup = "";

		if(folderKey != null && !folderKey.equals("0"))
			folderQuery = " AND cardboxes.folderKey=" + DatabaseUtils.sqlEscapeString(folderKey) + " ";
		if(cardBoxNbr != null && !cardBoxNbr.equals("0"))
			boxQuery = " AND cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardBoxNbr) + " ";

		if(checkCategory){
			categories = keywordJoinClause(cardBoxNbr);
			categoriesGroup = havingKeywordCount(cardBoxNbr);
			if(!categoriesGroup.equals(""))
				categoriesFrom = countKeywordsColumn();
		}

		// SQLite accepts the alias futuredays in WHERE. cardboxes is always joined here, so
		// folderQuery can refer to it without an extra join.
		String sql =
                "SELECT (" + buildIntervalCase(context) + " + delay) - (julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))) AS futuredays "+
                        categoriesFrom +
                        " FROM cards JOIN cardboxes ON cards.cardBoxNbr = cardboxes.cardBoxNbr"+categories+
                        " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                        " WHERE futuredays<=0 " +
                        " AND julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))<>0 " +
                        " AND NOT (lastPlannedPlayed='0000-00-00 00:00:00' OR lastPlannedPlayed IS null) " +
                        " AND cards.selectedForLearning=1 " +
						" AND cards.deleted=0 " +
                        folderQuery+boxQuery+categoryWhereClause +" GROUP BY cards.cardNbr "+categoriesGroup+";";
				Cursor c = database.rawQuery(sql, null);
				long count = c.getCount();
				c.close();
        int limit = getRemainingQuestionsToday();
        if (limit != -1) {
            count = Math.min(limit, count);
            AppLog.log("*** Actually, my schedule count is now "+count);
        }
		AppLog.log("*** So the final count is: "+count);

		return count;
	}

	/**
	 * Sets the refresh flag so views reload. Returns the new row id, or -1 if the insert failed.
	 */
	public long insertCardBox(ContentValues values){
		long id = database.insert("cardboxes", null, values);
		AppSettings.setNeedsRefresh(context, true);
		return id;
	}

	public boolean cardExists(String cardNbr) {
		AppLog.log("*** SQL-EXEC: cardExists");
		return DatabaseUtils.queryNumEntries(database, "cards", "cardNbr=?", new String[]{cardNbr}) > 0;
	}

	/**
	 * futuredays=1 selects cards due exactly one day from now. No folder, box or category filter
	 * applies. A questionsPerDay of 0 or less leaves the count uncapped.
	 */
	public long getCardCountTomorrow(){
		AppLog.log("*** SQL-EXEC: getCardCountTomorrow");
		UserProfile profile = AppSettings.loadProfile(context);
		if (profile == null)
			return 0;
		int limit = profile.questionsPerDay;
		String sql =
                "SELECT (" + buildIntervalCase(context) + " + delay) - (julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))) AS futuredays " +
                        " FROM cards JOIN cardboxes ON cards.cardBoxNbr = cardboxes.cardBoxNbr" +
                        " WHERE futuredays=1 " +
                        " AND NOT (lastPlannedPlayed='0000-00-00 00:00:00' OR lastPlannedPlayed IS null) " +
						" AND selectedForLearning=1 " +
						" AND cards.deleted=0 " +
                        " GROUP BY cards.cardNbr;";
		Cursor c = database.rawQuery(sql, null);
		int count = c.getCount();
		c.close();

		if(limit > 0)
			count = Math.min(limit, count);

		return count;
	}

	/**
	 * Sends boxes flagged updated=1. A box whose name starts with "client" is sent under
	 * cardBoxNbr_tmp instead of cardBoxNbr. Only the name and description pass through
	 * TextEscaper. The learning settings are fixed constants, whatever the box holds.
	 */
	public JsonArray getUpdatedCardBoxes() {
		Cursor c = database.query("cardboxes", null, "updated=1", null, null, null, null);
		JsonArray results = new JsonArray();
		AppLog.log("found updated boxes on client side: "+c.getCount());
		while (c.moveToNext()) {
			final CardBox cardBox = cursorToCardBox(c);
			JsonObject jsonCardbox = new JsonObject();
			jsonCardbox.addProperty("cardBoxDescription", TextEscaper.escape(cardBox.cardBoxDescriptionMobile));
			jsonCardbox.addProperty("cardBoxName", TextEscaper.escape(cardBox.cardBoxName));
			if(cardBox.cardBoxName.startsWith("client"))
				jsonCardbox.addProperty("cardBoxNbr_tmp", cardBox.cardBoxNbr);
			else
				jsonCardbox.addProperty("cardBoxNbr", cardBox.cardBoxNbr);
			jsonCardbox.add("categories", getCategories(cardBox.cardBoxNbr));
			jsonCardbox.addProperty("editOption", cardBox.editOption);
			jsonCardbox.addProperty("inviteOption", cardBox.inviteOption);
			jsonCardbox.addProperty("applyOption", cardBox.applyOption);
			jsonCardbox.addProperty("viewOption", cardBox.viewOption);
			jsonCardbox.addProperty("addOption", cardBox.addOption);
			jsonCardbox.addProperty("learningCompareAutomatically", false);
			jsonCardbox.addProperty("learningFlipSides", true);
			jsonCardbox.addProperty("learningMchoiceRandom", true);
			jsonCardbox.addProperty("learningMode", "leitner");
			jsonCardbox.addProperty("learningOrder", "random");
			jsonCardbox.addProperty("questionLanguage", cardBox.questionLanguage);
			jsonCardbox.addProperty("answerLanguage", cardBox.answerLanguage);
			jsonCardbox.addProperty("customScheduleActive", cardBox.customScheduleActive);
			jsonCardbox.addProperty("firstAddition", cardBox.firstAddition);
			jsonCardbox.addProperty("secondAddition", cardBox.secondAddition);
			jsonCardbox.addProperty("thirdAddition", cardBox.thirdAddition);
			jsonCardbox.addProperty("fourthAddition", cardBox.fourthAddition);
			jsonCardbox.addProperty("fifthAddition", cardBox.fifthAddition);
			jsonCardbox.addProperty("sixthAddition", cardBox.sixthAddition);
			jsonCardbox.addProperty("seventhAddition", cardBox.seventhAddition);
			jsonCardbox.addProperty("eighthAddition", cardBox.eighthAddition);
			jsonCardbox.addProperty("ninthAddition", cardBox.ninthAddition);
			jsonCardbox.addProperty("tenthAddition", cardBox.tenthAddition);
			jsonCardbox.addProperty("folderKey", cardBox.folderKey);
			jsonCardbox.addProperty("targetDate", cardBox.targetDate);

			results.add(jsonCardbox);
		}
		c.close();

		return results;
	}

	/**
	 * A level of 5 or more counts that level and every higher one. For example, 5 gives
	 * "knownInPlannedRow>=5". newCards limits the count to never-planned cards; otherwise level 0
	 * limits it to cards that were planned. A null cardBoxNbr counts all boxes. Any exception
	 * yields 0.
	 */
	public long getKnownInPlannedRowCount(final boolean newCards, final int knownInPlannedRow, final String cardBoxNbr){
		String sqlCardPlanedState = "";
		String cardBoxFilter = "";

		try {

			if(newCards)
				sqlCardPlanedState = " AND lastPlannedPlayed='0000-00-00 00:00:00'";
			else if(knownInPlannedRow == 0)
				sqlCardPlanedState = " AND lastPlannedPlayed<>'0000-00-00 00:00:00'";

			if(cardBoxNbr != null)
				cardBoxFilter = "cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardBoxNbr) + " AND ";

			// Only with a level below 5 must knownInPlannedRow match exactly.
			String knownInPlannedRowString = "knownInPlannedRow="+knownInPlannedRow;
			if(knownInPlannedRow >= 5)
				knownInPlannedRowString = "knownInPlannedRow>="+knownInPlannedRow;

			String selection = cardBoxFilter + knownInPlannedRowString + sqlCardPlanedState + " AND deleted=0 AND selectedForLearning=1";
			return DatabaseUtils.queryNumEntries(database, "cards", selection, null);

		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * In LIKE, '_' matches any single character. So this leaves out every cardNbr that is "client"
	 * followed by at least one more character.
	 */
	public JsonArray getUpdatedCards() {
		Cursor c = database.query("cards", null, "updated=1 AND NOT cardNbr LIKE 'client_%'", null, null, null, null);
		JsonArray results = new JsonArray();
		AppLog.log("found updated cards on client side: "+c.getCount());
		while (c.moveToNext()) {
			Card card = cursorToCard(c, true);
			results.add(cardToJson(card));
		}
		c.close();
		return results;
	}

	/**
	 * Removes only rows already flagged deleted=1. Returns the combined number of boxes and cards
	 * removed.
	 */
	public int deleteMarkedDeleted() {
		int numDeletedCBs = database.delete("cardboxes", "deleted=1", null);
		int numDeletedCards = database.delete("cards", "deleted=1", null);
		return numDeletedCBs + numDeletedCards;
	}

	public Card[] getCardsArray(String searchCardBoxNbr, String query) {
		Vector<Card> cards = new Vector<Card>();
		// An empty query returns an empty array without searching.
		if (!query.equals("")) {
			Cursor c = searchCards(searchCardBoxNbr, query);
			if (c != null && !c.isClosed() && c.getCount() > 0) {
				c.moveToFirst();
				do {
					cards.add(CardDatabase.getInstance(context).cursorToCard(c, false));
				} while (c.moveToNext());
			}
			if (c != null && !c.isClosed())
				c.close();
		}
		return cards.toArray(new Card[cards.size()]);
	}

	public JsonArray getUpdatedCategories(){
		// Only categories not bound to a card (cardNbr 0 or null) with a non-zero categoryId are
		// sent.
		Cursor c = database.query("cats", null, "updated=1 AND (cardNbr=0 OR cardNbr IS null) AND categoryId != 0", null, null, null, null);
		JsonArray results = new JsonArray();
		AppLog.log("found updated cats on client side: " + c.getCount());
		while(c.moveToNext()){
			results.add(categoryToJson(cursorToCategory(c)));
		}
		c.close();
		return results;
	}

	public long insertCard(ContentValues values) {
		AppLog.log("*** SQL-EXEC: addCard");
		long id = database.insert("cards", null, values);
		AppSettings.setNeedsRefresh(context, true);

		return id;
	}

	/**
	 * An empty where clause removes every row of the table.
	 */
	public void clearAudition(){
		database.delete("audition","",null);
	}

	public long getCardsCount(String folderKey, String selectedCardBoxNbr, boolean checkCategory, int learningMode, String categoryWhereClause) {
		return getCardsCountForBox(folderKey, selectedCardBoxNbr, checkCategory, learningMode, categoryWhereClause, false);
	}

	public void insertOrder(String orderId, String productId, String purchaseData, String purchaseSignature) {
		ContentValues values = new ContentValues();
		values.put("orderId", orderId);
		values.put("productId", productId);
		values.put("purchaseData", purchaseData);
		values.put("purchaseSignature", purchaseSignature);
		database.insert("orders", null, values);
	}

	/**
	 * The returned Uri ends in the new row id. If the insert fails, that id is -1.
	 */
	public Uri insertCardFromUri(Uri uri, ContentValues values) {
		long id = database.insert("cards", null, values);
		AppSettings.setNeedsRefresh(context, true);

		Uri uri_installed = Uri.parse(CardsContract.CardsTable.contentUri + "/" + id);
		return uri_installed;
	}

	/**
	 * dateTimeOfQuery is compared as text, so the argument must use the same format as the stored
	 * values for "<=" to follow time order.
	 */
	public void deleteSyncDataBefore(String dateTimeNow){
		final String[] args = {dateTimeNow};
		database.delete("syncdata", "dateTimeOfQuery <= ?", args);
	}

	/**
	 * learningMode: 1 counts all cards, 2 favorites, 3 never-planned cards, 4 cards not known at
	 * least once and with knownInRow=0, 5 cards with knownLastTime=2, and 6 uses buildCardsQuery.
	 * Any other value returns 0. folderKey and cardBoxNbr must not be null; "0" means no filter.
	 */
	public long getCardsCountForBox(String folderKey, String cardBoxNbr, boolean checkCategory, int learningMode, String selectedCategories, boolean inactiveCardsOnly) {
		AppLog.log("getCardsCountForBox -> folderKey: " + folderKey + " cardBoxNbr: " + cardBoxNbr + " learningMode: " + learningMode +
						" selectedCategory: " + selectedCategories);

		String selectedString = " ";
		// With inactiveCardsOnly true, selectedForLearning is not filtered at all, so selected and
		// unselected cards are counted alike.
		if(!inactiveCardsOnly)
			selectedString = " AND cards.selectedForLearning=1 ";

        String setFolderKey = " ";
	    String setCardBoxNbr = " ";
	    String joinCardboxes = " ";
	    if(!folderKey.equals("0")){
            setFolderKey =       " AND cardboxes.folderKey=" + DatabaseUtils.sqlEscapeString(folderKey) + " ";
            joinCardboxes    =   " JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr ";
        }
        if(!cardBoxNbr.equals("0"))
            setCardBoxNbr =      " AND cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardBoxNbr) + " ";

		String categoriesFrom = "";
		String categories = "";
		String categoriesGroup = "";
		if(checkCategory){
			categories = keywordJoinClause(cardBoxNbr);
			categoriesGroup = havingKeywordCount(cardBoxNbr);
			if(!categoriesGroup.equals(""))
				categoriesFrom = countKeywordsColumn();
		}

		String sql = null;
		switch (learningMode) {
			case 1:
				sql = 	"SELECT DISTINCT "+
						"cards.cardNbr "+
						categoriesFrom+
                        " FROM cards" + joinCardboxes + " "+categories+
						" LEFT JOIN cats ON "+
                        "cards.cardNbr=cats.cardNbr "+
						" WHERE "+
                        "cards.deleted=0 "+
                        setFolderKey+
                        setCardBoxNbr+
						selectedString +selectedCategories+
                        " GROUP BY cards.cardNbr"+categoriesGroup+";";
				Cursor c = database.rawQuery(sql, null);
				// An empty result gives 0; otherwise the count is the number of distinct cards.
				return  (c != null && c.getCount() > 0 && c.moveToFirst()) ? new Long(c.getCount()) : 0;
			case 2:
				sql =
						"SELECT DISTINCT "+
						"cards.cardNbr "+
						categoriesFrom+
                        " FROM cards"+joinCardboxes+" "+categories+
                        " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "+
                        " WHERE "+
                        "cards.deleted=0 "+
                        " AND cards.favorite=1 "+
                        setFolderKey+setCardBoxNbr+selectedString+selectedCategories+" GROUP BY cards.cardNbr"+categoriesGroup+";";
				Cursor ct_starred = database.rawQuery(sql, null);
				return (ct_starred != null && ct_starred.getCount() > 0 && ct_starred.moveToFirst()) ? new Long(ct_starred.getCount()) : 0;
			case 3:
				sql = 	"SELECT DISTINCT "+
						"cards.cardNbr "+
						categoriesFrom+
                        " FROM cards"+joinCardboxes+" "+categories+
                        " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "+
                         " WHERE "+
                        "cards.deleted=0 "+
                        " AND lastPlannedPlayedTs=0 "+
                        setFolderKey+setCardBoxNbr+selectedString+selectedCategories+
                        " GROUP BY cards.cardNbr"+categoriesGroup+";";
				Cursor ct_new = database.rawQuery(sql, null);
				return (ct_new != null && ct_new.getCount() > 0 && ct_new.moveToFirst()) ? new Long(ct_new.getCount()) : 0;
			case 4:
				sql = 	"SELECT DISTINCT "+
						"cards.cardNbr "+
						categoriesFrom+
					 	" FROM cards"+joinCardboxes+" "+categories+
					    " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "+
						" WHERE "+
						"cards.deleted=0 "+
						" AND (cards.timesNotKnown != 0) "+
						" AND knownInRow=0 "+
                        setFolderKey+setCardBoxNbr+selectedString+selectedCategories+
                         " GROUP BY cards.cardNbr"+categoriesGroup+";";
				Cursor ct_rep = database.rawQuery(sql, null);
				return (ct_rep != null && ct_rep.getCount() > 0 && ct_rep.moveToFirst()) ? new Long(ct_rep.getCount()) : 0;
			case 5:
				sql =
                        "SELECT DISTINCT "+
						"cards.cardNbr "+
                        categoriesFrom+
                        " FROM cards"+joinCardboxes+" "+categories+
                        " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "+
                        " WHERE "+
                        "cards.deleted=0 "+
                        " AND "+
                        "knownLastTime=2"+
                        setFolderKey+setCardBoxNbr+selectedString+selectedCategories+
                         " GROUP BY cards.cardNbr"+categoriesGroup+";";
				Cursor ct_choice = database.rawQuery(sql, null);
				return  (ct_choice != null && ct_choice.getCount() > 0 && ct_choice.moveToFirst()) ? new Long(ct_choice.getCount()) : 0;
			case 6:
				sql = buildCardsQuery(folderKey, cardBoxNbr, checkCategory, learningMode, selectedCategories, 0, false, -1);
				Cursor ct_cards = database.rawQuery(sql, null);
				return  (ct_cards != null && ct_cards.getCount() > 0 && ct_cards.moveToFirst()) ? new Long(ct_cards.getCount()) : 0;
			default:
				AppLog.log("i dont know the selected learning mode... :(");
			return 0;
		}
	}

	/**
	 * A preTestActivityState other than 0 clears the card's stored multiple-choice answers before
	 * inserting them again, so they are not doubled. With 0, existing answers stay.
	 */
	public void saveCard(SQLiteDatabase db, Card card, int preTestActivityState){
        // a card without image sources has nothing left to download
        boolean withoutImages = (!card.question.contains("src=") && !card.answer.contains("src="));
		ContentValues values = new ContentValues();
		values.put("answer", card.answer);
        values.put("questionPureText", card.questionPureText);
        values.put("answerPureText", card.answerPureText);
		values.put("cardBoxNbr", card.cardBoxNbr);
		values.put("cardNbr", card.cardNbr);
		values.put("copyOf", card.copyOf);
		values.put("created", card.created);
		values.put("knownInPlannedRow", card.knownInPlannedRow);
		values.put("lastPlayed", card.lastPlayed);
		values.put("lastTimeKnown", card.lastTimeKnown);
		values.put("question", card.question);
		values.put("deleted", card.deleted);
		values.put("orderIndex", card.orderIndex);
		values.put("daystowait", card.daystowait);
		values.put("delay", card.delay);
		values.put("favorite", card.favorite);
		values.put("lastPlannedPlayed", card.lastPlannedPlayed);
		values.put("lastPlannedPlayedTs", card.lastPlannedPlayedTs);
		values.put("repetition", card.repetition);
		values.put("knownInRow", card.knownInRow);
		values.put("multipleChoice", card.multipleChoice);
		values.put("selectedForLearning", card.selectedForLearning);
		values.put("timesKnown", card.timesKnown);
		values.put("timesHalfKnown", card.timesHalfKnown);
		values.put("timesNotKnown", card.timesNotKnown);
		values.put("updatedTs", card.updatedTs);
		// A question or answer containing "src=" stores 0 here, so the card still counts as having
		// images to fetch. Otherwise 1 is stored.
		int ai = withoutImages ? Integer.valueOf(1) : Integer.valueOf(0);
        values.put("allImagesDownloaded", ai);
		values.put("knownLastTime", card.knownLastTime);
		values.put("firstTimePlayed", card.firstTimePlayed);
		values.put("rating", card.rating);

		db.insert("cards", null, values);

		ArrayList<MultipleChoice> multipleChoiceAnswers = card.multipleChoiceAnswers;
		if(multipleChoiceAnswers != null && multipleChoiceAnswers.size() > 0){

			if(preTestActivityState != 0){
				db.delete("mchoice", "cardNbr=?", new String[]{String.valueOf(card.cardNbr)});
			}

			for (MultipleChoice mc : card.multipleChoiceAnswers) {
				insertMultipleChoiceAnswer(mc.text, mc.correct, card.cardNbr, mc.answerNbr, preTestActivityState);
			}
		}

		for(Category category: card.categories)
			insertCategory(category.categoryId, category.categoryName, category.preselected, null, card.cardNbr, preTestActivityState, card.created, category.undeletable);

		// Keywords are saved only when the card has at least one.
		if(card.keywords.size() > 0){
			AppLog.log("### The car contains the keywords: "+card.keywords.toString());
			saveKeywords(card.cardNbr, card.cardBoxNbr, (Keyword[])card.keywords.toArray(new Keyword[card.keywords.size()]));
		}
	}

	/**
	 * Sorted by box, highest cardBoxNbr first, and by orderIndex within each box.
	 */
	public Cursor getCardsCursor(String selection, String[] selectionArgs) {
		AppLog.log("*** SQL-EXEC: getCardsCursor");
		return database.query("cards", null, selection, selectionArgs, null, null, "cardBoxNbr DESC, orderIndex ASC");
	}

	public void resetJournalMode(){
		database = getWritableDatabase();
		database.rawQuery("pragma journal_mode=TRUNCATE;",null);
	}

}
