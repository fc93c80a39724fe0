/*
 * Shows one flashcard as a page of a learning pager and records how well the user knew it.
 * onCreateView reads the card number from the arguments and loads the card and its box from
 * CardDatabase. onResume then resets to the front side and calls setupCard and refreshCardHeader
 * to render text in WebViews, build multiple-choice rows and wire the buttons. flipCard toggles
 * frontSide and rebuilds through setupCard. Every answer path reports a result code through
 * AuthHelper and CardDatabase and then to the optional ProgressListener. Speech, next-card and
 * statistics calls go through the hosting activity, which must be a CardLearnPagerActivity.
 */
package app.cardui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.db.CardDatabase;
import app.callback.ConfirmCallback;
import app.log.AppLog;
import app.prefs.AppSettings;
import app.ui.AuthHelper;
import app.ui.DialogUtils;
import app.ui.TextHelper;
import app.ui.ViewUtils;

import com.alpmann.cards.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvifen.cards.activity.CardLearnPagerActivity;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.MultipleChoice;
import com.belvifen.cards.model.StudyMode;

import java.util.ArrayList;

/**
 * Behaviour is driven by the argument Bundle, whose keys are "cardNbr", "learningMode",
 * "learningFlipSides", "exam", "showCorrectAnswer", "learningMchoiceRandom", "cardCount" and
 * "position". Most methods dereference card, cardBox and rootView, so they assume loadCard has
 * found a card.
 */
public class StudyCardFragment extends Fragment {

    /**
     * May be null when the no-argument constructor was used. Every answer path checks it before
     * calling onCardAnswered, so results are still stored without it.
     */
    private ProgressListener listener;

    /**
     * Keeps the listener that receives the result code (0, 1 or 2) after each answered card.
     */
    public StudyCardFragment(ProgressListener listener) {
        this.listener = listener;
    }



    /**
     * With this constructor the listener stays null, so answers are stored but not reported back.
     */
    public StudyCardFragment() {
        // Der leere öffentliche Konstruktor ist nötig (Android-Vorgabe)
    }
    /**
     * True while the front is shown. Front means the question, unless learningFlipSides is 1, in
     * which case it means the answer. onResume sets it to true and flipCard toggles it.
     */
    private boolean frontSide;
    /**
     * Set from the "cardNbr" argument in onCreateView. setupCard uses it to load the card again if
     * card is still null.
     */
    private String cardNumber;
    /**
     * Copied from the card box in loadCard. When it is null or empty, the answer-side and
     * multiple-choice speech buttons are hidden.
     */
    private String answerLanguage;
    /**
     * Copied from the card box in loadCard. setupTextToSpeech uses it when the question side is
     * shown.
     */
    private String questionLanguage;
    // Zeilen der Multiple-Choice-Antworten
    private View[] answerViews;
    /**
     * While false, a skip in exam mode counts as not known, and the skip button gets the exam
     * label.
     */
    private boolean examSkipped = false;
    /**
     * Public so the host can set it. loadCard shows the "from now non-learned" toast once and then
     * clears the flag.
     */
    public boolean showNonLearnedNotice = false;

    /**
     * Cleared by flipCard after a correct automatic comparison. The back side then keeps its green
     * "correct, next card" label instead of getting the show-question text.
     */
    private boolean showQuestionLabel = true;



    /**
     * Public. If it is set before onCreateView, loadCard does not read the card from the database
     * again. It stays null when the card number no longer exists.
     */
    public Card card;
    /**
     * The card's box, loaded in loadCard. Its forceSingleChoice flag chooses radio buttons over
     * checkboxes, and compareAutomatically turns on the answer comparison.
     */
    private CardBox cardBox;
    /**
     * The inflated activity_studycards layout. Every view lookup in this class goes through it.
     */
    private RelativeLayout rootView;
    /**
     * Assigned inside setupCard each time a side is rendered, so onPause and onResume can pause
     * and resume the WebView that is currently shown.
     */
    private WebView cardWebView;
    /**
     * One WebView per multiple-choice answer, rebuilt on each front-side setup. They are paused
     * and resumed together with the fragment.
     */
    private ArrayList<WebView> answerWebViews;

    /**
     * Result code 1 means known throughout this class (0 means not known, 2 partially known). The
     * code goes to AuthHelper, to the audition log and to answerCard together with the current
     * learning mode. The listener is notified last.
     */
    private void markKnown() {
        AuthHelper.recordAnswer(getActivity(), card, 1);

        CardDatabase.getInstance(getActivity()).saveAuditionResult(card.cardNbr, 1);
        CardDatabase.getInstance(getActivity()).answerCard(1,
                getArguments().getInt("learningMode"), card);
        if (listener != null) {
            listener.onCardAnswered(1);
        }
    }

    /**
     * Asks only once: the partially button must exist and be visible, and the user must not have
     * made this choice yet. The answer is stored in the profile settings.
     */
    private void offerHidePartiallyButton() {
        if (rootView.findViewById(R.id.btnPartially) != null &&
                rootView.findViewById(R.id.btnPartially).getVisibility() == View.VISIBLE &&
                !  AppSettings.isPartiallyButtonConfigured(getActivity())) {

            DialogUtils.showConfirmDialog(getActivity(), getString(R.string.usePartiallyButtonQuestionTitle),
                    getString(R.string.usePartiallyButtonQuestionText), getString(R.string.yes),
                    getString(R.string.no), new ConfirmCallback() {
                        @Override
                        public void onConfirm(boolean result) {
                            // Im Bestätigungsfall ist der Button nicht hidden -- also in der Really-Do-
                            // Variablen auf false konvertieren
                            AppSettings.setProfileBoolean(getActivity(), "hidePartiallyButton", !result);
                            // Storing that the choice was made keeps isPartiallyButtonConfigured
                            // true from now on, so later cards do not show the dialog again.
                            AppSettings.setProfileBoolean(getActivity(), "hidePartiallyButtonConfigured", true);
                            if (!result) {
                                // false wurde geklickt
                                rootView.findViewById(R.id.btnPartially).setVisibility(View.GONE);
                            }
                        }
                    });
        }
    }

    /**
     * Hides the category view when the card has no categories, or only the category with id "0".
     * Otherwise it joins the names and loads them into the WebView as grey italic HTML. For
     * example, names "A" and "B" become "<span style=\"color: #8e8e8e;\"><i>A, B</i></span>". For
     * an empty list the view stays hidden, although the empty span markup is still loaded.
     */
    private void showCategories() {
        WebView categoryView = rootView.findViewById(R.id.card_category);
        if (card.categories.size() == 0) {
            categoryView.setVisibility(View.GONE);
        } else {
            categoryView.setVisibility(View.VISIBLE);
        }

        if (card.categories.size() == 1 &&
                card.categories.get(0).categoryId.equals("0")) {
            categoryView.setVisibility(View.GONE);
        } else {
            StringBuffer categoriesToShow = new StringBuffer();
            int catNr = 0;
            for (Category cat : card.categories) {
                if (catNr > 0) {
                    // The separator depends on the application package: one package prefix puts
                    // each category on its own line with <br>, and every other package joins them
                    // with ", ".
                    if (getContext().getPackageName().startsWith("com.schluetersche.tfa.cards")) {
                        categoriesToShow.append("<br>");
                    } else {
                        categoriesToShow.append(", ");
                    }
                }
                // The name goes through TextHelper.fromHtml twice, with the string from the first
                // pass fed into the second, before it is wrapped in the styled span.
                categoriesToShow.append(TextHelper.fromHtml(TextHelper.fromHtml(
                        cat.categoryName).toString()).toString());
                // catNr only serves to put a separator before every name but the first.
                catNr++;
            }
            // Die Kategorien werden farblich abgesetzt und kursiv dargestellt:
            categoriesToShow.insert(0, "<span style=\"color: #8e8e8e;\"><i>")
                    .append("</i></span>");
            // TextHelper.loadHtml renders the finished markup into the category WebView.
            TextHelper.loadHtml(categoriesToShow.toString(), categoryView, getActivity());
        }
    }

    /**
     * Looks the card up only when card is null, so a card set from outside is kept. It loads the
     * box and, for multiple choice, the answers. It then enforces the daily limit on new cards,
     * reads the box languages, and sets up the favourite icon, the learning switch and the
     * buttons.
     */
    private void loadCard(String cardNbr) {
        // The tag is "card_" plus the number, for example "card_42". It is set even when the card
        // is missing, so the page can still be found by tag.
        rootView.setTag("card_" + cardNbr);
        if (card == null) {
            card = CardDatabase.getInstance(getActivity()).getCard(cardNbr);
        }
        // No card view is built; onResume moves on to the next card once this page is shown.
        if (card == null) {
            // Karte existiert nicht mehr in dieser Lernbox => nächste Karte
            return;
        } else {
            // setupCard, hasWrongAnswer and the touch handler all read cardBox without a null
            // check, so it is loaded before any of them can run.
            cardBox = CardDatabase.getInstance(getActivity()).getCardBox(card.cardBoxNbr);
            if (card.multipleChoice) {
                AppLog.log("IS MULTIPLE CHOICE");
                // The answers are fetched only once per card object. The "learningMchoiceRandom"
                // argument, false by default, is passed to getMultipleChoiceAnswers.
                if (card.multipleChoiceAnswers == null) {

                    card.multipleChoiceAnswers = CardDatabase.getInstance(getActivity())
                            .getMultipleChoiceAnswers(cardNbr, getArguments().getBoolean("learningMchoiceRandom", false));
                }

            } else {
                AppLog.log("IS NOT MULTIPLE CHOICE");
            }




            // The daily limit on new cards applies only in the schedule mode with a positive
            // newQuestionsPerDay. A card is new when its known, half-known and not-known counts
            // add up to 0. Setup continues after statistics are requested.
            if (getArguments().getInt("learningMode") == StudyMode.SCHEDULE &&
                    AppSettings.loadProfile(getActivity()).newQuestionsPerDay > 0) {
                // getRemainingNewQuestionsToday gives how many new cards may still be studied
                // today. A value of 0 means the limit has been reached.
                int remaining = CardDatabase.getInstance(getActivity())
                        .getRemainingNewQuestionsToday();
                // Worked example: a card with counts 0/0/0 and remaining 0 triggers the toast and
                // the statistics screen. A card with timesKnown 2 passes even at remaining 0,
                // because it is not new.
                if (card.timesKnown + card.timesHalfKnown + card.timesNotKnown == 0 &&
                        remaining == 0) {
                    TextHelper.showToast(getString(R.string.limit_new_cards_reached), getActivity());
                    // The cast throws ClassCastException if the fragment is hosted by any other
                    // activity.
                    CardLearnPagerActivity act = ((CardLearnPagerActivity) getActivity());
                    AppLog.log("*** Showing statistics because limit_new_cards_reached");


                    act.showStatistics();

                }
            }

            // If the box lookup returns null, both language fields keep their previous values,
            // which are null on the first load. The speech buttons then stay hidden.
            CardBox box = CardDatabase.getInstance(getActivity()).getCardBox(card.cardBoxNbr);

            if (box != null) {

                questionLanguage = box.questionLanguage;
                answerLanguage = box.answerLanguage;

            }
            // The icon, switch and buttons are set up here as well as in setupCard and onResume.
            // Each call replaces the click listeners, so calling them again is harmless.
            updateFavoriteIcon();
            updateSelectedForLearning();

            setupButtons();
            // The notice is shown once per flag setting: the flag is cleared right after the
            // toast.
            if (showNonLearnedNotice) {
                TextHelper.showToast(getString(R.string.from_now_nonlearned),
                        getActivity());
                showNonLearnedNotice = false;
            }
        }
    }

    /**
     * Färbt den Button grün ein; ein Klick darauf markiert die Karte als gewusst.
     * @param nextButton  Der umzugestaltende Button.
     */
    private void highlightNextButton(View nextButton) {
            ViewUtils.setText(nextButton, getString(R.string.correct_next_card));
            ViewUtils.setTextColor(nextButton, Color.WHITE);
            nextButton.setBackgroundResource(R.drawable.shape_button_rounded_green);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    markKnown();
                }
            });
    }

    /**
     * Speaks only when the matching preference, autoReadQuestion or autoReadAnswer, is on. The
     * activity's learningFlipSides field chooses which card field is spoken. Example: showQuestion
     * true, autoReadQuestion on and learningFlipSides 1 speaks the emphasis-stripped answer in the
     * box's answer language.
     */
    private void readAloud(Boolean showQuestion) {
        final CardLearnPagerActivity learnActivity = (CardLearnPagerActivity) getActivity();
        String language;
        String text;

        // This local box shadows the cardBox field and is read from the database again on each
        // call.
        CardBox cardBox = CardDatabase.getInstance(getActivity())
                .getCardBox(card.cardBoxNbr);
        if (showQuestion &&
                AppSettings.readBooleanPref(getActivity(), "autoReadQuestion", false)) {
            if (learnActivity.learningFlipSides == 1) {
                text = TextHelper.stripEmphasis(card.answer);
                language = cardBox.answerLanguage;
            } else {
                text = TextHelper.stripEmphasis(card.question);
                language = cardBox.questionLanguage;
            }
            learnActivity.speak(text, language, true);
        } else if (!showQuestion &&
                AppSettings.readBooleanPref(getActivity(), "autoReadAnswer", false)) {
            if (learnActivity.learningFlipSides == 1) {
                text = TextHelper.stripEmphasis(card.question);
                language = cardBox.questionLanguage;
            } else {
                text = TextHelper.stripEmphasis(card.answer);
                language = cardBox.answerLanguage;
            }
            learnActivity.speak(text, language, true);
        }
    }

    /**
     * A null card or a non-favourite card shows the empty star. A click toggles card.favorite,
     * saves it, shows a toast, and calls this method again to redraw the icon and rebind the
     * listener.
     */
    private void updateFavoriteIcon() {
        if (card == null || !card.favorite) {
            ViewUtils.setIcon(
                    rootView.findViewById(R.id.ic_favorite),
                    getString(R.string.icon_star_empty)
            );
        } else {
            ViewUtils.setIcon(
                    rootView.findViewById(R.id.ic_favorite), getString(R.string.icon_star));
        }
        rootView.findViewById(R.id.ic_favorite).setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The in-memory card is changed first, so the toast text and the redrawn icon both
                // use the new value.
                card.favorite = !card.favorite;
                CardDatabase.getInstance(getActivity()).setCardFavorite(
                        card.cardNbr, card.favorite);
                TextHelper.showToast(getString(card.favorite ?
                        R.string.marked_as_favorite : R.string.unmarked_as_favorite),
                        getActivity());
                updateFavoriteIcon();
            }
        });
    }

    private void resetAnswerHints() {
    }

    private void resetAnswerFields() {
    }

    /**
     * The switch and the active/inactive label mirror card.selectedForLearning. A click flips the
     * field, saves it, updates the label and toast, and then calls this method again. That call
     * sets the switch's checked state back to the value that was saved.
     */
    private void updateSelectedForLearning() {
        final SwitchCompat selectedForLearning = rootView.findViewById(
                R.id.selectedForLearningSwitch);

        selectedForLearning.setChecked(card.selectedForLearning);
        if (card.selectedForLearning) {
            ((TextView) rootView.findViewById(R.id.cardActiveIndicator)).setText(R.string.active);
        } else {
            ((TextView) rootView.findViewById(R.id.cardActiveIndicator)).setText(R.string.inactive);
        }
        selectedForLearning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the card field instead of reading the switch, so the stored value
                // depends only on the card's previous state.
                card.selectedForLearning = ! card.selectedForLearning;
                CardDatabase.getInstance(getActivity()).setCardSelectedForLearning(
                        card.cardNbr, card.selectedForLearning);
                String msg;
                if (card.selectedForLearning) {
                    msg = getString(R.string.marked_for_learning);
                    ((TextView) rootView.findViewById(R.id.cardActiveIndicator)).setText(R.string.active);
                } else {
                    msg = getString(R.string.unmarked_for_learning);
                    ((TextView) rootView.findViewById(R.id.cardActiveIndicator)).setText(R.string.inactive);
                }
                TextHelper.showToast(msg, getActivity());
                updateSelectedForLearning();
            }
        });
    }

    /**
     * Picks the side being shown: front with learningFlipSides 0, or back with learningFlipSides
     * 1, shows the question; the other two combinations show the answer. The speaker button speaks
     * that side and is hidden when its language is null or empty. The method also primes the
     * activity's auto-read fields.
     */
    private void setupTextToSpeech() {
        final String language;
        final String text;
        if ((frontSide && getArguments().getInt("learningFlipSides") == 0) ||
                (!frontSide && getArguments().getInt(("learningFlipSides")) == 1) ) {

            language = questionLanguage;
            text = card.question;
        } else {
            language = answerLanguage;
            text = card.answer;
        }
        // Emphasis markup is removed before the text is handed to the speech call.
        final  String plainText = TextHelper.stripEmphasis(text);
        TextView readLinkButton = rootView.findViewById(R.id.card_tts_learn);
        readLinkButton.setVisibility(language == null || language.equals("")
                ? View.GONE : View.VISIBLE);
        ViewUtils.setIcon(readLinkButton, getString(R.string.icon_volume_up));
        readLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String speakText = TextHelper.stripEmphasis(plainText);
                ((CardLearnPagerActivity) getActivity()).speak(speakText, language, false);
            }
        });

        // These preference values are copied into the activity below, where they become
        // questionSpoken and answerSpoken.
        final boolean autoReadQuestion = AppSettings.readBooleanPref(getActivity(),
                "autoReadQuestion", false);
        final boolean autoReadAnswer = AppSettings.readBooleanPref(getActivity(),
                "autoReadAnswer", false);

        final String autoReadText = TextHelper.stripEmphasis(plainText);
        // The activity's auto-read state is filled only once, by the first fragment that gets
        // here. Later cards leave these fields alone until autoReadStarted is cleared.
        if (!((CardLearnPagerActivity) getActivity()).autoReadStarted) {
            ((CardLearnPagerActivity) getActivity()).autoReadEnabled = this.frontSide;
            ((CardLearnPagerActivity) getActivity()).questionSpoken = autoReadQuestion;
            ((CardLearnPagerActivity) getActivity()).answerSpoken = autoReadAnswer;
            ((CardLearnPagerActivity) getActivity()).questionText = autoReadText;
            ((CardLearnPagerActivity) getActivity()).questionLanguage = language;
            ((CardLearnPagerActivity) getActivity()).autoReadStarted = true;
            // Answer text for speech is stored only for multiple-choice cards whose box has a
            // non-empty answer language. TextHelper.answersToText builds it from all answers.
            if (card.multipleChoice && answerLanguage != null && !answerLanguage.equals("")) {

                ((CardLearnPagerActivity) getActivity()).answerText =
                        TextHelper.answersToText(card);
                ((CardLearnPagerActivity) getActivity()).answerLanguage = answerLanguage;
            }
        }

    }

    /**
     * Result code 0 goes to the same three sinks as markKnown, then to the listener.
     */
    private void markNotKnown() {
        AuthHelper.recordAnswer(getActivity(), card, 0);
        CardDatabase.getInstance(getActivity()).saveAuditionResult(card.cardNbr, 0);

        CardDatabase.getInstance(getActivity()).answerCard(0,
                getArguments().getInt("learningMode"), card);
        if (listener != null) {
            listener.onCardAnswered(0);
        }
    }

    /**
     * Result code 2 is the partially known result. It is stored and reported the same way as 0 and
     * 1.
     */
    private void markPartiallyKnown() {
        AuthHelper.recordAnswer(getActivity(), card, 2);

        CardDatabase.getInstance(getActivity()).saveAuditionResult(card.cardNbr, 2);
        CardDatabase.getInstance(getActivity()).answerCard(2,
                getArguments().getInt("learningMode"), card);
        if (listener != null) {
            listener.onCardAnswered(2);
        }
    }

    /**
     * In an exam that has not been skipped, skipping counts as a not-known answer and is stored.
     * Otherwise the activity moves on to the next card without recording anything.
     */
    private void skipCard() {

        if (getArguments().getBoolean("exam") && !examSkipped) {
            markNotKnown();
        } else {

            ((CardLearnPagerActivity) getActivity()).showNextCard();

        }
    }



    /**
     * Every call first runs ViewUtils.resetView on the five answer buttons and then sets their
     * visibility. Multiple-choice cards show only the check button. Plain cards show yes, no,
     * show-other-side, and partially unless the settings hide it. The skip button is made visible
     * only in exams; otherwise its visibility is left unchanged.
     */
    protected void setupButtons() {
        ViewUtils.resetView(rootView.findViewById(R.id.btnYes));
        ViewUtils.resetView(rootView.findViewById(R.id.btnPartially));
        ViewUtils.resetView(rootView.findViewById(R.id.btnNo));
        ViewUtils.resetView(rootView.findViewById(R.id.btnShowOtherSide));
        ViewUtils.resetView(rootView.findViewById(R.id.btnCheck));
        AppLog.log("current card is MC -> " + card.multipleChoice);
        if (card.multipleChoice) {
            rootView.findViewById(R.id.btnYes).setVisibility(View.GONE);
            // Only the multiple-choice branch guards against a missing partially button. The other
            // branch and the listener setup below use it directly.
            if (rootView.findViewById(R.id.btnPartially) != null) {

                rootView.findViewById(R.id.btnPartially).setVisibility(View.GONE);
            }
            rootView.findViewById(R.id.btnNo).setVisibility(View.GONE);
            rootView.findViewById(R.id.btnShowOtherSide).setVisibility(View.GONE);
            rootView.findViewById(R.id.btnCheck).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.btnYes).setVisibility(View.VISIBLE);
            if (AppSettings.isPartiallyButtonHidden(getActivity())) {
                rootView.findViewById(R.id.btnPartially).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.btnPartially).setVisibility(View.VISIBLE);
                // The dialog is offered only when the partially button is actually visible, so
                // users who already hid it are never asked.
                offerHidePartiallyButton();
            }
            rootView.findViewById(R.id.btnNo).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btnShowOtherSide).setVisibility(View.VISIBLE);

            rootView.findViewById(R.id.btnCheck).setVisibility(View.GONE);

        }
        if (getArguments().getBoolean("exam")) {
            (rootView.findViewById(R.id.btnSkip)).setVisibility(View.VISIBLE);
            if (!examSkipped) {
                ((TextView) rootView.findViewById(R.id.btnSkip)).setText(getString(R.string.skipButtonExam));
            }
        }

        // Listeners are attached to all buttons whatever their visibility, so a button shown later
        // by another path already works.
        rootView.findViewById(R.id.btnYes).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        markKnown();
                    }
                });
        rootView.findViewById(R.id.btnPartially).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        markPartiallyKnown();
                    }
                });
        rootView.findViewById(R.id.btnSkip).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        skipCard();
                    }
                });
        rootView.findViewById(R.id.btnNo).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        markNotKnown();
                    }
                });
        rootView.findViewById(R.id.btnShowOtherSide).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        flipCard();
                    }
                });
        // Evaluates the choices, which also disables the controls, speaks the answer and logs the
        // audition result. In exams, or when the correct answer is not shown, the result is
        // recorded at once. Otherwise the button turns red or green, and a second tap records the
        // result and moves on.
        rootView.findViewById(R.id.btnCheck).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLog.log("NOW we check if the Mchoice-Answer is CORRECT or NOT.");

                        // hasWrongAnswer must run after setupCard has filled answerViews, because
                        // it reads each row's control by index.
                        boolean isError = hasWrongAnswer();


                        // false selects the answer side, so autoReadAnswer controls whether
                        // anything is spoken here.
                        readAloud(false);

                        CardDatabase.getInstance(getActivity()).saveAuditionResult(
                                card.cardNbr, isError ? 0 : 1);
                        if (getArguments().getBoolean("exam") ||
                                !getArguments().getBoolean("showCorrectAnswer")) {
                            AuthHelper.recordAnswer(getActivity(), card, isError ? 0 : 1);
                            CardDatabase.getInstance(getActivity()).answerCard(isError ? 0 : 1,
                                    getArguments().getInt("learningMode"), card);
                            if (listener != null) {
                                listener.onCardAnswered(isError ? 0 : 1);
                            }

                        } else {
                            // The red button's second tap records 0 through AuthHelper and
                            // answerCard only. The audition result was already saved above.
                            if (isError) {
                                ViewUtils.setText(rootView.findViewById(R.id.btnCheck),
                                        getString(R.string.wrong_next_card));
                                ViewUtils.setTextColor(rootView.findViewById(R.id.btnCheck), Color.WHITE);
                                rootView.findViewById(R.id.btnCheck).setBackgroundResource(
                                        R.drawable.shape_button_rounded_red);
                                rootView.findViewById(R.id.btnCheck).setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                AuthHelper.recordAnswer(getActivity(), card, 0);
                                                CardDatabase.getInstance(getActivity()).answerCard(0,
                                                        getArguments().getInt("learningMode"), card);
                                                if (listener != null) {
                                                    listener.onCardAnswered(0);
                                                }
                                            }
                                        });
                            } else {
                                // A correct answer gets the green button, whose tap goes through
                                // markKnown.
                                highlightNextButton(rootView.findViewById(R.id.btnCheck));
                            }
                        }

                        AppLog.log("So NOW we can set the explanation VISIBLE.");
                        // The explanation shows the answer, or the question when learningFlipSides
                        // is 1, because that is the hidden side of the card.
                        String explanation = TextHelper.buildStyledHtml(card.answer, getActivity());
                        if (getArguments().getInt("learningFlipSides") == 1) {
                            explanation = TextHelper.buildStyledHtml(card.question, getActivity());
                        }
                        rootView.findViewById(R.id.txtMultipleChoiceExplanationContainer)
                                .setVisibility(View.VISIBLE);
                        WebView explanationWebView = rootView.findViewById(
                                R.id.txtMultipleChoiceExplanation);
                        AppLog.log("I set the explanation to VISIBLE.");
                        TextHelper.loadHtml(explanation, explanationWebView, getActivity());
                        final TextView ttsLink = rootView.findViewById(R.id.card_tts_explanation);
                        // The explanation speaker always speaks card.answer in the answer
                        // language, whatever the flip setting.
                        ttsLink.setVisibility(answerLanguage == null || answerLanguage.equals("")
                                ? View.GONE : View.VISIBLE);
                        final String ttsLang = answerLanguage;
                        final String ttsText = TextHelper.stripEmphasis(card.answer);
                        ViewUtils.setIcon(ttsLink, getString(R.string.icon_volume_up));
                        ttsLink.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String speakText = TextHelper.stripEmphasis(ttsText);
                                ((CardLearnPagerActivity) getActivity()).speak(
                                        speakText, ttsLang, false);
                            }
                        });
                    }
                });
    }

    /**
     * Fills the header: box name, position such as "1 / 20" for position 0 of 20 cards, learning
     * level and the known, half-known and not-known counts. Any exception in this block is
     * reported to Crashlytics, inside its own guard, and then logged, so a broken header does not
     * crash the page.
     */
    protected void refreshCardHeader() {
        try {
            AppLog.log("Refreshing header for card " + card.cardNbr + ": " + card.knownInPlannedRow + "/" +
                    card.timesKnown + "/" + card.timesNotKnown);
            ViewUtils.show(rootView.findViewById(R.id.cardbox_icon_lernplan));
            ViewUtils.styleAsIcon(rootView.findViewById(R.id.cardbox_icon_lernplan));
            // curCardBox is dereferenced right away; a null box throws and ends up in the catch
            // block below.
            CardBox curCardBox = CardDatabase.getInstance(getActivity())
                    .getCardBox(card.cardBoxNbr);

            ViewUtils.setPlainText(rootView.findViewById(R.id.cardbox_txt_lernplan),
                    curCardBox.cardBoxName);

            ViewUtils.setText(rootView.findViewById(R.id.fragment_cardinfo_count),
                    "/ " + getArguments().getInt("cardCount"));
            // "Not played yet" appears only when lastPlannedPlayed is set but its timestamp is 0.
            // Otherwise the level shows knownInPlannedRow in the colour
            // AppSettings.getKnownColorRes picks for that count.
            if (card.lastPlannedPlayed != null && card.lastPlannedPlayedTs == 0) {
                ViewUtils.setText(rootView.findViewById(R.id.fragment_cardinfo_learning_level),
                        getString(R.string.not_played_yet));
                ViewUtils.setTextColor(rootView.findViewById(R.id.fragment_cardinfo_learning_level),
                        ContextCompat.getColor(getActivity(),
                                R.color.belvifen_font_gray_light));
            } else {
                ViewUtils.setText(rootView.findViewById(R.id.fragment_cardinfo_learning_level),
                        getString(R.string.learning_level) + " " + card.knownInPlannedRow);
                ViewUtils.setTextColor(rootView.findViewById(R.id.fragment_cardinfo_learning_level),
                        ContextCompat.getColor(getActivity(),
                                AppSettings.getKnownColorRes(card.knownInPlannedRow)));
            }
            // The position argument is zero-based, hence the +1 for display.
            ViewUtils.setPlainText(rootView.findViewById(R.id.fragment_cardinfo_number),
                    "" + (getArguments().getInt("position") + 1));
            ViewUtils.setIcon(rootView.findViewById(R.id.fragment_cardinfo_known_icon),
                    getString(R.string.icon_ok));
            ViewUtils.setText(rootView.findViewById(R.id.fragment_cardinfo_known),
                    String.valueOf(card.timesKnown));
            // The half-known counter follows the same setting as the partially button, so it is
            // hidden together with that button.
            if (AppSettings.isPartiallyButtonHidden(getActivity())) {
                rootView.findViewById(R.id.fragment_cardinfo_half_known_icon).setVisibility(View.GONE);
                rootView.findViewById(R.id.fragment_cardinfo_half_known).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.fragment_cardinfo_half_known_icon).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.fragment_cardinfo_half_known).setVisibility(View.VISIBLE);
                ViewUtils.setIcon(rootView.findViewById(R.id.fragment_cardinfo_half_known_icon),
                        getString(R.string.icon_pie_chart));
                ViewUtils.setText(rootView.findViewById(R.id.fragment_cardinfo_half_known),
                        String.valueOf(card.timesHalfKnown));
            }
            ViewUtils.setIcon(rootView.findViewById(R.id.fragment_cardinfo_not_known_icon),
                    getString(R.string.icon_remove));
            ViewUtils.setText(rootView.findViewById(R.id.fragment_cardinfo_not_known),
                    String.valueOf(card.timesNotKnown));
        } catch (Exception possibleEx) {
            // Crashlytics may throw if it is not initialised yet; the nested catch keeps that from
            // escaping, and the error is still logged below.
            try {
                FirebaseCrashlytics.getInstance().recordException(possibleEx);
            } catch (Exception e) {
                AppLog.logWarning("Fabric was not yet initialized!");
            }
            AppLog.logError(possibleEx);
        }
    }

    /**
     * Rebuilds the whole page for the current side. If the card cannot be loaded, the hosting
     * activity is finished. Otherwise it sets up the study guide, the answer input, the
     * categories, keywords and statistics visibility, the card text, the multiple-choice rows,
     * speech and the check button, and finally hands rootView to the activity.
     */
    public void setupCard() {
        if (card == null) {
            loadCard(cardNumber);
        }
        if (card == null) {
            getActivity().finish();
            return;
        }

        AppLog.log("setupCard for: " + card.cardNbr);
        // The guide is shown once: the first non-exam, non-multiple-choice card clears
        // "firstTimeStudying" (default true), and apply writes it in the background.
        if (PreferenceManager.getDefaultSharedPreferences(
                getActivity().getBaseContext()).getBoolean("firstTimeStudying", true)
                && !getArguments().getBoolean("exam")
                && !card.multipleChoice
                ) {
            rootView.findViewById(R.id.studyGuide).setVisibility(View.VISIBLE);

            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(getActivity().getBaseContext()).edit();
            editor.putBoolean("firstTimeStudying", false);
            editor.apply();
        } else {
            rootView.findViewById(R.id.studyGuide).setVisibility(View.GONE);
        }

        // Only the front side sets the label here. The back-side label is set further down,
        // depending on showQuestionLabel.
        if (frontSide) {
            ViewUtils.setText(rootView.findViewById(R.id.btnShowOtherSide),
                    getString(R.string.show_answer));
        }

        EditText studyingYourAnswer = rootView.findViewById(R.id.studyingYourAnswer);
        AppLog.log("### Value in studyingYourAnswer is: " + studyingYourAnswer.getText());

        // On the back side an empty input field is hidden. If the user typed something, for
        // example "Paris", the field stays and the else branch decides its visibility. The front
        // side always takes the else branch.
        if (studyingYourAnswer.getText().toString().trim().equals("") && !frontSide) {
            AppLog.log("### Hiding studyingYourAnswer.");
            studyingYourAnswer.setVisibility(View.GONE);
        } else {
            // The input is shown for non-multiple-choice cards when answer input, global automatic
            // comparison or the box's compareAutomatically is on.
            if ((AppSettings.isAnswerInputShown(getActivity()) ||
                    AppSettings.isCompareAnswersAutomatically(getActivity()) ||
                    cardBox.compareAutomatically) &&
                    !card.multipleChoice) {


                // With automatic comparison the input is mandatory: the hint says so, and the soft
                // keyboard is forced open when the field gets focus.
                if (AppSettings.isCompareAnswersAutomatically(getActivity()) ||
                        cardBox.compareAutomatically) {
                    AppLog.log("*** Requesting focus for input field!");
                    studyingYourAnswer.setHint(R.string.studyYourAnswerMandatory);

                    if (studyingYourAnswer.requestFocus()) {

                        getActivity().getWindow().setSoftInputMode
                                (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }


                }

                studyingYourAnswer.setVisibility(View.VISIBLE);
            } else {
                studyingYourAnswer.setVisibility(View.GONE);
            }
        }
        // The three hide switches below run after showCategories and the keyword setup and
        // overwrite the visibility those chose.
        showCategories();
        CardFragment.showKeywords(getActivity(), card, rootView, false);

        if (AppSettings.readBooleanPref(getActivity(), "hideCardStats", false)) {
            rootView.findViewById(R.id.card_stats_block).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.card_stats_block).setVisibility(View.VISIBLE);
        }
        if (AppSettings.readBooleanPref(getActivity(), "hideCategories", false)) {
            rootView.findViewById(R.id.card_category).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.card_category).setVisibility(View.VISIBLE);
        }
        if (AppSettings.readBooleanPref(getActivity(), "hideKeywords", false)) {
            rootView.findViewById(R.id.keywordsOfCardContainer).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.keywordsOfCardContainer).setVisibility(View.VISIBLE);
        }

        // The explanation stays hidden on every rebuild until the check button reveals it again.
        rootView.findViewById(R.id.txtMultipleChoiceExplanationContainer).setVisibility(View.GONE);

        // The front shows the question, or the answer when learningFlipSides is 1.
        if (frontSide) {
            rootView.findViewById(R.id.card_textWeb).setVisibility(View.VISIBLE);
            String cardText =  getArguments().getInt("learningFlipSides") == 1
                    ? card.answer : card.question;

            String cardTextStyled = TextHelper.buildStyledHtml(cardText, getActivity());



            // Assigning cardWebView inside the call keeps the field pointing at the WebView that
            // onPause and onResume handle.
            TextHelper.loadHtml(cardTextStyled,
                    cardWebView = rootView.findViewById(R.id.card_textWeb),
                    getActivity());

            cardWebView.invalidate();
            // The rows are removed and inflated again on every front-side setup, so ticks from an
            // earlier rendering are lost.
            if (card.multipleChoice) {
                ((LinearLayout) rootView.findViewById(R.id.containerMC)).removeAllViews();
                if (card.multipleChoiceAnswers != null) {

                    // answerViews is indexed in the same order as multipleChoiceAnswers;
                    // hasWrongAnswer relies on this.
                    answerViews = new View[card.multipleChoiceAnswers.size()];
                    answerWebViews = new ArrayList<>();
                    int cnt = 0;

                    for (final MultipleChoice answer : card.multipleChoiceAnswers) {
                        AppLog.log("Adding MC Answer:" + answer.text);
                        // Inflated without attaching to the parent; the row is added to
                        // containerMC explicitly further down.
                        final View row = LayoutInflater.from(getActivity())
                                .inflate(R.layout.list_row_mc,
                                        (LinearLayout) rootView.findViewById(R.id.containerMC)
                                        , false);
                        final WebView answerWebView =
                                row.findViewById(R.id.card_answerbox_text);
                        answerWebViews.add(answerWebView);
                        row.setLayoutParams(new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT));
                        TextHelper.loadHtml(TextHelper.buildStyledHtml(answer.text, getActivity()),
                                answerWebView, getActivity());
                        // A tap on the answer text, not a scroll across it, is passed to whichever
                        // control is visible in this row. Returning false leaves the event to the WebView as well, so
                        // scrolling still works.
                        row.findViewById(R.id.card_answerbox_text).setOnTouchListener(new View.OnTouchListener() {
                            // Taps are told apart from scrolls with four states. Down goes to
                            // DOWN; a move within the touch slop goes to WIGGLED; any other move
                            // or event goes to INVALIDATED. On up, DOWN or WIGGLED counts as a tap
                            // and the state returns to INACTIVE. Example: down, then a 3px move
                            // with a slop of 8 ends as a tap.
                            private static final int STATE_INACTIVE = 0;
                            private static final int STATE_DOWN = 1;
                            private static final int STATE_WIGGLED = 2;
                            private static final int STATE_INVALIDATED = 3;
                            private int touchState = STATE_INACTIVE;
                            private float downX, downY;

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {
                                        // A down arriving while a gesture is already being tracked
                                        // invalidates it, so a second pointer or a missed up does
                                        // not produce a tap.
                                        if (touchState == STATE_INACTIVE) {
                                            touchState = STATE_DOWN;
                                        } else {
                                            touchState = STATE_INVALIDATED;
                                        }
                                        downX = event.getX();
                                        downY = event.getY();
                                        break;
                                    }
                                    case MotionEvent.ACTION_MOVE: {
                                        // A move within the touch slop is a wiggle of the tap; a
                                        // longer one scrolls.
                                        if ((touchState == STATE_DOWN ||
                                                touchState == STATE_WIGGLED) && Math.hypot(event.getX() - downX,
                                                event.getY() - downY) <= ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
                                            touchState = STATE_WIGGLED;
                                        } else {
                                            touchState = STATE_INVALIDATED;
                                        }
                                        break;
                                    }
                                    case MotionEvent.ACTION_UP: {
                                        boolean tapped = touchState == STATE_DOWN || touchState == STATE_WIGGLED;
                                        touchState = STATE_INACTIVE;

                                        if (tapped) {
                                            // The click goes to the control that is visible for
                                            // this box type: the radio button for single choice,
                                            // the checkbox otherwise.
                                            if (cardBox.forceSingleChoice) {
                                                row.findViewById(R.id.card_radiobutton).performClick();
                                            } else {
                                                row.findViewById(R.id.card_answerbox).performClick();
                                            }
                                        }
                                        return false;
                                    }
                                    default: {
                                        touchState = STATE_INVALIDATED;
                                    }
                                }
                                return false;
                            }
                        });

                        // Each row's speaker speaks that answer's text in the box's answer
                        // language. It is hidden when no answer language is set.
                        if (answerLanguage == null || answerLanguage.equals("")) {

                            row.findViewById(R.id.card_tts_mc).setVisibility(View.GONE);
                        } else {
                            row.findViewById(R.id.card_tts_mc).setVisibility(View.VISIBLE);
                            ViewUtils.setIcon(row.findViewById(R.id.card_tts_mc),
                                    getString(R.string.icon_volume_up));
                            final String mcLanguage = answerLanguage;
                            row.findViewById(R.id.card_tts_mc).setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String mcText = TextHelper.stripEmphasis(answer.text);
                                            ((CardLearnPagerActivity) getActivity()).speak(
                                                    mcText, mcLanguage, false);
                                        }
                                    }
                            );
                        }


                        // Bei Einfachauswahl wird die Checkbox, sonst der Radiobutton ausgeblendet
                        (cardBox.forceSingleChoice ?
                                row.findViewById(R.id.card_answerbox) :
                                row.findViewById(R.id.card_radiobutton))
                                .setVisibility(View.GONE);
                        // cnt keeps each row's index equal to its answer's index in the list.
                        answerViews[cnt++] = row;
                        ((LinearLayout) rootView.findViewById(R.id.containerMC)).addView(row);
                        // In exams, or without correct-answer display, a single-choice card is
                        // answered by the radio click itself: the whole card is evaluated and
                        // recorded at once. The check button is hidden for this case further down.
                        if (getArguments().getBoolean("exam") || !getArguments().getBoolean("showCorrectAnswer")) {
                            if (cardBox.forceSingleChoice) {
                                View.OnClickListener radioListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AppLog.log(StudyCardFragment.class.toString(), "*** Clicked radio button: We should now proceed to next card!");

                                        boolean isError = hasWrongAnswer();
                                        AuthHelper.recordAnswer(getActivity(), card, isError ? 0 : 1);
                                        CardDatabase.getInstance(getActivity()).saveAuditionResult(
                                                card.cardNbr, isError ? 0 : 1);
                                        CardDatabase.getInstance(getActivity()).answerCard(isError ? 0 : 1,
                                                getArguments().getInt("learningMode"), card);
                                        if (listener != null) {
                                            listener.onCardAnswered(isError ? 0 : 1);
                                        }
                                    }
                                };
                                row.findViewById(R.id.card_radiobutton).setOnClickListener(radioListener);

                            }
                        }
                    }

                }
            }
        } else {

            // After a correct automatic comparison this flag is false, so the green next-card
            // label set by flipCard is not overwritten.
            if (showQuestionLabel) {
                ViewUtils.setText(rootView.findViewById(R.id.btnShowOtherSide),
                        getString(R.string.show_question));
            }
            rootView.findViewById(R.id.card_textWeb).setVisibility(View.VISIBLE);
            // The back shows the answer, or the question when learningFlipSides is 1.
            String cardText =  getArguments().getInt("learningFlipSides") == 1
                    ? card.question : card.answer;

            String cardTextStyled = TextHelper.buildStyledHtml(cardText, getActivity());

            TextHelper.loadHtml(cardTextStyled,
                    cardWebView = rootView.findViewById(R.id.card_textWeb),
                    getActivity());
            cardWebView.invalidate();
        }

        // Called again after the rebuild so the icon, the switch and their listeners match the
        // current card.
        updateFavoriteIcon();
        updateSelectedForLearning();
        setupTextToSpeech();

        // The check button is hidden for plain cards and for single-choice cards whose radio click
        // already submits (exam or no correct-answer display). In every other multiple-choice case
        // it is visible.
        if (!card.multipleChoice || (cardBox.forceSingleChoice && card.multipleChoice &&
                (getArguments().getBoolean("exam") || !getArguments().getBoolean("showCorrectAnswer")))) {
            rootView.findViewById(R.id.btnCheck).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.btnCheck).setVisibility(View.VISIBLE);
        }

        // The activity keeps this page's root view in placeholderView.
        if (getActivity() instanceof CardLearnPagerActivity) {

            AppLog.log(StudyCardFragment.class.getName(), "*** Giving view of FragmentStudyCard to CardLearnPagerActivity.");
            ((CardLearnPagerActivity) getActivity()).placeholderView = rootView;
        }

        if (!frontSide) {
            resetAnswerHints();
            resetAnswerFields();

        } else {
            // On the front side the feedback button and the rating are hidden.
            rootView.findViewById(R.id.btnCardFeedback).setVisibility(View.GONE);
            rootView.findViewById(R.id.rating).setVisibility(View.GONE);
        }
    }

    /**
     * Compares each answer's correct flag with the checked state of its radio button or checkbox;
     * any mismatch makes the whole card wrong. Example: answers [correct, wrong] with only the
     * first ticked gives no error, while ticking both gives an error at index 1. The method also
     * disables every control and, when correct answers are shown, colours each row green or red.
     */
    public boolean hasWrongAnswer() {
        boolean isError = false;
        for (int i = 0 ; i < card.multipleChoiceAnswers.size() ; i++) {
            AppLog.log("MC " + i + " correct? " + card.multipleChoiceAnswers.get(i).correct);
            if (cardBox.forceSingleChoice) {
                AppLog.log("Answer " + i + " is correct: " + card.multipleChoiceAnswers.get(i).correct);
                AppLog.log("We checked it: "
                        + ((AppCompatRadioButton) answerViews[i].findViewById(R.id.card_radiobutton)).isChecked());
                if (card.multipleChoiceAnswers.get(i).correct
                        == ((AppCompatRadioButton) answerViews[i].findViewById(R.id.card_radiobutton)).isChecked()) {
                    AppLog.log("So its NOT an ERROR!");
                } else {
                    AppLog.log("So its an ERROR!");
                    isError = true;
                }
            } else {
                AppLog.log("Answer " + i + " is correct: " + card.multipleChoiceAnswers.get(i).correct);
                AppLog.log("We checked it: "
                        + ((AppCompatCheckBox) answerViews[i].findViewById(R.id.card_answerbox)).isChecked());
                if (card.multipleChoiceAnswers.get(i).correct
                        == ((AppCompatCheckBox) answerViews[i].findViewById(R.id.card_answerbox)).isChecked()) {
                    AppLog.log("So its NOT an ERROR!");
                } else {
                    AppLog.log("So its an ERROR!");
                    isError = true;
                }
            }
            // In exams, or when showCorrectAnswer is false, the rows are not coloured, so the user
            // does not see which answers were right.
            if (getArguments().getBoolean("exam") ||
                    !getArguments().getBoolean("showCorrectAnswer")) {
                // Nix showCorrectAnswerIndication!
            } else {
                if (card.multipleChoiceAnswers.get(i).correct) {
                    answerViews[i].findViewById(R.id.card_answerbox_container).setBackgroundColor(
                            ContextCompat.getColor(getActivity(), R.color.green_light)
                    );
                } else {
                    answerViews[i].findViewById(R.id.card_answerbox_container).setBackgroundColor(
                            ContextCompat.getColor(getActivity(), R.color.red_light)
                    );
                }
            }

            // Disabling the controls freezes the choice, so later taps cannot change what was
            // evaluated.
            if (cardBox.forceSingleChoice) {

                answerViews[i].findViewById(R.id.card_radiobutton).setEnabled(false);
            } else {

                answerViews[i].findViewById(R.id.card_answerbox).setEnabled(false);
            }


        }
        return isError;
    }


    /**
     * Does nothing for multiple-choice cards. It toggles the side and reads it aloud. When turning
     * to the back with automatic comparison on, it compares the input with the expected pure text,
     * ignoring case and surrounding spaces. Then setupCard rebuilds the page.
     */
    public void flipCard() {
        if (!card.multipleChoice) {
            frontSide = !frontSide;
            AppLog.log("SHOWING FRONT SIDE: " + frontSide);
            readAloud(frontSide);

            if (!frontSide && (AppSettings.isCompareAnswersAutomatically(getActivity()) || cardBox.compareAutomatically )) {
                EditText studyingYourAnswer = rootView.findViewById(R.id.studyingYourAnswer);
                final String userInput = studyingYourAnswer.getText().toString();
                // The expected text is the plain text of the side being revealed. Example: input "
                // Paris " matches "paris" after lowercasing and trimming.
                if (userInput.toLowerCase().trim().equals((getArguments().getInt("learningFlipSides") == 1
                        ? card.questionPureText : card.answerPureText).toLowerCase().trim())) {
                    if (getArguments().getBoolean("exam")) {
                        // In exams a correct input counts as known straight away, and the return
                        // skips the rebuild.
                        markKnown();
                        return;
                    } else {
                        // The button turns green before setupCard runs. setupCard does not rebind
                        // the buttons, so the markKnown listener stays in place.
                        highlightNextButton(rootView.findViewById(R.id.btnShowOtherSide));
                        showQuestionLabel = false;
                    }
                } else {
                    // A mismatch with non-empty input only shows a "maybe correct" toast. Empty
                    // input shows nothing, and nothing is recorded.
                    if (!userInput.equals("")) {
                        TextHelper.showToast(getString(R.string.maybe_correct),
                                getActivity());
                    }
                }
            }
            setupCard();
        }
    }

    /**
     * Inflates the layout and loads the card. The view is returned even when the card is missing,
     * so onResume can move on to the next card.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        AppLog.log("ON CREATE STUDY CARD FRAGMENT");

        rootView = (RelativeLayout) inflater.inflate(
                R.layout.activity_studycards, container, false);
        cardNumber = getArguments().getString("cardNbr");

        loadCard(cardNumber);
        if (card == null) {
            return rootView;
        }
        AppLog.log("### Bei onCreateView ist die Frageseite: %s", card.questionPureText);
        return rootView;
    }

    /**
     * Pauses the card WebView and every answer WebView together with the fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (cardWebView != null) {
            cardWebView.onPause();
        }
        if (answerWebViews != null){
            for (WebView w : answerWebViews) {
                w.onPause();
            }
        }
    }

    /**
     * A missing card makes the page skip itself through showNextCard. Otherwise every resume
     * starts again on the front side and rebuilds the page, the header and the toggles before
     * resuming the WebViews.
     */
    @Override
    public void onResume() {
        AppLog.log("ON RESUME STUDY CARD FRAGMENT");
        if (card == null) {
            // super.onResume is called before the early return as well.
            super.onResume();
            ((CardLearnPagerActivity) getActivity()).showNextCard();
            return;
        }
        // Because of this reset, a card that was flipped shows its front again after the page
        // returns.
        frontSide = true;
        setupCard();

        refreshCardHeader();
        updateFavoriteIcon();
        updateSelectedForLearning();
        AppLog.log("### Bei onResume ist die Frageseite: %s", card.questionPureText);
        super.onResume();
        if (cardWebView != null) {
            cardWebView.onResume();
        }
        if (answerWebViews != null){
            for (WebView w : answerWebViews) {
                w.onResume();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Shows the card-info tutorial on the root view once the view exists.
        CardFragment.showCardInfoTutorial(rootView, getActivity());
    }
}
