package app.db;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.google.gson.JsonObject;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.MultipleChoice;
import com.belvifen.cards.model.Order;

import logging.AppLog;
import app.prefs.AppSettings;
import text.TextEscaper;
import types.TypeCapture;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class CardDatabase extends SQLiteOpenHelper {

  
    private Context context;
    
    /**
     * The anonymous subclass keeps the type argument that erasure would drop, so a list can be
     * rebuilt with MultipleChoice elements.
     */
    private static final Type multipleChoiceListType = new TypeCapture<ArrayList<MultipleChoice>>() {
    }.getType();


    /**
     * Builds the SQL for one card list. A cardBoxNbr of null or "0" means every box, a folderKey
     * of "0" means every folder, and a limit of -1 means no limit. folderKey must not be null. In
     * the every-box branch, filterQuery is appended only for mode 6. A filter mode without a case
     * yields an empty string.
     */
    private String buildCardsQuery(String folderKey, String cardBoxNbr, boolean hasKeywords, int cardsFilterMode, String filterQuery, int sortBy, boolean showNonSelectedCards, int limit) {
        String sql = "";

        // -1 is the only value that means "no limit". Any other value is emitted as given.
        String limitClause = limit != -1 ? " LIMIT " + limit : "";
        AppLog.log("*** SQL-EXEC: getCardsCursorForBox");

        AppLog.log("*** learningMode: " + cardsFilterMode);
        AppLog.log("*** order: " + sortBy);
        AppLog.log("*** folder: " + folderKey);


        // For a single box, the caller's limit is replaced by the number of new cards that box
        // still allows today.
        if (cardsFilterMode == 6) { // new cards, limited by what the card box still allows today
            if (cardBoxNbr != null && !cardBoxNbr.equals("0")) {
                // The returned map must hold an entry for cardBoxNbr, because unboxing a missing
                // (null) value throws.
                int numberOfCardsToShow = (Integer) getRemainingNewCardsToday(cardBoxNbr).get(cardBoxNbr);
                // SQLite treats a negative LIMIT as no limit, so without this clamp an exhausted
                // box would return every new card. A value of -3 becomes LIMIT 0.
                numberOfCardsToShow = Math.max(0, numberOfCardsToShow);
                limitClause = " LIMIT " + numberOfCardsToShow;
            }
        }


        String filterCardsByFolder = " ";
        String showAllCards = " ";
        String orderBy = "";


        AppSettings.loadProfile(context);


        // sqlEscapeString adds the quotes, so the key is inserted without extra ones.
        if (!folderKey.equals("0")) {
            filterCardsByFolder = " AND cardboxes.folderKey=" + DatabaseUtils.sqlEscapeString(folderKey) + " ";
        }
        // When non-selected cards are hidden, only rows with selectedForLearning=1 remain.
        if (!showNonSelectedCards) {
            showAllCards = " AND cards.selectedForLearning=1 ";
        }

            // 3 puts the most-missed cards first. 5 knownNotKnown, 2 known gives 3, which ranks
            // above 0. 2 puts cards played at least once first, then ascending knownInPlannedRow.
            // Any other value falls back to orderIndex.
            orderBy = sortBy == 1 ? " RANDOM() " : sortBy == 3 ? " (timesNotKnown - timesKnown) DESC "
                    : sortBy == 4 ? " (timesNotKnown + timesKnown + timesHalfKnown) ASC " : sortBy == 2 ? " (CASE WHEN (timesNotKnown + timesKnown + timesHalfKnown) > 0 THEN 1 ELSE 0 END) DESC, knownInPlannedRow ASC "
                    : sortBy == 5 ? " futuredays ASC " : sortBy == 6 ? " categories ASC " : sortBy == 7 ? " created DESC " : " orderIndex ASC ";
            
        String keywordQuery = "";
        String keywordColumn = "";
        String having = "";
        // The keyword count column is selected only when a HAVING clause is built, so the two are
        // added together or not at all.
        if(hasKeywords) {
            keywordQuery = keywordJoinClause(cardBoxNbr);
            having = havingKeywordCount(cardBoxNbr);
            if(!having.equals(""))
                keywordColumn = countKeywordsColumn();
        }
        
        // futuredays is the interval expression plus delay, minus the whole local days since
        // lastPlannedPlayedTs. With an interval of 10, delay 0 and a last play 7 days ago, it is
        // 3. Zero or less means due. GROUP_CONCAT depends on the GROUP BY cards.cardNbr that every
        // query below carries. The LEFT JOIN leaves categories NULL for cards without one.
        String columns = "DISTINCT cards.*,  (" + buildIntervalCase(context) + " + delay) - (julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))) AS futuredays" +
                ",  (lastPlannedPlayed == '0000-00-00 00:00:00' OR lastPlannedPlayed" +
                " IS NULL) AS notYetPlayed, (timesKnown + timesNotKnown) " +
                "AS timesPlayed, " +
                " GROUP_CONCAT(cats.categoryName) AS categories, " +
                " (timesNotKnown - timesKnown) AS difficulty" +
                " " + keywordColumn;

        // With grouping by card set enabled, cards stay together per box, and the chosen order
        // applies inside each box.
        if (cardBoxNbr == null || cardBoxNbr.equals("0")) {
            if(AppSettings.isGroupCardsByCardsets(context))
                orderBy = "cards.cardBoxNbr, " + orderBy;
            switch (cardsFilterMode) {
                case 0: // due
                    // A card is due when futuredays is at most 0, it is not already played today
                    // (day difference not 0) and it has been played at least once.
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE ((futuredays<=0 AND julianday(date('now', 'localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))<>0)) " +
                            " AND notYetPlayed=0 " +
                            " AND cards.deleted=0 " + showAllCards + filterCardsByFolder +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
                case 1: // all
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE cards.deleted=0 " + showAllCards + filterCardsByFolder +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
                case 2: // fav
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE cards.deleted=0 " + showAllCards + filterCardsByFolder +
                            " AND cards.favorite=1 " +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
                case 3: // not yet
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE cards.deleted=0 " + showAllCards + filterCardsByFolder +
                            " AND lastPlannedPlayedTs=0 " +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
                case 4: // wrongly answered
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE cards.deleted=0 " +
                            " AND (cards.timesNotKnown != 0) AND knownInRow=0" + showAllCards + filterCardsByFolder +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
                case 5: // latest played with wrong answer
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE cards.deleted=0 " +
                            " AND knownLastTime=2" +
                            showAllCards + filterCardsByFolder +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
                // Each box gets its own subquery wrapped in SELECT * FROM (...), because SQLite
                // rejects ORDER BY or LIMIT on a single member of a UNION. The caller's limit is
                // ignored here, and an empty map returns an empty string.
                case 6: { // new cards of every card box, each box with its own limit, joined by UNION
                    Map remaining = getRemainingNewCardsToday(null);
                    StringBuffer union = new StringBuffer();
                    int index = 0;
                    for (Map.Entry entry : (Set<Map.Entry>) remaining.entrySet()) {
                        String boxNbr = (String) entry.getKey();
                        Integer boxLimit = (Integer) entry.getValue();
                        String boxLimitClause = " LIMIT " + boxLimit;
                        AppLog.log("*** In the grand union, we set a limit of " + boxLimit + " for box " + boxNbr);
                        // " UNION " goes only between subqueries, never before the first. UNION
                        // also drops rows that are identical across boxes.
                        if (index > 0) {
                            union.append(" UNION ");
                        }
                        union.append(" SELECT * FROM (SELECT " + columns +
                                " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                                " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                                " WHERE cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(boxNbr) + " " +
                                " AND cards.deleted=0 " +
                                " AND lastPlannedPlayedTs=0 " + showAllCards + filterCardsByFolder + filterQuery +
                                " GROUP BY cards.cardNbr " +
                                having +
                                " ORDER BY " + orderBy +
                                boxLimitClause + ") ");
                        index++;
                    }
                    return union.toString();
                }
            }
        } else {
            switch (cardsFilterMode) {
                case 0: // due
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE ((futuredays<=0 AND julianday(date('now', 'localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))<>0)) " +
                            " AND notYetPlayed=0 " +
                            " AND cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardBoxNbr) + " " +
                            " AND cards.deleted=0 " + showAllCards + filterCardsByFolder + filterQuery +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
                case 1: // all
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardBoxNbr) + " " +
                            " AND cards.deleted=0 " + showAllCards + filterCardsByFolder + filterQuery +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
                case 2: // fav
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardBoxNbr) + " " +
                            " AND cards.deleted=0 " +
                            " AND cards.favorite=1 " + showAllCards + filterCardsByFolder + filterQuery +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    // This is the only mode whose SQL is logged, and it returns directly. The
                    // result is the same as break.
                    AppLog.log(CardDatabase.class.toString(), sql);
                    return sql;
                // In a single box, modes 3 and 6 share one query. Mode 6 differs only by the limit
                // computed above.
                case 3: // not yet
                case 6: // new cards of this card box
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardBoxNbr) + " " +
                            " AND cards.deleted=0 " +
                            " AND lastPlannedPlayedTs=0 " + showAllCards + filterCardsByFolder + filterQuery +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
                case 4: // wrongly answered
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardBoxNbr) + " " +
                            " AND cards.deleted=0 " +
                            " AND (cards.timesNotKnown != 0) AND knownInRow=0" + showAllCards + filterCardsByFolder + filterQuery +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
                case 5: // latest played with wrong answer
                    sql = "SELECT " + columns +
                            " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordQuery +
                            " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                            " WHERE cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardBoxNbr) + " " +
                            " AND cards.deleted=0 " +
                            " AND knownLastTime=2" +
                            showAllCards + filterCardsByFolder + filterQuery +
                            " GROUP BY cards.cardNbr " +
                            having +
                            " ORDER BY " + orderBy +
                            limitClause;
                    break;
            }
        }
        
        // Modes without a case in the switch reach here with the empty string set at the start.
        return sql;
    }


    /**
     * Ids beginning with "client_" go under categoryId_tmp, all others under categoryId. The name
     * is passed through TextEscaper, and the other fields are sent as stored.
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

    private JsonObject orderToJson(Order order) {
        JsonObject jo = new JsonObject();

        jo.addProperty("orderId", order.orderId);
        jo.addProperty("productId", order.productId);
        jo.addProperty("purchaseData", order.purchaseData);
        jo.addProperty("purchaseSignature", order.purchaseSignature);

        return jo;
    }

    /**
     * Only 1 maps to true. 0, 2 or any other value gives false.
     */
    private boolean toBoolean(int i) {
        return i == 1 ? true : false;
    }

    private Order cursorToOrder(Cursor cursor) {
        Order o = new Order();
        o.orderId = cursor.getString(cursor.getColumnIndex("orderId"));
        o.productId = cursor.getString(cursor.getColumnIndex("productId"));
        o.purchaseData = cursor.getString(cursor.getColumnIndex("purchaseData"));
        o.purchaseSignature = cursor.getString(cursor.getColumnIndex("purchaseSignature"));

        return o;
    }

    /**
     * preselected uses the same 1-only rule, and created is read as a long.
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
     * The answer text comes from the "answer" column, and correct uses the 1-only rule of
     * toBoolean.
     */
    private MultipleChoice cursorToMultipleChoice(Cursor cursor) {
        MultipleChoice m = new MultipleChoice();
        m.correct = toBoolean(cursor.getInt(cursor.getColumnIndex("correct")));
        m.text = cursor.getString(cursor.getColumnIndex("answer"));
        m.answerNbr = cursor.getInt(cursor.getColumnIndex("answerNbr"));

        return m;
    }

    /**
     * The table must exist before its indexes. mc_answer_unique allows one row per answerNbr per
     * card, so inserting a second row with the same pair fails on the constraint.
     */
    private void createTables(SQLiteDatabase db) {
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

}
