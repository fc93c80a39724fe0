/*
 * Keeps the app's local SQLite card store behind one shared SQLiteOpenHelper. It creates and
 * upgrades the schema, and it reads, counts and writes card boxes, cards, categories, keywords,
 * multiple-choice answers, audition results, folders, purchase orders and a log of answers waiting
 * to be synced. Study sessions run on SQL text that buildCardsQuery assembles from a mode, a sort
 * order and folder, box, keyword and category filters, and each card's due state is derived in SQL
 * as futuredays from buildIntervalCase. getCardsCursorForStudy runs that text and joins due cards
 * and new cards by UNION, within the daily caps from the user profile. The sync methods gather
 * rows that were created, changed or flagged deleted on the device into Gson arrays, and numbers
 * that start with "client" go under a "_tmp" key. Most methods use the database field, which only
 * resetJournalMode assigns, so that call has to come first; many writers also raise the
 * AppSettings refresh flag.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.database.CursorIndexOutOfBoundsException;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.Keyword;
import com.belvifen.cards.model.MultipleChoice;
import com.belvifen.cards.model.UserProfile;
import app.log.AppLog;
import app.prefs.AppSettings;
import com.google.gson.reflect.TypeToken;
import com.belvifen.cards.model.Order;
import app.text.TextEscaper;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.StudyMode;
import com.belvifen.cards.model.StudyOrder;
import com.belvifen.cards.model.SyncItem;
import app.ui.TextHelper;
import org.joda.time.DateTime;
import com.belvifen.cards.model.Folder;
import app.ui.CategoryComparator;
import org.joda.time.Days;
import com.belvifen.cards.sync.CardsContract;
import com.belvifen.cards.model.CardBoxFilter;
import com.belvifen.cards.model.CardBoxOrder;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;
import java.util.List;

/**
 * Singleton SQLiteOpenHelper, so every caller shares one helper and its open database.
 *
 * CardDatabase is the access to the local database on the device.
 *
 * Wraps the app's SQLite store. Every method here runs on the database field except saveCard,
 * which writes its card row through the handle it is given.
 */
public class CardDatabase extends SQLiteOpenHelper {

	/**
	 * Context used for profile and settings lookups (AppSettings.loadProfile, isProActive,
	 * setNeedsRefresh) while queries are built and after writes. getInstance replaces the whole
	 * helper when this is null.
	 */
	private Context context;
	/**
	 * The one shared helper that getInstance hands out. It is created on the first call and
	 * replaced only when its context is null.
	 */
	private static CardDatabase instance = null;
	/**
	 * Handle that nearly every method reads and writes through. The only assignment in this class
	 * is in resetJournalMode, which opens it with getWritableDatabase. saveCard(SQLiteDatabase,
	 * ...) is the exception: it writes the card row through the handle it is given.
	 */
	private SQLiteDatabase database;
	private static final Type categoryListType = new TypeToken<ArrayList<Category>>() {}.getType();
	/**
	 * Gson cannot get the element type of a raw ArrayList from its class, so this TypeToken keeps
	 * ArrayList<MultipleChoice> for parseMultipleChoiceList. It is built once and shared.
	 */
	private static final Type multipleChoiceListType = new TypeToken<ArrayList<MultipleChoice>>() {}.getType();
	/**
	 * One Gson instance, reused for every parse of the multipleChoiceAnswers JSON column.
	 */
	private static final Gson gson = new Gson();
	
	/**
	 * Private, so callers have to go through getInstance. SQLiteOpenHelper receives the file name
	 * and schema version 60: a missing file makes it call onCreate, and a stored version below 60
	 * makes it call onUpgrade when the database is next opened.
	 */
	private CardDatabase(Context context) {
		super(context, "belvifenDB3", null, 60);
		this.context = context;
	}
	
	 /**
	  * Synchronized, so two threads cannot both see a null instance and build two helpers. The
	  * first helper wraps the application context rather than the caller's context.
	  */
	 public static synchronized CardDatabase getInstance(Context context) {

		 if (instance == null) {
			 instance = new CardDatabase(context.getApplicationContext());
		 }
		 // Covers a helper whose context came out null, for example when getApplicationContext
		 // returned null on the first call. This time the context given is used as it is.
		 if (instance.context == null) 
			 instance = new CardDatabase(context);

		 return instance;
	 }
	 
	 /**
	  * Extra select column that counts the distinct matched keywords of each card. Callers add it
	  * only together with the HAVING from havingKeywordCount, which tests this alias.
	  */
	 private String countKeywordsColumn() {	  
		 return ", COUNT(DISTINCT card_has_keyword.keywordNbr) AS numOfKeywords";
	 }
	 
	 /**
	  * Yields a HAVING clause that keeps only cards matching every keyword picked for the box.
	  * With three picked keywords, keywordJoinClause limits the joined rows to those three numbers
	  * and " HAVING numOfKeywords=3" keeps a card only if all three are present. With no picked
	  * keywords it returns an empty string, and callers take that as the sign to leave out the
	  * count column.
	  */
	 private String havingKeywordCount(String cardBoxNbr) {
		 Keyword[] keywords = getKeywordsForBox(cardBoxNbr);
		 return (keywords.length > 0 ? " HAVING numOfKeywords=" + keywords.length : "");
	}
	 
	 /**
	  * Inner join that keeps only cards linked to one of the keywords picked for the box
	  * (getKeywordsForBox reads them from audition_has_keyword). The numbers go into the SQL bare
	  * and comma-separated, for example " ... keywordNbr IN (4,9) ". With no picked keywords no
	  * join is added, so no keyword filter applies.
	  */
	 private String keywordJoinClause(String cardBoxNbr) {
		 StringBuffer sb = new StringBuffer();
		 Keyword[] keywords = getKeywordsForBox(cardBoxNbr);
		 
		 if (keywords.length > 0) {
			 sb.append(" INNER JOIN card_has_keyword ON cards.cardNbr=card_has_keyword.cardNbr ");
			 sb.append(" AND card_has_keyword.keywordNbr IN (");
			 
			 // Puts a comma before every number except the first, so the IN list has no leading or
			 // trailing comma.
			 boolean needsComma = false;
			 for (Keyword keyword : keywords) {
				 if (needsComma)
					 sb.append(",");				 
				 sb.append(keyword.getKeywordNbr());
				 needsComma = true;
			 }
			 sb.append(") ");
		 }
		 return sb.toString();
	}
	 
	 /**
	  * Numbers each card's multiple-choice answers 0, 1, 2 ... in _id order, writing the position
	  * into answerNbr. onUpgrade calls it right after adding that column and before building the
	  * unique (cardNbr, answerNbr) index, so the index is built on numbered rows. Example: card A
	  * with _ids 5, 7, 8 gets 0, 1, 2, and card B with _id 6 gets 0, because rows are ordered by
	  * card first.
	  */
	 private void updateAnswerNumbers(SQLiteDatabase db) {
		 String cardNbr = "";
		 String query = "SELECT * FROM mchoice ORDER BY cardNbr, _id";
		 int answerNbr = 0;
		 
		 Cursor cursor = db.rawQuery(query, null);
		 if (cursor != null) {
			 if (cursor.getCount() > 0) {
				 if (cursor.moveToFirst()) {
					 do {
						 int _id = cursor.getInt(cursor.getColumnIndex("_id"));
						 String nextCardNbr = cursor.getString(cursor.getColumnIndex("cardNbr"));
						 // Numbering restarts only when cardNbr differs from the previous row; the
						 // rows are ordered by card, so a card's answers come in consecutive rows.
						 if (!nextCardNbr.equals(cardNbr)) {
							 answerNbr = 0;
							 cardNbr = nextCardNbr;
						 }

						 ContentValues args = new ContentValues();
						 args.put("answerNbr", answerNbr);
						 
						 // Writes one row at a time by its _id, through the db passed in, which is
						 // the upgrade handle rather than the database field.
						 db.update("mchoice", args, "_id=?", new String[] {String.valueOf(_id)});
						 AppLog.log("UPDATING mchoice-answer " + answerNbr + " of card " + cardNbr + " (_id: " + _id + ")");
						 // The next answer of the same card takes the next position. A change of
						 // card resets the counter to 0 above.
						 answerNbr++;
					 } while (cursor.moveToNext());
				 }				
			 }
		 }
		cursor.close();	 
	}
	 
	 /**
	  * Turns all cats rows of one box into JSON for sync, sorted by name; rows flagged deleted are
	  * not filtered out here. preselected goes from the stored 0/1 to a JSON boolean. No rows
	  * gives an empty array.
	  */
	 private JsonArray getCategories(String cardBoxNbr) {
		String query = "SELECT * FROM cats WHERE cardBoxNbr=? ORDER BY categoryName ASC";	
		JsonArray resultArr = new JsonArray();
  
		Cursor cursor = this.database.rawQuery(query, new String[] {String.valueOf(cardBoxNbr)});
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					do {
						JsonObject result = new JsonObject();
						
						// ids created on the client are sent as temporary ids
						if (cursor.getString(cursor.getColumnIndex("categoryId")).startsWith("client")) {
							result.addProperty("categoryId_tmp", cursor.getString(cursor.getColumnIndex("categoryId")));
						} else {
							result.addProperty("categoryId", cursor.getString(cursor.getColumnIndex("categoryId")));
						}
						result.addProperty("categoryName", cursor.getString(cursor.getColumnIndex("categoryName")));
						// toBoolean treats only a stored 1 as true.
						result.addProperty("preselected", toBoolean(cursor.getInt(cursor.getColumnIndex("preselected"))));

						resultArr.add(result);
					} while (cursor.moveToNext());
				}
			}
		}
		cursor.close();
		return resultArr;
	}
	 
	/**
	 * Static shortcut for the count of cards due today. The folder key "0" is the value
	 * getCardCountToday reads as "no folder filter".
	 */
	public static long getTodayCardCount(Context context) {
		CardDatabase db = CardDatabase.getInstance(context);
		return db.getCardCountToday("0");
	}
		
	/**
	 * Booleans are stored as 0/1 in the INT columns; toBoolean reads them back and accepts only 1
	 * as true.
	 */
	private int boolToInt(boolean bool) {
		if (bool)
			return 1;
		else
			return 0;
	}
	
	/**
	 * Static shortcut for the count of cards that become due tomorrow, capped by the profile's
	 * daily question limit.
	 */
	public static long getTomorrowCardCount(Context context) {
		CardDatabase db = CardDatabase.getInstance(context);
		return db.getCardCountTomorrow(); 
	}
	
	/**
	 * The cards (not deleted) last played on yesterday's local date.
	 */
	public static long getCardsYesterday(Context context) {
		// Joda DateTime gives yesterday in the device's time zone as yyyy-MM-dd, which is compared
		// with SQLite date() of the stored lastPlayed text. Cards count whether or not they are
		// selected for learning.
		return DatabaseUtils.longForQuery(getInstance(context).database,
				"SELECT COUNT(*) FROM cards WHERE deleted=0 AND date(lastPlayed)=?",
				new String[]{new DateTime().minusDays(1).toString("yyyy-MM-dd")});
	}
	
	/**
	 * Builds the SQL expression for the days a card waits at its current level
	 * (knownInPlannedRow). Level 0 always waits 1 day, levels 1 to 9 use the profile's first to
	 * ninth additions, and any higher level uses the tenth. The profile numbers are pasted into
	 * the SQL as literals. Every query that uses this expression has to join cardboxes, because
	 * the per-box form refers to its columns.
	 */
	private static String buildIntervalCase(Context context) {
		UserProfile up = AppSettings.loadProfile(context);
		boolean customScheduleActive = AppSettings.isProActive(context);
		// Profile-only form, used when isProActive is false: every card follows the user's
		// schedule whatever its box. Example: a profile firstAddition of 3 gives a level-1 card an
		// interval of 3 days.
		String intervalCase = "(CASE WHEN knownInPlannedRow=0 THEN 1 " +
				" WHEN knownInPlannedRow=1 THEN " + up.firstAddition +
				" WHEN knownInPlannedRow=2 THEN " + up.secondAddition +
				" WHEN knownInPlannedRow=3 THEN " + up.thirdAddition +
				" WHEN knownInPlannedRow=4 THEN " + up.fourthAddition +
				" WHEN knownInPlannedRow=5 THEN " + up.fifthAddition +
				" WHEN knownInPlannedRow=6 THEN " + up.sixthAddition +
				" WHEN knownInPlannedRow=7 THEN " + up.seventhAddition +
				" WHEN knownInPlannedRow=8 THEN " + up.eighthAddition +
				" WHEN knownInPlannedRow=9 THEN " + up.ninthAddition +
				" ELSE " + up.tenthAddition + 
				" END)";
		// Per-box form. The unqualified names customScheduleActive, firstAddition and so on exist
		// only in cardboxes, so they refer to the joined box row. Example: a box with
		// customScheduleActive=1 and secondAddition=7 makes a level-2 card wait 7 days; when the
		// box's flag is 0, the profile value applies.
		if (customScheduleActive) {
			intervalCase = "(CASE WHEN knownInPlannedRow=0 THEN 1 " +
					" WHEN knownInPlannedRow=1 THEN (CASE WHEN customScheduleActive THEN firstAddition ELSE " + up.firstAddition + " END) " +
					" WHEN knownInPlannedRow=2 THEN (CASE WHEN customScheduleActive THEN secondAddition ELSE " + up.secondAddition + " END) " +
					" WHEN knownInPlannedRow=3 THEN (CASE WHEN customScheduleActive THEN thirdAddition ELSE " + up.thirdAddition + " END) " +
					" WHEN knownInPlannedRow=4 THEN (CASE WHEN customScheduleActive THEN fourthAddition ELSE " + up.fourthAddition + " END) " +
					" WHEN knownInPlannedRow=5 THEN (CASE WHEN customScheduleActive THEN fifthAddition ELSE " + up.fifthAddition + " END) " +
					" WHEN knownInPlannedRow=6 THEN (CASE WHEN customScheduleActive THEN sixthAddition ELSE " + up.sixthAddition + " END) " +
					" WHEN knownInPlannedRow=7 THEN (CASE WHEN customScheduleActive THEN seventhAddition ELSE " + up.seventhAddition + " END) " +
					" WHEN knownInPlannedRow=8 THEN (CASE WHEN customScheduleActive THEN eighthAddition ELSE " + up.eighthAddition + " END) " +
					" WHEN knownInPlannedRow=9 THEN (CASE WHEN customScheduleActive THEN ninthAddition ELSE " + up.ninthAddition + " END) " +
					" ELSE (CASE WHEN customScheduleActive THEN tenthAddition ELSE " + up.tenthAddition + " END) " + 
					" END)";
		}
		return intervalCase;
	}


  
    


    /**
     * Builds, without running it, the SELECT for a study session, with one row per cardNbr and the
     * derived columns futuredays, notYetPlayed, timesPlayed, categories and difficulty.
     * cardsFilterMode picks the WHERE condition, sortBy the ORDER BY and limit the LIMIT, where -1
     * means none. A null or "0" box means all boxes, and folderKey "0" means all folders;
     * folderKey must not be null. filterQuery is raw SQL appended to the conditions. A mode with
     * no case here returns an empty string.
     */
    private String buildCardsQuery(String folderKey, String cardBoxNbr, boolean hasKeywords, int cardsFilterMode, String filterQuery, int sortBy, boolean showNonSelectedCards, int limit) {
        String sql = "";

        // -1 gives no LIMIT clause, while 0 gives LIMIT 0 and so no rows. getCardsCursorForStudy
        // turns a caller's 0 into -1 before calling.
        String limitClause = limit != -1 ? " LIMIT " + limit : "";
        AppLog.log("*** SQL-EXEC: getCardsCursorForBox");

        AppLog.log("*** learningMode: " + cardsFilterMode);
        AppLog.log("*** order: " + sortBy);
        AppLog.log("*** folder: " + folderKey);


        if (cardsFilterMode == StudyMode.STUDY_TARGET) { // new cards, limited by what the card box still allows today
            if (cardBoxNbr != null && !cardBoxNbr.equals("0")) {
                // For one box, getRemainingNewCardsToday returns a map with a single entry for
                // that box. A negative remainder, such as a target of 10 with 12 new cards already
                // begun today (-2), is clamped to 0, so LIMIT 0 returns nothing. This limit
                // replaces whatever limit the caller passed.
                int numberOfCardsToShow = (Integer) getRemainingNewCardsToday(cardBoxNbr).get(cardBoxNbr);
                numberOfCardsToShow = Math.max(0, numberOfCardsToShow);
                limitClause = " LIMIT " + numberOfCardsToShow;
            }
        }


        String filterCardsByFolder = " ";
        String filterCardsBySelection = " ";
        String orderBy = "";


        AppSettings.loadProfile(context);


        // sqlEscapeString wraps the key in single quotes and doubles any quote inside it, so the
        // key becomes one SQL string literal.
        if (!folderKey.equals("0")) {
            filterCardsByFolder = " AND cardboxes.folderKey=" + DatabaseUtils.sqlEscapeString(folderKey) + " ";
        }
        // Unless showNonSelectedCards is set, only cards with selectedForLearning=1 take part.
        if (!showNonSelectedCards) {
            filterCardsBySelection = " AND cards.selectedForLearning=1 ";
        }

            // MOST_DIFFICULT puts the most-missed cards first. 5 knownNotKnown, 2 known gives 3,
            // which ranks above 0. LOWEST_STUDYLEVEL puts cards played at least once first, then
            // ascending knownInPlannedRow. Any other value falls back to orderIndex.
            orderBy = sortBy == StudyOrder.RANDOM ? " RANDOM() " : sortBy == StudyOrder.MOST_DIFFICULT ? " (timesNotKnown - timesKnown) DESC "
                    : sortBy == StudyOrder.LEAST_PLAYED ? " (timesNotKnown + timesKnown + timesHalfKnown) ASC " : sortBy == StudyOrder.LOWEST_STUDYLEVEL ? " (CASE WHEN (timesNotKnown + timesKnown + timesHalfKnown) > 0 THEN 1 ELSE 0 END) DESC, knownInPlannedRow ASC "
                    : sortBy == StudyOrder.DUE_DATE ? " futuredays ASC " : sortBy == StudyOrder.CATEGORIES ? " categories ASC " : sortBy == StudyOrder.NEW_FIRST ? " created DESC " : " orderIndex ASC ";
            
        // Keyword filtering applies only when hasKeywords is set and the box has picked keywords.
        // The count column is added only together with its HAVING, so a query never carries one
        // without the other.
        String keywordQuery = "";
        String keywordColumn = "";
        String having = "";
        if(hasKeywords) {
            keywordQuery = keywordJoinClause(cardBoxNbr);
            having = havingKeywordCount(cardBoxNbr);
            if(!having.equals(""))
                keywordColumn = countKeywordsColumn();
        }
        
        // futuredays is the interval plus the card's delay, minus the whole local days since
        // lastPlannedPlayedTs, a Unix time in seconds. Example: a level with a 4-day interval,
        // delay 0, last planned play 3 days ago gives 4+0-3 = 1, so the card is due tomorrow; 0 or
        // less means due now. notYetPlayed is 1 when lastPlannedPlayed holds the all-zero date
        // text or is NULL. The cats LEFT JOIN with GROUP_CONCAT folds a card's category names into
        // one text.
        String columns = "DISTINCT cards.*,  (" + buildIntervalCase(context) + " + delay) - (julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))) AS futuredays" +
                ",  (lastPlannedPlayed == '0000-00-00 00:00:00' OR lastPlannedPlayed" +
                " IS NULL) AS notYetPlayed, (timesKnown + timesNotKnown) " +
                "AS timesPlayed, " +
                " GROUP_CONCAT(cats.categoryName) AS categories, " +
                " (timesNotKnown - timesKnown) AS difficulty" +
                " " + keywordColumn;

        // All-boxes branch. When the setting to group cards by card set is on, cards are ordered
        // by box first and then by the chosen order.
        if (cardBoxNbr == null || cardBoxNbr.equals("0")) {
            if(AppSettings.isGroupCardsByCardsets(context))
                orderBy = "cards.cardBoxNbr, " + orderBy;
            switch (cardsFilterMode) {
                case StudyMode.SCHEDULE: // due
                    // Due cards have futuredays <= 0. A card last planned-played today (a day
                    // difference of 0) is left out, and so is a card never played (notYetPlayed=0
                    // is required). The WHERE can use the futuredays and notYetPlayed aliases
                    // because SQLite resolves result-column aliases there.
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE ((futuredays<=0 AND julianday(date('now', 'localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))<>0)) " +
                            " AND notYetPlayed=0 " +
                            " AND cards.deleted=0 " + filterCardsBySelection + filterCardsByFolder +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
                case StudyMode.ALL: // all
                    // Every non-deleted card that passes the selection and folder filters,
                    // whatever its study state.
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE cards.deleted=0 " + filterCardsBySelection + filterCardsByFolder +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
                case StudyMode.FAVORITES: // fav
                    // Only cards flagged favorite=1.
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE cards.deleted=0 " + filterCardsBySelection + filterCardsByFolder +
                            " AND cards.favorite=1 " +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
                case StudyMode.NOT_YET_LEARNED: // not yet
                    // lastPlannedPlayedTs=0 marks a card that was never played in the study plan,
                    // which is the same test the new-card counts use.
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE cards.deleted=0 " + filterCardsBySelection + filterCardsByFolder +
                            " AND lastPlannedPlayedTs=0 " +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
                case StudyMode.NOT_KNOWN: // wrongly answered
                    // A card missed at least once whose latest answer ended its run of known
                    // answers (knownInRow=0). answerCard resets knownInRow to 0 on both a
                    // not-known and a half-known answer.
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE cards.deleted=0 " +
                            " AND (cards.timesNotKnown != 0) AND knownInRow=0" + filterCardsBySelection + filterCardsByFolder +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
                case StudyMode.PARTIALLY_KNOWN: // partially known last time
                    // knownLastTime=2 is the value answerCard stores for a half-known answer.
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE cards.deleted=0 " +
                            " AND knownLastTime=2" +
                            filterCardsBySelection + filterCardsByFolder +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
                case StudyMode.STUDY_TARGET: { // new cards of every card box, each box with its own limit, joined by UNION
                    // getRemainingNewCardsToday(null) has one entry per active box whose target
                    // date is today or later. Each entry becomes a parenthesized sub-select with
                    // its own ORDER BY and LIMIT, because SQLite accepts those on a compound
                    // SELECT only at its end unless the part is wrapped. Example: box A with 5
                    // left gives LIMIT 5 and box B with -1 left gives LIMIT 0. With no such box
                    // the loop adds nothing and an empty string is returned.
                    Map remaining = getRemainingNewCardsToday(null);
                    StringBuffer union = new StringBuffer();
                    int index = 0;
                    for (Map.Entry entry : (Set<Map.Entry>) remaining.entrySet()) {
                        String boxNbr = (String) entry.getKey();
                        Integer boxLimit = (Integer) entry.getValue();
                        // Clamped as for a single box: a negative LIMIT means no limit in SQLite.
                        String boxLimitClause = " LIMIT " + Math.max(0, boxLimit);
                        AppLog.log("*** In the grand union, we set a limit of " + boxLimit + " for box " + boxNbr);
                        // " UNION " goes between parts, never before the first. UNION also drops
                        // rows that are identical in two parts.
                        if (index > 0) {
                            union.append(" UNION ");
                        }
                        union.append(" SELECT * FROM (SELECT " + columns +
                                " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                                " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                                " WHERE cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(boxNbr) + " " +
                                " AND cards.deleted=0 " +
                                " AND lastPlannedPlayedTs=0 " + filterCardsBySelection + filterCardsByFolder + filterQuery +
                                " GROUP BY cards.cardNbr " +
                                having +
                                " ORDER BY " + orderBy +
                                boxLimitClause + ") ");
                        index++;
                    }
                    // Returns at once, skipping the final return. There is no single LIMIT and no
                    // outer ORDER BY on the union.
                    return union.toString();
                }
            }
        } else {
            // Single-box branch: every query here also requires cards.cardBoxNbr to equal the
            // quoted box number and appends filterQuery.
            switch (cardsFilterMode) {
                case StudyMode.SCHEDULE: // due
                    // The same due rule as in the all-boxes branch, limited to this box.
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE ((futuredays<=0 AND julianday(date('now', 'localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))<>0)) " +
                            " AND notYetPlayed=0 " +
                            " AND cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardBoxNbr) + " " +
                            " AND cards.deleted=0 " + filterCardsBySelection + filterCardsByFolder + filterQuery +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
                case StudyMode.ALL: // all
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardBoxNbr) + " " +
                            " AND cards.deleted=0 " + filterCardsBySelection + filterCardsByFolder + filterQuery +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
                case StudyMode.FAVORITES: // fav
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardBoxNbr) + " " +
                            " AND cards.deleted=0 " +
                            " AND cards.favorite=1 " + filterCardsBySelection + filterCardsByFolder + filterQuery +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    // Logs the SQL and returns here; the text is the same as it would be after a
                    // break.
                    AppLog.log(CardDatabase.class.toString(), sql);
                    return sql;
                case StudyMode.NOT_YET_LEARNED: // not yet
                // NOT_YET_LEARNED and STUDY_TARGET share one query for a single box. For
                // STUDY_TARGET the LIMIT was already replaced above by the box's remaining new
                // cards for today.
                case StudyMode.STUDY_TARGET: // new cards of this card box
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardBoxNbr) + " " +
                            " AND cards.deleted=0 " +
                            " AND lastPlannedPlayedTs=0 " + filterCardsBySelection + filterCardsByFolder + filterQuery +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
                case StudyMode.NOT_KNOWN: // wrongly answered
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardBoxNbr) + " " +
                            " AND cards.deleted=0 " +
                            " AND (cards.timesNotKnown != 0) AND knownInRow=0" + filterCardsBySelection + filterCardsByFolder + filterQuery +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
                case StudyMode.PARTIALLY_KNOWN: // partially known last time
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardBoxNbr) + " " +
                            " AND cards.deleted=0 " +
                            " AND knownLastTime=2" +
                            filterCardsBySelection + filterCardsByFolder + filterQuery +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
            }
        }
        
        return sql;
    }


    /**
     * Sync form of a Category. The id goes under categoryId_tmp when it starts with "client_" and
     * under categoryId otherwise. Only the name passes through TextEscaper.
     */
    private JsonObject categoryToJson(Category category) {
        JsonObject jo = new JsonObject();

        jo.addProperty("cardBoxNbr", category.cardBoxNbr);
        jo.addProperty(category.categoryId.startsWith("client_") ? "categoryId_tmp" : "categoryId", category.categoryId);
        jo.addProperty("categoryName", TextEscaper.escape(category.categoryName));
        jo.addProperty("preselected", category.preselected);
        jo.addProperty("created", category.created);

        return jo;
    }

    /**
     * Copies the four purchase fields of an order into the JSON that getClientSideOrders sends.
     */
    private JsonObject orderToJson(Order order) {
        JsonObject jo = new JsonObject();

        jo.addProperty("orderId", order.orderId);
        jo.addProperty("productId", order.productId);
        jo.addProperty("purchaseData", order.purchaseData);
        jo.addProperty("purchaseSignature", order.purchaseSignature);

        return jo;
    }

    /**
     * Any stored value other than 1, including 2, counts as false.
     */
    private boolean toBoolean(int i) {
        return i == 1;
    }

    /**
     * Reads the current row; the caller positions the cursor and closes it.
     */
    private Order cursorToOrder(Cursor cursor) {
        Order o = new Order();
        o.orderId = cursor.getString(cursor.getColumnIndex("orderId"));
        o.productId = cursor.getString(cursor.getColumnIndex("productId"));
        o.purchaseData = cursor.getString(cursor.getColumnIndex("purchaseData"));
        o.purchaseSignature = cursor.getString(cursor.getColumnIndex("purchaseSignature"));

        return o;
    }

    /**
     * Maps the current cats row. The cursor has to include cardBoxNbr, categoryId, categoryName,
     * preselected and created, as SELECT * on cats does.
     */
    private Category cursorToCategory(Cursor cursor) {
        Category c = new Category();
        c.cardBoxNbr = cursor.getString(cursor.getColumnIndex("cardBoxNbr"));
        c.categoryId = cursor.getString(cursor.getColumnIndex("categoryId"));
        c.categoryName = cursor.getString(cursor.getColumnIndex("categoryName"));
        c.preselected = toBoolean(cursor.getInt(cursor.getColumnIndex("preselected")));
        c.created = cursor.getLong(cursor.getColumnIndex("created"));

        return c;
    }

    /**
     * Maps an mchoice row: the answer column becomes text and correct=1 becomes true. The cursor
     * has to be on a row already.
     */
    private MultipleChoice cursorToMultipleChoice(Cursor cursor) {
        MultipleChoice m = new MultipleChoice();
        m.correct = toBoolean(cursor.getInt(cursor.getColumnIndex("correct")));
        m.text = cursor.getString(cursor.getColumnIndex("answer"));
        m.answerNbr = cursor.getInt(cursor.getColumnIndex("answerNbr"));

        return m;
    }

    /**
     * Used by onCreate, and again when getMultipleChoicesWithoutOfflineImages finds the table
     * missing. The unique index on (cardNbr, answerNbr) makes the database reject a second answer
     * at the same position for one card. That is why saveCard can clear a card's answers before it
     * writes them again.
     */
    private void createMultipleChoiceTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE mchoice ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "cardNbr VARCHAR(64), cardBoxNbr VARCHAR(64), answer TEXT, correct INT, updated INT, " +
                "allImagesDownloaded INT, answerNbr INT)";
        db.execSQL(sql);
        sql = "CREATE INDEX card_idx ON mchoice(cardNbr);";
        db.execSQL(sql);
        sql = "CREATE INDEX mc_images_idx ON mchoice(allImagesDownloaded);";
        db.execSQL(sql);
        sql = "CREATE UNIQUE INDEX mc_answer_unique ON mchoice(cardNbr,answerNbr)";
        db.execSQL(sql);
    }




    /**
     * Builds a WHERE fragment, starting with " AND (", over the joined cats rows so that only the
     * box's selected categories take part. It returns " " when every category is selected. The
     * test runs on each joined cats row: a card in both a selected and an unselected category
     * still has a matching row and stays in. Example: with 7 unselected and the default category
     * selected, the result is " AND (( cats.categoryId != '7') OR  cats.categoryId=0 OR
     * cats.categoryId IS NULL )". The ids are quoted with sqlEscapeString.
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

        // Set when the unselected list holds "0" or an empty id, which stand for the default
        // category, that is, cards without a real category.
        boolean includeDefaultCategory = false;

        for(int i=0; i < allNonselectedCategories.length; i++) {
            AppLog.log(CardDatabase.class.getName(), allNonselectedCategories[i].toString());
            if(allNonselectedCategories[i].toString().equals("0") || allNonselectedCategories[i].toString().equals("")) {
                includeDefaultCategory = true;
            }
        }

        // All categories selected means no filter at all. The single space can be appended to a
        // query as it is.
        if(allSelectedCategories.length == allCategories.length) {
            return " ";
        }

        String catStr = "";

        boolean addedToStr = false;

        catStr += " AND (";

        // The unselected ids are grouped in their own parentheses, so the OR terms for the default
        // category below apply to the whole AND chain. The ids are concatenated into the SQL text
        // as quoted literals.
        for (int i=0; i < allNonselectedCategories.length; i++) {

            // The unselected ids get their own parentheses, opened before the first id and closed
            // after the last, so each id test is joined by AND inside them.
            if(i == 0) {
                catStr += "(";
            }

            if(addedToStr) {
                catStr += " AND ";
            }

            catStr += " cats.categoryId != " + DatabaseUtils.sqlEscapeString(allNonselectedCategories[i].toString());


            if(i == allNonselectedCategories.length-1) {
                catStr += ")";
            }

            addedToStr = true;


        }

        // Default category not selected: cards with no category (id 0 or NULL) are excluded as
        // well, by adding more AND terms.
        if(includeDefaultCategory) {

            if(addedToStr) {
                catStr += " AND ";
            }

            catStr += " cats.categoryId != 0" + " AND NOT cats.categoryId IS NULL ";
        }
        else {

            // Default category selected: cards with no category are let back in through OR. If no
            // id was unselected, the fragment keeps only uncategorized cards.
            if(addedToStr) {
                catStr += " OR ";
            }

            catStr += " cats.categoryId=0" + " OR cats.categoryId IS NULL ";
        }

        catStr += ")";

        AppLog.log(CardDatabase.class.toString(), "### catStr IS: "+catStr);

        return catStr;

    }

    /**
     * Parses the JSON text of a card's multipleChoiceAnswers column into MultipleChoice objects,
     * using the shared Gson and list type.
     */
    private ArrayList parseMultipleChoiceList(String str)
    {
        return gson.fromJson(str,
                multipleChoiceListType);
    }

    /**
     * Logs one answer (card, known value, time) in syncdata and raises the refresh flag.
     * getSyncItems reads these rows oldest first, and deleteSyncDataBefore removes rows up to a
     * given time.
     */
    public void addSyncItem(SyncItem syncItem) {

        AppLog.log("*** SQL-EXEC: addSyncItem");

        ContentValues values = new ContentValues();
        values.put("cardNbr", syncItem.cardNbr);
        values.put("known", syncItem.known);
        values.put("dateTimeOfQuery", syncItem.dateTimeOfQuery);

        AppSettings.setNeedsRefresh(context, true);
        database.insert("syncdata", null, values);
    }

    /**
     * Returns the number of folder rows removed, 0 when the key is unknown. The boxes that carry
     * the key are not touched.
     */
    public int deleteFolder(String folderKey) {
        return database.delete("folders", "folderKey=?", new String[]{folderKey});
    }

    /**
     * The where clause is raw SQL with no arguments, so any values in it must already be quoted. A
     * null where updates every card row.
     */
    public void updateCards(ContentValues values, String where) {
        database.update("cards", values, where, null);
        AppSettings.setNeedsRefresh(context, true);
    }

    /**
     * A null where clause deletes every folder row.
     */
    public void deleteAllFolders() {
        database.delete("folders", null, null);
    }

    /**
     * Exact match on the text. Returns null when no row matches, and also when more than one does;
     * the unique keywordtext_index allows at most one.
     */
    public String getKeywordNbrByText(String keywordText) {

        String keywordNbr = null;

        Cursor cursor = database.query("keywords", new String[]{"keywordNbr", "keywordText"}, "keywordText=?", new String[]{String.valueOf(keywordText)}, null, null, null);
        if(cursor.getCount() == 1) {
            cursor.moveToFirst();
            keywordNbr = cursor.getString(cursor.getColumnIndex("keywordNbr"));
        }
        cursor.close();

        return keywordNbr;

    }

    /**
     * Always adds updated=1 to the values, and so changes the caller's ContentValues object.
     * getUpdatedCategories then picks up the changed box-level rows. Returns the number of rows
     * changed.
     */
    public int updateCats(ContentValues values, String where, String[] whereArgs) {
        values.put("updated", 1);
        int ret = database.update("cats", values, where, whereArgs);
        AppSettings.setNeedsRefresh(context, true);
        return ret;
    }

    /**
     * Records one answer in the audition table: a new card is inserted and 0 is returned, an
     * existing row is updated and 1 is returned. Each write clears repeatMe and sets justStudied,
     * so countJustStudiedCards counts the card. The unique index on audition.cardNbr keeps count
     * at 0 or 1; in the last branch nothing is written.
     */
    public int saveAuditionResult(String cardNbr, int correct) {
        ContentValues values = new ContentValues();
        values.put("cardNbr", cardNbr);
        values.put("correct", correct);
        values.put("repeatMe", 0);
        values.put("justStudied", 1);

        Cursor cursor = database.query("audition", new String[]{"cardNbr"}, "cardNbr=?", new String[]{cardNbr}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        if(count == 0) {
            database.insert("audition", null, values);
            return 0;
        } else if(count == 1) {
            AppLog.log( "*** UPDATING card " + cardNbr + " correctness to " + correct);
            database.update("audition", values, "cardNbr=?", new String[]{cardNbr});

            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Removes only the links of the card. The keyword rows stay until deleteUnusedKeywords finds
     * them unreferenced.
     */
    public void deleteCardKeywords(String cardNbr) {
        database.delete("card_has_keyword", "cardNbr=?", new String[]{cardNbr});
    }

    public int updateFolders(ContentValues values, String where, String[] whereArgs) {
        return database.update("folders", values, where, whereArgs);
    }

    /**
     * Deletes every stored answer of the card and clears its multipleChoice flag. Only that column
     * is written; the card's updated flag stays as it was.
     */
    public void resetMultipleChoice(String cardNbr) {
        database.delete("mchoice", "cardNbr=?", new String[]{cardNbr});

        ContentValues values = new ContentValues();
        values.put("multipleChoice", 0);
        database.update("cards", values, "cardNbr=?", new String[]{cardNbr});
        AppSettings.setNeedsRefresh(context, true);
    }

    /**
     * Returns the number of answer rows changed and raises the refresh flag whatever the count.
     */
    public int updateMultipleChoices(ContentValues values, String where, String[] whereArgs) {
        int ret = database.update("mchoice", values, where, whereArgs);
        AppSettings.setNeedsRefresh(context, true);
        return ret;
    }

    /**
     * True when any of ten sync sources has at least one entry: sync log, new, updated and deleted
     * boxes, new, updated and deleted cards, and new, updated and deleted categories. Every array
     * is built in full, including per-card category and answer lookups, before its size is read,
     * and there is no early exit. Stored orders are not part of the check.
     */
    public boolean hasUnsyncedData() {
        boolean hasDataToSync = false;

        JsonArray syncItems = getSyncItems();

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

    /**
     * The same delete as the first step of resetMultipleChoice, without touching the card row or
     * the refresh flag.
     */
    public void deleteMultipleChoicesForCard(String cardNbr) {
        database.delete("mchoice", "cardNbr=?", new String[]{cardNbr});
    }

    /**
     * Writes the count of non-deleted cards of the box, selected or not (from getCardCountInBox),
     * into the box row's numOfCards.
     */
    public void updateCardBoxCardCount(String cardBoxNbr) {
        int cardsInBox = getCardCountInBox(cardBoxNbr);

        ContentValues boxValues = new ContentValues();
        boxValues.put("numOfCards", cardsInBox);

        database.update("cardboxes", boxValues, "cardBoxNbr=?", new String[]{cardBoxNbr});

    }

    /**
     * A null where clause removes every package-to-box link.
     */
    public void deletePackageCardBoxes() {
        database.delete("package_has_cardbox", null, null);
    }

    /**
     * JSON array of the escaped keyword texts only; keyword numbers are not sent. The list must
     * hold Keyword objects, because each element is cast.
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
     * Recomputes a box row's cached figures from its cards. numOfCards counts all non-deleted
     * cards, while the level counts cover only selected, non-deleted cards: levels 0 to 4 each in
     * their own column, level 5 and above together in stepFive. Never-played level-0 cards go to
     * stepNotLearned and played ones to stepZero, so the two do not overlap. updateCard and
     * answerCard call this after each change to a card.
     */
    public void updateCardBoxStatistics(String cardBoxNbr) {
        updateCardBoxCardCount(cardBoxNbr);

        float numOfCardsInStepFive = getKnownInPlannedRowCount(false, 5, cardBoxNbr);
        float numOfCardsInStepFour = getKnownInPlannedRowCount(false, 4, cardBoxNbr);
        float numOfCardsInStepThree = getKnownInPlannedRowCount(false, 3, cardBoxNbr);
        float numOfCardsInStepTwo= getKnownInPlannedRowCount(false, 2, cardBoxNbr);
        float numOfCardsInStepOne = getKnownInPlannedRowCount(false, 1, cardBoxNbr);
        float numOfCardsInStepZero = getKnownInPlannedRowCount(false, 0, cardBoxNbr);
        // true selects level-0 cards whose lastPlannedPlayed is still the all-zero date text, that
        // is, cards not yet learned.
        float numOfNotLearnedCards = getKnownInPlannedRowCount(true, 0, cardBoxNbr);
        ContentValues cardBoxStatsValues = new ContentValues();

        cardBoxStatsValues.put("stepNotLearned", numOfNotLearnedCards);
        cardBoxStatsValues.put("stepZero", numOfCardsInStepZero);
        cardBoxStatsValues.put("stepOne", numOfCardsInStepOne);
        cardBoxStatsValues.put("stepTwo", numOfCardsInStepTwo);
        cardBoxStatsValues.put("stepThree", numOfCardsInStepThree);
        cardBoxStatsValues.put("stepFour", numOfCardsInStepFour);
        cardBoxStatsValues.put("stepFive", numOfCardsInStepFive);

        // The day's new-card tally and its date are written only when at least one card was first
        // played today. Otherwise both keep their stored values, so thisDateNumOfNewCardsStudied
        // belongs to the date in lastDateNewCardsStudied.
        long newCardsStudiedToday = getFirstTimePlayedTodayCount(cardBoxNbr);

        if(newCardsStudiedToday > 0) {
            cardBoxStatsValues.put("thisDateNumOfNewCardsStudied", newCardsStudiedToday);
            cardBoxStatsValues.put("lastDateNewCardsStudied", String.valueOf(TextHelper.todayAsInt()));
        }

        database.update("cardboxes", cardBoxStatsValues, "cardBoxNbr=?", new String[]{cardBoxNbr});
    }

    public void refreshCategories(String cardBoxNbr, ArrayList categories) {

        ArrayList cats = new ArrayList<>();

        cats = getCategoriesForBox(cardBoxNbr);

    }

    /**
     * Returns the keywords picked as a filter for a box (audition_has_keyword joined to keywords),
     * not the keywords found on its cards, which getCardKeywordsForBox returns. A null or empty
     * box is looked up as "0", the key used when no box is chosen. An empty array means no keyword
     * filter.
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

        // The list is raw, so it is typed as Keyword[] through toArray with a sized array.
        return (Keyword[]) keywords.toArray(new Keyword[keywords.size()]);

    }

    /**
     * Finds keyword rows that no card_has_keyword row points to (the LEFT JOIN leaves cardNbr NULL
     * for them) and deletes them. The numbers are collected before any delete, so the cursor is
     * not read while the table changes. The deletes run in one transaction, begun and ended
     * through the shared instance.
     */
    public void deleteUnusedKeywords() {


        String sql = "SELECT * FROM keywords LEFT JOIN card_has_keyword ON "

                + "keywords.keywordNbr"
                + "=card_has_keyword.keywordNbr"
                +" "


                +" WHERE "

                +"card_has_keyword.cardNbr IS null";


        Cursor cursor = database.rawQuery(sql, null);

        if (cursor != null && cursor.getCount() > 0) {
            if(cursor.moveToFirst()) {

                ArrayList keywordNbrs = new ArrayList();

                do {
                    String keywordNbr = cursor.getString(cursor.getColumnIndex("keywordNbr"));
                    keywordNbrs.add(keywordNbr);
                } while(cursor.moveToNext());

                // setTransactionSuccessful is called after the last delete, and endTransaction
                // then commits all deletes together.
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

    /**
     * Lists answers whose images are still pending (allImagesDownloaded 0 or NULL) with id,
     * position, card and text; markChoiceImagesDownloaded later takes the id. If the table is
     * missing, the SQLiteException message starts with "no such table", the table is created and
     * an empty list is returned. Any other SQLite error also returns an empty list.
     */
    public ArrayList getMultipleChoicesWithoutOfflineImages() {

        AppLog.log("*** SQL-EXEC: getMChoicesWithoutOfflineImages");

        ArrayList multipleChoices = new ArrayList();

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

                        multipleChoices.add(mChoice);

                    } while(cursor.moveToNext());
                }
            }

            cursor.close();
        } catch (SQLiteException e) {
            if(e.getMessage().startsWith("no such table")) {
                createMultipleChoiceTable(database);
            }
        }

        return multipleChoices;

    }

    /**
     * targetDate holds yyyyMMdd numbers, as the parsing in getAllBoxes shows, and such numbers
     * sort like the dates they stand for, so a plain > picks targets strictly after today. Deleted
     * and inactive boxes are included. A failed query counts as no boxes.
     */
    public boolean hasBoxesWithTargetDate() {
        Cursor cursor = null;
        int today = TextHelper.dateToInt(new DateTime());

        String sql = "SELECT * FROM cardboxes WHERE targetDate > " + today;

        try {
            cursor = database.rawQuery(sql, null);
        } catch (SQLiteException e) {

        }
        return (cursor != null && cursor.getCount() > 0);
    }

    /**
     * Highest orderIndex among all cards of the box, deleted ones included. Returns 1 if the query
     * throws or yields no row.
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

    /**
     * Ends the transaction opened by beginTransaction. The changes are kept only if
     * commitTransaction ran in between; otherwise they are rolled back.
     */
    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * Latest dateTimeOfQuery in syncdata by text comparison, so stored times have to sort as text
     * in time order. MAX over an empty table still yields one row holding NULL, so the "0"
     * fallback is reached only when no row comes back.
     */
    public String getLastSyncDateTime() {
        String sql = "SELECT MAX(dateTimeOfQuery) AS maxVal FROM syncdata";

        Cursor cursor = database.rawQuery(sql, null);
        if(cursor != null && cursor.getCount() > 0) {

            if(cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("maxVal"));

            }

        }

        return "0";
    }

    /**
     * Answers of one card, shuffled by RANDOM() when randomOrder is set. Without it no ORDER BY is
     * given, so rows come in whatever order SQLite returns and are not sorted by answerNbr.
     */
    public ArrayList getMultipleChoiceAnswers(String cardNbr, boolean randomOrder) {

        AppLog.log("*** SQL-EXEC: getMultipleChoiceAnswers");

        ArrayList answers = new ArrayList();

        String selectSQL;
        Cursor cursor;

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

    /**
     * Counts audition rows with justStudied=1. saveAuditionResult sets that flag and
     * resetJustStudied clears it.
     */
    public int countJustStudiedCards() {

        String selectSQL = "SELECT COUNT(*) AS numOfCards FROM audition WHERE justStudied=1";

        Cursor cursor = database.rawQuery(selectSQL, null);
        if (cursor != null && cursor.getCount() > 0) {
            if(cursor.moveToFirst()) {

                return cursor.getInt(cursor.getColumnIndex("numOfCards"));
            }
        }

        return 0;

    }

    /**
     * Filters getAllBoxes in Java, keeping boxes that are not deleted and have active=1. The name
     * order from the query is kept.
     */
    public ArrayList getActiveBoxes(boolean includeCategories) {

        ArrayList allBoxes = getAllBoxes(includeCategories);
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
     * Boxes created on the device have numbers matching "client_box%". In LIKE, "_" matches any
     * single character, so any character is accepted in that place. Each box goes out under
     * cardBoxNbr_tmp instead of cardBoxNbr, with its categories. The learning settings are fixed
     * values, not read from the box.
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
     * Clears justStudied on every audition row, after which countJustStudiedCards gives 0.
     */
    public void resetJustStudied() {

        ContentValues values = new ContentValues();
        values.put("justStudied", 0);

        database.update("audition", values, null, null);

    }


    /**
     * Reads every box row, deleted and inactive ones included, sorted by name, and derives the
     * target-date figures. Unlike cursorToCardBox it fills only part of CardBox: no options,
     * permissions or schedule additions. It loads categories only when includeCategories is set. A
     * failed query gives an empty list.
     */
    public ArrayList<CardBox> getAllBoxes(boolean includeCategories) {

        AppLog.log("*** SQL-EXEC: getAllBoxes");

        ArrayList<CardBox> cardBoxes = new ArrayList<>();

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

                    cardBox.stepNotLearned = cursor.getInt(cursor.getColumnIndex("stepNotLearned"));
                    cardBox.stepZero = cursor.getInt(cursor.getColumnIndex("stepZero"));
                    cardBox.stepOne = cursor.getInt(cursor.getColumnIndex("stepOne"));
                    cardBox.stepTwo = cursor.getInt(cursor.getColumnIndex("stepTwo"));
                    cardBox.stepThree = cursor.getInt(cursor.getColumnIndex("stepThree"));
                    cardBox.stepFour = cursor.getInt(cursor.getColumnIndex("stepFour"));
                    cardBox.stepFive = cursor.getInt(cursor.getColumnIndex("stepFive"));

                    // Get recommended new cards per day

                    int today = TextHelper.todayAsInt();
                    int target = cardBox.targetDate;

                    // Only a set target that is today or later counts. The last five days before
                    // the target are held back, and the not-learned cards are spread over the days
                    // before them. Example: 40 not-learned cards and 14 days left give 9 days and
                    // ceil(40/9) = 5 per day. When daysLeftTillAllMustBeSeen is 1 or less, every
                    // not-learned card is recommended at once.
                    if(target > 0 && target >= today) {

                        String strTarget = String.valueOf(target);

                        AppLog.log("*** There is a study target: "+strTarget);

                        DateFormat df = new SimpleDateFormat("yyyyMMdd");

                        Date targetDate = null;
                        try {
                            targetDate = df.parse(strTarget);
                            Date now = new Date();

                            long diff = targetDate.getTime() - now.getTime();

                            // TimeUnit.DAYS.convert drops the fraction, so a target 2.6 days ahead
                            // gives 2, and the +1 counts the target day itself, giving 3.
                            cardBox.daysLeftTillTarget = (int) (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS))+1;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        AppLog.log("*** Days left till target: "+cardBox.daysLeftTillTarget);

                        if(cardBox.daysLeftTillTarget > 5) {

                            cardBox.daysLeftTillAllMustBeSeen = cardBox.daysLeftTillTarget-5;

                        }

                        AppLog.log("*** Days left till all must be seen: "+cardBox.daysLeftTillAllMustBeSeen);

                        if(cardBox.daysLeftTillAllMustBeSeen > 1) {

                            // The double divisor keeps the fraction so ceil can round up: 40/9.0 =
                            // 4.44 gives 5, where integer division would give 4.
                            cardBox.recommendedNewPerDay = (int) Math.ceil(cardBox.stepNotLearned / ((double)(cardBox.daysLeftTillAllMustBeSeen)));
                        }
                        else {
                            cardBox.recommendedNewPerDay = cardBox.stepNotLearned;
                        }

                        AppLog.log("*** Recommended new per day for box: "+cardBox.cardBoxNbr+" with target "+cardBox.targetDate+": "+cardBox.recommendedNewPerDay);

                    }

                    cardBox.lastDateNewCardsStudied = cursor.getInt(cursor.getColumnIndex("lastDateNewCardsStudied"));

                    cardBox.thisDateNumOfNewCardsStudied = cursor.getInt(cursor.getColumnIndex("thisDateNumOfNewCardsStudied"));

                    cardBox.active = cursor.getInt(cursor.getColumnIndex("active")) == 1;
                    cardBox.deleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;

                    if(includeCategories) {
                        cardBox.categories = getCategoriesForBox(cardBox.cardBoxNbr);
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
     * Cards created on the device have numbers matching "client_%" ("_" is a single-character
     * wildcard in LIKE). Each is read with its categories and keywords and sent through
     * cardToJson. selectedForLearning is forced to true in the JSON only, not in the stored row.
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
     * Flags for repeat every audition row whose result is 2, the half-known value.
     */
    public void markPartiallyKnownAuditionForRepeat() {
        ContentValues values = new ContentValues();
        values.put("repeatMe", 1);

        database.update("audition", values, "correct=2", null);
    }


    /**
     * Table and column names shared by the queries below. A renamed column has to change here and
     * in the schema built by onCreate and onUpgrade.
     */
    public static final String TABLE_CARDS = "cards";
    public static final String TABLE_CARDBOXES = "cardboxes";
    public static final String TABLE_KEYWORDS = "keywords";
    public static final String TABLE_CARDKEYWORD = "card_has_keyword";
    public static final String TABLE_CATEGORIES = "cats";
    public static final String TABLE_AUDITION = "audition";
    public static final String TABLE_PAYMENT_ORDERS = "orders";

    /**
     * Column names of cats, audition, keywords, cardboxes and cards used when building SQL and
     * reading cursors.
     */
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
        // A NULL deleted value counts as not deleted. The folder key is bound as an argument, not
        // pasted into the SQL.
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
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                CardBox cardBox = new CardBox();
                cardBox.cardBoxDescriptionMobile = cursor.getString(cursor.getColumnIndex(KEY_CARDBOX_DESCRIPTION_MOBILE));
                cardBox.cardBoxName = cursor.getString(cursor.getColumnIndex(KEY_CARDBOX_NAME));
                cardBox.cardBoxNbr = cursor.getString(cursor.getColumnIndex(KEY_CARDBOX_NBR));
                cardBox.folderKey = cursor.getInt(cursor.getColumnIndex(KEY_FOLDER_KEY));
                cardBox.creatorId = cursor.getInt(cursor.getColumnIndex(KEY_CREATOR_ID));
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

    /**
     * Categories created on the device, whose ids match "client_%". They go through
     * categoryToJson, so the id is sent under categoryId_tmp. Rows flagged deleted are included.
     */
    public JsonArray getClientSideCategories() {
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
        // A rentedUntil of 0 means not rented; any other value, past or future, counts as rented.
        ArrayList allFolders = getFolders();
        ArrayList rentedFolders = new ArrayList();
        for (Object folder : allFolders) {
            Folder fd = (Folder) folder;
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
        // The caller owns the returned cursor and must close it. The LEFT JOIN keeps an audition
        // row whose card row is missing, with every card column NULL.
        AppLog.log(CardDatabase.class.toString(), "*** Getting not-known from last audition");

        String sql = "SELECT cards.*  FROM audition LEFT JOIN cards ON audition.cardNbr=cards.cardNbr  WHERE audition.correct=0";
        return database.rawQuery(sql, null);
    }

    /**
     * Get all available keywords from the database.
     *
     * @return array of Keyword objects.
     */
    public Keyword[] getAllKeywords() {
        // Every keyword row, whether or not a card uses it, in no specified order.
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

    /**
     * Counts non-deleted cards of the box, selected or not. Returns 0 when the query yields no
     * row.
     */
    public int getCardCountInBox(String cardBoxNbr) {
        String sql = "SELECT count(" + KEY_CARD_NBR + ") as " + KEY_NUM_OF_CARDS + " FROM " + CardDatabase.TABLE_CARDS + " " +
                "WHERE " + CardDatabase.KEY_CARDBOX_NBR + "=? AND " + CardDatabase.KEY_DELETED + "=0;";
        Cursor cursor = this.database.rawQuery(sql, new String[]{String.valueOf(cardBoxNbr)});
        int count = 0;
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex(KEY_NUM_OF_CARDS));
            cursor.close();
        }
        return count;
    }

    /**
     * Marks all cards that were not known in the last audition to be repeated.
     */
    public void markUnknownAuditionForRepeat() {
        // Flags for repeat every audition row whose result is 0, the same rows
        // getUnknownAuditionCards returns.
        ContentValues values = new ContentValues();
        values.put("repeatMe", 1);
        database.update(TABLE_AUDITION, values, KEY_CORRECT + "=0", null);
    }

    /**
     * Get all keywords for card
     *
     * @param cardNbr
     */
    public ArrayList getKeywordsForCard(String cardNbr) {
        // A null, empty or "0" card number returns an empty list without a query. GROUP BY
        // keywordText leaves one entry per text even if the card has several links to it.
        ArrayList keywords = new ArrayList();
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
        // Without a box number every box counts.
        String boxCondition = "1=1 ";
        String[] selectionArgs = null;
        if (cardBoxNbr != null) {
            boxCondition = CardDatabase.KEY_CARDBOX_NBR + "=? ";
            selectionArgs = new String[]{cardBoxNbr};
        }
        // firstTimePlayed is text that starts with the date, so a prefix LIKE with
        // TextHelper.currentDate() matches any time on that day. Both have to use the same date
        // format for this to match.
        String dateToday = " AND " + CardDatabase.KEY_FIRST_TIME_PLAYED + " LIKE '" + TextHelper.currentDate() + "%' ";
        // Counts selected, non-deleted cards. boxCondition contains a ? only when a box is given,
        // and the argument array is null otherwise.
        long numberOfCardsPlayedForFirstTimeToday = DatabaseUtils.queryNumEntries(database, CardDatabase.TABLE_CARDS, boxCondition + dateToday + " AND " + CardDatabase.KEY_DELETED + "=0 AND " + CardDatabase.KEY_SELECTED_FOR_LEARNING + "=1", selectionArgs);
        AppLog.log("*** Number of cards played today for the first time in cardset " + cardBoxNbr + ": " + numberOfCardsPlayedForFirstTimeToday);
        return numberOfCardsPlayedForFirstTimeToday;
    }

    /**
     * Get all keywords for box
     *
     * @param cardBoxNbr
     */
    public Keyword[] getCardKeywordsForBox(String cardBoxNbr) {
        // Keywords used on cards of the box, found through card_has_keyword, one per text. A null,
        // empty or "0" box returns the keywords of all boxes, with no argument bound.
        ArrayList keywords = new ArrayList();
        String sql = "";
        String[] selectionArgs = null;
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
        // correct is an int pasted into the SQL, so no quoting is needed. Example values: 0 for
        // the rows markUnknownAuditionForRepeat flags, 2 for those
        // markPartiallyKnownAuditionForRepeat flags.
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
        // Categories of the box that are not flagged deleted. GROUP BY categoryId keeps one row
        // per id even when several rows share it. The SQL name order is then replaced by
        // CategoryComparator's order.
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
            int today = TextHelper.todayAsInt();
            ArrayList<CardBox> activeBoxes = getActiveBoxes(false);
            for (CardBox cardbox : activeBoxes) {
                // Dates compare as yyyyMMdd integers. A box with no target (0) is below today and
                // gets no entry, so only boxes with a live target appear in the map.
                if(cardbox.targetDate>=today) {
                    Map map = getRemainingNewCardsToday(cardbox.cardBoxNbr);
                    result.put(cardbox.cardBoxNbr, map.get(cardbox.cardBoxNbr));
                }
            }
        } else {
            Calendar cal = Calendar.getInstance();
            Date date = cal.getTime();
            SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
            String todayString = dformat.format(date);
            // Distinct selected, non-deleted cards of the box whose firstTimePlayed starts with
            // today's yyyy-MM-dd by the device clock. Only the row count is used.
            String sql = "SELECT DISTINCT " + CardDatabase.TABLE_CARDS + "." + CardDatabase.KEY_CARD_NBR + "  " +
                    "FROM " + CardDatabase.TABLE_CARDS + " " +
                    "WHERE " + CardDatabase.TABLE_CARDS + "." + CardDatabase.KEY_DELETED + "=0  " +
                    "AND " + CardDatabase.KEY_FIRST_TIME_PLAYED + " LIKE \"" + todayString + "%\"  " +
                    "AND " + CardDatabase.TABLE_CARDS + "." + CardDatabase.KEY_CARDBOX_NBR + "= ? " +
                    "AND " + CardDatabase.TABLE_CARDS + "." + CardDatabase.KEY_SELECTED_FOR_LEARNING + "=1  " +
                    "GROUP BY " + CardDatabase.TABLE_CARDS + "." + CardDatabase.KEY_CARD_NBR + ";";
            Cursor cursor = database.rawQuery(sql, new String[]{cardboxId});
            int learnedToday = 0;
            if (cursor != null && cursor.getCount() > 0) {
                learnedToday = cursor.getCount();
                AppLog.log("*** Apparently, we today studied " + learnedToday + " cards for the first time in cardset " + cardboxId + ".");
            }
            Map map = getDailyNewCardTarget(cardboxId);
            AppLog.log("*** Apparently, we should study " + map + " cards per day to achieve the study target for box " + cardboxId + ".");
            // Remainder = daily target minus the new cards begun today. It can go negative, for
            // example a target of 6 with 8 begun gives -2, which buildCardsQuery clamps to 0.
            int todaysTarget = ((Integer) map.get(cardboxId)).intValue() - learnedToday;
            AppLog.log("*** Apparently, that leaves " + todaysTarget + " cards to be studied today in box " + cardboxId + ".");
            result.put(cardboxId, todaysTarget);
        }
        return result;
    }

    /**
     * Begins a non-exclusive transaction
     */
    public void beginTransaction() {
        // Opens a transaction in IMMEDIATE mode. It has to be paired with endTransaction, and
        // commitTransaction must come before that or the changes are rolled back.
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
        // For all active boxes it calls itself once per box. For one box it divides the box's
        // not-yet-learned selected cards by the days to the target minus four, and rounds up.
        // Example: 30 cards with a target 14 days away give 10 days and 3 per day; 31 cards give
        // ceil(3.1) = 4. When 4 days or fewer remain, all not-learned cards make up the day's
        // target. A targetDate that is not 8 digits long gives 0.
        Map result = new HashMap();
        if (cardboxId == null || cardboxId.equals("0")) {
            ArrayList<CardBox> activeBoxes = getActiveBoxes(false);
            for (CardBox cbox : activeBoxes) {
                Map map = getDailyNewCardTarget(cbox.cardBoxNbr);
                result.put(cbox.cardBoxNbr, map.get(cbox.cardBoxNbr));
            }
        } else {
            AppLog.log("*** What is the target date of cardset " + cardboxId + "?");
            // getCardBox loads the whole box row. The int targetDate turned into text has 8
            // characters only for a yyyyMMdd date, and 0 gives "0".
            String targetDate = ""+getCardBox(cardboxId).targetDate;
            AppLog.log("*** It is " + targetDate + ".");
            int cardsPerDay = 0;
            // a valid target date has the form yyyyMMdd
            if (targetDate.length() == 8) {

                String year = targetDate.substring(0, 4);
                AppLog.log("*** Year: " + year);
                String month = targetDate.substring(4, 6);
                AppLog.log("*** Month: " + month);
                String day = targetDate.substring(6, 8);
                AppLog.log("*** Day: " + day);

                DateTime targetDay = new DateTime(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day), 0, 0, 0, 0);
                // days until the target date, minus four
                long daysLeft = Days.daysBetween(new DateTime(), targetDay).getDays() - 4;
                long cardsLeft = getCardsCountForBox("0", cardboxId, false, StudyMode.NOT_YET_LEARNED, "", false);

                AppLog.log("*** We have " + cardsLeft + " cards to be studied in " + daysLeft + " days.");
                // Dividing doubles never throws. A zero or negative daysLeft only yields Infinity,
                // NaN or a negative quotient, and that value is used only when daysLeft is
                // positive.
                double unroundedCardsPerDay = (double) cardsLeft / (double) daysLeft;
                AppLog.log("*** Unrounded, we have to study " + unroundedCardsPerDay + " cards per day.");
                if (daysLeft > 0) {
                    cardsPerDay = (int) Math.ceil(unroundedCardsPerDay);
                } else {
                    cardsPerDay = (int) cardsLeft;
                }
                AppLog.log("*** So there should " + cardsPerDay + " cards be studied each day to reach the target.");
            } else {
                AppLog.log("*** So there are no new cards to be learned for a target.");
            }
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
        // Counts every box row, deleted and inactive ones included. A failed query gives 0.
        AppLog.log("*** SQL-EXEC: getBoxesCount");
        long cursorCount = 0;
        try {
            String sql = "SELECT " + KEY_CARDBOX_NBR + " FROM " + CardDatabase.TABLE_CARDBOXES;
            AppLog.log(sql);
            Cursor cursor = this.database.rawQuery(sql, null);
            cursorCount = cursor.getCount();
            cursor.close();
        } catch (SQLiteException ex) {
            AppLog.log("*** Problem while getting boxesCount!! ***");
        }
        AppLog.log("The number of available cardboxes is: " + cursorCount);
        return cursorCount;
    }

    /**
     * Gets one cardbox.
     *
     * @param cardBoxNbr the boxnumber we want
     * @return cardbox object
     */
    public CardBox getCardBox(String cardBoxNbr) {
        // LIMIT 1, and null when no box has that number. cursorToCardBox also loads the box's
        // categories and target-date figures, so this costs more than one query.
        Cursor cursor = database.query(TABLE_CARDBOXES, null,
                KEY_CARDBOX_NBR + "=?", new String[]{String.valueOf(cardBoxNbr)},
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
        // Sync form of a card; as with categories, a "client_" number goes under cardNbr_tmp.
        // Categories and answers are read again from the database by card number.
        // card.multipleChoiceAnswers is overwritten with the stored answers. Keywords come from
        // card.keywords, which must not be null, so the card should be read with contents.
        JsonObject cardObject = new JsonObject();
        cardObject.addProperty(KEY_ANSWER, TextEscaper.escape(card.answer));
        cardObject.addProperty(KEY_CARDBOX_NBR,card.cardBoxNbr);
        cardObject.addProperty(card.cardNbr.startsWith("client_") ? KEY_CARD_NBR+"_tmp" : KEY_CARD_NBR, card.cardNbr);

        // add a JsonArray of categories
        cardObject.add("categories", getCategoriesJsonForCard(card.cardNbr));

        // add keywords to json object
        cardObject.add("keywords", keywordsToJsonArray(card.keywords));

        // add multipleChoice to json object
        cardObject.addProperty("multipleChoice", card.multipleChoice);
        cardObject.addProperty("favorite", card.favorite);
        card.multipleChoiceAnswers = getMultipleChoiceAnswers(card.cardNbr, false);
        cardObject.add("multipleChoiceAnswers", card.multipleChoiceAnswersAsJsonArray());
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
        // LIMIT 1 by box number. The stored name is passed through TextHelper.toPlainText before
        // it is returned.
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
        return TextHelper.toPlainText(name);
    }

    /**
     * Gets the card with cardNbr.
     *
     * @param cardNbr the cardnumber we want
     * @return the card
     */
    public Card getCard(String cardNbr) {
        // Null when no card has that number; deleted cards are returned as well. The card is read
        // with contents, so two more queries load its categories and keywords.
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
        // Daily cap on new cards minus those begun today, capped again by the overall remaining
        // questions. A profile value of 0 or less, or no profile at all, means no new-card cap
        // (-1). Example: 20 new per day and 7 begun today leave 13.
        AppLog.log("*** SQL-EXEC: getNumOfRemainingNewQuestionsToday");

        Cursor db;

        UserProfile profile = AppSettings.loadProfile(context);
        int newQPerDay = profile != null ? profile.newQuestionsPerDay : 0;
        newQPerDay = newQPerDay > 0 ? newQPerDay : -1;

        if (newQPerDay > 0) {
            // "Begun today" means lastPlannedPlayed is on today's date and the card has exactly
            // one answer in total. SQLite's date('now') is the UTC date.
            db = database.rawQuery("SELECT cardNbr FROM cards WHERE date(lastPlannedPlayed) = date('now') AND (timesKnown + timesHalfKnown + timesNotKnown = 1)", null);
            int playedToday = db.getCount();
            newQPerDay = newQPerDay - playedToday;
            // Once a cap exists the result never drops below 0, so -1 keeps meaning "no cap".
            newQPerDay = newQPerDay > 0 ? newQPerDay : 0;
        }

        int generalCap = getRemainingQuestionsToday();
        if (generalCap > -1) {
            // When both limits apply, the smaller wins: 13 new cards left with 5 questions left
            // overall returns 5. Without a limit on new cards the overall one applies.
            newQPerDay = generalCap < newQPerDay || newQPerDay == -1 ? generalCap : newQPerDay;
        }

        return newQPerDay;
    }

    /**
     * Get all categories and their status for particular card by cardnumber
     *
     * @param cardNbr card number
     */
    public ArrayList getCategoriesOfCard(String cardNbr) {
        // Categories linked to one card, not flagged deleted, one per id, sorted by name.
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
        // The profile's questionsPerDay minus the cards whose lastPlayed date is today (SQLite
        // 'now', in UTC), floored at 0. Example: 50 per day and 12 played leave 38. No profile, or
        // a value of 0 or less, gives -1 for "no cap".
        AppLog.log("*** SQL-EXEC: getNumOfRemainingQuestionsToday");

        Cursor db;
        int generalCap = 0;

        UserProfile profile = AppSettings.loadProfile(context);
        generalCap = profile != null ? profile.questionsPerDay : 0;
        generalCap = generalCap > 0 ? generalCap : -1;


        if (generalCap > 0) {
            db = database.rawQuery("SELECT cardNbr FROM cards WHERE date(lastPlayed) = date('now')", null);
            int generalCount = db.getCount();
            generalCap = generalCap - generalCount;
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
        // Category links of one card for cardToJson. Unlike categoryToJson, the id always goes
        // under categoryId, and rows flagged deleted are included.
        JsonArray categories = new JsonArray();
        String sql = "SELECT * FROM " + TABLE_CATEGORIES + " WHERE " + TABLE_CATEGORIES + "." + KEY_CARD_NBR + "=? ORDER BY " + KEY_CATEGORY_NAME + " ASC";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(cardNbr)});
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                JsonObject category = new JsonObject();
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
        // Every stored order, converted with orderToJson.
        Cursor cursor = database.query(TABLE_PAYMENT_ORDERS, null, null, null, null, null, null);
        JsonArray orders = new JsonArray();
        AppLog.log("found orders on client side: " + cursor.getCount());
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
        // LIMIT 1 on the box number. Deleted and inactive boxes count as existing.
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
    // With a box: its non-deleted cards. With null: the empty selection adds no WHERE, so every
    // card row counts, deleted ones included.
    AppLog.log("*** SQL-EXEC: getCardCount " + cardBoxNr);
    String selection = "";
    String[] selectionArgs = null;
    if (cardBoxNr != null) {
        selection = KEY_CARDBOX_NBR + "=? and " + KEY_DELETED + "=0";
        selectionArgs = new String[]{cardBoxNr};
    }
    return DatabaseUtils.queryNumEntries(database, TABLE_CARDS, selection, selectionArgs);
}

    /**
     * Gets the cards from the last audition whose result is 2.
     *
     * @return a Cursor with these cards
     */
    public Cursor getPartiallyKnownAuditionCards() {
        // The caller owns and must close the cursor. The LEFT JOIN keeps an audition row whose
        // card is missing, with NULL card columns.
        AppLog.log(CardDatabase.class.toString(), "*** Getting not-known from last audition");

        String sql = "SELECT cards.*  FROM audition LEFT JOIN cards ON audition.cardNbr=cards.cardNbr  WHERE audition.correct=2";
        return database.rawQuery(sql, null);
    }

    /**
     * Get the number of cards that are due today, capped by the number of
     * questions that may still be studied today.
     *
     * @param folderKey folder key to restrict the count to, or null or "0" for all folders
     * @return the number of due cards, 0 if there is no user profile
     */
    public long getCardCountToday(String folderKey) {
        // Counts due cards by the same futuredays rule as the SCHEDULE mode of buildCardsQuery,
        // always limited to selected, non-deleted cards, then caps the count by the questions left
        // today. Example: 30 due with 12 questions left gives 12. Each card is one row through
        // GROUP BY, so the cursor's row count is the card count.
        AppLog.log("*** SQL-EXEC: getCardCountToday");

        int totalCount = 0;
        Cursor cursor;
        int generalCap = 0;
        String folderClause = " ";
        String[] selectionArgs = null;
        if (folderKey != null && !folderKey.equals("0")) {
            folderClause = " AND " + TABLE_CARDBOXES + "." + KEY_FOLDER_KEY + "=? ";
            selectionArgs = new String[]{folderKey};
        }

        UserProfile profile = AppSettings.loadProfile(context);
        if (profile != null) {
            String sql = "SELECT (" + buildIntervalCase(context) + " + delay) - (julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))) AS futuredays" +
                    " FROM " + TABLE_CARDS + " JOIN cardboxes ON " + TABLE_CARDS + "." + KEY_CARDBOX_NBR + " = " + TABLE_CARDBOXES + "." + KEY_CARDBOX_NBR +
                    " WHERE futuredays<=0 " +
                    " AND julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))<>0" +
                    " AND NOT (" + KEY_LAST_PLANNED_PLAYED + "='0000-00-00 00:00:00' OR " + KEY_LAST_PLANNED_PLAYED + " IS null) " +
                    " AND " + KEY_SELECTED_FOR_LEARNING + "=1 " +
                    " AND " + TABLE_CARDS + "." + KEY_DELETED +"=0 "+ folderClause+ "" +
                    " GROUP BY " + TABLE_CARDS + "." + KEY_CARD_NBR + ";";

            cursor = database.rawQuery(sql, selectionArgs);
            totalCount = cursor.getCount();
            cursor.close();
            generalCap = getRemainingQuestionsToday();
            if (generalCap != -1) {
                totalCount = Math.min(generalCap, totalCount);
            }
        }

        return totalCount;
    }




	/**
	 * Counts never-played (lastPlannedPlayedTs=0), selected, non-deleted cards that pass the
	 * folder, box, keyword and category filters. The count is capped first by the questions left
	 * today and then by the new cards left. Example: 40 such cards, 25 questions left and 10 new
	 * left give 10. categoryWhereClause is raw SQL, such as buildCategoryFilter returns, over the
	 * joined cats rows.
	 */
	public long getCardCountTodayNew(boolean hasKeywords, String folderKey, String cardBoxNbr, String categoryWhereClause){
		AppLog.log("*** SQL-EXEC: getCardCountTodayNew");

		// without a profile there is nothing to count
		if (AppSettings.loadProfile(context) == null)
			return 0;


		String folderQuery = " ";
		String joinCardboxes = " ";
		String boxQuery = " ";
		String keywordQuery = "";
		String keywordColumn = "";
		String having = "";
		if(folderKey != null && !folderKey.equals("0")){
			folderQuery = " AND cardboxes.folderKey=" + DatabaseUtils.sqlEscapeString(folderKey) + " ";
			// cardboxes is joined only when a folder filter needs its folderKey column.
			joinCardboxes = " JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr ";
		}
		if(cardBoxNbr != null && !cardBoxNbr.equals("0")){
			boxQuery = " AND cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardBoxNbr);
		}
		if(hasKeywords){
			keywordQuery = keywordJoinClause(cardBoxNbr);
			having = havingKeywordCount(cardBoxNbr);
			if(!having.equals(""))
				keywordColumn = countKeywordsColumn();
		}

		String query =
				"SELECT DISTINCT cards.cardNbr "+
				keywordColumn+
						" FROM cards"+
						joinCardboxes+
						keywordQuery +
						" LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "+
						" WHERE " +
						"cards.lastPlannedPlayedTs=0 "+
						" AND " +
						"cards.selectedForLearning=1 "+
						" AND " +
						"cards.deleted=0 "+
						folderQuery+boxQuery+categoryWhereClause+" GROUP BY cards.cardNbr"+having+";";
		AppLog.log("*** Starting getCardCountTodayNew...");
		Cursor c = database.rawQuery(query, null);
		AppLog.log(CardDatabase.class.toString(), query);
		long count = c.getCount();
		c.close();

        // limit to the questions per day
        int limit = getRemainingQuestionsToday();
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
	 * Sync log rows, oldest dateTimeOfQuery first, each as cardNbr, dateTimeOfQuery and known.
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
	 * Counts due cards with the same rule as getCardCountToday, adding box, keyword and category
	 * filters, and caps the count by the questions left today but not by the new-card cap.
	 * getCardsCursorForStudy subtracts it from the daily cap to see how many new cards still fit.
	 */
	public long getCardCountTodayOnlyLearnplan(boolean hasKeywords, String folderKey, String cardBoxNbr, String categoryWhereClause){
		AppLog.log("*** SQL-EXEC: getCardCountTodayOnlyLearnplan");
        AppSettings.loadProfile(context);
		String folderQuery = " ";
		String boxQuery = " ";
		String keywordQuery = "";
		String keywordColumn = "";
		String having = "";

		if(folderKey != null && !folderKey.equals("0"))
			folderQuery = " AND cardboxes.folderKey=" + DatabaseUtils.sqlEscapeString(folderKey) + " ";
		if(cardBoxNbr != null && !cardBoxNbr.equals("0"))
			boxQuery = " AND cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardBoxNbr) + " ";

		if(hasKeywords){
			keywordQuery = keywordJoinClause(cardBoxNbr);
			having = havingKeywordCount(cardBoxNbr);
			if(!having.equals(""))
				keywordColumn = countKeywordsColumn();
		}

		String sql =
                "SELECT (" + buildIntervalCase(context) + " + delay) - (julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))) AS futuredays "+
                        keywordColumn +
                        " FROM cards JOIN cardboxes ON cards.cardBoxNbr = cardboxes.cardBoxNbr"+keywordQuery+
                        " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                        " WHERE futuredays<=0 " +
                        " AND julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))<>0 " +
                        " AND NOT (lastPlannedPlayed='0000-00-00 00:00:00' OR lastPlannedPlayed IS null) " +
                        " AND cards.selectedForLearning=1 " +
						" AND cards.deleted=0 " +
                        folderQuery+boxQuery+categoryWhereClause +" GROUP BY cards.cardNbr "+having+";";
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
	 * Returns the new row id, or -1 when the insert fails, for example on a box number the unique
	 * index already holds.
	 */
	public long insertCardBox(ContentValues values){
		long id = database.insert("cardboxes", null, values);
		AppSettings.setNeedsRefresh(context, true);
		return id;
	}

	/**
	 * True for any card row with that number, deleted ones included.
	 */
	public boolean cardExists(String cardNbr) {
		AppLog.log("*** SQL-EXEC: cardExists");
		return DatabaseUtils.queryNumEntries(database, "cards", "cardNbr=?", new String[]{cardNbr}) > 0;
	}

	/**
	 * Cards whose futuredays is exactly 1, so due tomorrow, among played, selected, non-deleted
	 * cards. The cap is the profile's full questionsPerDay when positive, not what is left today,
	 * so this forecast is not cut by today's answers.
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
	 * Sends boxes flagged updated=1. A box whose number starts with "client" is sent under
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
			if(cardBox.cardBoxNbr.startsWith("client"))
				jsonCardbox.addProperty("cardBoxNbr_tmp", cardBox.cardBoxNbr);
			else
				jsonCardbox.addProperty("cardBoxNbr", cardBox.cardBoxNbr);
			// All cats rows of the box, deleted ones included, as in getNewClientBoxesJson.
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
			// The box's own schedule goes out as stored: the flag and all ten additions that
			// buildIntervalCase reads per box.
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
	 * Counts selected, non-deleted cards at one level. Levels 5 and above are pooled by >=, so
	 * stepFive holds every higher level. For level 0, newCards picks never-played cards (the
	 * all-zero date text) and false picks played ones; for other levels the flag changes nothing.
	 * A null box counts all boxes. Any exception gives 0.
	 */
	public long getKnownInPlannedRowCount(final boolean newCards, final int knownInPlannedRow, final String cardBoxNbr){
		String sqlCardPlannedState = "";
		String cardBoxFilter = "";

		try {

			if(newCards)
				sqlCardPlannedState = " AND lastPlannedPlayed='0000-00-00 00:00:00'";
			else if(knownInPlannedRow == 0)
				sqlCardPlannedState = " AND lastPlannedPlayed<>'0000-00-00 00:00:00'";

			if(cardBoxNbr != null)
				cardBoxFilter = "cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardBoxNbr) + " AND ";

			String knownInPlannedRowString = "knownInPlannedRow="+knownInPlannedRow;
			if(knownInPlannedRow >= 5)
				knownInPlannedRowString = "knownInPlannedRow>="+knownInPlannedRow;

			String selection = cardBoxFilter + knownInPlannedRowString + sqlCardPlannedState + " AND deleted=0 AND selectedForLearning=1";
			return DatabaseUtils.queryNumEntries(database, "cards", selection, null);

		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Cards flagged updated=1, leaving out client-made ones, which getNewClientCardsJson already
	 * sends. Each is read with contents for cardToJson.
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
	 * Physically removes the boxes and cards flagged deleted=1 and returns the two row counts
	 * added together. Their category, answer and keyword rows are not touched here.
	 */
	public int deleteMarkedDeleted() {
		int numDeletedCBs = database.delete("cardboxes", "deleted=1", null);
		int numDeletedCards = database.delete("cards", "deleted=1", null);
		return numDeletedCBs + numDeletedCards;
	}

	/**
	 * An empty query returns an empty array without searching. Cards are read without categories
	 * or keywords.
	 */
	public Card[] getCardsArray(String searchCardBoxNbr, String query) {
		Vector<Card> cards = new Vector<Card>();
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

	/**
	 * Box-level categories (no card number) flagged updated, leaving out id 0.
	 */
	public JsonArray getUpdatedCategories(){
		Cursor c = database.query("cats", null, "updated=1 AND (cardNbr=0 OR cardNbr IS null) AND categoryId != 0", null, null, null, null);
		JsonArray results = new JsonArray();
		AppLog.log("found updated cats on client side: " + c.getCount());
		while(c.moveToNext()){
			results.add(categoryToJson(cursorToCategory(c)));
		}
		c.close();
		return results;
	}

	/**
	 * Returns the new row id, or -1 when the insert fails, for example on a card number the unique
	 * cardnbr_idx already holds.
	 */
	public long insertCard(ContentValues values) {
		AppLog.log("*** SQL-EXEC: addCard");
		long id = database.insert("cards", null, values);
		AppSettings.setNeedsRefresh(context, true);

		return id;
	}

	/**
	 * An empty where clause adds no WHERE, so every audition row is deleted.
	 */
	public void clearAudition(){
		database.delete("audition","",null);
	}

	/**
	 * The same as getCardsCountForBox with showNonSelectedCards false, so only selected cards
	 * count.
	 */
	public long getCardsCount(String folderKey, String selectedCardBoxNbr, boolean hasKeywords, int learningMode, String categoryWhereClause) {
		return getCardsCountForBox(folderKey, selectedCardBoxNbr, hasKeywords, learningMode, categoryWhereClause, false);
	}

	/**
	 * Stores one purchase; getClientSideOrders reads every stored row back.
	 */
	public void insertOrder(String orderId, String productId, String purchaseData, String purchaseSignature) {
		ContentValues values = new ContentValues();
		values.put("orderId", orderId);
		values.put("productId", productId);
		values.put("purchaseData", purchaseData);
		values.put("purchaseSignature", purchaseSignature);
		database.insert("orders", null, values);
	}

	/**
	 * Returns the content URI of the new row, CONTENT_URI followed by the row id, which is -1 when
	 * the insert failed. The uri argument does not affect the result.
	 */
	public Uri insertCardFromUri(Uri uri, ContentValues values) {
		long id = database.insert("cards", null, values);
		AppSettings.setNeedsRefresh(context, true);

		return Uri.parse(CardsContract.Cards.CONTENT_URI + "/" + id);
	}

	/**
	 * Deletes log rows with dateTimeOfQuery at or before the given text, comparing as text.
	 */
	public void deleteSyncDataBefore(String dateTimeNow){
		final String[] args = {dateTimeNow};
		database.delete("syncdata", "dateTimeOfQuery <= ?", args);
	}

	/** The number of rows of the cursor (0 without one), which is then closed. */
	private static long countAndClose(Cursor cursor) {
		// The row count is taken only if moveToFirst succeeds. For the GROUP BY cardNbr queries
		// here, one row is one card.
		long count = (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) ? cursor.getCount() : 0;
		if (cursor != null)
			cursor.close();
		return count;
	}

	/**
	 * Counts cards for a learning mode under the same conditions as buildCardsQuery. Because of
	 * GROUP BY cardNbr, rows equal cards. SCHEDULE has no case here and falls to default,
	 * returning 0. folderKey and cardBoxNbr must not be null, and "0" means no filter on that
	 * field.
	 */
	public long getCardsCountForBox(String folderKey, String cardBoxNbr, boolean hasKeywords, int learningMode, String selectedCategories, boolean showNonSelectedCards) {
		AppLog.log("getCardsCountForBox -> folderKey: " + folderKey + " cardBoxNbr: " + cardBoxNbr + " learningMode: " + learningMode +
						" selectedCategory: " + selectedCategories);

		String selectedString = " ";
		// With showNonSelectedCards true, selectedForLearning is not filtered at all, so selected and
		// unselected cards are counted alike.
		if(!showNonSelectedCards)
			selectedString = " AND cards.selectedForLearning=1 ";

        String filterCardsByFolder = " ";
	    String filterCardsByBox = " ";
	    String joinCardboxes = " ";
	    // cardboxes is joined only when the folder filter needs its folderKey.
	    if(!folderKey.equals("0")){
            filterCardsByFolder =       " AND cardboxes.folderKey=" + DatabaseUtils.sqlEscapeString(folderKey) + " ";
            joinCardboxes    =   " JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr ";
        }
        if(!cardBoxNbr.equals("0"))
            filterCardsByBox =      " AND cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardBoxNbr) + " ";

		String keywordColumn = "";
		String keywordQuery = "";
		String having = "";
		if(hasKeywords){
			keywordQuery = keywordJoinClause(cardBoxNbr);
			having = havingKeywordCount(cardBoxNbr);
			if(!having.equals(""))
				keywordColumn = countKeywordsColumn();
		}

		String sql = null;
		switch (learningMode) {
			case StudyMode.ALL:
				sql = 	"SELECT DISTINCT "+
						"cards.cardNbr "+
						keywordColumn+
                        " FROM cards" + joinCardboxes + " "+keywordQuery+
						" LEFT JOIN cats ON "+
                        "cards.cardNbr=cats.cardNbr "+
						" WHERE "+
                        "cards.deleted=0 "+
                        filterCardsByFolder+
                        filterCardsByBox+
						selectedString +selectedCategories+
                        " GROUP BY cards.cardNbr"+having+";";
				return countAndClose(database.rawQuery(sql, null));
			case StudyMode.FAVORITES:
				sql =
						"SELECT DISTINCT "+
						"cards.cardNbr "+
						keywordColumn+
                        " FROM cards"+joinCardboxes+" "+keywordQuery+
                        " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "+
                        " WHERE "+
                        "cards.deleted=0 "+
                        " AND cards.favorite=1 "+
                        filterCardsByFolder+filterCardsByBox+selectedString+selectedCategories+" GROUP BY cards.cardNbr"+having+";";
				return countAndClose(database.rawQuery(sql, null));
			case StudyMode.NOT_YET_LEARNED:
				sql = 	"SELECT DISTINCT "+
						"cards.cardNbr "+
						keywordColumn+
                        " FROM cards"+joinCardboxes+" "+keywordQuery+
                        " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "+
                         " WHERE "+
                        "cards.deleted=0 "+
                        " AND lastPlannedPlayedTs=0 "+
                        filterCardsByFolder+filterCardsByBox+selectedString+selectedCategories+
                        " GROUP BY cards.cardNbr"+having+";";
				return countAndClose(database.rawQuery(sql, null));
			case StudyMode.NOT_KNOWN:
				sql = 	"SELECT DISTINCT "+
						"cards.cardNbr "+
						keywordColumn+
					 	" FROM cards"+joinCardboxes+" "+keywordQuery+
					    " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "+
						" WHERE "+
						"cards.deleted=0 "+
						" AND (cards.timesNotKnown != 0) "+
						" AND knownInRow=0 "+
                        filterCardsByFolder+filterCardsByBox+selectedString+selectedCategories+
                         " GROUP BY cards.cardNbr"+having+";";
				return countAndClose(database.rawQuery(sql, null));
			case StudyMode.PARTIALLY_KNOWN:
				sql =
                        "SELECT DISTINCT "+
						"cards.cardNbr "+
                        keywordColumn+
                        " FROM cards"+joinCardboxes+" "+keywordQuery+
                        " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "+
                        " WHERE "+
                        "cards.deleted=0 "+
                        " AND "+
                        "knownLastTime=2"+
                        filterCardsByFolder+filterCardsByBox+selectedString+selectedCategories+
                         " GROUP BY cards.cardNbr"+having+";";
				return countAndClose(database.rawQuery(sql, null));
			case StudyMode.STUDY_TARGET:
				// Sort 0, only selected cards, and limit -1, which buildCardsQuery replaces for
				// STUDY_TARGET with the per-box remaining new cards, so the count respects today's
				// targets.
				sql = buildCardsQuery(folderKey, cardBoxNbr, hasKeywords, learningMode, selectedCategories, 0, false, -1);
				return countAndClose(database.rawQuery(sql, null));
			default:
				AppLog.log("i dont know the selected learning mode... :(");
			return 0;
		}
	}

	/**
	 * Inserts one card row through the handle given, which lets a caller use its own transaction.
	 * Answers, categories and keyword links go through the database field. A non-zero
	 * preTestActivityState removes the card's old answers first, raises the refresh flag on each
	 * answer insert, and is also stored as each category's updated value. A repeated cardNbr is
	 * rejected by the unique index. card.categories and card.keywords must not be null.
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
        values.put("allImagesDownloaded", withoutImages ? 1 : 0);
		values.put("knownLastTime", card.knownLastTime);
		values.put("firstTimePlayed", card.firstTimePlayed);
		values.put("rating", card.rating);

		db.insert("cards", null, values);

		ArrayList<MultipleChoice> multipleChoiceAnswers = card.multipleChoiceAnswers;
		if(multipleChoiceAnswers != null && multipleChoiceAnswers.size() > 0){

			// With a zero state the old answers stay, so an answer at a position the card already
			// has is rejected by the unique (cardNbr, answerNbr) index.
			if(preTestActivityState != 0){
				db.delete("mchoice", "cardNbr=?", new String[]{String.valueOf(card.cardNbr)});
			}

			for (MultipleChoice mc : card.multipleChoiceAnswers) {
				insertMultipleChoiceAnswer(mc.text, mc.correct, card.cardNbr, mc.answerNbr, preTestActivityState);
			}
		}

		for(Category category: card.categories)
			insertCategory(category.categoryId, category.categoryName, category.preselected, null, card.cardNbr, preTestActivityState, card.created, category.undeletable);

		if(card.keywords.size() > 0){
			AppLog.log("### The car contains the keywords: "+card.keywords.toString());
			saveKeywords(card.cardNbr, card.cardBoxNbr, card.keywords.toArray(new Keyword[card.keywords.size()]));
		}
	}

	/**
	 * Raw selection and arguments from the caller, ordered by box number descending and then
	 * orderIndex. The caller closes the cursor.
	 */
	public Cursor getCardsCursor(String selection, String[] selectionArgs) {
		AppLog.log("*** SQL-EXEC: getCardsCursor");
		return database.query("cards", null, selection, selectionArgs, null, null, "cardBoxNbr DESC, orderIndex ASC");
	}

	public void resetJournalMode(){
		database = getWritableDatabase();
		Cursor cursor = database.rawQuery("pragma journal_mode=TRUNCATE;",null);
		cursor.moveToFirst();
		cursor.close();
	}




    /**
     * Maps a full cardboxes row; the cursor must carry every column, as SELECT * does. It loads
     * the box's categories with a query of its own and computes the same target-date figures as
     * getAllBoxes.
     */
    public CardBox cursorToCardBox(Cursor cursor){
        CardBox box = new CardBox();
        box.cardBoxDescriptionMobile =
        	cursor.getString(cursor.getColumnIndex("cardBoxDescriptionMobile"));
        box.cardBoxName = cursor.getString(cursor.getColumnIndex("cardBoxName"));
        box.cardBoxNbr = cursor.getString(cursor.getColumnIndex("cardBoxNbr"));
        box.folderKey = cursor.getInt(cursor.getColumnIndex("folderKey"));
        // here we get the folder name
        box.folderName = cursor.getString(cursor.getColumnIndex("folderName"));
        // and here we get the merchant key of the box:
        box.merchantKey = cursor.getInt(cursor.getColumnIndex("merchantKey"));
        // and here we get the info if we have bought this box:
        box.bought = toBoolean(cursor.getInt(cursor.getColumnIndex("bought")));
        // and here we get the merchant name
        box.merchantName= cursor.getString(cursor.getColumnIndex("merchantName"));
        box.categories=getCategoriesForBox(box.cardBoxNbr);
        box.numOfCards=cursor.getInt(cursor.getColumnIndex("numOfCards"));
        box.numOfLearners=cursor.getInt(cursor.getColumnIndex("numOfLearners"));
        box.vendorKey=cursor.getInt(cursor.getColumnIndex("vendorId"));
        box.vendorName=cursor.getString(cursor.getColumnIndex("vendorName"));
        box.creatorId=cursor.getInt(cursor.getColumnIndex("creatorId"));
        box.editOption=cursor.getString(cursor.getColumnIndex("editOption"));
        box.addOption=cursor.getString(cursor.getColumnIndex("addOption"));
        box.viewOption=cursor.getString(cursor.getColumnIndex("viewOption"));
        box.inviteOption=cursor.getString(cursor.getColumnIndex("inviteOption"));
        box.applyOption=cursor.getString(cursor.getColumnIndex("applyOption"));
        box.editAllowed=cursor.getInt(cursor.getColumnIndex("editAllowed"))==1;
        box.addAllowed=cursor.getInt(cursor.getColumnIndex("addAllowed"))==1;
        box.inviteAllowed=cursor.getInt(cursor.getColumnIndex("inviteAllowed"))==1;
        box.questionLanguage=cursor.getString(cursor.getColumnIndex("questionLanguage"));
        box.answerLanguage=cursor.getString(cursor.getColumnIndex("answerLanguage"));
        box.created=cursor.getInt(cursor.getColumnIndex("created"));
        box.creatorName=cursor.getString(cursor.getColumnIndex("creatorName"));
        box.forceSingleChoice=cursor.getInt(cursor.getColumnIndex("forceSingleChoice"))==1;
        box.compareAutomatically=cursor.getInt(cursor.getColumnIndex("compareAutomatically"))==1;
        box.secondsPerCard=cursor.getInt(cursor.getColumnIndex("secondsPerCard"));
        box.numOfLearned=cursor.getInt(cursor.getColumnIndex("numOfLearned"));
        box.stepNotLearned=cursor.getInt(cursor.getColumnIndex("stepNotLearned"));
        box.stepZero=cursor.getInt(cursor.getColumnIndex("stepZero"));
        box.stepOne=cursor.getInt(cursor.getColumnIndex("stepOne"));
        box.stepTwo =cursor.getInt(cursor.getColumnIndex("stepTwo"));
        box.stepThree =cursor.getInt(cursor.getColumnIndex("stepThree"));
        box.stepFour=cursor.getInt(cursor.getColumnIndex("stepFour"));
        box.stepFive=cursor.getInt(cursor.getColumnIndex("stepFive"));
        box.targetDate=cursor.getInt(cursor.getColumnIndex("targetDate"));
        /*
         * Prepare the days left till the deadline.
         */
        int today=TextHelper.todayAsInt();
        // Example: 10 days left leaves 5 days before the final five, so 23 not-learned cards give
        // ceil(23/5) = 5 per day. With 6 days left only 1 day remains, and all 23 are recommended
        // at once.
        if((box.targetDate>0) && (box.targetDate >= today)){
            String targetDateString = String.valueOf(box.targetDate);
            AppLog.log("*** There is a study target: " + targetDateString);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            Date targetDate = null;
            try {
                targetDate = formatter.parse(targetDateString);
                Date now = new Date();

                long diff = targetDate.getTime() - now.getTime();

                // The target day itself is counted as well
                box.daysLeftTillTarget = (int)TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)+1;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            AppLog.log("*** Days left till target: "+box.daysLeftTillTarget);
            if( box.daysLeftTillTarget>5 ){
                box.daysLeftTillAllMustBeSeen=box.daysLeftTillTarget-5;
            }
            AppLog.log("*** Days left till all must be seen: "+box.daysLeftTillAllMustBeSeen);
            if(box.daysLeftTillAllMustBeSeen>1){
                box.recommendedNewPerDay=(int)Math.ceil((double) box.stepNotLearned / box.daysLeftTillAllMustBeSeen);
            }else{
                box.recommendedNewPerDay=box.stepNotLearned;
            }
            AppLog.log("*** Recommended new per day: "+box.recommendedNewPerDay);



        }

        box.lastDateNewCardsStudied=cursor.getInt(cursor.getColumnIndex("lastDateNewCardsStudied"));
        box.thisDateNumOfNewCardsStudied=cursor.getInt(cursor.getColumnIndex("thisDateNumOfNewCardsStudied"));
        box.customScheduleActive=cursor.getInt(cursor.getColumnIndex("customScheduleActive"))==1;
        box.firstAddition= cursor.getInt(cursor.getColumnIndex("firstAddition"));
        box.secondAddition= cursor.getInt(cursor.getColumnIndex("secondAddition"));
        box.thirdAddition= cursor.getInt(cursor.getColumnIndex("thirdAddition"));
        box.fourthAddition= cursor.getInt(cursor.getColumnIndex("fourthAddition"));
        box.fifthAddition= cursor.getInt(cursor.getColumnIndex("fifthAddition"));
        box.sixthAddition= cursor.getInt(cursor.getColumnIndex("sixthAddition"));
        box.seventhAddition= cursor.getInt(cursor.getColumnIndex("seventhAddition"));
        box.eighthAddition= cursor.getInt(cursor.getColumnIndex("eighthAddition"));
        box.ninthAddition= cursor.getInt(cursor.getColumnIndex("ninthAddition"));
        box.tenthAddition= cursor.getInt(cursor.getColumnIndex("tenthAddition"));
        box.active =cursor.getInt(cursor.getColumnIndex("active"))==1;
        return box;
    }

    /**
     * Cursor over one box's non-deleted cards for listing, with futuredays and notYetPlayed added
     * for sorting. Category "-1" or "-2" means no category filter, "0" means cards without a
     * category, and any other id is bound as an argument. A null filter or order adds nothing.
     * Returns null if the query throws IllegalStateException; otherwise the caller closes the
     * cursor.
     */
    public Cursor queryCardsForBox(CardBox cardBox, CardBoxOrder order, CardBoxFilter filter, Category category) {
        String cardBoxNbr = cardBox.cardBoxNbr;
        String sql;
        String categoryClause = "";
        String filterClause = "";
        String orderClause = "";
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(cardBoxNbr);
        AppSettings.loadProfile(this.context);
        if ((category != null) && (!category.categoryId.equals("-1")) && (!category.categoryId.equals("-2"))) {
            AppLog.log("We want to reduce to category " + category.categoryId);
            if (category.categoryId.equals("0")) {
                // Here we have the case that we want to filter to cards without any category:
                categoryClause = " AND (cats.categoryId IS NULL OR cats.categoryId=0) ";
            } else {
                categoryClause = " AND cats.categoryId=? ";
                selectionArgs.add(category.categoryId);
            }
        }
        AppLog.log("*** Getting cards for box with the following category expression: " + categoryClause + " ... for the category " + category);
        // "all", and any value with no case, leave the filter blank.
        if (filter != null) {
            filterClause = " ";
            switch (filter.getValue()) {
                case "all":
                    break;
                case "active":
                    filterClause = " AND selectedForLearning=1 ";
                    break;
                case "not_active":
                    filterClause = " AND selectedForLearning=0 ";
                    break;
                case "known":
                    filterClause = " AND knownLastTime = 1 AND NOT (lastPlayed = '0000-00-00 00:00:00' OR lastPlayed IS NULL) ";
                    break;
                case "partially_known":
                    filterClause = " AND knownLastTime = 2 AND NOT (lastPlayed = '0000-00-00 00:00:00' OR lastPlayed IS NULL) ";
                    break;
                case "not_known":
                    filterClause = " AND knownLastTime = 0 AND NOT (lastPlayed = '0000-00-00 00:00:00' OR lastPlayed IS NULL) ";
                    break;
                case "not_yet_played":
                    filterClause = " AND (lastPlayed = '0000-00-00 00:00:00' OR lastPlayed IS NULL) ";
                    break;
                case "favorites":
                    filterClause = " AND favorite=1 ";
                    break;
            }
        }
        // Without an order object there is no ORDER BY at all. A value with no case keeps
        // orderIndex order.
        if (order != null) {
            // default:
            orderClause = " ORDER BY orderIndex ASC";
            switch (order.getValue()) {
                case "nexttimeplay":
                    // Played cards first (notYetPlayed 0), then the soonest due, with ties in
                    // fixed order.
                    orderClause = " ORDER BY notYetPlayed ASC, futuredays ASC, orderIndex ASC";
                    break;
                case "fixedOrder":
                    orderClause = " ORDER BY orderIndex ASC";
                    break;
                case "lasttimeplayed":
                    orderClause = " ORDER BY lastPlayed DESC";
                    break;
                case "alphabet":
                    orderClause = " ORDER BY questionPureText ASC";
                    break;
                case "new":
                    orderClause = " ORDER BY created DESC";
                    break;
                case "difficulty":
                    orderClause = " ORDER BY (timesNotKnown - timesKnown) DESC";
                    break;
                case "updated":
                    orderClause = " ORDER BY updatedTs DESC";
                    break;
                case "discussion":
                    orderClause = " ORDER BY lastDiscussed";
                    break;
            }
        }

        // There is no GROUP BY; rows of one card joined to different categories carry the same
        // selected columns, so DISTINCT reduces them to one.
        sql =  "SELECT DISTINCT cards.*, ("+ buildIntervalCase(context) +" + delay) - (julianday(date('now', 'localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))) AS futuredays, "+
                " (lastPlannedPlayed == '0000-00-00 00:00:00' OR lastPlannedPlayed IS NULL) AS notYetPlayed "+
                " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr = cardboxes.cardBoxNbr LEFT JOIN cats ON cards.cardNbr=cats.cardNbr" +
                " WHERE cards.cardBoxNbr=? AND cards.deleted=0 " +filterClause+ categoryClause + orderClause;
        Cursor cursor = null;
        // Reopens through resetJournalMode when the handle was closed, so the query does not run
        // on a closed database.
        if(!database.isOpen()){ resetJournalMode();}
        try {
            cursor=database.rawQuery(sql, selectionArgs.toArray(new String[0]));
        } catch (java.lang.IllegalStateException e) {
            // Leave the cursor null
        }
        return cursor;
    }

    /**
     * Maps a cards row. With withContents, two more queries load the card's categories and
     * keywords; without it, those fields keep their defaults. The multiple-choice answers come
     * from the JSON text column, not from the mchoice table.
     */
    public Card cursorToCard(Cursor cursor, boolean withContents){
        Card card = new Card();
        card.answer=cursor.getString(cursor.getColumnIndex("answer"));
        card.answerPureText=cursor.getString(cursor.getColumnIndex("answerPureText"));
        card.questionPureText=cursor.getString(cursor.getColumnIndex("questionPureText"));
        card.answerImage=cursor.getString(cursor.getColumnIndex("answerImage"));
        card.answerSound=cursor.getString(cursor.getColumnIndex("answerSound"));
        card.cardBoxNbr=cursor.getString(cursor.getColumnIndex("cardBoxNbr"));
        card.cardNbr=cursor.getString(cursor.getColumnIndex("cardNbr"));
        card.orderIndex=cursor.getInt(cursor.getColumnIndex("orderIndex"));
        card.copyOf=cursor.getString(cursor.getColumnIndex("copyOf"));
        card.created=cursor.getLong(cursor.getColumnIndex("created"));
        card.daystowait=cursor.getInt(cursor.getColumnIndex("daystowait"));
        card.delay=cursor.getInt(cursor.getColumnIndex("delay"));
        card.favorite=toBoolean(cursor.getInt(cursor.getColumnIndex("favorite")));
        card.deleted=toBoolean(cursor.getInt(cursor.getColumnIndex("deleted")));
        card.knownInPlannedRow=cursor.getInt(cursor.getColumnIndex("knownInPlannedRow"));
        card.knownInRow=cursor.getInt(cursor.getColumnIndex("knownInRow"));
        card.lastPlayed=cursor.getString(cursor.getColumnIndex("lastPlayed"));
        card.lastTimeKnown=cursor.getString(cursor.getColumnIndex("lastTimeKnown"));
        card.lastPlannedPlayed=cursor.getString(cursor.getColumnIndex("lastPlannedPlayed"));
        card.lastPlannedPlayedTs=cursor.getInt(cursor.getColumnIndex("lastPlannedPlayedTs"));
        card.repetition=cursor.getInt(cursor.getColumnIndex("repetition"));
        card.multipleChoice=toBoolean(cursor.getInt(cursor.getColumnIndex("multipleChoice")));
        card.multipleChoiceAnswers=parseMultipleChoiceList(cursor.getString(cursor.getColumnIndex("multipleChoiceAnswers")));
        card.question=cursor.getString(cursor.getColumnIndex("question"));
        card.questionImage=cursor.getString(cursor.getColumnIndex("questionImage"));
        card.questionSound=cursor.getString(cursor.getColumnIndex("questionSound"));
        card.selectedForLearning=toBoolean(cursor.getInt(cursor.getColumnIndex("selectedForLearning")));
        card.timesKnown=cursor.getInt(cursor.getColumnIndex("timesKnown"));
        card.timesHalfKnown=cursor.getInt(cursor.getColumnIndex("timesHalfKnown"));
        card.timesNotKnown=cursor.getInt(cursor.getColumnIndex("timesNotKnown"));
        card.latitude=cursor.getString(cursor.getColumnIndex("latitude"));
        card.longitude=cursor.getString(cursor.getColumnIndex("longitude"));
        card.knownLastTime=cursor.getInt(cursor.getColumnIndex("knownLastTime"));
        card.firstTimePlayed=cursor.getString(cursor.getColumnIndex("firstTimePlayed"));
        card.rating =cursor.getInt(cursor.getColumnIndex("rating"));


        if(withContents) {
            card.categories=getCategoriesOfCard(card.cardNbr);
            card.keywords=getKeywordsForCard(card.cardNbr);
        }
        return card;
    }

    /**
     * Handles four search forms. ":favorites" keeps favorites. "tag:<text>" matches a keyword text
     * ignoring case through the keyword tables. "duedate:..." adds no condition. Any other text is
     * matched as a substring of the plain question or answer, the multiple-choice answers or a
     * category name. Search text is bound as arguments. Without a box the result stops at 100
     * rows. The caller closes the cursor.
     */
    public Cursor searchCards(String cardBoxNbr, String search){
        AppLog.log("*** SQL-EXEC: getCardsCursorForBox(String cardBoxNbr, String search)");
        String query, selectPart="", whereClause, groupBy="", havingClause="", keywordJoin="";
        // Values for the placeholders of the query, so the search text is never part of the SQL itself
        List<String> selectionArgs = new ArrayList<>();
        if(cardBoxNbr!=null){
            whereClause= " WHERE cards.cardBoxNbr=? AND cards.deleted=0 ";
            selectionArgs.add(cardBoxNbr);
        }else{
            whereClause= " WHERE cards.deleted=0 ";
        }
        String searchCondition = "";

        if ((search.equals(":favorites"))){
            searchCondition= " AND favorite=1 ";
        }else if(search.startsWith("tag:")){
            String actualTagText = search.substring(4);
            // Search for keywords with the text:
            searchCondition=" AND lower(keywordText)=lower(?)";
            selectionArgs.add(actualTagText);
            keywordJoin = " INNER JOIN card_has_keyword ON cards.cardNbr=card_has_keyword.cardNbr "+
                    " INNER JOIN keywords ON card_has_keyword.keywordNbr=keywords.keywordNbr";
        }else if(search.startsWith("duedate:")){
            // A due date search adds no condition
        } else{
            // % and _ inside the search text act as LIKE wildcards. The conditions sit in HAVING
            // because mcAnswers is an aggregate that exists only after GROUP BY. whereClause is
            // cleared, and the box argument added earlier now fills HAVING's first ?, so the
            // argument order still matches.
            String pattern = "%"+search+"%";
            selectPart=", GROUP_CONCAT(mchoice.answer) AS mcAnswers ";
            havingClause = (cardBoxNbr!=null ? " HAVING cards.cardBoxNbr=? AND cards.deleted=0 " : " HAVING cards.deleted=0 ")
                    + " AND (questionPureText LIKE ? OR answerPureText LIKE ? OR mcAnswers LIKE ? OR UPPER(categoryName) LIKE UPPER(?))";
            selectionArgs.add(pattern);
            selectionArgs.add(pattern);
            selectionArgs.add(pattern);
            selectionArgs.add(pattern);
            groupBy = " GROUP BY cards.cardNbr ";
            whereClause="";
            keywordJoin = " LEFT JOIN mchoice ON cards.cardNbr=mchoice.cardNbr ";
        }
        if(cardBoxNbr!=null){
            AppLog.log("*** Cardbox is: "+cardBoxNbr);
            query="SELECT DISTINCT cards.* "+selectPart+" FROM cards "+keywordJoin
                    +" LEFT JOIN cats ON cats.cardNbr=cards.cardNbr "+ whereClause + searchCondition+ groupBy + havingClause;
        }else{
            AppLog.log("*** Cardbox is not given.");
            query="SELECT DISTINCT cards.* "+selectPart+" FROM cards "+keywordJoin
                    +" LEFT JOIN cats ON cats.cardNbr=cards.cardNbr "+ whereClause + searchCondition+ groupBy + havingClause+" LIMIT 100";
        }
        AppLog.log("*** Search query is: "+query);
        return this.database.rawQuery( query, selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[0]) );
    }

    /**
     * Takes the keyword out of the box's picked filter set; the keyword row and card links stay.
     */
    public void removeKeyword(Keyword keyword, String cardBoxNbr){
        database.delete( "audition_has_keyword", "cardBoxNbr=? AND "+
        "keywordNbr=?", new String[]{cardBoxNbr, String.valueOf(keyword.getKeywordNbr())});
    }

    /**
     * Same as getCardsCursorForStudy with showNonSelectedCards set to false.
     */
    public Cursor getCardsCursorForStudy(String folderKey, String cardBoxNbr, boolean hasKeywords, int mode, String filterQuery, int sort, int limit) {
        AppLog.log("*** SQL-EXEC: getCardsCursorForBox");
        return getCardsCursorForStudy(folderKey, cardBoxNbr, hasKeywords, mode, filterQuery, sort, false, limit);
    }

    /**
     * For each keyword, inserts or replaces the keyword row with its text reduced from HTML.
     * CONFLICT_REPLACE removes any row that clashes on the unique number or text index. It then
     * links the keyword to the card. card_has_keyword has no unique index, so each call adds link
     * rows; readers such as getKeywordsForCard group them by text.
     */
    public void saveKeywords(String cardNbr, String cardBoxNbr, Keyword[] keywords){

        for(Keyword keyword : keywords){

            AppLog.log("### Saving keyword: "+ keyword.keywordText);
            AppLog.log("### Saving keywordNbr: "+ keyword.keywordNbr);
            ContentValues values = new ContentValues();
            values.put("keywordNbr", keyword.keywordNbr);
            values.put("keywordText",TextHelper.fromHtml(keyword.keywordText).toString());
            // Make sure the keyword is in the database:
            database.insertWithOnConflict( "keywords", null, values,  SQLiteDatabase.CONFLICT_REPLACE);
            // Now we link it to the given card:

            values = new ContentValues();
            values.put("cardNbr",cardNbr);
            values.put("cardboxNbr",cardBoxNbr);
            values.put("keywordNbr",keyword.keywordNbr);
            database.insert( "card_has_keyword", null, values);
        }
    }

    /**
     * Writes through the database field, outside any transaction the caller has not begun.
     */
    public void saveCard(Card card, int preTestActivityState){
        saveCard(database, card, preTestActivityState);
    }

    /**
     * Builds and runs the study query. SCHEDULE caps the due cards at the questions left and adds
     * never-played cards by UNION for whatever room is left. STUDY_TARGET adds the due cards to
     * the target's new cards. The other modes run buildCardsQuery alone. Returns null if rawQuery
     * throws IllegalStateException, so callers check for null and close the cursor.
     */
    public Cursor getCardsCursorForStudy(String folderKey, String cardBoxNbr, boolean hasKeywords, int mode, String filterQuery, int sort, boolean showNonSelectedCards, int limit) {
        String sql;
        if(limit==0) {
            // There is no limit
            limit=-1;
        }
        int remainingDailyRevisions=getRemainingQuestionsToday();
        int remainingDailyNew=getRemainingNewQuestionsToday();
        // For due cards the caller's limit is replaced by the questions left today whenever a
        // daily cap exists.
        if(mode==StudyMode.SCHEDULE){
            if(remainingDailyRevisions>-1) {
                limit=remainingDailyRevisions;
            }
        }
        sql=buildCardsQuery(folderKey,  cardBoxNbr,  hasKeywords,  mode,  filterQuery,  sort,  showNonSelectedCards,  limit);
        if(mode==StudyMode.STUDY_TARGET){
            // Again we get the cards, this time in mode 0, and then put them together:
            String dueSql=buildCardsQuery(folderKey,  cardBoxNbr,  hasKeywords,  StudyMode.SCHEDULE,  filterQuery,  sort,  showNonSelectedCards,  limit);
            // The outer sort runs on the union's result columns, so it can name the difficulty
            // alias and the card columns directly.
            String sortClause;
            if(sort==StudyOrder.RANDOM){
                sortClause=" RANDOM() ";
            }else if(sort==StudyOrder.MOST_DIFFICULT){
                sortClause=" difficulty DESC ";
            }else if(sort==StudyOrder.LEAST_PLAYED){
                sortClause=" (timesNotKnown + timesKnown + timesHalfKnown) ASC ";
            }else if(sort==StudyOrder.LOWEST_STUDYLEVEL){
                sortClause=" (CASE WHEN (timesNotKnown + timesKnown) > 0 THEN 1 ELSE 0 END) DESC, knownInPlannedRow ASC ";
            }else if(sort==StudyOrder.DUE_DATE){
                sortClause=" futuredays ASC ";
            }else if(sort==StudyOrder.CATEGORIES){
                sortClause=" categories ASC ";
            }else if(sort==StudyOrder.NEW_FIRST){
                sortClause=" created DESC ";
            }else{
                sortClause=" orderIndex ASC ";
            }
            // Without a given card set the cards may be grouped by their card set first:
            if(((cardBoxNbr==null)||(cardBoxNbr.equals("0"))) &&
                    (AppSettings.isGroupCardsByCardsets(context))) {
                sortClause = " cardBoxNbr, " + sortClause;
            }
            // Cards not yet played come first:
            sortClause=" notYetPlayed DESC, "+sortClause;
            // An empty target query, when no box has a live target, leaves only the due cards.
            if(sql.trim().length()>0) {
                sql = "SELECT * FROM (SELECT * FROM ("+sql+") UNION SELECT * FROM ("+dueSql+")) ORDER BY "+sortClause;
            }else{ sql=dueSql; }
        }else if(mode==StudyMode.SCHEDULE) {
            // Again we get the cards, this time in mode 3, and then put them together:
            long numOfCards=0, dailyLimitNew=remainingDailyNew, dailyLimitDue=remainingDailyRevisions;
            // Without a daily limit for due cards the limit for new cards is taken; otherwise the cards
            // already studied today are taken off that limit, which the limit for new cards may lower further:
            if((dailyLimitDue==-1) || (dailyLimitDue>0)){
                if(dailyLimitDue==-1){
                    numOfCards = dailyLimitNew;
                }else {
                    numOfCards=dailyLimitDue-getCardCountTodayOnlyLearnplan(hasKeywords, folderKey, cardBoxNbr, filterQuery);
                    if(numOfCards>0) {
                        if(dailyLimitNew!=-1) {
                            numOfCards = Math.min(numOfCards, dailyLimitNew);
                        }
                    }else{
                        numOfCards=0;
                    }
                }
            }
            // A 0 here skips the union, so only due cards are returned.
            if(numOfCards!=0) {
                String newCardsSql = buildCardsQuery(folderKey, cardBoxNbr, hasKeywords, StudyMode.NOT_YET_LEARNED, filterQuery, sort, showNonSelectedCards, (int) numOfCards);
                String sortClause;
                if (sort == StudyOrder.RANDOM) {
                    sortClause = " RANDOM() ";
                } else if (sort == StudyOrder.MOST_DIFFICULT) {
                    sortClause = " difficulty DESC ";
                } else if (sort == StudyOrder.LEAST_PLAYED) {
                    sortClause = " (timesNotKnown + timesKnown + timesHalfKnown) ASC ";
                } else if (sort == StudyOrder.LOWEST_STUDYLEVEL) {
                    sortClause = " (CASE WHEN (timesNotKnown + timesKnown) > 0 THEN 1 ELSE 0 END) DESC, knownInPlannedRow ASC ";
                } else if (sort == StudyOrder.DUE_DATE) {
                    sortClause = " futuredays ASC ";
                } else if (sort == StudyOrder.CATEGORIES) {
                    sortClause = " categories ASC ";
                } else if (sort == StudyOrder.NEW_FIRST) {
                    sortClause = " created DESC ";
                } else {
                    sortClause = " orderIndex ASC ";
                }
                // Without a given card set the cards may be grouped by their card set first:
                if (((cardBoxNbr == null) || (cardBoxNbr.equals("0"))) &&
                        (AppSettings.isGroupCardsByCardsets(context))) {
                    sortClause = " cardBoxNbr, " + sortClause;
                }
                // Cards already played come first:
                sortClause = " notYetPlayed ASC, " + sortClause;
                // UNION drops rows identical in both parts, and the outer ORDER BY sorts the
                // merged set.
                sql = "SELECT * FROM (SELECT * FROM (" + sql + ") UNION SELECT * FROM (" + newCardsSql + ")) ORDER BY " + sortClause;
            }
        }
        if(!this.database.isOpen()){ resetJournalMode();}
        Cursor cursor = null;
        AppLog.log("*** Getting cards for studying: "+" SQL query: "+ sql);
        try {
            cursor=this.database.rawQuery( sql+";", null );
        } catch (java.lang.IllegalStateException e) {
            // Leave the cursor null
        }
        return cursor;
    }



	/**
	 * Resets the image download status of all cards and multiple choice answers
	 */
	public void resetImageDownloadFlags() {
		AppLog.debug("*** Setting all cards to: Images not yet downloaded.");
		// First every row is set to 0, then rows whose text has no "src=" go back to 1, so only
		// rows with embedded images stay pending.
		this.database.execSQL("UPDATE cards SET allImagesDownloaded=0");
		this.database.execSQL("UPDATE mchoice SET allImagesDownloaded=0");

		// Rows without embedded images count as fully downloaded
		this.database.execSQL("UPDATE cards SET allImagesDownloaded=1"
				+ " WHERE NOT (answer LIKE \"%src=%\" OR question LIKE \"%src=%\")");
		this.database.execSQL("UPDATE mchoice SET allImagesDownloaded=1"
				+ " WHERE NOT answer LIKE \"%src=%\"");
	}

	/**
	 * Get all cards from the database for a specific box.
	 *
	 * @param boxNbr        cardBoxNbr
	 * @param withCategories also fetch categories of cards
	 * @return cards as ArrayList, order is by orderIndex
	 */
	public ArrayList getCardsForBox(long boxNbr, boolean withCategories) {
		// The box number is a long, turned into text for the argument. Most card columns are
		// mapped here, but not the plain-text or location columns; categories are loaded only when
		// asked and keywords never. Cards come in orderIndex order.
		AppLog.debug("*** SQL-EXEC: getCardsForBox " + boxNbr);
		// Run query
		ArrayList list = new ArrayList();
		Cursor crs = this.database.query("cards", null, "cardBoxNbr=? AND deleted=0", new String[]{"" + boxNbr}, null, null,
				"orderIndex ASC");

		if (crs != null && crs.getCount() > 0) {
			if (crs.moveToFirst()) {
				do {
					Card card = new Card();

					card.answer = crs.getString(crs.getColumnIndex("answer"));
					card.answerImage = crs.getString(crs.getColumnIndex("answerImage"));
					card.answerSound = crs.getString(crs.getColumnIndex("answerSound"));
					card.cardBoxNbr = crs.getString(crs.getColumnIndex("cardBoxNbr"));
					card.cardNbr = crs.getString(crs.getColumnIndex("cardNbr"));
					card.orderIndex = crs.getInt(crs.getColumnIndex("orderIndex"));
					if (withCategories)
						card.categories = getCategoriesOfCard(card.cardNbr);
					card.copyOf = crs.getString(crs.getColumnIndex("copyOf"));
					card.created = crs.getLong(crs.getColumnIndex("created"));
					card.daystowait = crs.getInt(crs.getColumnIndex("daystowait"));
					card.deleted = toBoolean(crs.getInt(crs.getColumnIndex("deleted")));
					card.delay = crs.getInt(crs.getColumnIndex("delay"));
					card.favorite = toBoolean(crs.getInt(crs.getColumnIndex("favorite")));
					card.knownInRow = crs.getInt(crs.getColumnIndex("knownInRow"));
					card.knownInPlannedRow = crs.getInt(crs.getColumnIndex("knownInPlannedRow"));
					card.lastPlayed = crs.getString(crs.getColumnIndex("lastPlayed"));
					card.lastPlannedPlayed = crs.getString(crs.getColumnIndex("lastPlannedPlayed"));
					card.lastPlannedPlayedTs = crs.getInt(crs.getColumnIndex("lastPlannedPlayedTs"));
					card.repetition = crs.getInt(crs.getColumnIndex("repetition"));
					card.lastTimeKnown = crs.getString(crs.getColumnIndex("lastTimeKnown"));
					card.multipleChoice = toBoolean(crs.getInt(crs.getColumnIndex("multipleChoice")));
					card.multipleChoiceAnswers = parseMultipleChoiceList(crs.getString(crs.getColumnIndex("multipleChoiceAnswers")));
					card.question = crs.getString(crs.getColumnIndex("question"));
					card.questionImage = crs.getString(crs.getColumnIndex("questionImage"));
					card.questionSound = crs.getString(crs.getColumnIndex("questionSound"));
					card.selectedForLearning = toBoolean(crs.getInt(crs.getColumnIndex("selectedForLearning")));
					card.timesKnown = crs.getInt(crs.getColumnIndex("timesKnown"));
					card.timesHalfKnown = crs.getInt(crs.getColumnIndex("timesHalfKnown"));
					card.timesNotKnown = crs.getInt(crs.getColumnIndex("timesNotKnown"));
					card.knownLastTime = crs.getInt(crs.getColumnIndex("knownLastTime"));
					card.firstTimePlayed = crs.getString(crs.getColumnIndex("firstTimePlayed"));
					card.rating = crs.getInt(crs.getColumnIndex("rating"));

					list.add(card);
				} while (crs.moveToNext());
			}
		}

		// Close cursor
		if (crs != null && !crs.isClosed()) {
			crs.close();
		}

		return list;
	}

	/**
	 * Marks a card box as inactive.
	 *
	 * @return number of updated rows
	 */
	public int deactivateCardBox(String cardBoxNbr) {

		// Sets only active to 0. The box and its cards stay, and getActiveBoxes stops listing it.
		// updated is not set.
		ContentValues cv = new ContentValues();
		cv.put("active", 0);
		String whereClause = "cardBoxNbr=?";
		return this.database.update("cardboxes", cv, whereClause, new String[]{String.valueOf(cardBoxNbr)});
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds schema version 60 in one pass for a new file, including columns and indexes that
		// onUpgrade adds step by step for older files.
		AppLog.debug(CardDatabase.class.toString(), "***** Creating database tables *****");

		// cardboxes
		db.execSQL("CREATE TABLE cardboxes ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cardBoxNbr VARCHAR(64), cardBoxDescriptionMobile TEXT,  cardBoxName VARCHAR(128), folderName VARCHAR(128), merchantName VARCHAR(128), vendorName VARCHAR(128), folderKey VARCHAR(128),  merchantKey INT, numOfCards INT, numOfLearners INT, numOfLearned INT, vendorId INT, creatorName VARCHAR(128),  deleted INT, updated INT, created INT, bought INT, creatorId INT, editOption VARCHAR(1), addOption VARCHAR(1), applyOption VARCHAR(1), viewOption VARCHAR(1), inviteOption VARCHAR(1),  editAllowed INT, addAllowed INT, inviteAllowed INT, questionLanguage VARCHAR(5), answerLanguage VARCHAR(5), stepNotLearned INT, stepZero INT, stepOne INT, stepTwo INT, stepThree INT, stepFour INT, stepFive INT, forceSingleChoice INT, compareAutomatically INT, secondsPerCard INT, targetDate INT, customScheduleActive INT, firstAddition INT, secondAddition INT, thirdAddition INT, fourthAddition INT, fifthAddition INT, sixthAddition INT, seventhAddition INT, eighthAddition INT, ninthAddition INT, tenthAddition INT, active INT, lastDateNewCardsStudied INT, thisDateNumOfNewCardsStudied INT)");

		// A second box with the same cardBoxNbr is rejected, which cardBoxExists and the sync code
		// rely on to keep box numbers unique.
		db.execSQL("CREATE UNIQUE INDEX cardboxnbr_idx ON cardboxes(cardBoxNbr)");

		// sync data
		db.execSQL("CREATE TABLE syncdata ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cardNbr VARCHAR(64), known INT, dateTimeOfQuery VARCHAR(128))");

		// categories
		db.execSQL("CREATE TABLE cats ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cardBoxNbr VARCHAR(64), cardNbr VARCHAR(64), categoryName VARCHAR(64), preselected INT, categoryId VARCHAR(64), deleted INT, updated INT, created INT, undeletable INT)");

		// Category lookups go by box (getCategoriesForBox) and by card (getCategoriesOfCard), so
		// each has an index.
		db.execSQL("CREATE INDEX box_idx ON cats(cardBoxNbr);");
		db.execSQL("CREATE INDEX cat_card_idx ON cats(cardNbr);");

		createMultipleChoiceTable(db);

		// cards
		db.execSQL("CREATE TABLE cards (_id INTEGER PRIMARY KEY AUTOINCREMENT,  answer TEXT,  answerImage VARCHAR(512),  answerSound VARCHAR(512),  cardBoxNbr VARCHAR(64),  orderIndex INT,  cardNbr VARCHAR(64),  copyOf INT,  knownInPlannedRow INT,  lastPlayed VARCHAR(64),  lastTimeKnown VARCHAR(64),  question TEXT,  questionImage VARCHAR(512),  questionSound VARCHAR(512),  daystowait INT,  delay INT,  deleted INT,  favorite INT,  knownInRow INT,  multipleChoice INT,  selectedForLearning INT,  timesKnown INT, lastPlannedPlayed VARCHAR(64), lastPlannedPlayedTs INT,  timesNotKnown INT,  multipleChoiceAnswers TEXT,  updated INT, updatedTs INT, answerPureText TEXT, questionPureText TEXT, created INT,  latitude VARCHAR(11), longitude VARCHAR(11), allImagesDownloaded INT, lastDiscussed INT, repetition INT, knownLastTime INT, timesHalfKnown INT, firstTimePlayed TEXT,  rating INT)");

		// The columns match the per-box new-card condition: box, lastPlannedPlayedTs,
		// selectedForLearning and deleted.
		db.execSQL("CREATE INDEX cards_box_idx ON cards(cardBoxNbr,lastPlannedPlayedTs,selectedForLearning,deleted);");

		db.execSQL("CREATE INDEX cards_repetition ON cards(repetition,selectedForLearning,deleted,cardBoxNbr);");

		// One row per card number. Inserting a number that exists fails rather than adding a copy.
		db.execSQL("CREATE UNIQUE INDEX cardnbr_idx ON cards(cardNbr)");

		db.execSQL("CREATE INDEX cards_study_schedule_idx ON cards(lastPlannedPlayed,knownInPlannedRow,selectedForLearning,deleted)");

		db.execSQL("CREATE INDEX cards_images_idx ON cards(allImagesDownloaded,deleted);");


		// audition cards
		db.execSQL("CREATE TABLE audition(_id INTEGER PRIMARY KEY AUTOINCREMENT, cardNbr INT, correct INT, repeatMe INT, justStudied INT)");

		// One audition row per card; saveAuditionResult updates that row instead of inserting a
		// second one.
		db.execSQL("CREATE UNIQUE INDEX audition_card_unique ON audition(cardNbr)");

		// keywords
		db.execSQL("CREATE TABLE IF NOT EXISTS keywords (_id INTEGER PRIMARY KEY AUTOINCREMENT, keywordNbr VARCHAR(64), keywordText VARCHAR(64))");

		// The unique number and text indexes are what CONFLICT_REPLACE in saveKeywords resolves
		// against.
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS keywordnbr_index ON keywords (keywordNbr)");
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS keywordtext_index ON keywords (keywordText)");

		// card - keyword relation
		db.execSQL("CREATE TABLE IF NOT EXISTS card_has_keyword (cardNbr VARCHAR(64), cardBoxNbr VARCHAR(64), keywordNbr VARCHAR(64))");

		db.execSQL("CREATE INDEX IF NOT EXISTS card_keyword ON card_has_keyword (cardNbr)");
		db.execSQL("CREATE INDEX IF NOT EXISTS card_keyword_cardbox ON card_has_keyword (cardBoxNbr)");
		db.execSQL("CREATE INDEX IF NOT EXISTS keyword_card ON card_has_keyword (keywordNbr)");

		// audition - keywords
		db.execSQL("CREATE TABLE IF NOT EXISTS audition_has_keyword (cardBoxNbr VARCHAR(64), keywordNbr VARCHAR(64))");

		// The unique pair lets insertAuditionKeyword's CONFLICT_IGNORE skip a keyword already
		// picked for the box.
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS audition_keyword ON audition_has_keyword (cardBoxNbr, keywordNbr)");

		// folders
		db.execSQL("CREATE TABLE IF NOT EXISTS folders (folderKey VARCHAR(64), folderName VARCHAR(512), numOfCardsInExam INT, pointsToPass INT, negativeScores INT, undeletable INT, rentedUntil INT, copyOfPackage INT)");

		// One row per folder key; insertFolder's plain insert fails for a key that exists.
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS foldersIdx ON folders (folderKey)");

		// orders
		db.execSQL("CREATE TABLE IF NOT EXISTS orders (orderId VARCHAR(128), productId VARCHAR(128), purchaseData TEXT, purchaseSignature TEXT)");

		// notifications
		db.execSQL("CREATE TABLE IF NOT EXISTS notifications (id INT, created INT, otherUserId INT, boxId INT, eventId INT, content TEXT, boxName VARCHAR(128), textValue TEXT, otherUserName TEXT)");

		// package - cardbox relation
		db.execSQL("CREATE TABLE IF NOT EXISTS package_has_cardbox (packageKey VARCHAR(64), cardBoxNbr VARCHAR(64))");

		db.execSQL("CREATE INDEX IF NOT EXISTS package_cardbox ON package_has_cardbox (packageKey)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Each block runs when the stored version is below its number, so a device upgrading from
		// 40 runs every block from 40 through 60 in this order. Later blocks alter tables that
		// earlier blocks create, so a new change goes in a new block at the end. The same change
		// must also go into onCreate, which builds the newest schema directly. A SQLiteException
		// in any statement is logged and passed on, so the whole upgrade is rolled back and the
		// stored version stays as it was.
		try {

			// Step number buckets
			if (oldVersion < 34) {
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN stepNotLearned INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN stepZero INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN stepOne INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN stepTwo INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN stepThree INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN stepFour INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN stepFive INTEGER DEFAULT 0;");

				// The index names match those in onCreate, so later blocks and fresh schemas refer
				// to the same names.
				db.execSQL("CREATE INDEX box_idx ON cats(cardBoxNbr);");
				db.execSQL("CREATE INDEX card_idx ON mchoice(cardNbr);");
				db.execSQL("CREATE INDEX cards_box_idx ON cards(cardBoxNbr);");
				db.execSQL("CREATE INDEX cards_study_schedule_idx ON cards(lastPlannedPlayedTs,knownInPlannedRow,selectedForLearning,deleted)");
			}

			if (oldVersion < 35) {
				// Card coordinates
				db.execSQL("ALTER TABLE cards ADD COLUMN latitude REAL;");
				db.execSQL("ALTER TABLE cards ADD COLUMN longitude REAL;");
			}

			if (oldVersion < 36) {
				db.execSQL("CREATE INDEX cat_card_idx ON cats(cardNbr);");
			}

			if (oldVersion < 37) {
				db.execSQL("CREATE UNIQUE INDEX cardboxnbr_idx ON cardboxes(cardBoxNbr)");
				db.execSQL("CREATE UNIQUE INDEX cardnbr_idx ON cards(cardNbr)");
			}

			if (oldVersion < 38) {
				db.execSQL("ALTER TABLE cards ADD COLUMN updatedTs INT;");
			}

			if (oldVersion < 39) {
				db.execSQL("ALTER TABLE cards ADD COLUMN allImagesDownloaded INT;");
				db.execSQL("CREATE INDEX cards_images_idx ON cards(allImagesDownloaded);");

				// Set to one where no images are embedded (we don't need images then)
				db.execSQL("UPDATE cards SET allImagesDownloaded=1"
						+ " WHERE NOT (answer LIKE \"%src=%\" OR question LIKE \"%src=%\")");
			}

			if (oldVersion < 40) {
				db.execSQL("ALTER TABLE mchoice ADD COLUMN allImagesDownloaded INT;");
				db.execSQL("ALTER TABLE mchoice ADD COLUMN answerNbr INT;");
				// Runs after answerNbr exists and before the unique (cardNbr, answerNbr) index is
				// built, so the index is built on numbered rows.
				updateAnswerNumbers(db);
				db.execSQL("CREATE INDEX mc_images_idx ON mchoice(allImagesDownloaded);");
				db.execSQL("CREATE UNIQUE INDEX mc_answer_unique ON mchoice(cardNbr,answerNbr)");

				db.execSQL("UPDATE mchoice SET allImagesDownloaded=1"
						+ " WHERE NOT answer LIKE \"%src=%\"");
			}

			if (oldVersion < 41) {
				// This early audition table has three data columns only; repeatMe and justStudied
				// are added in the blocks for 53 and 54.
				db.execSQL("CREATE TABLE audition(_id INTEGER PRIMARY KEY AUTOINCREMENT, cardNbr INT, correct INT)");
				db.execSQL("CREATE UNIQUE INDEX audition_card_unique ON audition(cardNbr)");
			}

			if (oldVersion < 42) {
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN creatorName VARCHAR(128);");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN numOfLearners INT;");
			}

			if (oldVersion < 43) {
				db.execSQL("CREATE TABLE IF NOT EXISTS keywords (_id INTEGER PRIMARY KEY AUTOINCREMENT, keywordNbr VARCHAR(64), keywordText VARCHAR(64))");

				db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS keywordnbr_index ON keywords (keywordNbr)");
				db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS keywordtext_index ON keywords (keywordText)");

				db.execSQL("CREATE TABLE IF NOT EXISTS card_has_keyword (cardNbr VARCHAR(64), cardBoxNbr VARCHAR(64), keywordNbr VARCHAR(64))");


				db.execSQL("CREATE INDEX IF NOT EXISTS card_keyword ON card_has_keyword (cardNbr)");
				db.execSQL("CREATE INDEX IF NOT EXISTS card_keyword_cardbox ON card_has_keyword (cardBoxNbr)");
				db.execSQL("CREATE INDEX IF NOT EXISTS keyword_card ON card_has_keyword (keywordNbr)");


				// audition - keywords
				db.execSQL("CREATE TABLE IF NOT EXISTS audition_has_keyword (cardBoxNbr VARCHAR(64), keywordNbr VARCHAR(64))");

				db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS audition_keyword ON audition_has_keyword (cardBoxNbr, keywordNbr)");
			}

			if (oldVersion < 44) {
				// undeletable column in categories
				db.execSQL("ALTER TABLE cats ADD COLUMN undeletable INT;");
			}

			if (oldVersion < 45) {
				db.execSQL("CREATE TABLE IF NOT EXISTS folders (folderKey VARCHAR(64), folderName VARCHAR(512))");
				db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS foldersIdx ON folders (folderKey)");
			}

			if (oldVersion < 46) {
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN forceSingleChoice INT;");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN secondsPerCard INT;");

				db.execSQL("ALTER TABLE folders ADD COLUMN negativeScores INT;");
				db.execSQL("ALTER TABLE folders ADD COLUMN pointsToPass INT;");
				db.execSQL("ALTER TABLE folders ADD COLUMN numOfCardsInExam INT;");
				db.execSQL("ALTER TABLE folders ADD COLUMN undeletable INT;");
				db.execSQL("ALTER TABLE folders ADD COLUMN rentedUntil INT;");
			}

			if (oldVersion < 47) {
				db.execSQL("CREATE TABLE IF NOT EXISTS orders (orderId VARCHAR(128), productId VARCHAR(128), purchaseData TEXT, purchaseSignature TEXT)");
			}

			if (oldVersion < 48) {
				db.execSQL("CREATE TABLE IF NOT EXISTS notifications (id INT, created INT, otherUserId INT, boxId INT, eventId INT, content TEXT, boxName VARCHAR(128), textValue TEXT, otherUserName TEXT)");
			}

			if (oldVersion < 49) {
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN inviteAllowed INT;");
			}

			if (oldVersion < 50) {
				db.execSQL("ALTER TABLE cards ADD COLUMN lastDiscussed INT");
				db.execSQL("ALTER TABLE cards ADD COLUMN repetition INT");
				db.execSQL("CREATE INDEX cards_repetition ON cards(repetition,selectedForLearning,deleted,cardBoxNbr);");
			}

			if (oldVersion < 51) {
				db.execSQL("ALTER TABLE cards ADD COLUMN knownLastTime INT");
				db.execSQL("ALTER TABLE cards ADD COLUMN timesHalfKnown INT");
			}

			if (oldVersion < 52) {
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN targetDate INT");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN customScheduleActive INT");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN firstAddition INT");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN secondAddition INT");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN thirdAddition INT");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN fourthAddition INT");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN fifthAddition INT");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN sixthAddition INT");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN seventhAddition INT");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN eighthAddition INT");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN ninthAddition INT");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN tenthAddition INT");
			}

			if (oldVersion < 53) {
				db.execSQL("ALTER TABLE audition ADD COLUMN repeatMe INT");
			}

			if (oldVersion < 54) {
				db.execSQL("ALTER TABLE audition ADD COLUMN justStudied INT");
				db.execSQL("ALTER TABLE cards ADD COLUMN firstTimePlayed TEXT");
			}

			if (oldVersion < 55) {
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN compareAutomatically INT");
			}

			if (oldVersion < 56) {
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN active INT");
				// Every existing box starts active, so getActiveBoxes, which requires active=1,
				// keeps listing boxes that predate the column.
				db.execSQL("UPDATE cardboxes SET active=1");
			}

			if (oldVersion < 57) {
				db.execSQL("CREATE TABLE IF NOT EXISTS package_has_cardbox (packageKey VARCHAR(64), cardBoxNbr VARCHAR(64))");

				db.execSQL("CREATE INDEX IF NOT EXISTS package_cardbox ON package_has_cardbox (packageKey)");
			}

			if (oldVersion < 58) {
				db.execSQL("ALTER TABLE folders ADD COLUMN copyOfPackage INT");
			}

			if (oldVersion < 59) {
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN lastDateNewCardsStudied INT");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN thisDateNumOfNewCardsStudied INT");
			}

			if (oldVersion < 60) {
				db.execSQL("ALTER TABLE cards ADD COLUMN rating INT");
			}

		} catch (SQLiteException e) {
			AppLog.error(e.getMessage());
			throw e;
		}

	}


	/**
	 * Inserts one cats row. updated is an int (saveCard passes its preTestActivityState) and
	 * preselected is stored as 0/1. The undeletable boolean is written by ContentValues as 1 or 0.
	 * The refresh flag is raised on every call.
	 */
	public void insertCategory(String categoryId, String categoryName, boolean preselected, String cardBoxNbr, String cardNbr, int updated, long created, boolean undeletable) {
		ContentValues initialValues = new ContentValues();

		initialValues.put("categoryId", categoryId);
		initialValues.put("categoryName", categoryName);
		initialValues.put("updated", updated);
		initialValues.put("preselected", boolToInt(preselected));
		initialValues.put("cardBoxNbr", cardBoxNbr);
		initialValues.put("cardNbr", cardNbr);
		initialValues.put("created", created);
		initialValues.put("undeletable", undeletable);

		this.database.insert("cats", null, initialValues);

		// Refresh
		AppSettings.setNeedsRefresh(context, true);
	}



	/**
	 * Empties ten tables; orders, notifications and package_has_cardbox keep their rows. There is
	 * no transaction, so each DELETE stands on its own.
	 */
	public void deleteAllData(){
		AppLog.logTagged(CardDatabase.class.toString(), "***** Delete all data *****");
		
		database.execSQL("DELETE FROM cardboxes");
		database.execSQL("DELETE FROM cards");
		database.execSQL("DELETE FROM syncdata");
		database.execSQL("DELETE FROM cats");	
		database.execSQL("DELETE FROM mchoice");
		database.execSQL("DELETE FROM audition");
		database.execSQL("DELETE FROM card_has_keyword");
		database.execSQL("DELETE FROM keywords");	
		database.execSQL("DELETE FROM audition_has_keyword");
		database.execSQL("DELETE FROM folders");
		
	}

	/**
	 * A null box returns an empty array. Cards are read without contents, in the order and filter
	 * queryCardsForBox applies.
	 */
	public Card[] getCards (CardBox cardBox, CardBoxOrder orderBy, CardBoxFilter filter, Category category) {
		Vector<Card> list = new Vector<Card>();

		if (cardBox != null) {
			Cursor cursor 	= queryCardsForBox(cardBox, orderBy, filter, category);
			if (cursor != null && !cursor.isClosed() && cursor.getCount () > 0) {
				cursor.moveToFirst();
				do {
					list.add(CardDatabase.getInstance(context).cursorToCard(cursor, false));
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return list.toArray(new Card[list.size()]);
	}

	/**
	 * Flags one card as having all its images downloaded, so getCardsWithoutOfflineImages leaves
	 * it out.
	 */
	public void markImagesDownloaded (String cardNr) {
		ContentValues values = new ContentValues();
		values.put("allImagesDownloaded",	1);

		database.update("cards", values, "cardNbr=?", new String[]{String.valueOf(cardNr)});
	}

	/**
	 * Soft delete: the row stays with deleted=1. getDeletedCardBoxes sends it, and
	 * deleteMarkedDeleted removes it for good. Returns the number of rows changed.
	 */
	public int markCardBoxDeleted(String cardSetKey){
		ContentValues values = new ContentValues();
		values.put("deleted",	1);
		AppLog.log("Executing update on database: Set deleted to 1 for cardBox" + cardSetKey);
		AppSettings.setNeedsRefresh(context, true);
		return database.update("cardboxes", values, "cardBoxNbr=?", new String[]{String.valueOf(cardSetKey)});
	}
	
	public ArrayList getCardsWithoutOfflineImages() {
		AppLog.log("*** SQL-EXEC: getCardsWithoutOfflineImages");
		
		ArrayList resultList = new ArrayList();
		// A comparison with NULL is never true, so != 1 also leaves out rows whose flag is NULL.
		// Only number, question and answer are read.
		Cursor results = database.query("cards", null, "allImagesDownloaded != 1 AND deleted=0", null, null,null,null);
		AppLog.log("found cards with online-images: " + results.getCount());
	    
	    if(results.getCount() > 0){
	    	if(results.moveToFirst()){
	    		do{
	    			Card card = new Card();
		    		card.cardNbr = results.getString(results.getColumnIndex("cardNbr"));
		    		card.answer = results.getString(results.getColumnIndex("answer"));
		    		card.question = results.getString(results.getColumnIndex("question"));
	    			
		    		resultList.add(card);
	    		} while(results.moveToNext());
	    	}
	    }
	    results.close();
	    
		return resultList;
	}
	
	/**
	 * Updates every row with that id, box-level rows and card links alike, and marks them updated
	 * for sync.
	 */
	public void setCategoryPreselected(String categoryId, boolean preselected){
		ContentValues values = new ContentValues();
		values.put("preselected",	 boolToInt(preselected));
		values.put("updated",	1);
		
		database.update("cats", values, "categoryId=?", new String[]{String.valueOf(categoryId)});
		AppSettings.setNeedsRefresh(context, true);
	}

	/**
	 * The folder name is reduced from HTML to plain text. A plain insert fails on a folder key the
	 * unique index already holds.
	 */
	public void insertFolder(Folder folder){
		
		ContentValues values = new ContentValues();
		values.put("folderKey", folder.folderKey);
		values.put("folderName", TextHelper.fromHtml(folder.folderName).toString());
		values.put("negativeScores", folder.negativeScores);
		values.put("pointsToPass", folder.pointsToPass);
		values.put("numOfCardsInExam", folder.numOfCardsInExam);
		values.put("undeletable", folder.undeletable);
		values.put("rentedUntil", folder.rentedUntil);
		values.put("copyOfPackage", folder.copyOfPackage);
				
		database.insert("folders", null, values);
	}

	/**
	 * Contents are removed before the box row: categories, answers, then cards.
	 */
	public void deleteCardBox (String cardSetKey){
		deleteCardBoxContents(cardSetKey);
		database.delete("cardboxes", "cardBoxNbr=?", new String[]{String.valueOf(cardSetKey)});
	}
	
	/**
	 * Also sets updated=1, so getUpdatedCards sends the change.
	 */
	public void setCardFavorite(String cardKey, boolean favorite){
		ContentValues values = new ContentValues();
		values.put("favorite",	 boolToInt(favorite));
		values.put("updated",	1);
		AppSettings.setNeedsRefresh(context, true);
		database.update("cards", values, "cardNbr=?", new String[]{String.valueOf(cardKey)});
	}

	/**
	 * The same where and args go to cats, whose rows are deleted, and to cards, which are only
	 * flagged deleted. The where must name columns both tables have, such as cardNbr or
	 * cardBoxNbr. Returns the number of cards flagged.
	 */
	public int markCardsDeleted(String where, String[] args){
		ContentValues values = new ContentValues();
		values.put("deleted", 1);
		AppSettings.setNeedsRefresh(context, true);
		database.delete("cats", where, args);
		return database.update("cards", values, where, args);
	}
	

	/**
	 * MD5 of "cardNbr:level" pairs joined by commas for every non-deleted card, ordered by the
	 * card number cast to int. Example: card 1 at level 3 and card 2 with a NULL level give
	 * "1:3,2:0". Only the number and the level go into the text.
	 */
	public String getLocalCardsChecksum() {
	    AppLog.log("*** SQL-EXEC: getChecksumOfLocalCards");

	    final String query = "SELECT cardNbr, knownInPlannedRow, lastPlannedPlayedTs FROM cards WHERE deleted=0 ORDER BY cast(cardNbr as int) ASC;";
	    Cursor cursor = database.rawQuery(query, null);

	    StringBuffer buffer = new StringBuffer();

        int i = 0;
	    while (cursor.moveToNext()) {
	    	if(i != 0) // append to separate it by K,V
				buffer.append(",");

		    buffer.append(cursor.getString(cursor.getColumnIndex("cardNbr")));
		    buffer.append(":");

		    //	we don't want null values for hash calculation ... (or different checksums)
		    String knownInPlannedRow = cursor.getString(cursor.getColumnIndex("knownInPlannedRow"));
		    // A NULL level becomes "0", so a missing value and level 0 give the same text.
		    if(knownInPlannedRow == null || knownInPlannedRow.equals("null"))
		    	knownInPlannedRow = "0";

		    //	our fancy csv format is 1:15,2:0,3:20,....
		    buffer.append(knownInPlannedRow);
		    i++;
	    }
	    cursor.close();

		String checksum = TextHelper.md5(buffer.toString());
	    AppLog.log("Local hash: " + checksum);
	    
	    return checksum;
	}

	/**
	 * The int id is pasted into the SQL in quotes; SQLite's type affinity compares the text with
	 * the integer _id.
	 */
	public void markChoiceImagesDownloaded (int id) {
		ContentValues values = new ContentValues();
		values.put("allImagesDownloaded", 1);
		database.update("mchoice", values, "_id='" + id + "'", null);
	}
	
	/**
	 * Categories of the box that are neither deleted nor undeletable, one per id, sorted by name.
	 */
	public ArrayList getCategoriesOfCardBox(String cardSetKey){
		ArrayList itemList = new ArrayList();
		String sql = "SELECT * FROM cats WHERE cardBoxNbr=? AND (deleted IS NULL OR deleted=0) AND undeletable=0 GROUP BY categoryId ORDER BY categoryName ASC";
	    Cursor results = database.rawQuery(sql, new String[]{String.valueOf(cardSetKey)});
	    
	    if(results != null && results.getCount() > 0){
	    	if(results.moveToFirst()){
	    		do{
	    			Category cat = cursorToCategory(results);
	    			itemList.add(cat);

	    		} while(results.moveToNext());
	    	}
	    }
	    results.close();
		return itemList;
	}

	/**
	 * cardSetKey must parse as a long; otherwise Long.parseLong throws before anything is deleted.
	 * Every cats row carrying the box number is then removed, undeletable ones included.
	 */
	public void deleteCategoriesOfCardBox (String cardSetKey) {

		getCardsForBox(Long.parseLong(cardSetKey), false);

		database.delete("cats", "cardBoxNbr=?", new String[]{String.valueOf(cardSetKey)});
	}

	/**
	 * Removes only the box's categories with undeletable=0 and raises the refresh flag.
	 */
	public void deleteDeletableCategoriesOfCardBox(String cardSetKey){
		database.delete("cats", "cardBoxNbr=? AND undeletable=0", new String[]{String.valueOf(cardSetKey)});
		AppSettings.setNeedsRefresh(context, true);
	}


	/**
	 * Days until the card is due, from the same futuredays expression as the study queries;
	 * negative means overdue. A never-played card gives 0. Example: a 4-day interval, delay 1 and
	 * last planned play 2 days ago give 3.
	 */
	public int getDaysToWait (String cardNbr) {
		AppLog.log("*** SQL-EXEC: getDaysToWait");
    	AppSettings.loadProfile(context);

		String query = "SELECT cards.*, (" + buildIntervalCase(context) + " + delay)" +
				" - (julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))) AS futuredays," +
				" (lastPlannedPlayed == '0000-00-00 00:00:00' OR lastPlannedPlayed IS NULL) AS notYetPlayed " +
				" FROM cards " +
				" INNER JOIN cardboxes ON cards.cardBoxNbr = cardboxes.cardBoxNbr" +
				" WHERE cardNbr=?;";
		// The INNER JOIN drops a card whose box row is missing, and then 0 is returned.
		Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(cardNbr)});
		if(cursor == null || cursor.getCount() == 0 || cursor.moveToFirst() == false)
			AppLog.log("no results :/");


		int daysToWait = 0;
        boolean notYetPlayed = false;
		try {
			daysToWait = cursor.getInt(cursor.getColumnIndex("futuredays"));
            notYetPlayed = cursor.getInt(cursor.getColumnIndex("notYetPlayed")) == 1;
        }
		catch(CursorIndexOutOfBoundsException ex)
		{
			//cursor is probably empty.
		}

        /* always 0, if card was never played */
        if(notYetPlayed)
            daysToWait = 0;

		cursor.close();
		return daysToWait;
	}

	/**
	 * Also sets updated=1, so the change goes to the server with getUpdatedCards.
	 */
	public void setCardSelectedForLearning (String cardNbr, boolean selected) {
		ContentValues values = new ContentValues();
		values.put("selectedForLearning", boolToInt(selected));
		values.put("updated", 1);
		AppSettings.setNeedsRefresh(context, true);
		database.update("cards", values, "cardNbr=?", new String[]{String.valueOf(cardNbr)});
	}

	/**
	 * Applies the same where and args to cats, mchoice, card_has_keyword and cards, so the where
	 * may name only columns all four have, cardNbr or cardBoxNbr. Returns the number of card rows
	 * deleted.
	 */
	public int deleteCardsWithDependents(String where, String[] args){
		//	remove dependent data
		database.delete("cats", where, args);
		database.delete("mchoice", where, args);
		database.delete("card_has_keyword", where, args);
		
		return database.delete("cards", where, args);
	}
	
	/**
	 * Box numbers flagged deleted are read with getLong and sent as JSON numbers.
	 */
	public JsonArray getDeletedCardBoxes(){
		
		JsonArray array = new JsonArray();	
		Cursor results = database.query("cardboxes", null, "deleted=1", null, null, null, null);
		
		AppLog.log("found deleted boxes on client side: " + results.getCount());
		
		while(results.moveToNext()){
			array.add(new JsonPrimitive(results.getLong(results.getColumnIndex("cardBoxNbr"))));
		}
		results.close();
		
		return array;
	}

	/**
	 * Only marks the open transaction as successful. The commit itself happens in endTransaction.
	 */
	public void commitTransaction(){
		database.setTransactionSuccessful();
	}

	public void deleteCardBoxContents (String cardBoxNbr) {
		deleteCategoriesOfCardBox(cardBoxNbr);
		deleteDeletableCategoriesOfCardBox(cardBoxNbr);
		// Answers are deleted before the cards, because this subquery finds them through the box's
		// card rows.
		database.delete("mchoice", "cardNbr IN (SELECT cardNbr FROM cards WHERE cardBoxNbr=?)", new String[]{cardBoxNbr});
		database.delete("cards", "cardBoxNbr=?", new String[]{String.valueOf(cardBoxNbr)});
	}
	
	
	/**
	 * Every card flagged deleted, its number read with getLong and sent as a JSON number.
	 */
	public JsonArray getDeletedCards(){
		Cursor results = database.query("cards", null, "deleted=1", null, null, null, null);
		JsonArray array = new JsonArray();	
		AppLog.log("found deleted cards on client side: " + results.getCount());
		
		while(results.moveToNext()){
			array.add(new JsonPrimitive(results.getLong(results.getColumnIndex("cardNbr"))));
		}
		results.close();
		
		return array;
	}

	/**
	 * CONFLICT_IGNORE together with the unique (cardBoxNbr, keywordNbr) index makes adding a
	 * keyword twice harmless.
	 */
	public void insertAuditionKeyword(Keyword keyword, String cardBoxNbr) {		
		ContentValues values = new ContentValues();
		values.put("cardBoxNbr", cardBoxNbr);
		values.put("keywordNbr", keyword.getKeywordNbr());
		database.insertWithOnConflict("audition_has_keyword", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Removes cards whose box number has no cardboxes row. Their categories, answers and keyword
	 * links are left in place.
	 */
	public void deleteOrphanCards(){
		String query = "DELETE FROM cards WHERE cardBoxNbr NOT IN (SELECT cardBoxNbr FROM cardboxes);";
		database.execSQL(query);
	}
	
	/**
	 * Every category row flagged deleted, its id read with getLong and sent as a JSON number.
	 */
	public JsonArray getDeletedCategories(){
	    Cursor results = database.query("cats", null, "deleted=1", null, null, null, null);
	    JsonArray array = new JsonArray();	
	        
	    AppLog.log("found deleted cats on client side: " + results.getCount());
	        
	    while(results.moveToNext()){
	    	array.add(new JsonPrimitive(results.getLong(results.getColumnIndex("categoryId"))));
	    }
	    results.close();
	    
		return array;
	}


	/**
	 * Clears updated=1 in boxes, cards, categories and answers, and returns the four row counts
	 * added together.
	 */
	public int resetUpdatedFlags(){
		
		ContentValues values = new ContentValues();
		values.put("updated",	0);
		
		return database
		.update("cardboxes", values, "updated=1", null) + 
		database.update("cards", values, "updated=1", null) +  
		database.update("cats", values, "updated=1", null) +
		database.update("mchoice", values, "updated=1", null);
	}
	
	/**
	 * cardBoxNbr is not set on the row. The refresh flag is raised only for a non-zero refresh.
	 */
	public void insertMultipleChoiceAnswer(String answer, boolean isCorrect, String cardNbr, int answerPosition, int refresh){
		ContentValues values = new ContentValues();
		values.put("answer",	answer);
		values.put("correct",	isCorrect);
		values.put("cardNbr",	cardNbr);
		values.put("answerNbr",	answerPosition);
		
		database.insert("mchoice", null, values);
		
		if(refresh != 0){
			AppSettings.setNeedsRefresh(context, true);
		}
	}

	/**
	 * Returns the number of box rows changed and raises the refresh flag whatever the count.
	 */
	public int updateCardBox(ContentValues cvSet, String where, String[] args) {
		int affectedRows = database.update("cardboxes", cvSet, where, args);
		AppLog.log("updated box: " + affectedRows);
		AppSettings.setNeedsRefresh(context, true);
		
		return affectedRows;
	}
	

	/**
	 * Removes every category link of the card and raises the refresh flag.
	 */
	public void deleteCategoriesOfCard(String cardNbr){
		database.delete("cats", "cardNbr=?", new String[]{String.valueOf(cardNbr)});
		AppSettings.setNeedsRefresh(context, true);
	}
	

 	/**
 	 * The int key is pasted into the SQL in quotes, with LIMIT 1. Returns null when no folder has
 	 * that key; negativeScores and undeletable are true only for 1.
 	 */
 	public Folder getFolder(int folderKey){
		String fields[] = {
				"folderKey",
				"folderName",
				"negativeScores",
				"pointsToPass",
				"numOfCardsInExam",
				"undeletable",
				"rentedUntil",
				"copyOfPackage"
		};
		
		Folder f = null;
		
		Cursor results = database.query("folders", fields, "folderKey='" + folderKey + "'", null, null, null, null, "1");
		if(results != null && results.getCount() > 0){
			 if(results.moveToFirst()){
				 f = new Folder();
				 do{
					 f.folderKey = results.getString(results.getColumnIndex("folderKey"));
					 f.folderName = results.getString(results.getColumnIndex("folderName"));
					 f.negativeScores = results.getInt(results.getColumnIndex("negativeScores")) == 1;
					 f.pointsToPass = results.getInt(results.getColumnIndex("pointsToPass"));
					 f.numOfCardsInExam = results.getInt(results.getColumnIndex("numOfCardsInExam"));
					 f.undeletable = results.getInt(results.getColumnIndex("undeletable")) == 1;
					 f.rentedUntil = results.getInt(results.getColumnIndex("rentedUntil"));
					 f.copyOfPackage = results.getInt(results.getColumnIndex("copyOfPackage"));
				 } while(results.moveToNext());
			 }
		}
		results.close();
		
		return f;
	}
	
	/**
	 * Runs on AsyncTask's shared executor and returns at once; the card row and its box's figures
	 * change later. knownLastTime is 1 for known, 0 for not known and 2 for half known.
	 * playedCard's knownInPlannedRow is changed in place. A known answer moves the level only when
	 * the card is due (daysToWait 0 or less) or the profile's increaseStudyLevelAlways is set.
	 * Every answer sets lastPlayed.
	 */
	public void answerCard(final int knownLastTime, final int timeElapsed, final Card playedCard){
		AsyncTask.execute(new Runnable() {
		    @Override
		    public void run() {
				ContentValues values = new ContentValues();
				final UserProfile preferences = AppSettings.loadProfile(context);
				int daysToWait = getDaysToWait(playedCard.cardNbr);

				AppLog.log("days to wait: " + daysToWait);

				// A card with no answers yet gets firstTimePlayed. The later check on an empty
				// firstTimePlayed may put a value again, and ContentValues keeps the last one put.
				if(playedCard.timesNotKnown + playedCard.timesHalfKnown + playedCard.timesKnown == 0){
					values.put("firstTimePlayed", TextHelper.currentDateTime());
				}

				if(knownLastTime == 1) // we knew this card last time
				{
					values.put("knownInRow",	playedCard.knownInRow + 1);
					values.put("timesKnown", 	playedCard.timesKnown + 1);
					values.put("lastTimeKnown",	TextHelper.currentDateTime());
					values.put("knownLastTime",	1);

					// increment level if not used for repetition in workout
					if(daysToWait <= 0 || preferences.increaseStudyLevelAlways)
					{
						// The level changes on playedCard before calcNewDaysToWait is called on
						// it.
						playedCard.knownInPlannedRow++;
						values.put("lastPlannedPlayed",			TextHelper.currentDateTime());
						values.put("lastPlannedPlayedTs",		TextHelper.currentUnixTime());

						values.put("knownInPlannedRow", 	playedCard.knownInPlannedRow);
						values.put("daystowait", 			playedCard.calcNewDaysToWait(context));

						//	deactivate after XX level
						int deactivateAfterKnownInRow = preferences.deactivateCardFromLevel;

						// deactivateCardFromLevel 0 means never. With 6, a card reaching level 6
						// gets selectedForLearning=0 and leaves the study queries.
						if(deactivateAfterKnownInRow != 0 && playedCard.knownInPlannedRow >= deactivateAfterKnownInRow){
							//	auto-deactivate card after X levels
							values.put("selectedForLearning", 0);
						}
					}
				}
				else if(knownLastTime == 0) // we didn't knew this card last time
				{
					values.put("knownInRow", 0);
					values.put("timesNotKnown",	playedCard.timesNotKnown + 1);
					values.put("knownLastTime",			0);

					// Without downgradeOneLevel a miss sends the card back to level 0; with it the
					// level drops by one, as a half-known answer does.
					if (preferences.downgradeOneLevel == false){
						playedCard.knownInPlannedRow = 0;
						values.put("knownInPlannedRow", 0);
					}
					else{
						// decrease by one level (but never lower than 0)
						playedCard.knownInPlannedRow = Math.max(0, playedCard.knownInPlannedRow - 1);
						values.put("knownInPlannedRow", playedCard.knownInPlannedRow);
					}

					values.put("daystowait", playedCard.calcNewDaysToWait(context));
					values.put("lastPlannedPlayed",		TextHelper.currentDateTime());
					values.put("lastPlannedPlayedTs",		TextHelper.currentUnixTime());
				}
				else if(knownLastTime == 2) // half known last time
				{
					values.put("knownInRow", 0);
					values.put("timesHalfKnown", playedCard.timesHalfKnown +1);
					values.put("knownLastTime", 2);
					// decrease by one level (but never lower than 0)
					playedCard.knownInPlannedRow = Math.max(0, playedCard.knownInPlannedRow - 1);
					values.put("knownInPlannedRow", playedCard.knownInPlannedRow);
					values.put("daystowait", playedCard.calcNewDaysToWait(context));
					values.put("lastPlannedPlayed", TextHelper.currentDateTime());
					values.put("lastPlannedPlayedTs",		TextHelper.currentUnixTime());
				}

				// Uses the yyyy-MM-dd HH:mm:ss format, whose date prefix is what the "first played
				// today" LIKE queries match.
				if(playedCard.firstTimePlayed == null || playedCard.firstTimePlayed.equals("")){
					Date currentDate = Calendar.getInstance().getTime();
					SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
					String currentTime = ft.format(currentDate);
					values.put("firstTimePlayed", currentTime);
				}

				values.put("lastPlayed", TextHelper.currentDateTime());
				// updateCard writes the row, raises the refresh flag and recomputes the box's
				// figures, and then the next line recomputes them again.
				updateCard(values, playedCard);
				updateCardBoxStatistics(playedCard.cardBoxNbr);
		    }
		});

	}


	/**
	 * One link row per card set id of the package. There is no unique index, so repeated calls add
	 * repeated links.
	 */
	public void insertPackageCardBoxes(com.belvifen.cards.model.Package pkg){
		for(String cardSet : pkg.cardSetIds){
			ContentValues values = new ContentValues();
			values.put("packageKey", pkg.packageId);
			values.put("cardBoxNbr", cardSet);
			
			database.insert("package_has_cardbox", null, values);
		}
	}


	/**
	 * Soft delete of every row with that id. getDeletedCategories sends them and raises the
	 * refresh flag.
	 */
	public void markCategoryDeleted(String categoryKey){
		ContentValues values = new ContentValues();
		values.put("deleted",	1);
		database.update("cats", values, "categoryId=?", new String[]{String.valueOf(categoryKey)});
		AppSettings.setNeedsRefresh(context, true);
	}
	
	/**
	 * Reads only key, name, copyOfPackage and rentedUntil, sorted by name. A failed query gives an
	 * empty list, and a failure while reading keeps the folders collected so far.
	 */
	public ArrayList getFolders(){
		ArrayList folders = new ArrayList();
		
		String query = "SELECT folderKey, folderName, copyOfPackage, rentedUntil FROM folders ORDER BY folderName ASC";
		
		try{
			Cursor results = null;
			try{
				results = database.rawQuery(query, null);
			}
			catch(SQLiteException e){
				// query failed: return an empty list
			}
			
			if(results != null && results.getCount() > 0){
				if(results.moveToFirst()){
					do{
						Folder folder = new Folder();
						
						folder.folderKey = results.getString(results.getColumnIndex("folderKey"));
						folder.folderName = results.getString(results.getColumnIndex("folderName"));
						folder.rentedUntil = results.getInt(results.getColumnIndex("rentedUntil"));
						folder.copyOfPackage = results.getInt(results.getColumnIndex("copyOfPackage"));
					
						folders.add(folder);
						
					} while(results.moveToNext());
				}
			}
			if(results != null){
				results.close();
			}
		}
		catch(SQLiteException e){
			// reading failed: return the folders collected so far
		}
		
		return folders;
	}

	
	// --- CARDS --------------------------------------------------------------------------------------------------
	
	public void updateCard(ContentValues values, Card card){
		// The card object supplies only the card number and box number. The values decide which
		// columns change.
		database.update("cards", values, "cardNbr=?", new String[]{String.valueOf(card.cardNbr)});
		AppSettings.setNeedsRefresh(context, true);
		updateCardBoxStatistics(card.cardBoxNbr);	
	}
}
