package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.CardBoxFilter;
import com.belvifen.cards.model.CardBoxOrder;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.Keyword;

import app.prefs.AppSettings;
import app.logging.AppLog;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.ui.TextHelper;

public class CardDatabase extends SQLiteOpenHelper {

    private Context context;
    private static CardDatabase instance = null;

    private SQLiteDatabase database;

    /**
     * Reads the current row, which must contain every column named here. getColumnIndex returns -1
     * for a missing column, and reading that index fails. Each call also runs a separate category
     * query for the box.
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
        // This runs another query while the caller's cursor is still open.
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
        box.numOfLearned=cursor.getInt(cursor.getColumnIndex("numOfLearners"));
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
        // targetDate is a yyyyMMdd integer, and today must be in the same form for this comparison
        // to order by date. A target of 0, or one in the past, leaves the derived fields
        // untouched.
        if((box.targetDate>0) && (box.targetDate >= today)){
            String targetDateString = String.valueOf(box.targetDate);
            AppLog.log("*** There is a study target: " + targetDateString);
            SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd");
            Date targetDate = null;
            try {
                targetDate = formater.parse(targetDateString);
                Date now = new Date();

                // The parsed target is local midnight of that day and the conversion truncates
                // toward zero. Target tomorrow at 15:00 now gives a diff of 9 h, so 0 days, plus 1
                // is 1. Target today gives a diff of -15 h, which also truncates to 0, so the
                // result is 1 as well.
                long diff = targetDate.getTime() - now.getTime();

                // The target day itself is counted as well
                box.daysLeftTillTarget = (int)TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)+1;
            } catch (ParseException e) {
                // If parsing fails, daysLeftTillTarget keeps its prior value, and the steps below
                // still run on it.
                e.printStackTrace();
            }
            AppLog.log("*** Days left till target: "+box.daysLeftTillTarget);
            // The last 5 days before the target are kept free of new cards. With 5 days or fewer,
            // daysLeftTillAllMustBeSeen keeps whatever value CardBox gave it.
            if( box.daysLeftTillTarget>5 ){
                box.daysLeftTillAllMustBeSeen=box.daysLeftTillTarget-5;
            }
            AppLog.log("*** Days left till all must be seen: "+box.daysLeftTillAllMustBeSeen);
            // Example: 20 unlearned cards and 7 days give ceil(20/7) = 3 per day. At 1 day or
            // less, every unlearned card is due at once, and there is no division by zero or by a
            // fraction of a day.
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

    public Cursor queryCardsForBox(CardBox cardBox, CardBoxOrder order, CardBoxFilter filter, Category category) {
        String cardBoxNbr = cardBox.cardBoxNbr;
        String sql;
        String categoryClause = "";
        String filterClause = "";
        String orderClause = "";
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(cardBoxNbr);
        AppSettings.loadProfile(this.context);
        // Category ids "-1" and "-2" add no restriction. "0" selects cards without any category.
        // Any other id is bound as a placeholder, never concatenated.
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
        // A filter value not listed below leaves the clause blank, so every card is returned.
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
        // With a null order there is no ORDER BY. An unknown value falls back to orderIndex.
        if (order != null) {
            // default:
            orderClause = " ORDER BY orderIndex ASC";
            switch (order.getValue()) {
                case "nexttimeplay":
                    orderClause = " ORDER BY notYetPlayed ASC, cardBoxNbr DESC, orderIndex ASC";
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

        // futuredays is the repetition interval plus delay, minus the days since
        // lastPlannedPlayedTs, which is read as Unix seconds. Example: an interval of 7, a delay
        // of 0 and a card last played 3 days ago gives 4. The filter, category and order clauses
        // are appended in that order, so ORDER BY must stay last. The placeholders are cardBoxNbr,
        // then the optional categoryId, matching selectionArgs.
        sql =  "SELECT DISTINCT cards.*, ("+ buildIntervalCase(context) +" + delay) - (julianday(date('now', 'localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))) AS futuredays, "+
                " (lastPlannedPlayed == '0000-00-00 00:00:00' OR lastPlannedPlayed IS NULL) AS notYetPlayed "+
                " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr = cardboxes.cardBoxNbr LEFT JOIN cats ON cards.cardNbr=cats.cardNbr" +
                " WHERE cards.cardBoxNbr=? AND cards.deleted=0 " +filterClause+ categoryClause + orderClause;
        Cursor cursor = null;
        if(!database.isOpen()){ resetJournalMode();}
        try {
            // On IllegalStateException the method returns null, so callers must check for it.
            cursor=database.rawQuery(sql, selectionArgs.toArray(new String[0]));
        } catch (java.lang.IllegalStateException e) {
            // Leave the cursor null
        }
        return cursor;
    }

    /**
     * withContents adds two queries per card, for categories and keywords, so leave it off for
     * long lists.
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
     * search must not be null. ":favorites" keeps only favorites, "tag:" matches a keyword
     * exactly, "duedate:" adds no condition, and any other text is matched as a substring.
     */
    public Cursor searchCards(String cardBoxNbr, String search){
        AppLog.log("*** SQL-EXEC: getCardsCursorForBox(String cardBoxNbr, String search)");
        String query, selectPart="", whereConditionX, groupBy="", havingClause="", keywordJoin="";
        // Values for the placeholders of the query, so the search text is never part of the SQL itself
        List<String> selectionArgs = new ArrayList<>();
        if(cardBoxNbr!=null){
            whereConditionX= " WHERE cards.cardBoxNbr=? AND cards.deleted=0 ";
            selectionArgs.add(cardBoxNbr);
        }else{
            whereConditionX= " WHERE cards.deleted=0 ";
        }
        String andCardBoxX = "";

        if ((search.equals(":favorites"))){
            andCardBoxX= " AND favorite=1 ";
        }else if(search.startsWith("tag:")){
            // Drops the four-character "tag:" prefix. lower() on both sides makes the match ignore
            // case.
            String actualTagText = search.substring(4);
            // Search for keywords with the text:
            andCardBoxX=" AND lower(keywordText)=lower(?)";
            selectionArgs.add(actualTagText);
            keywordJoin = " INNER JOIN card_has_keyword ON cards.cardNbr=card_has_keyword.cardNbr "+
                    " INNER JOIN keywords ON card_has_keyword.keywordNbr=keywords.keywordNbr";
        }else if(search.startsWith("duedate:")){
            // A due date search adds no condition
        } else{
            String pattern = "%"+search+"%";
            selectPart=", GROUP_CONCAT(mchoice.answer) AS mcAnswers ";
            // mcAnswers is an aggregate alias that only exists after GROUP BY, so the box and
            // deleted checks move from WHERE into HAVING here. cardBoxNbr is already the first
            // argument, followed by the four patterns. A % or _ typed in the search acts as a LIKE
            // wildcard.
            havingClause = (cardBoxNbr!=null ? " HAVING cards.cardBoxNbr=? AND cards.deleted=0 " : " HAVING cards.deleted=0 ")
                    + " AND (questionPureText LIKE ? OR answerPureText LIKE ? OR mcAnswers LIKE ? OR UPPER(categoryName) LIKE UPPER(?))";
            selectionArgs.add(pattern);
            selectionArgs.add(pattern);
            selectionArgs.add(pattern);
            selectionArgs.add(pattern);
            groupBy = " GROUP BY cards.cardNbr ";
            whereConditionX="";
            keywordJoin = " LEFT JOIN mchoice ON cards.cardNbr=mchoice.cardNbr ";
        }
        if(cardBoxNbr!=null){
            AppLog.log("*** Cardbox is: "+cardBoxNbr);
            query="SELECT DISTINCT cards.* "+selectPart+" FROM cards "+keywordJoin
                    +" LEFT JOIN cats ON cats.cardNbr=cards.cardNbr "+ whereConditionX + andCardBoxX+ groupBy + havingClause;
        }else{
            AppLog.log("*** Cardbox is not given.");
            query="SELECT DISTINCT cards.* "+selectPart+" FROM cards "+keywordJoin
                    +" LEFT JOIN cats ON cats.cardNbr=cards.cardNbr "+ whereConditionX + andCardBoxX+ groupBy + havingClause+" LIMIT 100";
        }
        AppLog.log("*** Search query is: "+query);
        // An empty argument list is passed as null, which a query without placeholders expects.
        return this.database.rawQuery( query, selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[0]) );
    }

    /**
     * Deletes the row that ties the keyword to the card set. The card rows themselves stay
     * unchanged.
     */
    public void removeKeyword(Keyword keyword, String cardBoxNbr){
        database.delete( "audition_has_keyword", "cardBoxNbr=? AND "+
        "keywordNbr=?", new String[]{cardBoxNbr, String.valueOf(keyword.getKeywordNbr())});
    }

    /**
     * Same as getCardsCursorForStudy with overview set to false.
     */
    public Cursor getCardsCursorForBox2(String cardBoxNbr, String categoryId, boolean inclStudyPlans, int mode, String cardsToStudy, int sort, int limit) {
        AppLog.log("*** SQL-EXEC: getCardsCursorForBox");
        return getCardsCursorForStudy(cardBoxNbr, categoryId, inclStudyPlans, mode, cardsToStudy, sort, false, limit);
    }

    /**
     * The keyword row is replaced on conflict, so its text is refreshed each time. The link uses a
     * plain insert: a row that breaks a table constraint is not added, insert returns -1, and the
     * loop goes on.
     */
    public void saveKeywords(String cardNbr, String cardBoxNbr, Keyword[] keywords){

        for(Keyword keyword : keywords){

            AppLog.log("### Saving keyword: "+ keyword.keywordText);
            AppLog.log("### Saving keywordNbr: "+ keyword.keywordNbr);
            ContentValues values = new ContentValues();
            values.put("keywordNbr", keyword.keywordNbr);
            // fromHtml turns the text into plain text before it is stored.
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

    public void saveCard(Card card, int posInCardBox){
        saveCardToDatabase(database, card, posInCardBox);
    }

    /**
     * A limit of 0 becomes -1, which SQLite reads as no limit. In mode 0 a remaining daily
     * revision count of 0 or more replaces the given limit, and -1 means there is no daily limit.
     * Mode 6 merges in the mode 0 cards, and mode 0 merges in mode 3 cards capped by the daily
     * limits.
     */
    public Cursor getCardsCursorForStudy(String cardBoxNbr, String categoryId, boolean inclStudyPlans, int mode, String cardsToStudy, int sort, boolean overview, int limit) {
        String sql;
        if(limit==0) {
            // There is no limit
            limit=-1;
        }
        int remainingDailyRevisions=getRemainingQuestionsToday();
        int remainingDailyNew=getRemainingNewQuestionsToday();
        if(mode==0){
            if(remainingDailyRevisions>-1) {
                limit=remainingDailyRevisions;
            }
        }
        sql=buildCardsQuery(cardBoxNbr,  categoryId,  inclStudyPlans,  mode,  cardsToStudy,  sort,  overview,  limit);
        if(mode==6){
            // Again we get the cards, this time in mode 0, and then put them together:
            String sql2=buildCardsQuery(cardBoxNbr,  categoryId,  inclStudyPlans,  0,  cardsToStudy,  sort,  overview,  limit);
            String sortClause;
            if(sort==1){
                sortClause=" RANDOM() ";
            }else if(sort==3){
                sortClause=" difficulty DESC ";
            }else if(sort==4){
                sortClause=" (timesNotKnown + timesKnown + timesHalfKnown) ASC ";
            }else if(sort==2){
                sortClause=" (CASE WHEN (timesNotKnown + timesKnown) > 0 THEN 1 ELSE 0 END) DESC, knownInPlannedRow ASC ";
            }else if(sort==5){
                sortClause=" futuredays ASC ";
            }else if(sort==6){
                sortClause=" categories ASC ";
            }else if(sort==7){
                sortClause=" created DESC ";
            }else{
                sortClause=" orderIndex ASC ";
            }
            // Without a given category the cards may be grouped by their card set first:
            if(((categoryId==null)||(categoryId.equals("0"))) &&
                    (AppSettings.isGroupCardsByCardsets(context))) {
                sortClause = " cardBoxNbr, " + sortClause;
            }
            // Cards not yet played come first:
            sortClause=" notYetPlayed DESC, "+sortClause;
            if(sql.trim().length()>0) {
                // UNION drops rows that appear in both lists. The sort keys name columns of the
                // inner results, so both queries must yield them. notYetPlayed DESC puts unplayed
                // cards first.
                sql = "SELECT * FROM (SELECT * FROM ("+sql+") UNION SELECT * FROM ("+sql2+")) ORDER BY "+sortClause;
            }else{ sql=sql2; }
        }else if(mode==0) {
            // Again we get the cards, this time in mode 3, and then put them together:
            long numOfCards=0, dailyLimitNew=remainingDailyNew, dailyLimitDue=remainingDailyRevisions;
            // Without a daily limit for due cards the limit for new cards is taken; otherwise the cards
            // already studied today are taken off that limit, which the limit for new cards may lower further:
            if((dailyLimitDue==-1) || (dailyLimitDue>0)){
                if(dailyLimitDue==-1){
                    numOfCards = dailyLimitNew;
                }else {
                    // Cards already studied today from the plan are taken off the due limit.
                    numOfCards=dailyLimitDue-getCardCountTodayOnlyLearnplan(inclStudyPlans, cardBoxNbr, categoryId, cardsToStudy);
                    if(numOfCards>0) {
                        if(dailyLimitNew!=-1) {
                            numOfCards = Math.min(numOfCards, dailyLimitNew);
                        }
                    }else{
                        numOfCards=0;
                    }
                }
            }
            if(numOfCards!=0) {
                String sql2 = buildCardsQuery(cardBoxNbr, categoryId, inclStudyPlans, 3, cardsToStudy, sort, overview, (int) numOfCards);
                String sortClause;
                if (sort == 1) {
                    sortClause = " RANDOM() ";
                } else if (sort == 3) {
                    sortClause = " difficulty DESC ";
                } else if (sort == 4) {
                    sortClause = " (timesNotKnown + timesKnown + timesHalfKnown) ASC ";
                } else if (sort == 2) {
                    sortClause = " (CASE WHEN (timesNotKnown + timesKnown) > 0 THEN 1 ELSE 0 END) DESC, knownInPlannedRow ASC ";
                } else if (sort == 5) {
                    sortClause = " futuredays ASC ";
                } else if (sort == 6) {
                    sortClause = " categories ASC ";
                } else if (sort == 7) {
                    sortClause = " created DESC ";
                } else {
                    sortClause = " orderIndex ASC ";
                }
                // Without a given category the cards may be grouped by their card set first:
                if (((categoryId == null) || (categoryId.equals("0"))) &&
                        (AppSettings.isGroupCardsByCardsets(context))) {
                    sortClause = " cardBoxNbr, " + sortClause;
                }
                // Cards already played come first:
                sortClause = " notYetPlayed ASC, " + sortClause;
                // Here notYetPlayed ASC puts already played cards ahead of the added mode 3 cards.
                sql = "SELECT * FROM (SELECT * FROM (" + sql + ") UNION SELECT * FROM (" + sql2 + ")) ORDER BY " + sortClause;
            }
        }
        if(!this.database.isOpen()){ resetJournalMode();}
        Cursor cursor = null;
        AppLog.log("*** Getting cards for studying: "+" SQL query: "+ sql);
        try {
            // Returns null on IllegalStateException. The query takes no arguments, so every value
            // is already inside the SQL text.
            cursor=this.database.rawQuery( sql+";", null );
        } catch (java.lang.IllegalStateException e) {
            // Leave the cursor null
        }
        return cursor;
    }

}
