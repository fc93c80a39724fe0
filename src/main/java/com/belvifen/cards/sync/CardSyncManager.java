/*
 * Runs a two-way card sync with a server and merges the reply into the local card database,
 * mirroring progress onto the main activity's views when one is attached. startSync stores the
 * activity, then requestSync asks SyncUtils to trigger a refresh unless the platform reports a
 * sync already active for the account. runSync does the exchange: it sends local adds, updates,
 * deletes, statistics and orders as JSON through Volley and blocks for the reply. The reply is
 * applied in a fixed order: category ids and card numbers are remapped, folders and packages
 * replaced, boxes merged, then cards merged, local change flags cleared and lastSuccessfulSync
 * saved. The singleton's activity and wake lock carry over between runs.
 */
package com.belvifen.cards.sync;

import android.accounts.Account;
import android.accounts.AccountsException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alpmann.cards.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.CardMapping;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.CategoryMapping;
import com.belvifen.cards.model.Folder;
import com.belvifen.cards.model.SyncContent;
import com.belvifen.cards.receivers.StudyTargetReminderReceiver;

import java.util.concurrent.ExecutionException;

import com.android.volley.toolbox.RequestFuture;
import com.android.volley.AuthFailureError;

import app.ui.DialogUtils;
import app.ui.MediaSync;
import app.ui.TextHelper;
import util.SyncUtils;
import app.db.CardDatabase;
import app.prefs.AppSettings;
import app.network.SyncRequest;
import app.request.RequestManager;
import app.log.AppLog;

/**
 * Single shared instance whose fields outlive one sync, so the activity handed to startSync is
 * reused by later runs, and work done off the UI thread reaches the views only through
 * runOnUiThread.
 */
public class CardSyncManager {
    /**
     * Replaced with a new lock on every runSync and released on its success path and in every one
     * of its catch blocks; each release ignores a RuntimeException, such as one from a lock that
     * is no longer held.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Set only by startSync and possibly null; every place in this class that posts to it with
     * runOnUiThread checks it for null first.
     */
    private ActivityMain activity;
    private static CardSyncManager instance;
    /**
     * Holds "0" until startSync stores the caller's value.
     */
    private String syncSource = "0";

    /**
     * Lazily creates the instance on the first call and returns that same object afterwards, which
     * is why state set by startSync is still there when a sync runs.
     */
    public static CardSyncManager getInstance() {
        if (instance == null)
            instance = new CardSyncManager();
        return instance;
    }

    /**
     * Works in two phases. First it deletes local boxes that are neither client-numbered nor in
     * the server's active list; then, inside one transaction, it writes every active server box
     * and rebuilds its categories. Example: local boxes "client-1", "42", "43" and server boxes
     * "42", "44" give: "43" deleted, "client-1" kept, "42" updated, "44" inserted. After the
     * transaction it reschedules study reminders, hides the progress views, empties the active
     * list and reports the merge as done.
     */
    private void updateCardBoxes(final Context context, final SyncContent syncContent,
                                 final boolean skipNotification) {
        int i;
        final CardDatabase db = CardDatabase.getInstance(context);
        boolean alreadyThere;
        // remove local server boxes that are no longer active on the server
        for (final CardBox localBox : db.getAllBoxes(true)) {
            // Numbers starting with "client" are never deleted here, so a box the server does not
            // list yet survives the pruning.
            if (!localBox.cardBoxNbr.startsWith("client")) {
                alreadyThere = false;
                // Linear scan of the server list for each local box; alreadyThere becomes true on
                // any match and stays true.
                for (final CardBox activeServerBox : syncContent.activecardboxes) {
                    if (activeServerBox.cardBoxNbr.equals(localBox.cardBoxNbr))
                        alreadyThere = true;
                }
                if (!alreadyThere)
                    db.deleteCardBox(localBox.cardBoxNbr);
            }
        }
        i = 0;
        // The count is taken now: the progress runnables may run after the list is cleared below.
        final int numOfBoxes = syncContent.activecardboxes.size();
        // commitTransaction is reached only when the whole loop finishes; the endTransaction in
        // finally runs whether or not the loop throws.
        CardDatabase.getInstance(context).beginTransaction();
        try {
        for (final CardBox serverBox : syncContent.activecardboxes) {
            // replace values with server data
            i++;
            SyncUtils.showProgressNotification(TextHelper.toPlainText(serverBox.cardBoxName), 0, 0, true);

            final ContentValues values = new ContentValues();
            values.put("cardBoxNbr", serverBox.cardBoxNbr);
            values.put("cardBoxDescriptionMobile", serverBox.cardBoxDescriptionMobile);
            values.put("cardBoxName", serverBox.cardBoxName);
            values.put("folderKey", serverBox.folderKey);
            values.put("numOfCards", serverBox.numOfCards);
            values.put("numOfLearned", serverBox.numOfLearned);
            values.put("inviteOption", serverBox.inviteOption);
            values.put("editOption", serverBox.editOption);
            values.put("addOption", serverBox.addOption);
            values.put("applyOption", serverBox.applyOption);
            values.put("viewOption", serverBox.viewOption);
            values.put("editAllowed", serverBox.editAllowed);
            values.put("addAllowed", serverBox.addAllowed);
            values.put("inviteAllowed", serverBox.inviteAllowed);
            values.put("creatorId", serverBox.creatorId);
            values.put("creatorName", serverBox.creatorName);
            values.put("bought", serverBox.bought);
            values.put("created", serverBox.created);
            // Every server row overwrites the local "updated" value with 0, whatever it was
            // before.
            values.put("updated", 0);
            // The column is named vendorId but receives the model's vendorKey field.
            values.put("vendorId", serverBox.vendorKey);
            values.put("questionLanguage", serverBox.questionLanguage);
            values.put("answerLanguage", serverBox.answerLanguage);
            values.put("numOfLearners", serverBox.numOfLearners);
            values.put("stepNotLearned", serverBox.stepNotLearned);
            values.put("stepZero", serverBox.stepZero);
            values.put("stepOne", serverBox.stepOne);
            values.put("stepTwo", serverBox.stepTwo);
            values.put("stepThree", serverBox.stepThree);
            values.put("stepFour", serverBox.stepFour);
            values.put("stepFive", serverBox.stepFive);
            values.put("lastDateNewCardsStudied", serverBox.lastDateNewCardsStudied);
            values.put("thisDateNumOfNewCardsStudied", serverBox.thisDateNumOfNewCardsStudied);
            values.put("forceSingleChoice", serverBox.forceSingleChoice);
            values.put("compareAutomatically", serverBox.compareAutomatically);
            values.put("secondsPerCard", serverBox.secondsPerCard);
            values.put("targetDate", serverBox.targetDate);
            values.put("customScheduleActive", serverBox.customScheduleActive);
            values.put("firstAddition", serverBox.firstAddition);
            values.put("secondAddition", serverBox.secondAddition);
            values.put("thirdAddition", serverBox.thirdAddition);
            values.put("fourthAddition", serverBox.fourthAddition);
            values.put("fifthAddition", serverBox.fifthAddition);
            values.put("sixthAddition", serverBox.sixthAddition);
            values.put("seventhAddition", serverBox.seventhAddition);
            values.put("eighthAddition", serverBox.eighthAddition);
            values.put("ninthAddition", serverBox.ninthAddition);
            values.put("tenthAddition", serverBox.tenthAddition);
            // Every box from the active list is stored with active set to 1.
            values.put("active", 1);

            // Fixed copy of the 1-based loop counter for the runnable, which may run after i has
            // moved on; for the third of five boxes the bar shows 3 of 5.
            final int boxPosition = i;
            // Existing boxes are updated by number and their categories refreshed from the server
            // list; new boxes are inserted. Both branches then drop the box's deletable categories
            // and insert each server category again, so the final set matches the server list plus
            // any undeletable local ones.
            if (db.cardBoxExists(serverBox.cardBoxNbr)) {
                db.updateCardBox(values,
                        "cardBoxNbr=?", new String[]{String.valueOf(serverBox.cardBoxNbr)});
                db.refreshCategories(serverBox.cardBoxNbr, serverBox.categories);
                db.deleteDeletableCategoriesOfCardBox(serverBox.cardBoxNbr);
                for (Category cat : serverBox.categories) {
                    db.insertCategory(cat.categoryId, cat.categoryName, cat.preselected, serverBox.cardBoxNbr, null, 0, 0L, cat.undeletable);
                }
            } else {
                db.insertCardBox(values);
                db.deleteDeletableCategoriesOfCardBox(serverBox.cardBoxNbr);
                for (Category cat : serverBox.categories) {
                    db.insertCategory(cat.categoryId, cat.categoryName, cat.preselected, serverBox.cardBoxNbr, null, 0, 0L, cat.undeletable);
                }
            }

            // View lookups can fail while the screen changes; the exception is logged so that a UI
            // problem never stops the merge of the remaining boxes.
            try {
                // Progress is drawn only when notifications are wanted, an activity is set and its
                // layout has the progress bar.
                if (skipNotification == false && activity != null && activity.findViewById(R.id.overview_progress_cardboxes) != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.VISIBLE);
                                activity.findViewById(R.id.txtSyncText).setVisibility(View.VISIBLE);
                                ((TextView) activity.findViewById(R.id.txtSyncText)).setText(context.getString(R.string.updatingCardsets));
                                ((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setIndeterminate(false);
                                ((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setMax(numOfBoxes);
                                ((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setProgress(boxPosition);
                            } catch (Exception e) {
                                AppLog.logException(e);
                            }
                        }
                    });
                } else {
                    AppLog.debug("***** CANNOT update progress on main view.");
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        CardDatabase.getInstance(context).commitTransaction();
        } finally {
            CardDatabase.getInstance(context).endTransaction();
        }
        // Runs once after the box transaction has ended, not once per box.
        StudyTargetReminderReceiver.reschedule(context);
        // Hides the progress views that the loop showed, under the same three conditions it used
        // to show them.
        if(skipNotification == false && activity != null && activity.findViewById(R.id.overview_progress_cardboxes) != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
                        activity.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            });
        } else {
            AppLog.debug("***** CANNOT update progress on main view.");
        }

        AppLog.info("Merge solution ready. Applying batch update");
        // Nothing later in runSync reads activecardboxes, so the list is emptied to let its boxes
        // be collected; System.gc only asks for a collection.
        syncContent.activecardboxes.clear();
        System.gc();

        SyncUtils.notifyMergeDone(context);
    }

    /**
     * Rewrites each temporary card number from the server's mapping to its real number in the
     * cards, cats and multiple-choice rows. Example: cardNbr_tmp 17 and cardNbr 523 make the card
     * query "cardNbr='17'", built with sqlEscapeString, while the other two updates bind "17" as
     * an argument. An empty mapping list changes nothing.
     */
    private void replaceCardNumbers(final Context context, SyncContent syncContent) {
        for (CardMapping cardNbrMapping : syncContent.mapTmpCardNbr) {
            AppLog.debug("replacing cardNbr: " + cardNbrMapping.cardNbr_tmp + " -> "
                    + cardNbrMapping.cardNbr);
            ContentValues values = new ContentValues();
            values.put("cardNbr", cardNbrMapping.cardNbr);
            final String tmpCardNbr = String.valueOf(cardNbrMapping.cardNbr_tmp);
            CardDatabase.getInstance(context).updateCards(values, "cardNbr="
                    + DatabaseUtils.sqlEscapeString(tmpCardNbr));
            CardDatabase.getInstance(context).updateCats(values, "cardNbr=?",
                    new String[]{tmpCardNbr});
            CardDatabase.getInstance(context).updateMultipleChoices(values,
                    "cardNbr=?", new String[]{tmpCardNbr});
        }
    }

    /**
     * Rewrites each temporary category id to the server id in the cats rows, matching on the
     * temporary id as a string bind argument.
     */
    private void replaceCategoryIds(final Context context, final SyncContent syncContent) {
        for (final CategoryMapping categoryMapping : syncContent.mapTmpCategoryId) {
            ContentValues values = new ContentValues();
            values.put("categoryId", categoryMapping.categoryId);
            CardDatabase.getInstance(context)
                    .updateCats(values, "categoryId=?",
                            new String[]{String.valueOf(categoryMapping.categoryId_tmp)});
        }
    }

    /**
     * Replaces all folders with the server list; an empty list leaves no folders. Runs outside any
     * transaction of this class.
     */
    private void updateFolders(final Context context, final SyncContent syncContent) {
        final CardDatabase cardDatabase = CardDatabase.getInstance(context);
        cardDatabase.deleteAllFolders();
        for (final Folder folder : syncContent.folders)
            cardDatabase.insertFolder(folder);
    }

    /**
     * Same full replacement as updateFolders, applied to the package card boxes.
     */
    private void updatePackages(final Context context, final SyncContent syncContent) {
        final CardDatabase cardDatabase = CardDatabase.getInstance(context);
        cardDatabase.deletePackageCardBoxes();
        for (final com.belvifen.cards.model.Package pack : syncContent.packages)
            cardDatabase.insertPackageCardBoxes(pack);
    }

    /**
     * Stores the activity and source for this and later runs, then requests a sync with
     * notifications shown.
     */
    public void startSync(final Context context, ActivityMain activity, String syncSource) {
        this.activity = activity;
        this.syncSource = syncSource;
        requestSync(context, false);
    }

    /**
     * Never runs the sync itself. Without an account it records an AccountsException, shows a
     * toast and returns. If no sync is active for the account and the cards authority, it hides
     * old progress views and triggers a refresh; if one is active and notifications are wanted, it
     * shows a toast and an indeterminate bar. When a sync is active and skipNotification is true,
     * it does nothing. Any exception becomes a toast with its message.
     */
    public void requestSync(final Context context, boolean skipNotification) {
        try {
            final Account account = AppSettings.findSyncAccount(context);
            if (account == null) {
                AppLog.debug("no account found");
                try {
                    // getInstance may throw when Crashlytics is not initialized yet; that is
                    // caught so the toast and return still happen.
                    FirebaseCrashlytics.getInstance().recordException(
                            new AccountsException("No account found for sync."));
                } catch (Exception e) {
                    AppLog.error("Fabric was not yet initialized!");
                }
                TextHelper.showToastWithDuration(context.getString(R.string.no_account_found), activity, Toast.LENGTH_SHORT);
                return;
            }

            // Platform check for a sync currently running for this account and authority; it
            // decides between starting a refresh and only showing progress.
            boolean isSyncActive = ContentResolver.isSyncActive(account, "com.alpmann.cards.sync.cards");
            if (isSyncActive == false) {
                // Progress views left from an earlier run are hidden before the new refresh
                // starts.
                if (skipNotification == false) {
                    // hide progress views
                    AppLog.debug("TRIGGERING SYNC REFRESH");
                    if(activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    if (activity.findViewById(R.id.overview_progress_cardboxes) != null)
                                        activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
                                    if (activity.findViewById(R.id.txtSyncText) != null)
                                        activity.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
                                }
                                catch(Exception e) { AppLog.logException(e); }
                            }
                        });
                    }
                }
                // kick sync
                AppLog.debug("Calling SyncUtils.TriggerRefresh...");
                // skipNotification is passed on, so a silent request stays silent in SyncUtils
                // too.
                SyncUtils.getInstance(context).triggerRefresh("com.alpmann.cards.sync.cards", skipNotification);
            } else
            {
                // An already running sync is not restarted; with notifications on, the user only
                // sees that it is in progress.
                if(skipNotification == false) {
                    TextHelper.showToastWithDuration(context.getString(R.string.synchronizing_running), activity, Toast.LENGTH_SHORT);
                    AppLog.debug("NOT TRIGGERING SYNC REFRESH - ALREADY ACTIVE");
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                AppLog.debug("The sync seems still to be running...");
                                try {
                                    AppLog.debug("***** Updating mainActivity content! - WHILE sync is already running");
                                    if (activity.findViewById(R.id.overview_progress_cardboxes) != null) {
                                        activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.VISIBLE);
                                        ((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setIndeterminate(true);
                                    }
                                    if (activity.findViewById(R.id.txtSyncText) != null) {
                                        ((TextView) activity.findViewById(R.id.txtSyncText)).setText(context.getString(R.string.synchronizing));
                                        activity.findViewById(R.id.txtSyncText).setVisibility(View.VISIBLE);
                                    }
                                }
                                catch(Exception e) {
                                    AppLog.logException(e);
                                }
                            }
                        });
                    }
                }
            }
        }
        catch(Exception e)
        {
            AppLog.logException(e);
            // Uses the context rather than the activity, so the message can be shown even when no
            // activity is set.
            TextHelper.showToast(context.getString(R.string.sync_could_not_start) + " " + e.getMessage(), context);
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ex) {
                AppLog.error("Fabric was not yet initialized!");
            }
        }
    }

    /**
     * Merges the received cards into the database in batches of 500. Progress is reported only
     * when skipNotification is false and an activity is set. A card that can't be saved ends the
     * sync with its exception.
     */
    protected void updateCards(final Context context, final SyncContent syncContent, boolean isInitialSync, final boolean skipNotification) {
        // The first batch transaction opens before the loop; each later one opens at a 500-card
        // boundary.
        CardDatabase.getInstance(context).beginTransaction();
        try {
            AppLog.debug("***** UPDATING Cards.");
            int numOfCard = 0;
            // Starts empty so that the first non-null card whose box number is not empty loads its
            // box name; later lookups happen only when the box number changes, so a list grouped
            // by box loads each name once.
            String currentCardBoxNumber = "";
            String currentCardBoxName = "";
            for (final Card card : syncContent.syncCards) {
                // Counts null entries too, so batch and progress positions follow list order. With
                // 1000 cards the boundary check fires at 500 and 1000 before that card is saved,
                // giving batches 1–499, 500–999 and 1000, the last one committed after the loop.
                numOfCard++;
                if (card != null) {
                    if(card.cardBoxNbr.equals(currentCardBoxNumber) == false)
                    {
                        currentCardBoxName = CardDatabase.getInstance(context).getCardBoxName(card.cardBoxNbr);
                        currentCardBoxNumber = card.cardBoxNbr;
                    }
                    if(numOfCard % 500 == 0)
                    {
                        // At each boundary the name is loaded again, even if the box has not
                        // changed.
                        currentCardBoxName = CardDatabase.getInstance(context).getCardBoxName(card.cardBoxNbr);
                        // commit and start a new transaction every 500 cards
                        CardDatabase.getInstance(context).commitTransaction();
                        CardDatabase.getInstance(context).endTransaction();
                        try {
                            // A 200 ms pause between batches; if interrupted, the exception is
                            // logged and the merge goes on.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            AppLog.logException(e);
                        }
                        CardDatabase.getInstance(context).beginTransaction();
                    }
                    // Progress is posted on every tenth card; cardPosition and currentName are
                    // fixed copies because the loop variables change before the runnable runs.
                    if(numOfCard % 10 == 0) {
                        try {
                            if (skipNotification == false) {
                                if (activity != null) {
                                    final int cardPosition = numOfCard;
                                    final String currentName = currentCardBoxName;
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                if (activity.findViewById(R.id.overview_progress_cardboxes) != null) {
                                                    activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.VISIBLE);
                                                    ((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setIndeterminate(false);
                                                    ((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setMax(syncContent.syncCards.size());
                                                    ((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setProgress(cardPosition);
                                                }
                                                if (activity.findViewById(R.id.txtSyncText) != null) {
                                                    activity.findViewById(R.id.txtSyncText).setVisibility(View.VISIBLE);
                                                    ((TextView) activity.findViewById(R.id.txtSyncText)).setText(currentName);
                                                }
                                            } catch (Exception e) {
                                                AppLog.logException(e);
                                            }
                                        }
                                    });
                                } else
                                    AppLog.debug("***** UPDATING progress on main view 2 FAILED, because mainActivity was null.");
                            }
                            else
                                AppLog.debug("***** UPDATING progress on main view 2 FAILED, because mainActivity was null.");
                        } catch (Exception ex) {
                            try {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            } catch (Exception e) {
                                AppLog.error("Fabric was not yet initialized!");
                            }
                        }
                    }
                    // On an initial sync every card is saved with 0, even one marked deleted.
                    // Otherwise a card that is not deleted and not stored locally is saved with 0,
                    // a deleted card is removed with its dependents, and a card that already
                    // exists is removed and saved again with 1. Example: existing card 77, not
                    // deleted, is deleted and then saved with 1.
                    if (isInitialSync || (!card.deleted && !CardDatabase.getInstance(context).cardExists(card.cardNbr))) {
                        CardDatabase.getInstance(context).saveCard(card, 0);
                    } else {
                        if (card.deleted) {
                            CardDatabase.getInstance(context).deleteCardsWithDependents(
                                    "cardNbr=?",
                                    new String[]{String.valueOf(card.cardNbr)});
                        } else {
                                CardDatabase.getInstance(context).deleteCardsWithDependents("cardNbr=?", new String[]{String.valueOf(card.cardNbr)});
                                CardDatabase.getInstance(context).saveCard(card, 1);
                        }
                    }
                }
            }
            AppLog.debug("***** UPDATING card finished.");
            CardDatabase.getInstance(context).commitTransaction();
        } catch (Exception e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ex) {
                AppLog.error("Fabric was not yet initialized!");
            }
            // The sync must not count as done: its flags, deletes and timestamp stay for the next one.
            throw e;
        } finally {
            // Closes whichever batch is open; only a loop that completes reaches the final
            // commitTransaction above.
            CardDatabase.getInstance(context).endTransaction();
        }

        // Runs only after a full merge, since a failure is rethrown before reaching this line.
        CardDatabase.getInstance(context).deleteUnusedKeywords();
    }

    /**
     * Blocks on the network reply through RequestFuture.get, so calling it on the UI thread would
     * freeze that thread. Three stages: UI setup and request building, reply parsing plus box
     * merge, then card merge, local cleanup and timestamp saving. Each failure path releases the
     * wake lock and returns early.
     */
    public void runSync(final Context context, boolean skipNotification) {
        // Set to true at the start of each run, so the checksum branch below is taken unless
        // something clears the flag in between.
        AppSettings.setChecksumComparisonNeeded(context, true);
        // One-shot flag: read, then reset to false, so it affects only this run. It is sent to the
        // server and, when true, keeps lastSuccessfulSync unchanged.
        boolean noFetch = PreferenceManager.getDefaultSharedPreferences(
                context).getBoolean("nextSyncNoFetch", false);
        if(noFetch)
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("nextSyncNoFetch", false);
            editor.apply();
        }
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may be off; the lock is created
        // fresh on each run and replaces the previous one in the field.
        wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK, "studyapp:studyappSyncWakeLock");
        wakeLock.acquire();
        // Before any network work, the folder spinner is rebuilt and the box list checked; the
        // indeterminate bar appears only when notifications are wanted.
        if(activity != null && activity.findViewById(R.id.overview_progress_cardboxes) != null) {
            AppLog.debug("### folderKey is " + activity.contentFragment.getCurrentFolderKey() + " when starting sync.");

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        activity.contentFragment.setupFolderSpinner(activity.contentFragment.getView());

                        AppLog.debug("***** Updating mainActivity content! - WHEN starting sync");
                        activity.contentFragment.checkCardboxesAvailable(true, context, false);

                        if (skipNotification == false) {
                            activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.VISIBLE);
                            ((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setIndeterminate(true);
                            ((TextView) activity.findViewById(R.id.txtSyncText)).setText(context.getString(R.string.synchronizing));
                            activity.findViewById(R.id.txtSyncText).setVisibility(View.VISIBLE);
                        }
                    }
                    catch(Exception e) { AppLog.logException(e); }
                }
            });
        }
        else
        {
            AppLog.debug("***** mainActivity seems to be null: " + (activity == null));
        }
        AppLog.debug("STARTING CARDS SYNC");

        boolean isInitialSync;
        String currentSyncDateTime;
        SyncContent syncContent;
        try {
            RequestFuture<String> responseFuture;
            String json;
            // A value of 0 marks an initial sync; a checksum mismatch further down writes 0 back,
            // so the next run becomes initial.
            if(AppSettings.getLongPref(context, "lastSuccessfulSync") == 0L)
            {
                AppLog.debug("***** This is an initial Sync. *****");
                isInitialSync = true;
            }
            else {
                isInitialSync = false;
            }
            // timestamp taken before the sync request
            currentSyncDateTime = CardDatabase.getInstance(context).getLastSyncDateTime();

            // Request body: noFetch, add/update/delete objects each holding cardboxes, cards and
            // categories, plus statistics, orders and checksumVersion 1.
            JsonObject input = new JsonObject();
            input.addProperty("noFetch", noFetch);
            JsonObject addsJson = new JsonObject();
            JsonObject updatesJson = new JsonObject();
            JsonObject deletesJson = new JsonObject();
            // The three empty objects are attached before being filled; Gson's JsonObject keeps
            // the added object, so entries added to addsJson later are still part of input.
            input.add("add", addsJson);
            input.add("update", updatesJson);
            input.add("delete", deletesJson);

            AppLog.debug("SYNC: adding statistics");
            input.add("statistics", CardDatabase.getInstance(context).getSyncItems());

            AppLog.debug("SYNC: adding add/upd/del cardboxes");
            addsJson.add("cardboxes", CardDatabase.getInstance(context).getNewClientBoxesJson());
            updatesJson.add("cardboxes", CardDatabase.getInstance(context).getUpdatedCardBoxes());
            deletesJson.add("cardboxes", CardDatabase.getInstance(context).getDeletedCardBoxes());

            AppLog.debug("SYNC: adding add/upd/del cards");
            addsJson.add("cards", CardDatabase.getInstance(context).getNewClientCardsJson());
            updatesJson.add("cards", CardDatabase.getInstance(context).getUpdatedCards());
            deletesJson.add("cards", CardDatabase.getInstance(context).getDeletedCards());

            AppLog.debug("SYNC: adding add/upd/del categories");
            addsJson.add("categories", CardDatabase.getInstance(context).getClientSideCategories());
            updatesJson.add("categories", CardDatabase.getInstance(context).getUpdatedCategories());
            deletesJson.add("categories", CardDatabase.getInstance(context).getDeletedCategories());

            input.add("orders", CardDatabase.getInstance(context).getClientSideOrders());
            input.addProperty("checksumVersion", 1);

            AppLog.debug("SYNC::Sending Request");
            // One future serves as both the success and the error listener, so get returns the
            // body or throws ExecutionException wrapping the Volley error.
            responseFuture = RequestFuture.newFuture();
            final SyncRequest request = new SyncRequest(context, input, AppSettings.CHANGES_BOTH_SIDES_URL, responseFuture, responseFuture);
            RequestManager.getInstance(context.getApplicationContext())
                    .add(request);

            try {
                // Waits with no time limit of its own; the request's own timeout is what ends the
                // wait on a silent server.
                json = responseFuture.get();
                // parse returned data
                syncContent = new Gson().fromJson(json, SyncContent.class);

                // Local data is wiped only after a reply has been parsed, so a failed request on
                // an initial sync leaves the old data alone.
                if(isInitialSync)
                    CardDatabase.getInstance(context).deleteAllData();
                AppLog.debug("received active boxes: " + syncContent.activecardboxes.size());
                AppLog.debug("received inactive boxes: " + syncContent.inactivecardboxes.size());
                AppLog.debug("received cards: " + syncContent.syncCards.size());
                AppLog.debug("received folders: " + syncContent.folders.size());
                AppLog.debug("received packages: " + syncContent.packages.size());
                AppLog.debug("received card mappings: " + syncContent.mapTmpCardNbr.size());
                AppLog.debug("received category mappings: " + syncContent.mapTmpCategoryId.size());
                AppLog.debug("received server timestamp: " + syncContent.serverTimeStamp);
                AppLog.debug("received messages: " + syncContent.messages.size());
                // Stores the inactive box count, the only use of the inactive list in this class.
                AppSettings.saveIntegerPref(context, "numOfInactiveCardboxes", syncContent.inactivecardboxes.size());

                // Identity remapping comes first, so the folder, box and card merges below,
                // including the cardExists check, see server numbers instead of temporary ones.
                replaceCategoryIds(context, syncContent);
                replaceCardNumbers(context, syncContent);

                updateFolders(context, syncContent);
                updatePackages(context, syncContent);

                // Boxes are merged before cards, and observers of the cards URI are notified right
                // after, with a second notification once cards are done.
                updateCardBoxes(context, syncContent, skipNotification);
                context.getContentResolver().notifyChange(CardsContract.Cards.CONTENT_URI, null, false);

                AppLog.debug(":: DEBUG :: REPLACED BOXES");

                // After the box merge the overview is switched from the synchronizing and
                // no-cardsets views to the box list, and the score and days-in-row from the reply
                // are shown.
                if(activity != null) {
                    this.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            AppLog.debug("***** Updating mainActivity content! - WHILE in async task");
                            activity.contentFragment.checkCardboxesAvailable(skipNotification == false, context, true);
                            if (activity.findViewById(R.id.containerSynchronizing) != null) {
                                AppLog.debug("***** Hiding containerSynchronizing");
                                activity.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);
                            }
                            if (activity.findViewById(R.id.containerNoCardsets) != null)
                                activity.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);

                            if (activity.findViewById(R.id.overview_container_cardboxes) != null) {
                                activity.findViewById(R.id.overview_container_cardboxes).setVisibility(View.VISIBLE);
                            }

                            if (activity.findViewById(R.id.overview_study_points) != null)
                                ((TextView) activity.findViewById(R.id.overview_study_points)).setText(context.getString(R.string.studyPoints) + " " + syncContent.currentScore);
                            if (activity.findViewById(R.id.overview_days_in_row) != null)
                                ((TextView) activity.findViewById(R.id.overview_days_in_row)).setText(context.getString(R.string.daysInRow) + " " + syncContent.daysInRow);
                        }
                    });
                }
                else
                    AppLog.debug("***** mainActivity seems to be null: " + (activity == null));
            } catch (final InterruptedException e) {
                AppLog.logException(e);
                try {
                    FirebaseCrashlytics.getInstance().recordException(e);
                } catch (Exception ex) {
                    AppLog.error("Fabric was not yet initialized!");
                }
                try {
                wakeLock.release();
                } catch (RuntimeException ignored) {
                    // ignore
                }
                if(this.activity != null) {
                    this.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (activity.findViewById(R.id.overview_progress_cardboxes) != null)
                                activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
                            if (activity.findViewById(R.id.txtSyncText) != null)
                                activity.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
                            TextHelper.showToast(e.getLocalizedMessage(), activity);
                            AppLog.error("Synchronization canceled.");
                        }
                    });
                }
                return;
            } catch (final ExecutionException e) {
                // An auth failure is neither logged nor recorded, only shown as an auth message;
                // the shared cleanup below then also shows the exception's own message, so the
                // user sees two toasts.
                if (e.getCause() instanceof AuthFailureError) {
                    if(this.activity != null) {
                        this.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                TextHelper.showToast(context.getString(R.string.auth_failure), activity);
                            }
                        });
                    }
                }
                else {
                    AppLog.logException(e);
                    try
                    {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    catch(Exception ex) {
                        AppLog.error("Fabric was not yet initialized!");
                    }
                }
                try {
                    wakeLock.release();
                } catch (RuntimeException ignored) {
                    // ignore
                }
                if(this.activity != null) {
                    this.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (activity.findViewById(R.id.overview_progress_cardboxes) != null)
                                activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
                            if (activity.findViewById(R.id.txtSyncText) != null)
                                activity.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
                            TextHelper.showToast(e.getLocalizedMessage(), activity);
                            AppLog.error("Synchronization canceled.");
                        }
                    });
                }
                return;
            }

            // Second stage: everything here runs after the box merge, and an error in it does not
            // undo what the first stage wrote.
            try {
                AppLog.debug("***** :: DEBUG :: REPLACING CARDS");

                updateCards(context, syncContent, isInitialSync, skipNotification);
                AppLog.debug("***** :: DEBUG :: REPLACED CARDS");

                // mark all old updates as obsolete and delete all deletes
                int numOfDeletes = CardDatabase.getInstance(context).deleteMarkedDeleted();
                AppLog.debug("LOCAL DELETES AFTER SYNC: " + numOfDeletes);
                int numOfUpdates = CardDatabase.getInstance(context).resetUpdatedFlags();
                AppLog.debug("LOCAL UPDATES CLEANED AFTER SYNC: " + numOfUpdates);
                // Drops sync records older than the timestamp read before the request, so records
                // made while the request was in flight are kept.
                CardDatabase.getInstance(context).deleteSyncDataBefore(currentSyncDateTime);
                CardDatabase.getInstance(context).deleteOrphanCards();

                boolean reCheckNeeded = false;
                // Cleared on every run that reaches this point and set again only on a checksum
                // mismatch.
                AppSettings.setNeedsRefresh(context, false);

                if(AppSettings.isChecksumComparisonNeeded(context)) {
                    String localChecksum = CardDatabase.getInstance(context).getLocalCardsChecksum();
                    String remoteChecksum = syncContent.checksum;
                    AppLog.debug("*** compare checksums: localChecksum: " + localChecksum + " vs. remoteChecksum: " + remoteChecksum);
                    // Compares only when both checksums are present; a null remote checksum makes
                    // length throw, which lands in the catch below without saving a timestamp.
                    if (localChecksum != null && remoteChecksum.length() > 0) {
                        if (localChecksum.equals(remoteChecksum) == false) {
                            reCheckNeeded = true;
                            // Resetting to 0 makes the next run an initial sync: all local data is
                            // deleted after the reply and every card is saved again.
                            AppSettings.saveLongValue(context, "lastSuccessfulSync", 0L);
                            AppSettings.setNeedsRefresh(context, true);
                            AppLog.debug("*** ATTENTION: We will have to do a complete Sync next time.");
                        }
                    }
                    if(reCheckNeeded == false) {
                        // With noFetch set, lastSuccessfulSync keeps its previous value even when
                        // the checksums match.
                        if(noFetch == false) {
                            // A server timestamp that is not a number makes parseLong throw here,
                            // after the cards are already written.
                            long serverTimestamp = Long.parseLong(syncContent.serverTimeStamp);
                            AppSettings.saveLongValue(context, "lastSuccessfulSync", serverTimestamp);
                        }
                    }
                }
                else
                {
                    if(noFetch == false) {
                        AppLog.debug("*** No need to compare checksums.");
                        long serverTimestamp = Long.parseLong(syncContent.serverTimeStamp);
                        AppSettings.saveLongValue(context, "lastSuccessfulSync", serverTimestamp);
                    }
                }
                AppLog.debug("***** STREAM COMPLETELY RECEIVED! wohooo! :)");
                AppLog.debug("***** Found " + syncContent.messages.size() + " messages in the SYNC content.");
                // Server messages are shown only when an activity with the overview layout is
                // attached; otherwise they are dropped.
                if (activity != null && activity.findViewById(R.id.overview_progress_cardboxes) != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            activity.contentFragment.setupFolderSpinner(activity.contentFragment.getView());
                            activity.contentFragment.loadLernplan();
                            if (syncContent.messages.size() > 0) {
                                for (int i = 0; i < syncContent.messages.size(); i++) {
                                    DialogUtils.showMessage(activity,
                                            syncContent.messages.get(i));
                                }
                            }
                        }
                    });
                }

                context.getContentResolver().notifyChange(CardsContract.Cards.CONTENT_URI, null, false);
                // Media sync starts only after the card stage, with the stored activity, which may
                // be null.
                MediaSync.syncMedia(this.activity, skipNotification);
                try {
                    wakeLock.release();
                } catch (RuntimeException ignored) {
                    // ignore
                }
                AppLog.debug("***** SYNC: lets get out of here :)");
            } catch (final Exception e) {
                AppLog.logException(e);
                try {
                    FirebaseCrashlytics.getInstance().recordException(e);
                } catch (Exception ex) {
                    AppLog.error("Fabric was not yet initialized!");
                }
                try {
                    wakeLock.release();
                } catch (RuntimeException ignored) {
                    // ignore
                }
                if(this.activity != null) {
                    this.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            TextHelper.showToast(e.getLocalizedMessage(), activity);
                        }
                    });
                }
            }
        } catch (final Exception e) {
            AppLog.logException(e);
            try
            {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            catch(Exception ex) {
                AppLog.error("Fabric was not yet initialized!");
            }
            try {
                wakeLock.release();
            } catch (RuntimeException ignored) {
                // ignore
            }
            AppLog.error("SYNC ERROR :(");
            if(activity != null && activity.findViewById(R.id.overview_progress_cardboxes) != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
                            activity.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
                            AppLog.debug("SYNC DONE. UPDATING OVERVIEW SCREEN");
                            // Passes the activity itself as the context argument.
                            activity.contentFragment.checkCardboxesAvailable(true, activity, true);
                            activity.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);
                            AppLog.debug("The Sync seems to be incomplete...");
                            TextHelper.showToast(e.getLocalizedMessage(), activity);
                        }
                        catch(Exception ex) {
                            AppLog.logException(ex);
                        }
                    }
                });
            }
        }
    }
}
