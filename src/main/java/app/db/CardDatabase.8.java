package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.CardBoxFilter;
import com.belvifen.cards.model.CardBoxOrder;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.Folder;
import com.belvifen.cards.model.Keyword;
import com.belvifen.cards.model.UserProfile;

import app.log.AppLog;
import app.prefs.AppSettings;
import app.ui.TextHelper;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class CardDatabase extends SQLiteOpenHelper {

	private Context context;
	private SQLiteDatabase database;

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

	public Card[] getCards (CardBox cardBox, CardBoxOrder orderBy, CardBoxFilter filter, Category category) {
		Vector<Card> list = new Vector<Card>();

		// A null box gives an empty array, not null.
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

	public void markImagesDownloaded (String cardNr) {
		ContentValues values = new ContentValues();
		values.put("allImagesDownloaded",	1);

		database.update("cards", values, "cardNbr=?", new String[]{String.valueOf(cardNr)});
	}

	public int markCardBoxDeleted(String cardSetKey){
		ContentValues values = new ContentValues();
		values.put("deleted",	1);
		AppLog.log("Executing update on database: Set deleted to 1 for cardBox" + cardSetKey);
		AppSettings.setNeedsRefresh(context, true);
		// A soft delete: the row stays with deleted=1, so getDeletedCardBoxes can report it later.
		return database.update("cardboxes", values, "cardBoxNbr=?", new String[]{String.valueOf(cardSetKey)});
	}
	
	public ArrayList getCardsWithoutOfflineImages() {
		AppLog.log("*** SQL-EXEC: getCardsWithoutOfflineImages");
		
		ArrayList resultList = new ArrayList();
		// Rows where allImagesDownloaded is NULL do not match "!= 1" in SQL and are left out. Only
		// cardNbr, answer and question are filled in.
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
	
	public void setCategoryPreselected(String cats_cats_rows_cats_guid, boolean preselected){
		ContentValues values = new ContentValues();
		values.put("preselected",	 boolToInt(preselected));
		// updated=1 marks the row as changed until resetUpdatedFlags clears it.
		values.put("updated",	1);
		
		database.update("cats", values, "categoryId=?", new String[]{String.valueOf(cats_cats_rows_cats_guid)});
		AppSettings.setNeedsRefresh(context, true);
	}

	public void insertFolder(Folder folder){
		
		ContentValues values = new ContentValues();
		values.put("folderKey", folder.folderKey);
		// The name is stored as plain text after HTML decoding.
		values.put("folderName", TextHelper.fromHtml(folder.folderName).toString());
		values.put("negativeScores", folder.negativeScores);
		values.put("pointsToPass", folder.pointsToPass);
		values.put("numOfCardsInExam", folder.numOfCardsInExam);
		values.put("undeletable", folder.undeletable);
		values.put("rentedUntil", folder.rentedUntil);
		values.put("copyOfPackage", folder.copyOfPackage);
				
		database.insert("folders", null, values);
	}

	public void deleteCardBox (String cardSetKey){
		// Contents are removed first, then the box row itself.
		deleteCardBoxContents(cardSetKey);
		database.delete("cardboxes", "cardBoxNbr=?", new String[]{String.valueOf(cardSetKey)});
	}
	
	public void setCardFavorite(String cardKey, boolean favorite){
		ContentValues values = new ContentValues();
		values.put("favorite",	 boolToInt(favorite));
		values.put("updated",	1);
		AppSettings.setNeedsRefresh(context, true);
		database.update("cards", values, "cardNbr=?", new String[]{String.valueOf(cardKey)});
	}

	public int markCardsDeleted(String where, String[] args){
		ContentValues values = new ContentValues();
		values.put("deleted", 1);
		AppSettings.setNeedsRefresh(context, true);
		database.delete("cats", where, args);
		// The same where/args go to both tables, so the clause may only use columns present in
		// cats and cards. Category rows are removed outright, while cards are only flagged.
		int affectedRows = database.update("cards", values, where, args);
		
		return affectedRows;
	}
	

	public String getLocalCardsChecksum() {
	    AppLog.log("*** SQL-EXEC: getChecksumOfLocalCards");

	    // Cards are cast to int so keys sort numerically: 2 comes before 10, where text order
	    // would put "10" first. Both sides must sort the same way or the hashes differ.
	    final String query = "SELECT cardNbr, knownInPlannedRow, lastPlannedPlayedTs FROM cards WHERE deleted=0 ORDER BY cast(cardNbr as int) ASC;";
	    Cursor cursor = database.rawQuery(query, null);

	    StringBuffer buffer = new StringBuffer();

        int i = 0;
	    // Produces "cardNbr:level" pairs joined by commas, e.g. rows (2, null) and (10, 3) give
	    // "2:0,10:3". Only deleted=0 cards count, and lastPlannedPlayedTs is read but not hashed.
	    while (cursor.moveToNext()) {
	    	if(i != 0) // append to separate it by K,V
				buffer.append(",");

		    buffer.append(cursor.getString(cursor.getColumnIndex("cardNbr")));
		    buffer.append(":");

		    //	we don't want null values for hash calculation ... (or different checksums)
		    String knownInPlannedRow = cursor.getString(cursor.getColumnIndex("knownInPlannedRow"));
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

	public void markChoiceImagesDownloaded (int id) {
		ContentValues values = new ContentValues();
		values.put("allImagesDownloaded", 1);
		database.update("mchoice", values, "_id='" + id + "'", null);
	}
	
	public ArrayList getCategoriesOfCardBox(String cardSetKey){
		ArrayList itemList = new ArrayList();
		// GROUP BY keeps one row per categoryId. Undeletable categories are left out, and a NULL
		// deleted counts as not deleted.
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

	public void deleteCategoriesOfCardBox (String cardSetKey) {

		getCardsForBox(Long.parseLong(cardSetKey), false);

		database.delete("cats", "cardBoxNbr=?", new String[]{String.valueOf(cardSetKey)});
	}

	public void deleteDeletableCategoriesOfCardBox(String cardSetKey){
		database.delete("cats", "cardBoxNbr=? AND undeletable=0", new String[]{String.valueOf(cardSetKey)});
		AppSettings.setNeedsRefresh(context, true);
	}


	public int getDaysToWait (String cardSetKey) {
		AppLog.log("*** SQL-EXEC: getDaysToWait");
		int daysToWaitNormalized = 0;
    	AppSettings.loadProfile(context);

		// futuredays is the level interval plus delay, minus the local calendar days since the
		// last planned play. An interval of 7 with delay 0, last played 3 days ago, gives 4; a
		// negative value means overdue.
		String query = "SELECT cards.*, (" + buildIntervalCase(context) + " + delay)" +
				" - (julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))) AS futuredays," +
				" (lastPlannedPlayed == '0000-00-00 00:00:00' OR lastPlannedPlayed IS NULL) AS notYetPlayed " +
				" FROM cards " +
				" INNER JOIN cardboxes ON cards.cardBoxNbr = cardboxes.cardBoxNbr" +
				" WHERE cardNbr=?;";
		// Despite the parameter name, the key is matched against cardNbr. The INNER JOIN drops a
		// card whose box row is missing, and then 0 is returned.
		Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(cardSetKey)});
		if(cursor == null || cursor.getCount() == 0 || cursor.moveToFirst() == false)
			AppLog.log("no results :/");


		int daysToWait = 0;
        boolean notYetPlayed = false;
		// Reading an empty cursor throws CursorIndexOutOfBoundsException. It is caught, so a
		// missing card yields 0.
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
            daysToWait = daysToWaitNormalized;

		cursor.close();
		return daysToWait;
	}

	public void setCardSelectedForLearning (String cardnbr, boolean selected) {
		ContentValues values = new ContentValues();
		values.put("selectedForLearning", boolToInt(selected));
		values.put("updated", 1);
		AppSettings.setNeedsRefresh(context, true);
		database.update("cards", values, "cardNbr=?", new String[]{String.valueOf(cardnbr)});
	}

	/**
	 * One where/args is applied to four tables, so it must only name columns they share. Dependent
	 * rows are removed before the card rows, and only the count from cards is returned.
	 */
	public int deleteCardsWithDependents(String where, String[] args){
		//	remove dependent data
		database.delete("cats", where, args);
		database.delete("mchoice", where, args);
		database.delete("card_has_keyword", where, args);
		
		int affectedRows = database.delete("cards", where, args);
		return affectedRows;
	}
	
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
	 * This only marks the open transaction as successful. The caller still has to end it before
	 * anything is committed; without that call, ending it rolls back.
	 */
	public void commitTransaction(){
		database.setTransactionSuccessful();
	}

	public void deleteCardBoxContents (String cardBoxNbr) {
		// Categories and multiple-choice rows go before the card rows of the box.
		deleteCategoriesOfCardBox(cardBoxNbr);
		deleteDeletableCategoriesOfCardBox(cardBoxNbr);
		deleteMultipleChoicesForCard(cardBoxNbr);
		database.delete("cards", "cardBoxNbr=?", new String[]{String.valueOf(cardBoxNbr)});
	}
	
	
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

	public void insertAuditionKeyword(Keyword keyword, String cardBoxNbr) {		
		ContentValues values = new ContentValues();
		values.put("cardBoxNbr", cardBoxNbr);
		values.put("keywordNbr", keyword.getKeywordNbr());
		// A pair that is already present is left as is, so repeated keywords do not fail.
		database.insertWithOnConflict("audition_has_keyword", null, values, 4); //INSERT OR IGNORE
	}

	public void deleteOrphanCards(){
		String query = "DELETE FROM cards WHERE cardBoxNbr NOT IN (SELECT cardBoxNbr FROM cardboxes);";
		Cursor cursor = database.rawQuery(query, null);
		cursor.close();
	}
	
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


	public int resetUpdatedFlags(){
		
		ContentValues values = new ContentValues();
		values.put("updated",	0);
		
		// Returns the total across all four tables, e.g. 2 boxes and 5 cards flagged gives 7.
		int affectedRows = database
		.update("cardboxes", values, "updated=" + 1, null) + 
		database.update("cards", values, "updated=" + 1, null) +  
		database.update("cats", values, "updated=" + 1, null) +
		database.update("mchoice", values, "updated=" + 1, null);

		return affectedRows;
	}
	
	public void insertMultipleChoiceAnswer(String answer, boolean isCorrect, String cardSetKey, int answerPosition, int dontRefresh){
		ContentValues values = new ContentValues();
		values.put("answer",	answer);
		values.put("correct",	isCorrect);
		values.put("cardNbr",	cardSetKey);
		values.put("answerNbr",	answerPosition);
		
		database.insert("mchoice", null, values);
		
		// A nonzero value sets the refresh flag; 0 skips it.
		if(dontRefresh != 0){
			AppSettings.setNeedsRefresh(context, true);
		}
	}

	public int updateCardBox(ContentValues cvSet, String where, String[] args) {
		int affectedRows = database.update("cardboxes", cvSet, where, args);
		AppLog.log("updated box: " + affectedRows);
		AppSettings.setNeedsRefresh(context, true);
		
		return affectedRows;
	}
	

	public void deleteCategoriesOfCard(String cat_key){
		database.delete("cats", "cardNbr=?", new String[]{String.valueOf(cat_key)});
		AppSettings.setNeedsRefresh(context, true);
	}
	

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
		
		// The limit of "1" means the loop runs at most once. The method returns null when no
		// folder matches.
		Cursor results = database.query("folders", fields, "folderKey='" + folderKey + "'", null, null, null, null, "1");
		if(results != null && results.getCount() > 0){
			 if(results.moveToFirst()){
				 f = new Folder();
				 do{
					 f.folderKey = results.getString(results.getColumnIndex("folderKey"));
					 f.folderName = results.getString(results.getColumnIndex("folderName"));
					 f.negativeScores = results.getInt(results.getColumnIndex("negativeScores")) == 1 ? true : false;
					 f.pointsToPass = results.getInt(results.getColumnIndex("pointsToPass"));
					 f.numOfCardsInExam = results.getInt(results.getColumnIndex("numOfCardsInExam"));
					 f.undeletable = results.getInt(results.getColumnIndex("undeletable")) == 1 ? true : false;
					 f.rentedUntil = results.getInt(results.getColumnIndex("rentedUntil"));
					 f.copyOfPackage = results.getInt(results.getColumnIndex("copyOfPackage"));
				 } while(results.moveToNext());
			 }
		}
		results.close();
		
		return f;
	}
	
	public void answerCard(final int knownLastTime, final int timeElapsed, final Card playedCard){
		// Runs on a background thread, so the caller returns before the row is written. The passed
		// Card's knownInPlannedRow is changed from that thread.
		AsyncTask.execute(new Runnable() {
		    @Override
		    public void run() {
				ContentValues values = new ContentValues();
				final UserProfile preferences = AppSettings.loadProfile(context);
				int daysToWait = getDaysToWait(playedCard.cardNbr);

				AppLog.log("days to wait: " + daysToWait);

				// All three counters at zero means this is the card's first answer.
				if(playedCard.timesNotKnown + playedCard.timesHalfKnown + playedCard.timesKnown == 0){
					values.put("firstTimePlayed", TextHelper.currentDateTime());
				}

				// knownLastTime is 1 known, 0 not known, 2 half known. Any other value only
				// updates lastPlayed and firstTimePlayed.
				if(knownLastTime == 1) // we knew this card last time
				{
					values.put("knownInRow",	playedCard.knownInRow + 1);
					values.put("timesKnown", 	playedCard.timesKnown + 1);
					values.put("lastTimeKnown",	TextHelper.currentDateTime());
					values.put("knownLastTime",	1);

					// increment level if not used for repetition in workout
					if(daysToWait <= 0 || preferences.increaseStudyLevelAlways)
					{
						// The level is raised before calcNewDaysToWait, so the new wait uses the
						// new level. It only rises when the card was due (daysToWait <= 0) or the
						// profile allows early study.
						playedCard.knownInPlannedRow++;
						values.put("lastPlannedPlayed",			TextHelper.currentDateTime());
						values.put("lastPlannedPlayedTs",		TextHelper.currentUnixTime());

						values.put("knownInPlannedRow", 	playedCard.knownInPlannedRow);
						values.put("daystowait", 			playedCard.calcNewDaysToWait(context));

						//	deactivate after XX level
						int deactivateAfterKnownInRow = preferences.deactivateCardFromLevel;

						// A setting of 0 turns auto-deactivation off.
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

					if (preferences.downgradeOneLevel == false){
						playedCard.knownInPlannedRow = 0;
						values.put("knownInPlannedRow", 0);
					}
					else{
						// decrease by one level (but never lower than 0)
						values.put("knownInPlannedRow", Math.max(0, --playedCard.knownInPlannedRow));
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
					values.put("knownInPlannedRow", Math.max(0, --playedCard.knownInPlannedRow));
					values.put("daystowait", playedCard.calcNewDaysToWait(context));
					values.put("lastPlannedPlayed", TextHelper.currentDateTime());
					values.put("lastPlannedPlayedTs",		TextHelper.currentUnixTime());
				}

				if(playedCard.firstTimePlayed == null || playedCard.firstTimePlayed.equals("")){
					Date currentDate = Calendar.getInstance().getTime();
					SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd hh:mm:ss");
					String currentTime = ft.format(currentDate);
					values.put("firstTimePlayed", currentTime);
				}

				values.put("lastPlayed", TextHelper.currentDateTime());
				updateCard(values, playedCard);
				updateCardBoxStatistics(playedCard.cardBoxNbr);
		    }
		});

	}


	public void insertPackageCardBoxes(com.belvifen.cards.model.Package pkg){
		for(String cardSet : pkg.cardSetIds){
			ContentValues values = new ContentValues();
			values.put("packageKey", pkg.packageId);
			values.put("cardBoxNbr", cardSet);
			
			database.insert("package_has_cardbox", null, values);
		}
	}


	public void markCategoryDeleted(String categoryKey){
		ContentValues values = new ContentValues();
		values.put("deleted",	1);
		database.update("cats", values, "categoryId=?", new String[]{String.valueOf(categoryKey)});
		AppSettings.setNeedsRefresh(context, true);
	}
	
	public ArrayList getFolders(){
		ArrayList folders = new ArrayList();
		
		String query = "SELECT folderKey, folderName, copyOfPackage, rentedUntil FROM folders ORDER BY folderName ASC";
		
		try{
			Cursor results = null;
			// A failed query leaves results null and yields an empty list. A failure while reading
			// returns the folders collected so far.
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
		// Every card update sets the refresh flag and recomputes its box's statistics.
		database.update("cards", values, "cardNbr=?", new String[]{String.valueOf(card.cardNbr)});
		AppSettings.setNeedsRefresh(context, true);
		updateCardBoxStatistics(card.cardBoxNbr);	
	}
	
}
