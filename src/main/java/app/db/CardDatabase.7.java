package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.MultipleChoice;

import logging.AppLog;
import app.prefs.AppSettings;
import reflect.GenericType;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CardDatabase extends SQLiteOpenHelper {

	/**
	 * The anonymous subclass keeps the ArrayList<MultipleChoice> type argument, which a plain
	 * class literal would lose to erasure. It is resolved once and shared.
	 */
	private final static Type multipleChoiceListType = new GenericType<ArrayList<MultipleChoice>>() {
	}.resolveType();
	private SQLiteDatabase database;
	private Context context;

	/**
	 * Resets the image download status of all cards and multiple choice answers
	 */
	public void resetImageDownloadFlags() {
		AppLog.debug("*** Setting all cards to: Images not yet downloaded.");
		// The reset to 0 must come before the updates below, or every row would end up at 0. A row
		// whose tested text is NULL makes the NOT (... LIKE ...) test NULL, so that row keeps 0
		// even without images.
		this.database.execSQL("UPDATE cards SET allImagesDownloaded=0");
		this.database.execSQL("UPDATE mchoice SET allImagesDownloaded=0");

		// Rows without embedded images count as fully downloaded
		this.database.execSQL("UPDATE cards SET allImagesDownloaded=1"
				+ " WHERE NOT (answer LIKE \"%src=%\" OR question LIKE \"%src=%\")");
		// Same rule as for cards, but only the answer text is tested.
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
		AppLog.debug("*** SQL-EXEC: getCardsForBox " + boxNbr);
		// Run query
		ArrayList list = new ArrayList();
		// Deleted cards never come back, so card.deleted below is always false. The box number is
		// bound as text, e.g. 17 becomes "17".
		Cursor crs = this.database.query("cards", null, "cardBoxNbr=? AND deleted=0", new String[]{"" + boxNbr}, null, null,
				"orderIndex ASC");

		// No matching rows leaves the list empty; this method never returns null.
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
					// cardNbr has to be read before this line, since the category lookup keys on
					// it. This runs one extra query per card while the cursor is still open.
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
					// The JSON text is turned into MultipleChoice objects using
					// multipleChoiceListType.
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

		// Raw list of Card objects in ascending orderIndex.
		return list;
	}

	/**
	 * Marks a card box as inactive.
	 *
	 * @return number of updated rows
	 */
	public int deactivateCardBox(String cardBoxNbr) {

		ContentValues cv = new ContentValues();
		cv.put("active", 0);
		String whereClause = "cardBoxNbr=?";
		// The unique index on cardBoxNbr limits this to 0 or 1 updated rows. A null number is
		// bound as the text "null".
		return this.database.update("cardboxes", cv, whereClause, new String[]{String.valueOf(cardBoxNbr)});
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		AppLog.debug(CardDatabase.class.toString(), "***** Creating database tables *****");

		// cardboxes
		db.execSQL("CREATE TABLE cardboxes ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cardBoxNbr VARCHAR(64), cardBoxDescriptionMobile TEXT,  cardBoxName VARCHAR(128), folderName VARCHAR(128), merchantName VARCHAR(128), vendorName VARCHAR(128), folderKey VARCHAR(128),  merchantKey INT, numOfCards INT, numOfLearners INT, numOfLearned INT, vendorId INT, creatorName VARCHAR(128),  deleted INT, updated INT, created INT, bought INT, creatorId INT, editOption VARCHAR(1), addOption VARCHAR(1), applyOption VARCHAR(1), viewOption VARCHAR(1), inviteOption VARCHAR(1),  editAllowed INT, addAllowed INT, inviteAllowed INT, questionLanguage VARCHAR(5), answerLanguage VARCHAR(5), stepNotLearned INT, stepZero INT, stepOne INT, stepTwo INT, stepThree INT, stepFour INT, stepFive INT, forceSingleChoice INT, compareAutomatically INT, secondsPerCard INT, targetDate INT, customScheduleActive INT, firstAddition INT, secondAddition INT, thirdAddition INT, fourthAddition INT, fifthAddition INT, sixthAddition INT, seventhAddition INT, eighthAddition INT, ninthAddition INT, tenthAddition INT, active INT, lastDateNewCardsStudied INT, thisDateNumOfNewCardsStudied INT)");

		// Box numbers are unique; a second insert with the same cardBoxNbr fails.
		db.execSQL("CREATE UNIQUE INDEX cardboxnbr_idx ON cardboxes(cardBoxNbr)");

		// sync data
		db.execSQL("CREATE TABLE syncdata ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cardNbr VARCHAR(64), known INT, dateTimeOfQuery VARCHAR(128))");

		// categories
		db.execSQL("CREATE TABLE cats ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cardBoxNbr VARCHAR(64), cardNbr VARCHAR(64), categoryName VARCHAR(64), preselected INT, categoryId VARCHAR(64), deleted INT, updated INT, created INT, undeletable INT)");

		db.execSQL("CREATE INDEX box_idx ON cats(cardBoxNbr);");
		db.execSQL("CREATE INDEX cat_card_idx ON cats(cardNbr);");

		createTables(db);

		// cards
		db.execSQL("CREATE TABLE cards (_id INTEGER PRIMARY KEY AUTOINCREMENT,  answer TEXT,  answerImage VARCHAR(512),  answerSound VARCHAR(512),  cardBoxNbr VARCHAR(64),  orderIndex INT,  cardNbr VARCHAR(64),  copyOf INT,  knownInPlannedRow INT,  lastPlayed VARCHAR(64),  lastTimeKnown VARCHAR(64),  question TEXT,  questionImage VARCHAR(512),  questionSound VARCHAR(512),  daystowait INT,  delay INT,  deleted INT,  favorite INT,  knownInRow INT,  multipleChoice INT,  selectedForLearning INT,  timesKnown INT, lastPlannedPlayed VARCHAR(64), lastPlannedPlayedTs INT,  timesNotKnown INT,  multipleChoiceAnswers TEXT,  updated INT, updatedTs INT, answerPureText TEXT, questionPureText TEXT, created INT,  latitude VARCHAR(11), longitude VARCHAR(11), allImagesDownloaded INT, lastDiscussed INT, repetition INT, knownLastTime INT, timesHalfKnown INT, firstTimePlayed TEXT,  rating INT)");

		db.execSQL("CREATE INDEX cards_box_idx ON cards(cardBoxNbr,lastPlannedPlayedTs,selectedForLearning,deleted);");

		db.execSQL("CREATE INDEX cards_repetition ON cards(repetition,selectedForLearning,deleted,cardBoxNbr);");

		// Card numbers are unique across all boxes, not just within one box.
		db.execSQL("CREATE UNIQUE INDEX cardnbr_idx ON cards(cardNbr)");

		db.execSQL("CREATE INDEX cards_study_schedule_idx ON cards(lastPlannedPlayed,knownInPlannedRow,selectedForLearning,deleted)");

		db.execSQL("CREATE INDEX cards_images_idx ON cards(allImagesDownloaded,deleted);");


		// audition cards
		db.execSQL("CREATE TABLE audition(_id INTEGER PRIMARY KEY AUTOINCREMENT, cardNbr INT, correct INT, repeatMe INT, justStudied INT)");

		// At most one audition row per card.
		db.execSQL("CREATE UNIQUE INDEX audition_card_unique ON audition(cardNbr)");

		// keywords
		db.execSQL("CREATE TABLE IF NOT EXISTS keywords (_id INTEGER PRIMARY KEY AUTOINCREMENT, keywordNbr VARCHAR(64), keywordText VARCHAR(64))");

		// keywordText is unique too, so two keyword numbers cannot share the same text.
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS keywordnbr_index ON keywords (keywordNbr)");
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS keywordtext_index ON keywords (keywordText)");

		// card - keyword relation
		db.execSQL("CREATE TABLE IF NOT EXISTS card_has_keyword (cardNbr VARCHAR(64), cardBoxNbr VARCHAR(64), keywordNbr VARCHAR(64))");

		db.execSQL("CREATE INDEX IF NOT EXISTS card_keyword ON card_has_keyword (cardNbr)");
		db.execSQL("CREATE INDEX IF NOT EXISTS card_keyword_cardbox ON card_has_keyword (cardBoxNbr)");
		db.execSQL("CREATE INDEX IF NOT EXISTS keyword_card ON card_has_keyword (keywordNbr)");

		// audition - keywords
		db.execSQL("CREATE TABLE IF NOT EXISTS audition_has_keyword (cardBoxNbr VARCHAR(64), keywordNbr VARCHAR(64))");

		// A keyword is linked to a box's audition at most once.
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS audition_keyword ON audition_has_keyword (cardBoxNbr, keywordNbr)");

		// folders
		db.execSQL("CREATE TABLE IF NOT EXISTS folders (folderKey VARCHAR(64), folderName VARCHAR(512), numOfCardsInExam INT, pointsToPass INT, negativeScores INT, undeletable INT, rentedUntil INT, copyOfPackage INT)");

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
		// in any statement skips every later statement and block and is only logged.
		try {

			// Step number buckets
			if (oldVersion < 34) {
				// DEFAULT 0 gives existing boxes a zero count instead of NULL.
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN stepNotLearned INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN stepZero INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN stepOne INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN stepTwo INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN stepThree INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN stepFour INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE cardboxes ADD COLUMN stepFive INTEGER DEFAULT 0;");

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
				// This runs after answerNbr exists and before the unique index on (cardNbr,
				// answerNbr) is built. That index fails to build if any card is left with two
				// answers sharing a number.
				updateAnswerNumbers(db);
				db.execSQL("CREATE INDEX mc_images_idx ON mchoice(allImagesDownloaded);");
				db.execSQL("CREATE UNIQUE INDEX mc_answer_unique ON mchoice(cardNbr,answerNbr)");

				db.execSQL("UPDATE mchoice SET allImagesDownloaded=1"
						+ " WHERE NOT answer LIKE \"%src=%\"");
			}

			if (oldVersion < 41) {
				// This table starts without repeatMe and justStudied; blocks 53 and 54 add them,
				// so they must stay after this one.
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
				// Only two columns here; blocks 46 and 58 add the rest of the folders columns.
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
				// Existing boxes become active; without this the new column would be NULL for
				// every box that was already stored.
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
		}

	}


	/**
	 * cats has no unique index, so calling this twice with the same values stores two rows.
	 */
	public void insertCategory(String categoryNbr, String categoryName, boolean preselected, String cardBoxNbr, String cardNbr, int updated, long created, boolean undeletable) {
		ContentValues initialValues = new ContentValues();

		initialValues.put("categoryId", categoryNbr);
		initialValues.put("categoryName", categoryName);
		initialValues.put("updated", updated);
		initialValues.put("preselected", boolToInt(preselected));
		initialValues.put("cardBoxNbr", cardBoxNbr);
		initialValues.put("cardNbr", cardNbr);
		initialValues.put("created", created);
		// The boolean is stored as 1 or 0, the same as the boolToInt value for preselected.
		initialValues.put("undeletable", undeletable);

		// A failed insert returns -1 instead of throwing, and the refresh flag below is still set.
		this.database.insert("cats", null, initialValues);

		// Refresh
		AppSettings.setNeedsRefresh(context, true);
	}

}
