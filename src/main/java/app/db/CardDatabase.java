package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.Keyword;
import com.belvifen.cards.model.MultipleChoice;
import com.belvifen.cards.model.UserProfile;

import app.log.AppLog;
import app.prefs.AppSettings;
import app.reflect.GenericType;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Singleton SQLiteOpenHelper, so every caller shares one helper and its open database.
 */
public class CardDatabase extends SQLiteOpenHelper {

	private Context context;
	private static CardDatabase instance = null;
	private SQLiteDatabase database;
	private static final Type categoryListType = new GenericType<ArrayList<Category>>() {}.getType();
	private static final Type multipleChoiceListType = new GenericType<ArrayList<MultipleChoice>>() {}.getType();
	private static final Gson gson = new Gson();
	
	private CardDatabase(Context context) {
		// Bumping the version number makes SQLiteOpenHelper run its upgrade path on existing
		// installs.
		super(context, "belvifenDB3", null, 60);
		this.context = context;
	}
	
	 public static synchronized CardDatabase getInstance(Context context) {

		 if (instance == null) {
			 // The application context is kept so the singleton does not hold on to a short-lived
			 // caller context.
			 instance = new CardDatabase(context.getApplicationContext());
		 }
		 // If the stored context is null, the singleton is rebuilt with the caller's own context.
		 if (instance.context == null) 
			 instance = new CardDatabase(context);

		 return instance;
	 }
	 
	 private String countKeywordsColumn() {	  
		 return ", COUNT(DISTINCT card_has_keyword.keywordNbr) AS numOfKeywords";
	 }
	 
	 /**
	  * Paired with countKeywordsColumn and keywordJoinClause: a box with 3 keywords keeps only
	  * cards whose numOfKeywords is 3, meaning cards tagged with every box keyword.
	  */
	 private String havingKeywordCount(String cardBoxNbr) {
		 Keyword[] keywords = getKeywordsForBox(cardBoxNbr);
		 // With no keywords for the box, this returns an empty string and no filtering happens.
		 return (keywords.length > 0 ? " HAVING numOfKeywords=" + keywords.length : "");
	}
	 
	 private String keywordJoinClause(String cardBoxNbr) {
		 StringBuffer sb = new StringBuffer();
		 Keyword[] keywords = getKeywordsForBox(cardBoxNbr);
		 
		 // With no keywords, the returned clause is empty and the join is skipped.
		 if (keywords.length > 0) {
			 sb.append(" INNER JOIN card_has_keyword ON cards.cardNbr=card_has_keyword.cardNbr ");
			 sb.append(" AND card_has_keyword.keywordNbr IN (");
			 
			 boolean k = false;
			 for (Keyword keyword : keywords) {
				 if (k == true)
					 sb.append(",");				 
				 // Keyword numbers are written straight into the SQL text instead of being bound
				 // as parameters.
				 sb.append(keyword.getKeywordNbr());
				 k = true;
			 }
			 sb.append(") ");
		 }
		 return sb.toString();
	}
	 
	 /**
	  * Renumbers answers from 0 for each card. For rows of cards A, A, B this gives 0, 1, 0.
	  */
	 private void updateAnswerNumbers(SQLiteDatabase db) {
		 String cardNbr = "";
		 String query = "SELECT * FROM mchoice";
		 int answerNbr = 0;
		 
		 Cursor cursor = db.rawQuery(query, null);
		 if (cursor != null) {
			 if (cursor.getCount() > 0) {
				 if (cursor.moveToFirst()) {
					 do {
						 int _id = cursor.getInt(cursor.getColumnIndex("_id"));
						 String nextCardNbr = cursor.getString(cursor.getColumnIndex("cardNbr"));
						 // Numbering restarts only when cardNbr differs from the previous row, so
						 // a card's answers must come in consecutive rows.
						 if (!nextCardNbr.equals(cardNbr)) {
							 answerNbr = 0;
							 cardNbr = nextCardNbr;
						 }

						 ContentValues args = new ContentValues();
						 args.put("answerNbr", answerNbr);
						 
						 db.update("mchoice", args, "_id=?", new String[] {String.valueOf(_id)});
						 AppLog.log("UPDATING mchoice-answer " + answerNbr + " of card " + cardNbr + " (_id: " + _id + ")");
						 answerNbr++;
					 } while (cursor.moveToNext());
				 }				
			 }
		 }
		cursor.close();	 
	}
	 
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
						// The preselected flag is stored as an integer and sent as a boolean.
						result.addProperty("preselected", toBoolean(cursor.getInt(cursor.getColumnIndex("preselected"))));

						resultArr.add(result);
					} while (cursor.moveToNext());
				}
			}
		}
		cursor.close();
		return resultArr;
	}
	 
	public static long getNewCardCount(Context context) {
		CardDatabase db = CardDatabase.getInstance(context);
		return db.countCards("0");
	}
		
	/**
	 * SQLite has no boolean type, so flags are stored as 1 or 0.
	 */
	private int boolToInt(boolean bool) {
		if (bool)
			return 1;
		else
			return 0;
	}
	
	public static long getTotalCardCount(Context context) {
		CardDatabase db = CardDatabase.getInstance(context);
		return db.countAllCards(); 
	}
	
	public static long getCardsYesterday(Context context) {
		return AppSettings.getLong(context, "cardsYesterday");
	}
	
	/**
	 * Maps knownInPlannedRow to a repetition interval. A value of 0 gives 1, 3 gives
	 * thirdAddition, and 10 or more falls to tenthAddition.
	 */
	private static String buildIntervalCase(Context context) {
		UserProfile up = AppSettings.getUserProfile(context);
		boolean customScheduleActive = AppSettings.isCustomScheduleEnabled(context);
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
		// When this is enabled, a row whose own customScheduleActive column is true uses its own
		// addition columns. Other rows use the profile values.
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
}
