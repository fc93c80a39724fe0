/*
 * Runs one flashcard study session. It reads the session settings from the intent and from per-box
 * preferences, queries a cursor of cards and pages through them with a ViewPager whose fragments
 * are built from the cursor row at each position. Each answer a fragment reports ends in
 * showNextCard, which moves to the next page and switches to the statistics screen once the
 * database's just-studied count reaches cardsToLearn or the last page is reached. In exam mode a
 * countdown built from per-box seconds ends the session, and text-to-speech reads cards aloud when
 * auto-read is switched on. The single cursor is shared by the adapter, the page listener, the
 * edit button and the timer, so each of them positions it before reading. finish() shows
 * statistics first unless canFinish has been set.
 */
package com.belvifen.cards.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alpmann.cards.R;
import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Folder;
import com.belvifen.cards.model.StudyMode;
import com.belvifen.cards.model.StudyOrder;
import com.belvifen.cards.model.UserProfile;

import app.base.BaseActivity;

import app.callback.ConfirmCallback;

import app.cardui.ProgressListener;
import app.cardui.StudyCardFragment;

import app.db.CardDatabase;

import app.log.AppLog;

import app.prefs.AppSettings;

import app.ui.ActionBarUtils;
import app.ui.DialogUtils;
import app.ui.TextHelper;
import app.ui.ViewUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own TextToSpeech listener: the engine built in onCreate reports its status
 * to onInit, which stores it for speakInLanguage.
 */
public class CardLearnPagerActivity extends BaseActivity implements TextToSpeech.OnInitListener {

  /**
   * Replaced by a new adapter on every call to loadLearningSession, so repeat sessions start with
   * fresh pages.
   */
  CardPagerAdapter pagerAdapter;
  /**
   * Shared by all readers in this class and left on whatever row the last reader moved to, so code
   * that needs a given card must call moveToPosition first.
   */
  public Cursor cursor;

  /**
   * Comes from the "maxNumberOfCards" intent extra. A value of 0 counts as "no cap" in the
   * new-card limit and in the cardCount passed to fragments.
   */
  private int maxCards = 0;
  /**
   * Comes from the "exam" intent extra. It forces ALL mode, random order and no side flipping, and
   * it starts the countdown.
   */
  private boolean examMode = false;

  public boolean autoReadStarted = false;
  public boolean autoReadEnabled = true;
  public boolean questionSpoken = false;
  public boolean answerSpoken = false;
  /**
   * onInit speaks these question and answer texts with their languages once the speech engine is
   * ready, as long as auto-read of the question is switched on.
   */
  public String questionText = "";
  public String questionLanguage = "";
  public String answerText = "";
  public String answerLanguage = "";

  private CardBox cardBox;

  private boolean isExam = false;

  /**
   * The four counters are refilled from the database in onCardAnswered and in showStatistics.
   * learnedCount must still be 0 for a schedule session to try the study-target mode.
   */
  private int knownCount = 0;
  private int partiallyKnownCount = 0;
  private int notKnownCount = 0;
  private int learnedCount = 0;
  /**
   * Gates finish(). While it is false, finish() shows statistics instead of closing. It becomes
   * true in showStatistics and in the "no cards" dialogs, and onPostResume resets it to false.
   */
  private boolean canFinish;
  /**
   * Holds a StudyMode constant. loadLearningSession may change it several times before the cursor
   * is final, and the repeat buttons set it before they reload.
   */
  private int learningMode;
  private int learningOrder = 0;
  /**
   * A value of 1 makes onPageSelected read the answer side instead of the question side, and the
   * value is passed on to each fragment.
   */
  public int learningFlipSides = 0;
  private int skipNumOfCards = 0;
  private boolean showCorrectAnswer = true;
  private boolean mchoiceRandom = false;
  private boolean learningKeyword = false;
  /**
   * "0" means no folder. showStatistics skips the folder lookup for "0" or an empty string.
   */
  private String learningFolder = "0";
  private int editActionId;
  private int volumeActionId;
  private boolean extraFlag = false;

  /**
   * Number of rows in the final cursor and the page count of the pager.
   */
  private int cardsToLearn = 0;
  /**
   * Only filled in schedule mode. getItem reports it as the card count while no new cards have
   * turned up.
   */
  private long cardsLeftForLearnPlan = 0;

  private int pendingCount = 0;

  /**
   * hasNewCards becomes true once a not-yet-played card appears. newCardsNotified makes sure the
   * notice on the fragment is shown to one fragment only.
   */
  private boolean hasNewCards = false;
  private boolean newCardsNotified = false;

  private int currentPosition = 0;
  private CountDownTimer timer;
  /**
   * Total exam time computed by startCountDownTimer and handed to every fragment. It stays 0
   * outside exam mode.
   */
  private int sumOfSeconds;

  private TextToSpeech speech;
  /**
   * Written by onInit. speakInLanguage speaks only when this equals TextToSpeech.SUCCESS.
   */
  private int ttsInitStatus;

  public View placeholderView = null;

  private ViewPager viewPager;

  private FirebaseAnalytics analytics;

  private final int startMode = 0;
  private final int endMode = 1;

  /**
   * Cancels any running countdown, adds up the per-card time limit of each card's box over the
   * whole cursor, and starts a one-second countdown that ends the session. Example: three cards in
   * boxes limited to 30, 0 and 45 seconds give 30 + 60 + 45 = 135 seconds, which starts as
   * "00:02:15". The cursor must be non-null.
   */
  private void startCountDownTimer() {
    AppLog.log(CardLearnPagerActivity.class.getName(), "*** Calculating sum of seconds.");
    if (timer != null) {
      timer.cancel();
      timer = null;
      setTimerText("");
    }
    sumOfSeconds = 0;

    // Einmal die Tabelle laden
    ArrayList<CardBox> cardboxes = CardDatabase.getInstance(this).getActiveBoxes(false);
    // in ein HashMap, wo wir schnell den Wert je cardBoxNbr nachschlagen können
    HashMap<String, Integer> cardboxSeconds = new HashMap<String, Integer>();
    for (CardBox cb : cardboxes) {
      cardboxSeconds.put(cb.cardBoxNbr, cb.secondsPerCard);
    }

    // The cursor is rewound after the loop so it ends on the first row, where the pager starts.
    if (cursor.getCount() > 0) {
      cursor.moveToFirst();
      // Cards of boxes without a time limit count with 60 seconds
      do {
        int secs = cardboxSeconds.get(cursor.getString(cursor.getColumnIndex("cardBoxNbr")));
        sumOfSeconds += secs > 0 ? secs : 60;
      } while (cursor.moveToNext());
      cursor.moveToFirst();
    }


    AppLog.log(CardLearnPagerActivity.class.toString(), "*** Calculated sum of seconds: " + sumOfSeconds);
    // The running total is in seconds, so it is multiplied by 1000 for the millisecond duration.
    // Each tick is one second.
    timer = new CountDownTimer(sumOfSeconds * 1000, 1000) {

      @Override
      public void onFinish() {
        // With canFinish still false, this goes through the overridden finish() and shows the
        // statistics rather than closing the screen.
        finish();
      }

      @Override
      public void onTick(long millisUntilFinished) {
        // After the cursor has been closed by finishing, the timer stops itself and clears its
        // text instead of updating a screen that is going away.
        if (cursor != null && !cursor.isClosed()) {
          // Splits the remaining seconds into h:m:s and left-pads each part to two digits by
          // cutting "00"+n from the length of n. Example: 3725 seconds gives 1, 2 and 5, and
          // "005".substring(1) gives "05", so the text is "01:02:05".
          long value = millisUntilFinished / 1000;
          int h = (int) Math.floor(value / 3600);
          int m = (int) Math.floor((value % 3600) / 60);
          int sec = (int) value % 60;
          String strhr = ("00" + String.valueOf(h)).substring(String.valueOf(h).length());
          String strmin = ("00" + String.valueOf(m)).substring(String.valueOf(m).length());
          String strsec = ("00" + String.valueOf(sec)).substring(String.valueOf(sec).length());
          String s = strhr + ":" + strmin + ":" + strsec;
          setTimerText(s);
        } else {
          AppLog.log(CardLearnPagerActivity.class.toString(), "--- Cursor is null.");
          this.cancel();
          setTimerText("");
        }
      }
    };
    AppLog.log(CardLearnPagerActivity.class.toString(), "*** Starting count down with " + sumOfSeconds + " seconds.");
    timer.start();
  }

  private void speakText(String text, int queueMode) {
    // Every utterance uses the activity's hashCode as its id, so all utterances from this screen
    // share one id.
    String id = "" + hashCode();
    speech.speak(text, queueMode, null, id);
  }

  /**
   * Builds or rebuilds a session. It fixes mode, order and side settings, clears old results when
   * needed, queries the cursor with fallbacks, and then wires a new adapter into the pager. It
   * returns early, with no pager set up, when nothing can be studied. The layout must already
   * contain R.id.viewpager when it is called.
   */
  private void loadLearningSession() {
    // In the two repeat modes the preferences are not read again. The mode was set by the repeat
    // button, and the other settings carry over from the previous session.
    if (learningMode == StudyMode.PARTIALLY_KNOWN_IN_LAST_SESSION
        || learningMode == StudyMode.NOT_KNOWN_IN_LAST_SESSION) {
      AppLog.log("Repeat not known ones!!!");
    } else if (getIntent().hasExtra("cardBox")) {
      String cardBoxNbr = getIntent().getStringExtra("cardBox");
      cardBox = CardDatabase.getInstance(this).getCardBox(cardBoxNbr);
      // An unknown box number ends the activity. Because canFinish is still false here, the
      // overridden finish() shows statistics first.
      if (cardBox == null) {
        finish();
        return;
      } else {
        skipNumOfCards = AppSettings.getSkipNumOfCards(this, cardBox.cardBoxNbr);
        // Hier müssen wir weitere Einstellungen setzen
        learningMode = (int) AppSettings.getLongPref(this, cardBox.cardBoxNbr
            + "box_setting");
        learningOrder = (int) AppSettings.getLongPref(this, cardBox.cardBoxNbr
            + "box_ordersetting");
        learningFlipSides = (int) AppSettings.getLongPref(this, cardBox.cardBoxNbr
            + "box_flipSidesSetting");
        // The default stays true unless the key has been stored for this box, because the contains
        // check decides whether the stored value is read at all.
        showCorrectAnswer = true;
        if (getSharedPreferences("reprefs", 0).contains(
            cardBox.cardBoxNbr + "box_showCorrectAnswer")) {
          showCorrectAnswer = AppSettings.readBooleanPrefOrFalse(this, cardBox.cardBoxNbr
              + "box_showCorrectAnswer");
        }
        mchoiceRandom = AppSettings.readBooleanPrefOrFalse(this, cardBox.cardBoxNbr
            + "box_mchoicerandomsetting");
        String prefkey = cardBox.cardBoxNbr + "box_keywordssetting";
        learningKeyword = AppSettings.readBooleanPrefOrFalse(this, prefkey);
      }
    } else {
      AppLog.log("No cardset selected!!!");
      if (getIntent().hasExtra("folder")) {
        learningFolder = getIntent().getStringExtra("folder");
      }
      // Hier müssen wir weitere Einstellungen setzen
      skipNumOfCards = AppSettings.getSkipNumOfCards(this, "0");
      learningMode = (int) AppSettings.getLongPref(this, "0box_setting");
      learningOrder = (int) AppSettings.getLongPref(this, "0box_ordersetting");
      learningFlipSides = (int) AppSettings.getLongPref(this, "0box_flipSidesSetting");
      showCorrectAnswer = true;
      if (getSharedPreferences("reprefs", 0).contains("0box_showCorrectAnswer")) {
        showCorrectAnswer = AppSettings.readBooleanPrefOrFalse(this, "0box_showCorrectAnswer");
      }
      mchoiceRandom = AppSettings.readBooleanPrefOrFalse(this, "0box_mchoicerandomsetting");
      String prefkey = "0box_keywordssetting";
      learningKeyword = AppSettings.readBooleanPrefOrFalse(this, prefkey);
    }
    // Im Prüfungsmodus gelten besondere Sortierregeln
    if (examMode) {
      // learningMode = 0 would be scheduled, not allowed for exam... use 1 instead
      if (learningMode != StudyMode.PARTIALLY_KNOWN_IN_LAST_SESSION
          && learningMode != StudyMode.NOT_KNOWN_IN_LAST_SESSION) {
        learningMode = StudyMode.ALL;
      }
      learningOrder = StudyOrder.RANDOM;
      learningFlipSides = 0;
    }
    // Keine Ergebnisse löschen beim Partially Known Lernen und beim Repeat Not Known Ones
    if (!(learningMode == StudyMode.PARTIALLY_KNOWN_IN_LAST_SESSION
        || learningMode == StudyMode.NOT_KNOWN_IN_LAST_SESSION)) {
      // Ergebnisse löschen
      CardDatabase.getInstance(this).clearAudition();
    }
    AppLog.log("learningMode is: " + learningMode);
    AppLog.log("learningOrder is: " + learningOrder);
    AppLog.log("learningKeyword is: " + learningKeyword);
    AppLog.log("learningFolder is: " + learningFolder);
    UserProfile profile = AppSettings.loadProfile(this);
    // Study-target mode is tried only at the start of a schedule session when the profile asks to
    // add cards for a target date. If it finds cards, the mode switches, and the query below runs
    // again in that mode.
    if (profile.addCardsForTargetDate && learningMode == StudyMode.SCHEDULE && learnedCount == 0) {
      String categoryFilterClause = cardBox == null ? "" : CardDatabase.buildCategoryFilter(cardBox, this);
      cursor = CardDatabase.getInstance(this).getCardsCursorForStudy(learningFolder,
          cardBox == null ? null : cardBox.cardBoxNbr, learningKeyword, StudyMode.STUDY_TARGET,
          categoryFilterClause, learningOrder, maxCards);
      if (cursor.getCount() > 0) {
        learningMode = StudyMode.STUDY_TARGET;
      }
    }

    // There is a setting keeping the total new cards per day for a profile. We use this as upper cap
    // for fetching new cards for learning if learning mode is the learn-plan.
    int maxNewCardsTotal = profile.newQuestionsPerDay;
    // -1 means there is no daily limit on new cards. Otherwise it holds what is left for today,
    // and 0 means none are left.
    int maxNewCardsAllowed = -1;
    if (maxNewCardsTotal > 0) {
      // Check how much new cards are remaining for today
      CardDatabase db = CardDatabase.getInstance(this);
      maxNewCardsAllowed = db.getRemainingNewQuestionsToday();
      AppLog.log("*** The number of new questions per day is limited to " + maxNewCardsTotal + ", so we have remaining " + maxNewCardsAllowed + " for today.");
    } else {
      AppLog.log("*** No limit for new questions per day.");
    }

    //refresh cursor
    if (learningMode == StudyMode.NOT_KNOWN_IN_LAST_SESSION) {
      CardDatabase.getInstance(this).resetJustStudied();
      CardDatabase.getInstance(this).markUnknownAuditionForRepeat();
      cursor = CardDatabase.getInstance(this).getUnknownAuditionCards();
    } else if (learningMode == StudyMode.PARTIALLY_KNOWN_IN_LAST_SESSION) {
      CardDatabase.getInstance(this).resetJustStudied();
      CardDatabase.getInstance(this).markPartiallyKnownAuditionForRepeat();
      cursor = CardDatabase.getInstance(this).getPartiallyKnownAuditionCards();
    } else if (cardBox == null) {
      AppLog.log("Cardbox IS NULL.");
      cursor = CardDatabase.getInstance(this).getCardsCursorForStudy(learningFolder,
          null, learningKeyword, learningMode, "", learningOrder, maxCards);
      // The learn-plan total counts all cards due today, which can be more than the cursor holds.
      // getItem shows this total as the card count.
      if (learningMode == StudyMode.SCHEDULE) {
        cardsLeftForLearnPlan = CardDatabase.getInstance(this).getCardCountToday(learningFolder);
      }
    } else {
      AppLog.log("Cardbox IS NOT NULL.");
      String categoryFilterClause = CardDatabase.buildCategoryFilter(cardBox, this);
      cursor = CardDatabase.getInstance(this).getCardsCursorForStudy(learningFolder,
          cardBox.cardBoxNbr, learningKeyword, learningMode, categoryFilterClause, learningOrder, maxCards);
      if (learningMode == StudyMode.SCHEDULE) {
        cardsLeftForLearnPlan = CardDatabase.getInstance(this).getCardCountTodayOnlyLearnplan(learningKeyword, learningFolder, cardBox.cardBoxNbr, categoryFilterClause);
      }
    }
    AppLog.log("cardsLeftForLearnplan is: " + cardsLeftForLearnPlan);
    cardsToLearn = cursor.getCount();
    AppLog.log("*** cardsToLearn init mit: " + cardsToLearn + " in learning mode: " + learningMode);
    // When the query is empty: a study-target session retries in schedule mode, any other
    // non-schedule mode tells the user there are no cards and stops, and schedule mode falls
    // through to new cards.
    if (cardsToLearn == 0 && cursor != null) {
      // Do we have other cards?
      AppLog.log("***** Cards to learn are 0 ???");
      if (learningMode == StudyMode.STUDY_TARGET) {
        learningMode = StudyMode.SCHEDULE;
        String categoryFilterClause = cardBox == null ? "" : CardDatabase.buildCategoryFilter(cardBox, this);
        cursor = cardBox == null ? CardDatabase.getInstance(this).getCardsCursorForStudy(learningFolder,
            null, learningKeyword, learningMode, categoryFilterClause, learningOrder, maxCards)
            : CardDatabase.getInstance(this).getCardsCursorForStudy(learningFolder,
            cardBox.cardBoxNbr, learningKeyword, learningMode, categoryFilterClause, learningOrder, maxCards);
        if (cursor != null) {
          if (cursor.getCount() <= 0) {
            // A blank view replaces the pager behind the dialog. The dialog's button closes the
            // cursor and sets canFinish, so finish() really closes the screen instead of showing
            // statistics.
            setContentView(new View(getAppContext()));
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                cursor.close();
                canFinish = true;
                finish();
              }
            };
            DialogUtils.showMessage(this, R.string.no_cards_today, dialogClickListener);
            // Returning here leaves viewPager unset for this session, which is why onResume checks
            // it for null.
            return;
          } else {
            cardsToLearn = cursor.getCount();
          }
        }
      } else if (learningMode != StudyMode.SCHEDULE) {
        setContentView(new View(getAppContext()));
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            cursor.close();
            canFinish = true;
            finish();
          }
        };
        DialogUtils.showMessage(this, R.string.no_cards_today, dialogClickListener);
        return;
      } else {
        // Check for new cards now...
        learningMode = StudyMode.NOT_YET_LEARNED;
        // limit the numbers of cards to get from database to the minimal number of max cards
        if (maxNewCardsAllowed > -1 && maxCards > 0) {
          maxCards = Math.min(maxNewCardsAllowed, maxCards);
        } else if (maxNewCardsAllowed > -1) {
          maxCards = maxNewCardsAllowed;
        }
        String categoryFilterClause = cardBox == null ? "" : CardDatabase.buildCategoryFilter(cardBox, this);
        cursor = cardBox == null ? CardDatabase.getInstance(this).getCardsCursorForStudy(learningFolder,
            null, learningKeyword, learningMode, categoryFilterClause, learningOrder, maxCards)
            : CardDatabase.getInstance(this).getCardsCursorForStudy(learningFolder,
            cardBox.cardBoxNbr, learningKeyword, learningMode, categoryFilterClause, learningOrder, maxCards);
        if (cursor != null) {
          // No new card may be studied today: a limit of 0 would fetch them all.
          if (cursor.getCount() <= 0 || maxNewCardsAllowed == 0) {
            setContentView(new View(getAppContext()));
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                cursor.close();
                canFinish = true;
                finish();
              }
            };
            DialogUtils.showMessage(this, R.string.no_cards_today, dialogClickListener);
            return;
          }
          // Marking new cards here makes the first page that getItem builds carry the notice about
          // cards not learned yet.
          cardsToLearn = cursor.getCount();
          hasNewCards = true;
          AppLog.log("*** We have some new cards for the schedule mode: cardsToLearn=" + cardsToLearn);
        }
      }
    }

    pagerAdapter = new CardPagerAdapter(getSupportFragmentManager());

    AppLog.log(CardLearnPagerActivity.class.toString(), "*** Initializing pager.");
    viewPager = (ViewPager) findViewById(R.id.viewpager);
    viewPager.setAdapter(pagerAdapter);
    // Keeping one page off screen means getItem also runs for the neighbouring page and moves the
    // shared cursor to that page. For this reason, the page listener and the edit button move the
    // cursor back to the visible position.
    viewPager.setOffscreenPageLimit(1);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageScrollStateChanged(final int arg0) {
      }

      @Override
      public void onPageScrolled(final int position,
                                 final float positionOffset, final int positionOffsetPixels) {
        // This method will be invoked when the current page is scrolled,
        // either as part of a programmatically initiated smooth scroll or
        // a user initiated touch scroll.
      }

      @Override
      public void onPageSelected(final int position) {
        // On each page change, speech from the previous card stops. If auto-read of the question
        // is on, the card is loaded fresh from the database by its number at this cursor row.
        AppLog.log("*** I selected the page: %s", position);
        currentPosition = position;
        if (speech != null) {
          if (speech.isSpeaking()) {
            speech.stop();
          }

        }
        if (AppSettings.readBooleanPref(CardLearnPagerActivity.this, "autoReadQuestion", false)) {
          cursor.moveToPosition(position);
          String cardNbr = cursor.getString(cursor.getColumnIndex("cardNbr"));
          Card card = CardDatabase.getInstance(CardLearnPagerActivity.this).getCard(cardNbr);
          CardBox cardBox = CardDatabase.getInstance(CardLearnPagerActivity.this).getCardBox(card.cardBoxNbr);
          // With flipped sides the answer is read first, in the answer language. Otherwise the
          // question is read, but only when its box has a question language. Nothing is spoken
          // when the needed language is empty.
          if (learningFlipSides == 1 && !cardBox.answerLanguage.equals("")) {
            speak(TextHelper.stripEmphasis(card.answer), cardBox.answerLanguage, true);
          } else {
            if (!cardBox.questionLanguage.equals("")) {
              speak(TextHelper.stripEmphasis(card.question), cardBox.questionLanguage, true);
            }
          }
          // Multiple-choice options are fetched in the session's random setting and queued after
          // the question with QUEUE_ADD, so they follow it instead of cutting it off.
          if (card.multipleChoice) {
            card.multipleChoiceAnswers = CardDatabase.getInstance(CardLearnPagerActivity.this).getMultipleChoiceAnswers(cardNbr, mchoiceRandom);
            speakInLanguage(TextHelper.answersToText(card), cardBox.answerLanguage, true, TextToSpeech.QUEUE_ADD);
          }
        }
      }
    });

    // The countdown starts only after the final cursor is known, because it sums over that cursor.
    // A repeat session in exam mode starts a fresh countdown.
    if (examMode) {
      currentPosition = 0;
      startCountDownTimer();
    }
    viewPager.setCurrentItem(0);
    if (cursor != null) {
      cursor.moveToFirst();
    }
  }


  /**
   * Schedules the move to the next page 100 ms later, then checks right away whether the session
   * is complete. The check uses the page that is current before the delayed move.
   */
  public void showNextCard() {
    AppLog.log("*** Next please!");
    if (viewPager.getCurrentItem() < pagerAdapter.getCount()) {
      canFinish = false;
      AppLog.log("*** Setting pager to: %s", viewPager.getCurrentItem() + 1);
      viewPager.postDelayed(new Runnable() {
        @Override
        public void run() {
          AppLog.log("*** Pager has number of items: %s", pagerAdapter.getCount());
          AppLog.log("*** Current item of pager is: %s", viewPager.getCurrentItem());
          viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }
      }, 100);
    }
    learnedCount = CardDatabase.getInstance(this).countJustStudiedCards();
    AppLog.log("*** learnedCount: " + learnedCount);
    AppLog.log("*** cardsToLearn: " + cardsToLearn);
    // Statistics show when the database's just-studied count reaches cardsToLearn or when the
    // visible page is the last one. Example: with 10 pages, answering on index 9 gives 9 + 1 ==
    // 10.
    if (learnedCount >= cardsToLearn || viewPager.getCurrentItem() + 1 == pagerAdapter.getCount()) {
      AppLog.log("*** Showing statistics because learnedCount >= cardsToLearn");
      showStatistics();
    }
  }

  /**
   * Ends the running session on screen: it stops speech, the progress indicator and the timer, and
   * sets canFinish so the next finish() closes. It then swaps in the statistics layout and fills
   * it from the audition counts in the database.
   */
  public void showStatistics() {
    if (speech != null) {
      if (speech.isSpeaking()) {
        speech.stop();
      }
    }
    hideProgress();
    if (timer != null) {
      timer.cancel();
      timer = null;
      setTimerText("");
    }
    canFinish = true;
    setContentView(R.layout.fragment_after_learn_stats);

    // Audition results are coded as 1 for known, 2 for partially known and 0 for not known.
    knownCount = CardDatabase.getInstance(this).getAuditionCountByResult(1);
    partiallyKnownCount = CardDatabase.getInstance(this).getAuditionCountByResult(2);
    notKnownCount = CardDatabase.getInstance(this).getAuditionCountByResult(0);
    learnedCount = knownCount + partiallyKnownCount + notKnownCount;

    final SharedPreferences preferences =
        getSharedPreferences("reprefs", 0);
    boolean ratedTheApp = preferences.getBoolean("ratedTheApp", false);

    if (examMode) {
      findViewById(R.id.afterLearnStatsPassed).setVisibility(View.VISIBLE);
      findViewById(R.id.afterLearnStatsPoints).setVisibility(View.VISIBLE);
      // for exams, we expect two-third to pass...
      final double examValue = 0.6666666666666666;
      // The default pass mark is two thirds of all answered cards, rounded. Example: 9 cards need
      // 6 points; 10 cards need round(6.67) = 7.
      long pointsToPass = Math.round((notKnownCount + partiallyKnownCount + knownCount) * examValue);
      AppLog.log(CardLearnPagerActivity.class.toString(), "*** points to pass: (" + examValue
          + " * (" + notKnownCount + " + " + partiallyKnownCount + " + " + knownCount + "))");
      AppLog.log(CardLearnPagerActivity.class.toString(), "*** points to pass: " + pointsToPass);
      int score = knownCount;
      if (cardBox != null) {
        // When a box was studied, its folder replaces the folder from the intent for the exam
        // rules below.
        learningFolder = cardBox.folderKey + "";
      }
      if (learningFolder != null && !learningFolder.equals("0") && !learningFolder.equals("")) {
        Folder folder = CardDatabase.getInstance(this).getFolder(Integer.parseInt(learningFolder));
        if (folder != null && folder.negativeScores) {
          AppLog.log("*** This folder has negative scores.");
          AppLog.log("*** Calculation of score: " + knownCount + " * 2 - " + notKnownCount + " - " + partiallyKnownCount);
          // We calculate: The learned cards count up, the rest counts down.
          score = knownCount * 2 - notKnownCount - partiallyKnownCount;
        } else {
          AppLog.log("*** This folder does not have negative scores.");
          score = knownCount;
        }
        // Override points to pass if we have a special folder value
        if (folder != null && folder.numOfCardsInExam > 0) {
          // The folder's ratio of points to pass over cards in the exam is scaled to the number of
          // cards answered. Example: 30 of 40 with 20 answered gives round(0.75 * 20) = 15.
          pointsToPass = Math.round((double) (Integer.valueOf(folder.pointsToPass).floatValue()
              / Integer.valueOf(folder.numOfCardsInExam).floatValue())
              * (notKnownCount + partiallyKnownCount + knownCount));
          AppLog.log("*** points to pass: Folder value: %s", folder.pointsToPass);
        }
        // No proper value, so take the default value
        if (pointsToPass == 0) {
          pointsToPass = Math.round((notKnownCount + partiallyKnownCount + knownCount) * examValue);
        }
      }
      AppLog.log("*** score: %s", score);
      AppLog.log("*** points to pass: %s", pointsToPass);
      boolean didPass = score >= pointsToPass;
      AppLog.log("*** passed: %s", didPass);
      ViewUtils.setText(findViewById(R.id.afterLearnStatsPoints),
          score + " " + getString(R.string.pointsEarned));
      if (didPass) {
        ViewUtils.setText(findViewById(R.id.afterLearnStatsPassed),
            getString(R.string.examPassed));
      } else {
        ViewUtils.setText(findViewById(R.id.afterLearnStatsPassed),
            getString(R.string.examNotPassed));
      }
    } else {
      if (findViewById(R.id.afterLearnStatsPassed) != null
          && findViewById(R.id.afterLearnStatsPoints) != null) {
        findViewById(R.id.afterLearnStatsPassed).setVisibility(View.GONE);
        findViewById(R.id.afterLearnStatsPoints).setVisibility(View.GONE);
      }
    }

    // The rating prompt needs more than 10 known cards and at most 0.3 not-known plus partially
    // known per known card. Example: 20 known with 6 others passes, while 7 others (0.35) does
    // not. It also needs no earlier rating or prompt, and an app last modified more than 21 days
    // ago. All times are in seconds.
    Long lastAsked = AppSettings.readLongPref(this, "lastAskedForRating", 0L);
    long currentDate = System.currentTimeMillis() / 1000;
    if (knownCount > 10
        && Integer.valueOf(notKnownCount + partiallyKnownCount).floatValue()
        / knownCount <= .3
        && ratedTheApp == false
        && lastAsked == 0
        && (currentDate - lastAsked > 60 * 60 * 24 * 14)
        && currentDate - AppSettings.getAppLastModified(getAppContext()) > 60 * 60 * 24 * 21) {
      // The time of the prompt is saved before the dialog opens, so the lastAsked == 0 condition
      // blocks any further prompts even if the user picks "later".
      AppSettings.saveLongPref(this, "lastAskedForRating",
          System.currentTimeMillis() / 1000);
      DialogUtils.showConfirmDialog(this,
          getString(R.string.afterLearnStatsRatingLinkTitle),
          getString(R.string.afterLearnStatsRatingLink),
          getString(R.string.gladly), getString(R.string.later), new ConfirmCallback() {

            @Override
            public void onConfirm(boolean success) {
              if (success) {
                AppLog.log("*** User wants to review.");
                preferences.edit().putBoolean("ratedTheApp", true)
                    .commit();
                AppLog.log("*** That did not work.");
                String appPackageName = getPackageName(); // package name of the app
                try {
                  // Opens the store app through a market URI. When no activity handles that URI,
                  // the catch opens the store's web page instead.
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                      + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                  startActivity(new Intent(
                      Intent.ACTION_VIEW,
                      Uri.parse("https://play.google.com/store/apps/details?id="
                          + appPackageName)));
                }
              }
            }
          });
    }

    findViewById(R.id.after_learn_stats_share).setVisibility(View.VISIBLE);
    ViewUtils.setIcon(findViewById(R.id.after_learn_stats_share_ico),
        getString(R.string.icon_share));
    findViewById(R.id.after_learn_stats_share).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        AppLog.log("Klick...");
        UserProfile p = AppSettings.loadProfile(CardLearnPagerActivity.this);
        // The share event is logged only when the profile allows analytics. analytics is only
        // assigned in onCreate when analytics is enabled, and the catch keeps any failure here
        // from stopping the share.
        if (p != null && p.enableGoogleAnalytics) {
          try {
            Bundle bundle = new Bundle();
            bundle.putBoolean(FirebaseAnalytics.Param.SUCCESS, true);
            bundle.putString("content", "studyResult");
            analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
          } catch (Exception e) {
            AppLog.logError("Fabric was not yet initialized!");
          }
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The share text names the box when a single box was studied. Otherwise a text without a
        // box name is used. Both texts include the learned and known counts and the app name.
        String text = cardBox != null ?
            String.format(getResources().getText(R.string.afterLearnStatsSharetextCardset).toString(),
                learnedCount, TextHelper.fromHtml(cardBox.cardBoxName),
                knownCount, TextHelper.appName(getAppContext())) :
            String.format(getResources().getText(R.string.afterLearnStatsSharetext).toString(),
                learnedCount, knownCount, TextHelper.appName(getAppContext()));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getResources().getText(R.string.send_to)));
      }
    });

    ViewUtils.setText(findViewById(R.id.knownCount),
        "<b>" + knownCount + "</b> " + getString(R.string.cards_known));

    if (AppSettings.isPartiallyButtonHidden(this)) {
      findViewById(R.id.partiallyKnownCount).setVisibility(View.GONE);
    } else {
      findViewById(R.id.partiallyKnownCount).setVisibility(View.VISIBLE);
      ViewUtils.setText(findViewById(R.id.partiallyKnownCount), "<b>" + partiallyKnownCount + "</b> " + getString(R.string.cards_partially_known));
    }

    ViewUtils.setText(findViewById(R.id.notKnownCount),
        "<b>" + notKnownCount + "</b> " + getString(R.string.cards_not_known));
    ViewUtils.setText(findViewById(R.id.totalLearned),
        "<b>" + learnedCount + "</b> " + getString(R.string.cards_learned));
    PieGraph pieGraph = findViewById(R.id.graph);
    pieGraph.removeSlices();
    ArrayList<PieSlice> slices = new ArrayList<PieSlice>();

    // The ring thickness is 34 density-independent pixels, converted to device pixels.
    pieGraph.setThickness((int) (34 * getResources().getDisplayMetrics().density));

    PieSlice sliceA = new PieSlice();
    sliceA.setColor(ContextCompat.getColor(this, R.color.green_light));
    sliceA.setValue(knownCount);
    // only add the slice when it has any value
    if (sliceA.getValue() > 0.0f) {
      slices.add(sliceA);
    }

    PieSlice sliceB = new PieSlice();
    sliceB.setColor(ContextCompat.getColor(this, R.color.orange));
    sliceB.setValue(partiallyKnownCount);
    // only add the slice when it has any value
    if (sliceB.getValue() > 0.0f) {
      slices.add(sliceB);
    }

    PieSlice sliceC = new PieSlice();
    sliceC.setColor(ContextCompat.getColor(this, R.color.red_light));
    sliceC.setValue(notKnownCount);
    // only add the slice when it has any value
    if (sliceC.getValue() > 0.0f) {
      slices.add(sliceC);
    }

    pieGraph.setSlices(slices);

    double progress;
    // Progress is known cards as a percentage of all answered cards. The "#" pattern prints it
    // without decimals, so 7 of 10 shows "70%" and 2 of 3 shows "67%". The refresh flag is set
    // only when something was answered.
    if (learnedCount == 0) {
      progress = 0.0;
    } else {
      AppSettings.setNeedsRefresh(this, true);
      progress = (double) knownCount / learnedCount * 100.0;
    }

    String progressStr = "0";
    NumberFormat percentFormat = new DecimalFormat("#");
    if (progress > 0) {
      progressStr = percentFormat.format(progress);
    }
    ViewUtils.setText(findViewById(R.id.txtTotalProgressCount), progressStr + "%");

    ViewUtils.show(findViewById(R.id.txtTotalProgress));

    // Each repeat button appears only when there is at least one card of its kind to repeat.
    if (notKnownCount > 0) {
      findViewById(R.id.button_repeat_not_known_ones).setVisibility(View.VISIBLE);
      ViewUtils.setIcon(findViewById(R.id.lernplan_ico_repeat),
          getString(R.string.icon_retweet));
    } else {
      findViewById(R.id.button_repeat_not_known_ones).setVisibility(View.GONE);
    }

    if (partiallyKnownCount > 0) {
      findViewById(R.id.button_repeat_partially_known_ones).setVisibility(View.VISIBLE);
      ViewUtils.setIcon(findViewById(R.id.after_learn_repeat_partially_ico),
          getString(R.string.icon_pie_chart));
    } else {
      findViewById(R.id.button_repeat_partially_known_ones).setVisibility(View.GONE);
    }

    findViewById(R.id.button_repeat_not_known_ones).setOnClickListener(
        new View.OnClickListener() {

          // Both repeat handlers set the mode, zero the counters and put the pager layout back
          // before reloading. The order matters because loadLearningSession looks up
          // R.id.viewpager in the current layout and reads learningMode.
          @Override
          public void onClick(final View view) {
            // Always take all not known ones for repeating.
            learningMode = StudyMode.NOT_KNOWN_IN_LAST_SESSION;
            knownCount = 0;
            partiallyKnownCount = 0;
            notKnownCount = 0;
            learnedCount = 0;
            setContentView(R.layout.card_pager);
            loadLearningSession();
          }
        });
    findViewById(R.id.button_repeat_partially_known_ones).setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(final View view) {
            learningMode = StudyMode.PARTIALLY_KNOWN_IN_LAST_SESSION;
            knownCount = 0;
            partiallyKnownCount = 0;
            notKnownCount = 0;
            learnedCount = 0;
            setContentView(R.layout.card_pager);
            loadLearningSession();
          }
        });
  }

  /**
   * Interrupting form that clears the speech queue before speaking.
   */
  public void speak(String text, String locale, Boolean interrupt) {
    speakInLanguage(text, locale, interrupt, TextToSpeech.QUEUE_FLUSH);
  }

  /**
   * Output the text as speech in the given locale.
   *
   * @param queueMode TextToSpeech.QUEUE_FLUSH or TextToSpeech.QUEUE_ADD
   */
  public void speakInLanguage(String text, String locale, Boolean interrupt, int queueMode) {
    // Speaks only after a successful engine setup and only for a non-empty locale that the engine
    // reports as available (a result of 0 or more). Any other call is silently ignored.
    AppLog.log("*** Speak in " + locale + ": " + text);
    // Init method has run successfully
    if (ttsInitStatus == TextToSpeech.SUCCESS) {
      Locale loc = null;
      if (locale != null && !locale.equals("")) {
        loc = TextHelper.parseLocale(locale);
        // check if we have the given locale...
        if (speech.isLanguageAvailable(loc) >= 0) {
          int result = speech.setLanguage(loc);
          // Check if we maybe have to download some data...
          if (result == TextToSpeech.LANG_MISSING_DATA
              || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            AppLog.log("We have to download TTS data first...");
            Intent installIntent = new Intent();
            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            startActivityForResult(installIntent, 1);
          } else {
            AppLog.log("TTS should work fine");
            // If we are still speaking and do not queue, first shut up!
            if (speech.isSpeaking() && queueMode != TextToSpeech.QUEUE_ADD) {
              speech.stop();
              if (!interrupt) {
                return;
              }
            }
            speakText(text, queueMode);
          }
        }
      }
    }
  }


  /**
   * Builds one StudyCardFragment per cursor row. Only the visible page's fragment is resumed.
   */
  class CardPagerAdapter extends FragmentStatePagerAdapter {

    public CardPagerAdapter(FragmentManager fm) {
      super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public int getItemPosition(Object object) {
      return POSITION_NONE;
    }

    @Override
    public int getCount() {
      // The page count comes from the field set in loadLearningSession, so that field must be
      // final before the adapter is attached.
      return cardsToLearn;
    }

    @Override
    public Parcelable saveState() {
      Bundle bundle = (Bundle) super.saveState();
      // Clearing the saved fragment states makes restored pages start fresh from their arguments.
      bundle.putParcelableArray("states", null); // Never maintain any states
      return bundle;
    }


    @Override
    public Fragment getItem(int position) {
      AppLog.log("Moving cursor to position: " + position);
      // The cursor row for this page is selected before the card number is read from it. This
      // leaves the cursor on this row, which may be a neighbouring, off-screen page.
      cursor.moveToPosition(position);
      StudyCardFragment fragment = new StudyCardFragment(new ProgressListener() {
        @Override
        public void onCardAnswered(int index) {
          // After each answer, the counters are re-read from the database before advancing, so
          // they match what showNextCard and showStatistics check.
          learnedCount = CardDatabase.getInstance(CardLearnPagerActivity.this).countJustStudiedCards();
          knownCount = CardDatabase.getInstance(CardLearnPagerActivity.this).getAuditionCountByResult(1);
          partiallyKnownCount = CardDatabase.getInstance(CardLearnPagerActivity.this).getAuditionCountByResult(2);
          notKnownCount = CardDatabase.getInstance(CardLearnPagerActivity.this).getAuditionCountByResult(0);
          showNextCard();
        }
      });

      Bundle args = new Bundle();
      args.putInt("position", position);
      AppLog.log(CardLearnPagerActivity.class.toString(), "--- Getting page item of: " + cursor.getString(cursor.getColumnIndex("cardNbr")));
      args.putString("cardNbr",
          cursor.getString(cursor.getColumnIndex("cardNbr")));

      // In schedule mode, the first row with notYetPlayed == 1 marks the start of new cards. The
      // column index check covers queries that do not return that column.
      if (learningMode == StudyMode.SCHEDULE && cursor.getColumnIndex("notYetPlayed") != -1 && cursor.getInt(cursor.getColumnIndex("notYetPlayed")) == 1 && !hasNewCards) {
        hasNewCards = true;
      }

      // newCardsNotified is never reset, so the notice appears on one fragment per activity
      // instance, repeat sessions included.
      if (hasNewCards && !newCardsNotified) {
        // Show learnplan message only when we have the first non-yet-learned card
        fragment.showNonLearnedNotice = true;
        newCardsNotified = true;
      }

      // The count given to fragments is the learn-plan total in schedule mode before any new
      // cards, and the cursor size otherwise. A positive maxCards overrides both with
      // min(maxCards, cardsToLearn). Example: maxCards 20 with 8 cards gives 8.
      int cardCount = learningMode == StudyMode.SCHEDULE && !hasNewCards ? (int) cardsLeftForLearnPlan : cardsToLearn;
      args.putInt("cardCount", maxCards > 0 ? Math.min(maxCards, cardsToLearn) : cardCount);
      args.putSerializable("cardBox", cardBox);
      args.putInt("learningMode", learningMode);
      args.putInt("learningFlipSides", learningFlipSides);
      args.putBoolean("learningMchoiceRandom", mchoiceRandom);
      args.putBoolean("learningKeyword", learningKeyword);
      args.putBoolean("exam", examMode);
      args.putInt("sumOfSeconds", sumOfSeconds);
      args.putBoolean("showCorrectAnswer", showCorrectAnswer);

      fragment.setArguments(args);
      return fragment;
    }

  }

  /**
   * The timer is always cancelled. The first call during a session shows statistics, and a call
   * with canFinish set closes the cursor and really finishes.
   */
  @Override
  public void finish() {
    if (timer != null) {
      timer.cancel();
      timer = null;
      setTimerText("");
    }
    if (!canFinish) {
      AppLog.log("*** Showing statistics because of FINISH!");
      showStatistics();
    } else {
      if (cursor != null) {
        cursor.close();
      }
      super.finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 1 restarts the screen with its original intent. finish() here still follows the
    // canFinish rule before the new instance is started.
    if (requestCode == 1) {
      AppLog.log("*** We returned from editing the card. It would be nice if we could restart this activity completely - on this index.");
      Intent intent = getIntent();
      finish();
      startActivity(intent);
    }
  }

  /**
   * The intent extras are read before loadLearningSession because it uses examMode and maxCards.
   * The speech engine is created first so onInit can fire during the session. The pager layout is
   * set before loading because loading looks up R.id.viewpager.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if(AppSettings.isGoogleAnalyticsEnabled(this)) {
      // Obtain the FirebaseAnalytics instance.
      analytics = FirebaseAnalytics.getInstance(this);
    }

    examMode = getIntent().getBooleanExtra("exam", false);
    maxCards = getIntent().getIntExtra("maxNumberOfCards", 0);
    AppLog.log(CardLearnPagerActivity.class.toString(), "*** Max number of cards: " + maxCards);

    if (speech == null) {
      speech = new TextToSpeech(getAppContext(), this);
    }
    knownCount = 0;
    partiallyKnownCount = 0;
    notKnownCount = 0;
    learnedCount = 0;
    setContentView(R.layout.card_pager);
    loadLearningSession();


    // Preload the ActionIds
    editActionId = ActionBarUtils.createActionId(this);
    volumeActionId = ActionBarUtils.createActionId(this);

    addActionButton(R.string.icon_volume_up, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Here, put a dialog for selecting speech options
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(CardLearnPagerActivity.this, R.style.Theme_Belvifen_Light_MyAlertDialog));
        final List<Integer> selected = new ArrayList<Integer>();

        // Read from preferences which ones we have checked at the moment
        final boolean readQuestionChecked = AppSettings.readBooleanPref(CardLearnPagerActivity.this, "autoReadQuestion", false);
        final boolean readAnswerChecked = AppSettings.readBooleanPref(CardLearnPagerActivity.this, "autoReadAnswer", false);
        if (readQuestionChecked) {
          selected.add(0);
        }
        if (readAnswerChecked) {
          selected.add(1);
        }
        AppLog.log("*** Preselected for autoReadQuestion: " + readQuestionChecked);
        AppLog.log("*** Preselected for autoReadAnswer: " + readAnswerChecked);

        builder.setMultiChoiceItems(R.array.autoReadSides, new boolean[]{
                readQuestionChecked,
                readAnswerChecked
            },
            new DialogInterface.OnMultiChoiceClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which,
                                  boolean isChecked) {
                // Items are added when checked and removed when unchecked. Any duplicates do not
                // matter, because saving only tests whether each index is present.
                if (isChecked) {
                  // If the user checked the item, add it to the selected items
                  selected.add(which);
                } else if (selected.contains(which)) {
                  // Else, if the item is already in the array, remove it
                  selected.remove(Integer.valueOf(which));
                }
              }
            });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            // On saving, take care to really save what we have in our bool checks
            boolean readQuestion = false;
            boolean readAnswer = false;
            for (Integer s : selected) {
              if (s.intValue() == 0) {
                readQuestion = true;
              }
              if (s.intValue() == 1) {
                readAnswer = true;
              }
            }
            AppLog.log("*** Saving for autoReadQuestion: " + readQuestion);
            AppLog.log("*** Saving for autoReadAnswer: " + readAnswer);
            AppSettings.saveBooleanPref(CardLearnPagerActivity.this, "autoReadQuestion", readQuestion);
            AppSettings.saveBooleanPref(CardLearnPagerActivity.this, "autoReadAnswer", readAnswer);
          }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            // User cancelled the dialog
          }
        });
        builder.setTitle(getString(R.string.autoReadConfigurationText));
        builder.create().show();

      }
    }, volumeActionId);


    addActionButton(R.string.icon_edit, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The box of the card on the visible page decides whether editing is allowed.
        cursor.moveToPosition(viewPager.getCurrentItem());
        Card card = CardDatabase.getInstance(CardLearnPagerActivity.this).cursorToCard(cursor, true);
        CardBox box = CardDatabase.getInstance(CardLearnPagerActivity.this).getCardBox(card.cardBoxNbr);
        // Editing is allowed only when the card's own box allows it. When it does, the box, the
        // card and the "editing" mode are passed to the edit screen.
        if (box.editAllowed) {
          Intent newIntent = new Intent(CardLearnPagerActivity.this, ActivityEditCard.class);
          newIntent.putExtra("cardBox", box);
          newIntent.putExtra("card", card);
          newIntent.putExtra("mode", "editing");
          startActivity(newIntent);
        } else {
          TextHelper.showToast(getString(R.string.card_edit_not_allowed), CardLearnPagerActivity.this);
        }
      }
    }, editActionId);


    AppLog.log("ON CREATE LEARN PAGER ACTIVITY");
  }

  @Override
  public void onDestroy() {
    // The speech engine is stopped and shut down here, in the only place that releases it.
    if (speech != null) {
      speech.stop();
      speech.shutdown();
    }
    super.onDestroy();
  }

  @Override
  public void onInit(int status) {
    AppLog.log("*** onInit.");
    // The status is stored for speakInLanguage. On success, the question text is spoken at once
    // (with emphasis removed) and the answer is queued after it, provided auto-read of the
    // question is on.
    ttsInitStatus = status;
    if (status != TextToSpeech.SUCCESS) {
      AppLog.log("Initialization of TTS failed");
    } else {
      AppLog.log("Initialization of TTS was successful.");

      if (autoReadEnabled && AppSettings.readBooleanPref(this, "autoReadQuestion", false)) {
        // Queue the first part
        speak(TextHelper.stripEmphasis(this.questionText), this.questionLanguage, true);
        // Enqueue the second part in ADD mode
        if (!this.answerText.equals("") && !this.answerLanguage.equals("")) {
          speakInLanguage(this.answerText, this.answerLanguage, true, TextToSpeech.QUEUE_ADD);
        }
      }
    }
  }

  @Override
  public void onPause() {
    // Speech stops when the screen leaves the foreground.
    if (speech != null) {
      if (speech.isSpeaking()) {
        speech.stop();
      }
    }
    super.onPause();
  }

  @Override
  protected void onPostResume() {
    AppLog.log("ON RESUME LEARN PAGER ACTIVITY");
    // Each resume sets canFinish back to false, so after returning to this screen the next
    // finish() shows statistics again. The reveal button text is reset when that view is present.
    canFinish = false;
    if (findViewById(R.id.btnShowOtherSide) != null) {
      ViewUtils.setText(findViewById(R.id.btnShowOtherSide), getString(R.string.show_answer));
    }
    super.onPostResume();
  }

  /**
   * Click handler that a layout can refer to by name. It only logs.
   */
  public void onRadioButtonClicked(View view) {
    AppLog.log(StudyCardFragment.class.toString(), "Clicked a radio button! YAY XML!!!");
  }

  @Override
  public void onResume() {
    super.onResume();
    // viewPager is null when loadLearningSession returned early. Otherwise all pages are rebuilt,
    // which shows changes made on the edit screen.
    if (viewPager != null) {
      viewPager.getAdapter().notifyDataSetChanged();
    }
  }

}
