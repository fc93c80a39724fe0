/*
 * Displays one flash card inside a pager: its question, its answer or multiple-choice answers as
 * HTML in WebViews, its categories, keywords, favourite and learning switches, text-to-speech
 * buttons, and a header with the card box name, learning level and answer counts. The host passes
 * cardNbr, cardsCount and cardPos as arguments and fills the remaining fields through the setters.
 * The lifecycle drives the rest: onCreateView inflates the layout, onViewCreated starts the
 * tutorial overlay, onActivityCreated fills the header through bindCardBox, and every onResume
 * reloads the card from CardDatabase through loadCard. The favourite and learning toggles write
 * straight to the database and then redraw their own views.
 */
package app.cardui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alpmann.cards.R;
import com.google.android.flexbox.FlexboxLayout;
import com.belvifen.cards.activity.ActivitySearch;
import com.belvifen.cards.activity.CardPagerActivity;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.Keyword;
import com.belvifen.cards.model.MultipleChoice;

import app.db.CardDatabase;
import app.log.AppLog;
import app.prefs.AppSettings;
import app.ui.TextHelper;
import app.ui.MediaPlayback;
import app.ui.ViewUtils;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * A fragment showing a single card with its answers, categories, keywords and statistics.
 */
public class CardFragment extends Fragment {
    /**
     * Card box number set by setCardBoxNbr; bindCardBox looks the box up by this number and
     * finishes the host activity if no box is found.
     */
    private String cardBoxNbr;
    /**
     * Box of the loaded card, fetched in loadCard from card.cardBoxNbr; its forceSingleChoice flag
     * decides whether multiple-choice rows use radio buttons or checkboxes.
     */
    private CardBox cardBox;

    /**
     * Formatted last-played time. setPlayedTimestamp overwrites it, so even a timestamp of 0
     * leaves it non-null, and bindCardBox reads that combination as "not played yet".
     */
    private String lastPlayed;
    /**
     * Seconds since the epoch; a value of 0 together with a non-null lastPlayed marks the card as
     * unplayed.
     */
    private int playedTimestamp;
    /**
     * Shown in the header and passed to AppSettings.getKnownColorRes to choose the colour for the
     * level.
     */
    private int learningLevel;
    /**
     * Written by setCardNbr, but loadCard replaces it with the "cardNbr" argument on every load.
     */
    private String cardNbr;
    private Card card;
    private int totalCount;
    private int knownCount;
    private int halfKnownCount;
    private int notKnownCount;
    /**
     * WebViews of the multiple-choice rows, rebuilt on each loadCard and kept so onPause and
     * onResume can forward to every answer WebView.
     */
    private ArrayList answerViews;
    private WebView answerView;
    private WebView questionView;
    private int sessionCount = 0;
    /**
     * The TTS strings act only as switches: a null or empty value hides the matching speaker
     * button, and the text that is spoken comes from the card itself.
     */
    private String ttsQuestion;
    private String ttsAnswer;
    private int position;

    /**
     * Root of the inflated layout. The instance methods do all their view lookups through it, so
     * onCreateView must set it before anything else runs.
     */
    private LinearLayout rootView;

    /**
     * Runs on every resume, so favourite, learning and answer changes made elsewhere are shown. It
     * needs non-null arguments holding "cardNbr", and it finishes the host activity when the
     * database has no card with that number.
     */
    private void loadCard() {
        cardNbr = getArguments().getString("cardNbr");
        card = CardDatabase.getInstance(getActivity()).getCard(cardNbr);



        if (card != null) {
            cardBox = CardDatabase.getInstance(getActivity()).getCardBox(card.cardBoxNbr);

            // color the circle according to card state
            GradientDrawable bgShape = new GradientDrawable();
            // The level colour is used only when both a last-played string and a non-zero
            // timestamp exist; in every other case level -1 is passed to getKnownColorRes.
            int colorCode = -1;
            if ((lastPlayed != null) && (playedTimestamp != 0)) {
                // played card and designated level:
                AppLog.log("lastPlannedPlayed is: " + lastPlayed);
                colorCode = AppSettings.getKnownColorRes(learningLevel);
            } else {
                colorCode = AppSettings.getKnownColorRes(-1);
            }
            AppLog.log("Color code is: " + colorCode);
            bgShape.setColor(ContextCompat.getColor(getActivity(), colorCode));
            bgShape.setShape(GradientDrawable.OVAL);
            bgShape.setSize(200, 200);

            // Set the card details
            String question = TextHelper.buildStyledHtml(card.question, getActivity());
            questionView = rootView.findViewById(R.id.card_questionWeb);
            TextHelper.loadHtml(question, questionView, getActivity());

            // show the list of categories this card is assigned to:
            showCategories();

            // show any keywords this card is assigned to:
            showKeywords(getActivity(), card, rootView, true);

            // Refresh the multiple choice answers:
            if (card.multipleChoice) {
                // Answers are fetched fresh from the database rather than taken from whatever the
                // Card object already held.
                card.multipleChoiceAnswers = CardDatabase.getInstance(getActivity()).getMultipleChoiceAnswers(card.cardNbr, false);
                AppLog.log("card has MC answer count: " + card.multipleChoiceAnswers.size());
                rootView.findViewById(R.id.card_answerWeb).setVisibility(View.GONE);
                ((LinearLayout)rootView.findViewById(R.id.containerMC)).removeAllViews();
                if (card.multipleChoiceAnswers != null) {
                    // A new list is made on each load, and the container was emptied just above,
                    // so repeated resumes do not stack duplicate rows.
                    answerViews = new ArrayList();
                    for (final MultipleChoice choice : card.multipleChoiceAnswers) {
                        AppLog.log("Adding MC Answer:" + choice.text);
                        // The row is inflated with a null parent, so its layout params are set
                        // explicitly on the next line to fill the container's width.
                        View singleMCAnswer = LayoutInflater.from(getActivity()).inflate(R.layout.list_row_mc, null);
                        singleMCAnswer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        WebView webView = singleMCAnswer.findViewById(R.id.card_answerbox_text);
                        // Adding the WebView here lets the pause and resume forwarding reach it.
                        answerViews.add(webView);
                        TextHelper.loadHtml(TextHelper.buildStyledHtml(choice.text, getActivity()), webView, getActivity());
                        // A speaker button appears on each row only when an answer TTS string is
                        // set. A tap strips emphasis from that choice's text and speaks it with
                        // tag "a", the same tag the main answer button uses.
                        if (ttsAnswer != null && !ttsAnswer.equals("")) {
                            singleMCAnswer.findViewById(R.id.card_tts_mc).setVisibility(View.VISIBLE);
                            ViewUtils.setIcon(singleMCAnswer.findViewById(R.id.card_tts_mc), getString(R.string.icon_volume_up));
                            singleMCAnswer.findViewById(R.id.card_tts_mc).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The host must be a CardPagerActivity; with any other host
                                    // this cast throws when the button is tapped.
                                    String plainText = TextHelper.stripEmphasis(choice.text);
                                    ((CardPagerActivity) CardFragment.this.getActivity()).speak(plainText, "a");
                                }
                            });

                        } else {
                            singleMCAnswer.findViewById(R.id.card_tts_mc).setVisibility(View.GONE);
                        }
                        // Every row holds both controls. One is hidden, and the other is disabled
                        // and shows the stored correctness, so the rows display the solution and
                        // take no input. For example, with forceSingleChoice a correct choice
                        // shows a checked, disabled radio button.
                        if (cardBox.forceSingleChoice) {
                            singleMCAnswer.findViewById(R.id.card_answerbox).setVisibility(View.GONE);
                            ((AppCompatRadioButton)singleMCAnswer.findViewById(R.id.card_radiobutton)).setChecked(choice.correct);
                            singleMCAnswer.findViewById(R.id.card_radiobutton).setEnabled(false);
                        } else {
                            singleMCAnswer.findViewById(R.id.card_radiobutton).setVisibility(View.GONE);
                            ((AppCompatCheckBox)singleMCAnswer.findViewById(R.id.card_answerbox)).setChecked(choice.correct);
                            singleMCAnswer.findViewById(R.id.card_answerbox).setEnabled(false);
                        }
                        ((LinearLayout)rootView.findViewById(R.id.containerMC)).addView(singleMCAnswer);
                    }
                }
            }
            rootView.findViewById(R.id.card_answerWeb).setVisibility(View.VISIBLE);
            String styledAnswer = TextHelper.buildStyledHtml(card.answer, getActivity());

            // Assigned here, after onResume has already run its null checks, so the first resume
            // skips this view and only later pauses and resumes reach it.
            answerView = rootView.findViewById(R.id.card_answerWeb);
            answerView.getSettings().setJavaScriptEnabled(true);
            answerView.setWebChromeClient(new WebChromeClient());
            TextHelper.loadHtml(styledAnswer, answerView, getActivity());

            // These helpers rebind state and listeners from the freshly loaded card; they read
            // card and rootView, so both must already be set.
            updateFavoriteIcon();
            updateSelectedForLearning();
            updateTtsButtons();
            refreshStats();
            refreshProgress();
        } else {
            // no card found
            getActivity().finish();
        }
    }

    /**
     * Sets the star icon from card.favorite and installs the click listener again. A tap flips the
     * flag, saves it with setCardFavorite, shows a toast and calls this method again, which
     * redraws the icon and replaces the listener.
     */
    private void updateFavoriteIcon() {
        if (card.favorite) {
            ViewUtils.setIcon(rootView.findViewById(R.id.ic_favorite), getString(R.string.icon_star));
        } else {
            ViewUtils.setIcon(rootView.findViewById(R.id.ic_favorite), getString(R.string.icon_star_empty));
        }
        rootView.findViewById(R.id.ic_favorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            card.favorite = !card.favorite;
            CardDatabase.getInstance(getActivity()).setCardFavorite(card.cardNbr, card.favorite);
            if (card.favorite) {
                TextHelper.showToast(getString(R.string.marked_as_favorite), getActivity());
            } else {
                TextHelper.showToast(getString(R.string.unmarked_as_favorite), getActivity());
            }
            updateFavoriteIcon();
            refreshStats();
            refreshProgress();
            }
        });
    }

    private void refreshStats() {
    }

    private void refreshProgress() {
    }

    /**
     * Brings the switch and the active/inactive label in line with card.selectedForLearning. The
     * listener flips the model flag instead of reading the switch, saves it, shows a toast, then
     * calls this method again so the switch and label match the stored value.
     */
    private void updateSelectedForLearning() {
        SwitchCompat activeSwitch = rootView.findViewById(R.id.selectedForLearningSwitch);
        activeSwitch.setChecked(card.selectedForLearning);
        if (card.selectedForLearning) {
            ((TextView)rootView.findViewById(R.id.cardActiveIndicator)).setText(R.string.active);
        } else {
            ((TextView)rootView.findViewById(R.id.cardActiveIndicator)).setText(R.string.inactive);
        }
        activeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                card.selectedForLearning = !card.selectedForLearning;
                CardDatabase.getInstance(getActivity()).setCardSelectedForLearning(card.cardNbr, card.selectedForLearning);
                String msg = "";
                if (card.selectedForLearning) {
                    msg = getString(R.string.marked_for_learning);
                    ((TextView)rootView.findViewById(R.id.cardActiveIndicator)).setText(R.string.active);
                } else {
                    msg = getString(R.string.unmarked_for_learning);
                    ((TextView)rootView.findViewById(R.id.cardActiveIndicator)).setText(R.string.inactive);
                }
                TextHelper.showToast(msg, getActivity());
                updateSelectedForLearning();
            }
        });
    }

    /**
     * Visibility follows the TTS strings, but the click listeners are attached either way. Each
     * listener speaks the card text with emphasis stripped, tagged "q" for the question and "a"
     * for the answer, and needs a CardPagerActivity host.
     */
    private void updateTtsButtons() {
        if (ttsQuestion == null || ttsQuestion.equals("")) {
            rootView.findViewById(R.id.card_tts_q).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.card_tts_q).setVisibility(View.VISIBLE);
        }

        if (ttsAnswer == null || ttsAnswer.equals("")) {
            rootView.findViewById(R.id.card_tts_a).setVisibility(View.GONE);
        } else {
            (rootView.findViewById(R.id.card_tts_a)).setVisibility(View.VISIBLE);
        }

        ViewUtils.setIcon(rootView.findViewById(R.id.card_tts_q), getString(R.string.icon_volume_up));
        rootView.findViewById(R.id.card_tts_q).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String plainText = TextHelper.stripEmphasis(card.question);
                ((CardPagerActivity)getActivity()).speak(plainText, "q");
            }
        });
        ViewUtils.setIcon(rootView.findViewById(R.id.card_tts_a), getString(R.string.icon_volume_up));
        rootView.findViewById(R.id.card_tts_a).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String plainText = TextHelper.stripEmphasis(card.answer);
                ((CardPagerActivity)getActivity()).speak(plainText, "a");
            }
        });
    }

    /**
     * Static, so it can run on any layout that has these header views. The views are looked up now
     * and may be null; a missing view simply drops its step, and the remaining steps keep the
     * order learning switch, favourite, level, known, half-known, not-known.
     */
    static void showCardInfoTutorial(final ViewGroup headerLayout, final Activity activity) {
        final SwitchCompat learningSwitch = headerLayout.findViewById(R.id.selectedForLearningSwitch);
        final TextView favoriteIcon = headerLayout.findViewById(R.id.ic_favorite);

        final TextView learningLevelView = headerLayout.findViewById(R.id.fragment_cardinfo_learning_level);
        final TextView knownCountView = headerLayout.findViewById(R.id.fragment_cardinfo_known);
        final TextView halfKnownCountView = headerLayout.findViewById(R.id.fragment_cardinfo_half_known);
        final TextView notKnownCountView = headerLayout.findViewById(R.id.fragment_cardinfo_not_known);

        // build and start the tutorial sequence once the layout has been posted:
        headerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Runs from the view's message queue instead of immediately, so the targets are
                // measured after the current pass; each step waits 300 ms before it appears.
                ShowcaseConfig config = new ShowcaseConfig();
                config.setDelay(300);

                // The sequence id and each step's singleUse id let the library remember which
                // explanations it has already shown; changing an id shows that step again.
                MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(activity, "cardInfoExplanation");
                sequence.setConfig(config);

                if (learningSwitch != null) {
                    sequence.addSequenceItem(new MaterialShowcaseView.Builder(activity)
                        .setTarget(learningSwitch)
                        .withRectangleShape()
                        .setContentText(activity.getString(R.string.cardHeaderExplanationActivateButton))
                        .setDismissOnTouch(true)
                        .singleUse("activateButton")
                        .setDismissText(activity.getString(R.string.understoodButton))
                        .setSkipText(activity.getString(R.string.skipButton))
                        .build());
                }

                if (favoriteIcon != null) {
                    sequence.addSequenceItem(new MaterialShowcaseView.Builder(activity)
                        .setTarget(favoriteIcon)
                        .withRectangleShape()
                        .setContentText(activity.getString(R.string.cardHeaderExplanationFavoriteButton))
                        .setDismissOnTouch(true)
                        .singleUse("favoriteButton")
                        .setDismissText(activity.getString(R.string.understoodButton))
                        .setSkipText(activity.getString(R.string.skipButton))
                        .build());
                }

                if (learningLevelView != null) {
                    sequence.addSequenceItem(new MaterialShowcaseView.Builder(activity)
                        .setTarget(learningLevelView)
                        .withRectangleShape()
                        .setContentText(activity.getString(R.string.cardHeaderExplanationStudyLevel))
                        .setDismissOnTouch(true)
                        .singleUse("studyLevelCard")
                        .setDismissText(activity.getString(R.string.understoodButton))
                        .setSkipText(activity.getString(R.string.skipButton))
                        .build());
                }

                if (knownCountView != null) {
                    sequence.addSequenceItem(new MaterialShowcaseView.Builder(activity)
                        .setTarget(knownCountView)
                        .withRectangleShape()
                        .setContentText(activity.getString(R.string.cardHeaderExplanationCorrect))
                        .setDismissOnTouch(true)
                        .singleUse("knownCountCard")
                        .setDismissText(activity.getString(R.string.understoodButton))
                        .setSkipText(activity.getString(R.string.skipButton))
                        .build());
                }

                if (halfKnownCountView != null) {
                    sequence.addSequenceItem(new MaterialShowcaseView.Builder(activity)
                        .setTarget(halfKnownCountView)
                        .withRectangleShape()
                        .setContentText(activity.getString(R.string.cardHeaderExplanationHalf))
                        .setDismissOnTouch(true)
                        .singleUse("halfKnownCountCard")
                        .setDismissText(activity.getString(R.string.understoodButton))
                        .setSkipText(activity.getString(R.string.skipButton))
                        .build());
                }

                if (notKnownCountView != null) {
                    sequence.addSequenceItem(new MaterialShowcaseView.Builder(activity)
                        .setTarget(notKnownCountView)
                        .withRectangleShape()
                        .setContentText(activity.getString(R.string.cardHeaderExplanationFalse))
                        .setDismissOnTouch(true)
                        .singleUse("notKnownCountCard")
                        .setDismissText(activity.getString(R.string.understoodButton))
                        .setSkipText(activity.getString(R.string.skipButton))
                        .build());
                }

                sequence.start();
            }
        });
    }

    /**
     * Category line. It is hidden when the card has no categories or only the category with id
     * "0". Otherwise the names are joined and wrapped in grey italics; for example, categories
     * "Law" and "Tax" give <span style="color: #8e8e8e;"><i>Law, Tax</i></span>.
     */
    private void showCategories() {
        WebView categoryView = rootView.findViewById(R.id.card_category);
        if (card.categories.size() == 0) {
            categoryView.setVisibility(View.GONE);
        } else {
            categoryView.setVisibility(View.VISIBLE);
        }
        StringBuffer categoryNames = new StringBuffer();
        // A single category with id "0" counts as no category. The size check runs first, so
        // get(0) is never reached on an empty list.
        if (card.categories.size() == 1 && card.categories.get(0).categoryId.equals("0")) {
            categoryView.setVisibility(View.GONE);
        } else {
            // With an empty list the loop appends nothing, and an empty grey span is loaded into
            // the hidden view.
            int count = 0;
            for (Category category : card.categories) {
                if (count > 0) {
                    // The separator depends on the app's package name: one package prefix gets
                    // line breaks, and every other package gets commas.
                    if (getContext().getPackageName().startsWith("com.schluetersche.tfa.cards")) {
                        categoryNames.append("<br>");
                    } else {
                        categoryNames.append(", ");
                    }
                }
                // Each name goes through TextHelper.fromHtml twice, taking the plain string each
                // time, so markup stored in the name is turned into text before the outer HTML
                // wraps it.
                categoryNames.append(TextHelper.fromHtml(TextHelper.fromHtml(category.categoryName).toString()).toString());
                count++;
            }
            categoryNames.insert(0, "<span style=\"color: #8e8e8e;\"><i>");
            categoryNames.append("</i></span>");
            // actually show the result:
            TextHelper.loadHtml(categoryNames.toString(), categoryView, getActivity());
        }
    }

    /**
     * Public and static so other screens can show a card's keywords in any view with a
     * keywordsOfCardContainer FlexboxLayout; when allowSearch is false the tokens are
     * display-only. Each call empties the container first, so repeated calls do not duplicate
     * tokens, and an empty keyword list hides the container.
     */
    public static void showKeywords(final Context context, final Card card, View rootView, boolean allowSearch) {
        ArrayList<Keyword> keywords = CardDatabase.getInstance(context).getKeywordsForCard(card.cardNbr);
        AppLog.log("### When viewing the cards, the keywords are: " + keywords.toString());
        FlexboxLayout container = rootView.findViewById(R.id.keywordsOfCardContainer);
        if (keywords.size() > 0) {
            container.setVisibility(View.VISIBLE);
            container.removeAllViews();
            for (final Keyword keyword : keywords) {
                AppLog.log("***** Keyword for card " + card.cardNbr + ": " + keyword.keywordText);
                View keywordTokenView = LayoutInflater.from(context).inflate(R.layout.keyword_token, null);
                ((TextView) keywordTokenView.findViewById(R.id.keywordToken)).setText(keyword.keywordText);
                if (allowSearch) {
                    keywordTokenView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a token opens the search screen with the keyword text in the
                            // "keyword" extra.
                            Intent intent = new Intent(context, ActivitySearch.class);
                            intent.putExtra("keyword", keyword.keywordText);
                            context.startActivity(intent);
                        }
                    });
                }
                container.addView(keywordTokenView);
            }
        } else {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the seconds and derives lastPlayed in the device's default time zone. The int is
     * widened to long before multiplying, because 1,700,000,000 × 1000 would overflow an int. A
     * value of 0 still produces a non-null lastPlayed, which bindCardBox reads as "not played
     * yet".
     */
    public void setPlayedTimestamp(int playedTimestamp) {
        this.playedTimestamp = playedTimestamp;
        Date playedDate = new Date(((long)playedTimestamp) * 1000L);
        lastPlayed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(playedDate);
    }

    /**
     * Read by updateTtsButtons during each loadCard, so a new value is shown after the next
     * resume.
     */
    public void setTtsQuestion(String ttsQuestion) {
        this.ttsQuestion = ttsQuestion;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    /**
     * The known, half-known and not-known counts are read only by bindCardBox, which runs once
     * from onActivityCreated, so they must be set before then to appear in the header.
     */
    public void setHalfKnownCount(int halfKnownCount) {
        this.halfKnownCount = halfKnownCount;
    }

    public void setKnownCount(int knownCount) {
        this.knownCount = knownCount;
    }

    public void setNotKnownCount(int notKnownCount) {
            this.notKnownCount = notKnownCount;
    }

    /**
     * Fills the header once. It needs the layout from onCreateView and the values from the
     * setters, and it may finish the host activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindCardBox();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout's root must be a LinearLayout for this cast and the rootView field. The view
        // is not attached to container here, because the fragment manager attaches it.
        rootView = (LinearLayout) inflater.inflate(R.layout.activity_card, container, false) ;
        return rootView;
    }

    @Override
    public void onPause() {
        // Media playback in both WebViews is stopped before they are paused, so audio started from
        // card content ends when the card leaves the screen.
        AppLog.log("### Stopping all MP3 playback of this card ...");
        MediaPlayback.stopPlayback(questionView);
        MediaPlayback.stopPlayback(answerView);
        super.onPause();
        if (questionView != null) {
            questionView.onPause();
        }
        if (answerView != null) {
            answerView.onPause();
        }
        // The multiple-choice WebViews are paused too; the list stays null until a multiple-choice
        // card has been loaded.
        if (answerViews != null) {
            for (Iterator i = answerViews.iterator(); i.hasNext();) {
                WebView webView = (WebView) i.next();
                webView.onPause();
            }
        }
    }

    @Override
    public void onResume() {
        // WebViews are resumed before loadCard, so on the first resume they are still null and
        // skipped; loadCard then assigns them and rebuilds the answer list.
        super.onResume();
        if (questionView != null) {
            questionView.onResume();
        }
        if (answerView != null) {
            answerView.onResume();
        }
        if (answerViews != null) {
            for (Iterator i = answerViews.iterator(); i.hasNext();) {
                WebView webView = (WebView) i.next();
                webView.onResume();
            }
        }
        loadCard();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Passes rootView rather than the view parameter; both are the object returned by
        // onCreateView.
        showCardInfoTutorial(rootView, getActivity());
    }

    /**
     * Fills the card-box header. It looks the box up by cardBoxNbr instead of using the cardBox
     * field, because loadCard, which fills that field, has not run yet at this point in the
     * lifecycle. A missing box finishes the host activity.
     */
    protected void bindCardBox() {
        ViewUtils.hide(rootView.findViewById(R.id.cardbox_icon_lernplan));

        CardBox cardBox = CardDatabase.getInstance(getActivity()).getCardBox(cardBoxNbr);
        if (cardBox == null) {
            // no card box found
            getActivity().finish();
        } else {
            ViewUtils.setText(rootView.findViewById(R.id.cardbox_txt_lernplan), cardBox.cardBoxName);


            // The total comes from the "cardsCount" argument and is shown as "/ N" beside the
            // one-based position set below.
            ViewUtils.setTextValue(rootView.findViewById(R.id.fragment_cardinfo_count), "/ " + getArguments().getInt("cardsCount"));
            // A card counts as unplayed when lastPlayed is non-null and the timestamp is zero,
            // which setPlayedTimestamp(0) produces. Otherwise the level and its colour are shown;
            // for example, level 3 gives the level label followed by " 3".
            if (lastPlayed != null && playedTimestamp == 0) {
                // this card is not known yet
                AppLog.log("This card was not yet played");
                ViewUtils.setTextValue(rootView.findViewById(R.id.fragment_cardinfo_learning_level), getString(R.string.not_played_yet));
                ViewUtils.setTextColor(rootView.findViewById(R.id.fragment_cardinfo_learning_level), ContextCompat.getColor(getActivity(), R.color.belvifen_font_gray_light));
            } else {
                AppLog.log("This card WAS already played.");
                ViewUtils.setTextValue(rootView.findViewById(R.id.fragment_cardinfo_learning_level), getString(R.string.learning_level) + " " + learningLevel);
                ViewUtils.setTextColor(rootView.findViewById(R.id.fragment_cardinfo_learning_level), ContextCompat.getColor(getActivity(), AppSettings.getKnownColorRes(learningLevel)));
            }

            ViewUtils.setIcon(rootView.findViewById(R.id.fragment_cardinfo_known_icon), getString(R.string.icon_ok));
            ViewUtils.setTextValue(rootView.findViewById(R.id.fragment_cardinfo_known), String.valueOf(knownCount));

            // When AppSettings.isPartiallyButtonHidden is true, both the half-known icon and its
            // count are hidden; otherwise both are shown and filled.
            if (AppSettings.isPartiallyButtonHidden(getActivity())) {
                rootView.findViewById(R.id.fragment_cardinfo_half_known_icon).setVisibility(View.GONE);
                rootView.findViewById(R.id.fragment_cardinfo_half_known).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.fragment_cardinfo_half_known_icon).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.fragment_cardinfo_half_known).setVisibility(View.VISIBLE);
                ViewUtils.setIcon(rootView.findViewById(R.id.fragment_cardinfo_half_known_icon), getString(R.string.icon_pie_chart));
                ViewUtils.setTextValue(rootView.findViewById(R.id.fragment_cardinfo_half_known), String.valueOf(halfKnownCount));
            }
            ViewUtils.setIcon(rootView.findViewById(R.id.fragment_cardinfo_not_known_icon), getString(R.string.icon_remove));
            ViewUtils.setTextValue(rootView.findViewById(R.id.fragment_cardinfo_not_known), String.valueOf(notKnownCount));

            // The "cardPos" argument is zero-based, so adding 1 shows cardPos 0 as "1".
            ViewUtils.setText(rootView.findViewById(R.id.fragment_cardinfo_number), (getArguments().getInt("cardPos")+1) + "");
        }
    }

    public void setTtsAnswer(String ttsAnswer) {
        this.ttsAnswer = ttsAnswer;
    }
    public void setCardBoxNbr(String cardBoxNbr) {
        this.cardBoxNbr = cardBoxNbr;
    }
    public void setCardNbr(String cardNbr) {
        this.cardNbr = cardNbr;
    }
    public void setLearningLevel(int learningLevel) {
        this.learningLevel = learningLevel;
    }

    public void setPosition(int position) {
        this.position = position;
    }
    /**
     * Read only as a null check. setPlayedTimestamp overwrites this field, so whichever of the two
     * setters runs last decides the stored string.
     */
    public void setLastPlayed(String lastPlayed) {
        this.lastPlayed = lastPlayed;
    }
}
