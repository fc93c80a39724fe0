/*
 * Lets the user create or edit one flash card: question and answer HTML, optional multiple choice
 * answers, categories and keywords. onCreate resolves the card from the intent extras, either
 * reloading an existing card from CardDatabase or building a new one in memory, and then wires the
 * views. Text editing is handed to ActivityEditHtml and the category editor, whose results arrive
 * in onActivityResult, are written into the shared card field, and are redrawn by refreshContent.
 * Saving writes the choices, the card row, categories and keywords to the local database, then
 * sends the stored card to the server through syncCard. Leaving through back or home goes through
 * confirmExit, which either saves, or marks a card being created as deleted locally and asks the
 * server to delete it.
 */
package com.belvifen.cards.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alpmann.cards.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.Keyword;
import com.belvifen.cards.model.MultipleChoice;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.sync.CardsContract;
import com.tokenautocomplete.FilteredArrayAdapter;

import app.db.CardDatabase;
import app.network.AuthStringRequest;
import app.network.SyncRequest;
import app.prefs.AppSettings;
import app.ui.ActionBarUtils;
import app.ui.AuthHelper;
import app.ui.TextHelper;
import app.ui.ViewUtils;

import app.log.AppLog;
import app.base.BaseActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import app.request.RequestManager;

import java.util.ArrayList;
import java.util.UUID;

public class ActivityEditCard extends BaseActivity {

	/**
	 * WebViews showing the rendered question and answer HTML; touching either one opens
	 * ActivityEditHtml for that field.
	 */
	private WebView questionView, answerView;
	/**
	 * The card being edited; every handler reads and writes this one instance, and
	 * onActivityResult case 1 replaces it with the copy returned by the category editor.
	 */
	private Card card;
	private LinearLayout choicesContainer;
	/**
	 * Box passed in the intent; it supplies cardBoxNbr for new cards and the card count used for
	 * the pro prompt.
	 */
	private CardBox cardBox;
	/**
	 * List position passed in by the caller; null when the intent has no "position" extra, in
	 * which case no result is set on exit.
	 */
	private Integer position = null;
	private boolean saving = false;
	private boolean loaded = false;

	/**
	 * Rebuild the multiple choice rows from the answers of the card
	 */
	private void loadChoices() {
		// Clearing first keeps one row per answer when this runs repeatedly, since refreshContent
		// runs on every resume and after every edit result.
		choicesContainer.removeAllViews();
		for (final MultipleChoice answer : card.multipleChoiceAnswers) {
			addChoiceRow(answer);
		}
	}

	/**
	 * Display Option Dialog before exiting
	 */
	private void confirmExit() {
		// Yes saves the card and returns the position like the save button does. No discards the
		// edit, and for a card in "creating" mode it also removes the card that may already exist
		// locally and on the server.
		new AlertDialog.Builder(context()).setTitle(R.string.changes_not_saved).setMessage(R.string.save_changes_questions).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				saveCard();
				// we are about to exit edit mode, so return the position of the card
				if (position != null) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("position", position);
					setResult(Activity.RESULT_OK, returnIntent);
				}
				finish();
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// we will cancel the creation of this card :)
				if (getIntent().getExtras().get("mode").equals("creating") && card != null) {
					// mark as deleted in database
					CardDatabase.getInstance(ActivityEditCard.this).markCardsDeleted("cardNbr='" + card.cardNbr + "'", null);
					// request a deletion of this card on the server
					AuthStringRequest request = new AuthStringRequest(ActivityEditCard.this, AppSettings.DELETE_CARD_URL + card.cardNbr, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// we are not interested in the response...
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
					RequestManager.getInstance(ActivityEditCard.this).add(request);
				}
				finish();
			}
		}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	private void loadKeywords() {
		// All known keywords feed the autocomplete adapter; the keywords linked to this card fill
		// the text field.
		final Keyword[] keywords = CardDatabase.getInstance(this).getAllKeywords();
		ArrayList<Keyword> cardKeywords;
		if (card != null) {
			cardKeywords = CardDatabase.getInstance(this).getKeywordsForCard(card.cardNbr);
		} else {
			cardKeywords = new ArrayList<>();
		}

		FilteredArrayAdapter<Keyword> adapter = new FilteredArrayAdapter<Keyword>(this, android.R.layout.simple_list_item_1, keywords) {
			@Override
			protected boolean keepObject(Keyword p, String mask) {
				return matchesKeyword(p, mask);
			}

			// Case-insensitive substring match: the mask "ark" keeps "Market" because both sides
			// are lowercased before contains.
			protected boolean matchesKeyword(Keyword keyword, String mask) {
				mask = mask.toLowerCase();
				return keyword.getKeywordText().toLowerCase().contains(mask);
			}
		};

		boolean proActive = AppSettings.isProActive(this);

		EditText keywordsText = (EditText) findViewById(R.id.cardKeywords);
		// Without the pro feature the keyword field is shown but cannot be edited or focused.
		if (!proActive) {
			keywordsText.setEnabled(false);
			keywordsText.setFocusable(false);
		}
		boolean needsSeparator = false;
		StringBuffer output = new StringBuffer();
		// Joins the card's keywords with ", " using each keyword's string form, e.g. two keywords
		// a and b give "a, b"; no keywords leave the field empty.
		for (Keyword keyword : cardKeywords) {
			if (needsSeparator) {
				output.append(", ");
			}
			needsSeparator = true;
			output.append(keyword);
		}
		keywordsText.setText(output);
	}

	/**
	 * Create one row for a multiple choice answer from inflated row-layout
	 */
	private void addChoiceRow(final MultipleChoice answer) {
		// The row is inflated without a parent and then added to the answers container, so row
		// order in the container follows call order, which matches list order when called from
		// loadChoices.
		@SuppressLint("InflateParams") final View row = LayoutInflater.from(this).inflate(R.layout.row_add_mc, null);
		final LinearLayout placeholder = (LinearLayout) findViewById(R.id.containerMCAnwers);
		placeholder.addView(row);

		// Both the icon text and the row background encode the correct flag; the toggle listener
		// below reads the icon text back as the current state.
		if (answer.correct) {
			// correct answer
			ViewUtils.setIconText(row.findViewById(R.id.mc_correct), getString(R.string.icon_ok));
			((LinearLayout) row.findViewById(R.id.mc_correct).getParent()).setBackgroundColor(ContextCompat.getColor(ActivityEditCard.this, R.color.green_light));
		} else {
			// wrong answer
			ViewUtils.setIconText(row.findViewById(R.id.mc_correct), getString(R.string.icon_remove));
			((LinearLayout) row.findViewById(R.id.mc_correct).getParent()).setBackgroundColor(ContextCompat.getColor(ActivityEditCard.this, R.color.red_light));
		}

		// A blank answer still gets a "<br>" so the WebView keeps a touchable height.
		if (answer.text.trim().equals("")) {
			TextHelper.loadHtml("<br>", (WebView) row.findViewById(R.id.mc_answer), this);
		} else {
			TextHelper.loadHtml(TextHelper.replaceRemoteImages(TextHelper.replaceRemoteSounds(answer.text)), (WebView) row.findViewById(R.id.mc_answer), this);
		}

		ViewUtils.styleIcon(row.findViewById(R.id.mc_remove));
		row.findViewById(R.id.mc_answer).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// user wants to edit this answer
					Intent intent = new Intent(getApplicationContext(), ActivityEditHtml.class);
					intent.putExtra("CONTENT", answer.text);
					String context = String.valueOf(answer.answerNbr);
					intent.putExtra("CONTEXT", context);
					// Tagging the WebView with the answerNbr string lets onActivityResult find
					// this row again with findViewWithTag when the edited HTML comes back.
					row.findViewById(R.id.mc_answer).setTag(context);
					startActivityForResult(intent, 0);
				}
				// Returning false leaves the touch to the WebView's own handling; the editor opens
				// only on ACTION_UP.
				return false;
			}
		});
		// if user touches "ok/cancel" icon, toggle the state of it
		row.findViewById(R.id.mc_correct).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final TextView icon = (TextView) v;
				// State is read from the icon text: if it shows the remove icon the answer is
				// wrong and flips to correct, otherwise it flips to wrong; the MultipleChoice
				// object is updated alongside the view.
				if (icon.getText().toString().equals(getString(R.string.icon_remove))) {
					// wrong answer
					ViewUtils.setIconText(v, getString(R.string.icon_ok));
					((LinearLayout) v.getParent()).setBackgroundColor(ContextCompat.getColor(ActivityEditCard.this, R.color.green_light));
					answer.correct = true;
				} else {
					// correct answer
					ViewUtils.setIconText(v, getString(R.string.icon_remove));
					((LinearLayout) v.getParent()).setBackgroundColor(ContextCompat.getColor(ActivityEditCard.this, R.color.red_light));
					answer.correct = false;
				}
			}
		});
		// if user touches "remove" button, remove this choice
		row.findViewById(R.id.mc_remove).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finds the row's index among the container's children and removes the list entry
				// at the same index, which relies on the list and the rows being in the same
				// order.
				int selected = 0;
				// get the child position that the user wants to remove
				for (int i = 0; i < ((ViewGroup) row.getParent()).getChildCount(); i++) {
					if (((ViewGroup) row.getParent()).getChildAt(i) == row) {
						selected = i;
					}
				}
				// remove the child and the data of it
				card.multipleChoiceAnswers.remove(selected);
				((ViewManager) row.getParent()).removeView(row);
			}
		});
	}

	/**
	 * Redraws both WebViews from the card's current HTML, with "<br>" as the blank placeholder,
	 * and applies the multiple choice mode.
	 */
	private void refreshContent() {
		if (card != null) {
			AppLog.log(ActivityEditCard.class.toString(), "Setting question to: " + card.question);

			if (card.question.trim().equals("")) {
				TextHelper.loadHtml("<br>", questionView, this);
			} else {
				TextHelper.loadHtml(TextHelper.replaceRemoteImages(TextHelper.replaceRemoteSounds((card.question))), questionView, this);
			}
			if (card.answer.trim().equals("")) {
				TextHelper.loadHtml("<br>", answerView, this);
			} else {
				TextHelper.loadHtml(TextHelper.replaceRemoteImages(TextHelper.replaceRemoteSounds(card.answer)), answerView, this);
			}
			// When enabled, setMultipleChoiceMode rebuilds the answer rows via loadChoices;
			// setting the checkbox can trigger the change listener registered in onCreate if the
			// state changes.
			setMultipleChoiceMode(card.multipleChoice);
			((CheckBox) findViewById(R.id.checkMC)).setChecked(card.multipleChoice);
		} else {
			TextHelper.loadHtml("<br>", questionView, this);
			TextHelper.loadHtml("<br>", answerView, this);
			setMultipleChoiceMode(false);
		}
	}

	/**
	 * Check if we find already existing keywords and update/insert them in database and link them to card
	 */
	private void saveKeywords() {

		// first delete all keywords for this card in the linking table
		CardDatabase.getInstance(this).deleteCardKeywords(card.cardNbr);

		// Line breaks are stripped before splitting on commas, so "a,\nb" gives the two keywords
		// "a" and "b".
		String commaSeparatedKeywords = ((EditText) findViewById(R.id.cardKeywords)).getText().toString().replace("\n", "").replace("\r", "");
		String[] keywordList = commaSeparatedKeywords.split(",");

		String keywordNumber;
		ArrayList<Keyword> keywords = new ArrayList<>();

		// Blank entries are skipped and the rest trimmed, so "a, , b " yields "a" and "b".
		for (String keyword : keywordList) {
			if (keyword == null || keyword.trim().equals("")) {
				continue;
			}

			keyword = keyword.trim();
			// An existing keyword keeps its number so the link reuses it; unknown text gets a
			// fresh random UUID.
			keywordNumber = CardDatabase.getInstance(this).getKeywordNbrByText(keyword);

			if (keywordNumber == null) {
				// keyword doesn't exist yet, we have to create a new one
				keywordNumber = UUID.randomUUID().toString();
			}

			AppLog.log("### Saving keyword: " + keyword);
			keywords.add(new Keyword(keywordNumber, keyword));
		}

		// save keywords in database and link them to the card
		CardDatabase.getInstance(this).saveKeywords(card.cardNbr, card.cardBoxNbr, keywords.toArray(new Keyword[keywords.size()]));

	}

	private void syncCard() {
		CardDatabase dbh = CardDatabase.getInstance(this);
		// The card is read back from the database so the JSON reflects what saveCard just stored,
		// with categories and keywords attached from their own tables.
		Card myCard = dbh.getCard(card.cardNbr);
		// get the categories of this card for sending to server
		myCard.categories = dbh.getCategoriesOfCard(card.cardNbr);
		// get the keywords of this card for sending to server
		myCard.keywords = dbh.getKeywordsForCard(card.cardNbr);

		JsonObject cardJson = CardDatabase.getInstance(this).cardToJson(myCard);

		// let the server update this card
		SyncRequest request = new SyncRequest(this, cardJson, AppSettings.UPDATE_CARD_URL, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Gson gson = new Gson();
				JsonObject returnJson = gson.fromJson(response, JsonObject.class);
				// The server reply must be JSON with boolean "success" and string "message"; the
				// message is shown as a toast either way.
				boolean success = returnJson.get("success").getAsBoolean();
				String message = returnJson.get("message").getAsString();
				TextHelper.showToast(message, ActivityEditCard.this);

				if (success) {
					// mark card as synced
					ContentValues values = new ContentValues();
					// A successful update clears the "updated" flag that saveCard set on an
					// existing card, marking it as synced.
					values.put("updated", 0);
					CardDatabase.getInstance(ActivityEditCard.this).updateCard(values, card);
				} else {
					// make sure next sync isn't going to download cards
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityEditCard.this);
					SharedPreferences.Editor editor = prefs.edit();
					// On a rejected update or a network error the card keeps its pending state and
					// the next sync is told not to fetch cards, so a download does not overwrite
					// the local edit.
					editor.putBoolean("nextSyncNoFetch", true);
					editor.apply();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// make sure next sync isn't going to download cards
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityEditCard.this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("nextSyncNoFetch", true);
				editor.apply();
			}
		});
		RequestManager.getInstance(this).add(request);
	}

	/**
	 * Writes the in-memory card to the database, then its multiple choice answers, categories and
	 * keywords, and finally starts syncCard, which depends on all of these being stored first.
	 */
	protected void saveCard() {
		ContentValues values = new ContentValues();
		AppLog.log("saving card: " + card.cardNbr + " in box: " + card.cardBoxNbr);
		values.put("cardBoxNbr", card.cardBoxNbr);
		values.put("cardNbr", card.cardNbr);
		values.put("deleted", 0);
		values.put("created", card.created);
		values.put("updatedTs", TextHelper.currentUnixTime());
		values.put("multipleChoice", ((CheckBox) findViewById(R.id.checkMC)).isChecked());
		if (card.favorite) {
			values.put("favorite", 1);
		} else {
			values.put("favorite", 0);
		}

		values.put("answer", card.answer);
		values.put("answerPureText", TextHelper.fromHtml(card.answer).toString());

		values.put("question", card.question);
		// Replaces the checkbox value put earlier, so the stored multipleChoice flag ends up as 1
		// exactly when the card has at least one answer.
		values.put("multipleChoice", (card.multipleChoiceAnswers.size() > 0 ? 1 : 0));
		values.put("questionPureText", TextHelper.fromHtml(card.question).toString());

		// Answers are fully replaced: old rows are reset, then each answer is inserted with its
		// list index as the sort position (0, 1, 2, ...).
		CardDatabase.getInstance(this).resetMultipleChoice(card.cardNbr);
		int counter = 0;
		for (MultipleChoice mc : card.multipleChoiceAnswers) {
			AppLog.log("adding MC: " + mc.text);
			CardDatabase.getInstance(this).insertMultipleChoiceAnswer(mc.text, mc.correct, card.cardNbr, counter, 1);
			counter++;
		}

		// A new card is inserted with updated 0, while an existing one is updated with updated 1,
		// which syncCard's success callback clears again.
		if (!CardDatabase.getInstance(this).cardExists(card.cardNbr)) {
			AppLog.log("adding card");
			values.put("updated", 0);
			CardDatabase.getInstance(this).insertCard(values);
		} else {
			AppLog.log("updating card");
			values.put("updated", 1);
			CardDatabase.getInstance(this).updateCard(values, card);
		}

		// Category links are replaced rather than merged: all are deleted, then the adjusted list
		// is inserted.
		CardDatabase.getInstance(this).deleteCategoriesOfCard(card.cardNbr);

		// make sure we never store cards without a category
		if (card.categories.isEmpty()) {
			// we don't have any categories, so insert an empty one
			Category category = new Category();
			category.categoryId = "0";
			category.categoryName = getString(R.string.no_category);
			card.categories.add(category);
		} else if (card.categories.size() == 1) {
			// continue, we only have one category...
		} else if (card.categories.size() > 1) {
			// we want to remove the default-category, if we have custom categories
			ArrayList<Category> categoriesToRemove = new ArrayList<>();
			for (Category category : card.categories) {
				if (category.categoryId.equals("0")) {
					categoriesToRemove.add(category);
				}
			}
			card.categories.removeAll(categoriesToRemove);
		}

		for (Category category : card.categories) {
			AppLog.log("adding Cat: " + category.categoryName);
			CardDatabase.getInstance(this).insertCategory(category.categoryId, category.categoryName, category.preselected, null, card.cardNbr, 1, 0L, category.undeletable);
		}

		saveKeywords();

		syncCard();
	}

	/**
	 * Shows or hides the add button and the answers container, and relabels the description as
	 * explanation in choice mode or as answer otherwise.
	 */
	protected void setMultipleChoiceMode(boolean enabled) {
		if (enabled) {
			findViewById(R.id.containerAddMCButton).setVisibility(ViewGroup.VISIBLE);
			findViewById(R.id.containerMCAnwers).setVisibility(ViewGroup.VISIBLE);
			ViewUtils.setLabelText(findViewById(R.id.lblDesc), getString(R.string.explanation));
			loadChoices();
		} else {
			findViewById(R.id.containerAddMCButton).setVisibility(ViewGroup.GONE);
			findViewById(R.id.containerMCAnwers).setVisibility(ViewGroup.GONE);
			ViewUtils.setLabelText(findViewById(R.id.lblDesc), getString(R.string.answer));
		}
	}

	protected void editCategories() {
		// Stores the checkbox state on the card before it is passed on, so the copy returned by
		// the category editor still carries it.
		card.multipleChoice = ((CheckBox) findViewById(R.id.checkMC)).isChecked();
		// user wants to edit the categories of the current card
		Intent intent = new Intent(this, ActivityEditCardCategories.class);
		intent.putExtra("card", card);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 comes from ActivityEditHtml and 1 from ActivityEditCardCategories.
		switch (requestCode) {

			// received after editing the HTML of question, answer or a MULTIPLE CHOICE answer
			case 0:
				// A null result, e.g. when the editor is left without a result, skips the update
				// but still redraws.
				if (data != null) {

					String newContent = data.getStringExtra("CONTENT");
					// this content might be an editable field - we might need to fix the html
					newContent = TextHelper.prepareHtmlForSaving(newContent);

					String context = data.getStringExtra("CONTEXT");
					AppLog.log(ActivityEditCard.class.toString(), "We got the following content from EditHtml: " + newContent);
					// CONTEXT names the target: "question", "answer", or otherwise the answerNbr
					// of a multiple choice answer, parsed back to an int.
					if (context.equals("question")) {
						card.question = newContent;
					} else if (context.equals("answer")) {
						card.answer = newContent;
					} else {
						// this must be a multiple choice answer - we will update it in its row
						TextHelper.loadHtml(newContent, (WebView) ((LinearLayout) findViewById(R.id.containerMCAnwers)).findViewWithTag(context), this);
						card.setMultipleChoiceAnswerByAnswerNbr(Integer.parseInt(context), newContent);
						card.multipleChoice = true;
					}
				}
				refreshContent();
				break;

			// received after editing the categories
			case 1:
				// The whole card is replaced with the edited copy, so any change made here since
				// editCategories ran is superseded by that copy.
				card = (Card) data.getExtras().get("updatedCard");
				AppLog.log("card has now count categories: " + card.categories.size());
				refreshContent();
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		confirmExit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.log("ON CREATE");

		setContentView(R.layout.activity_edit_card);
		// The intent must carry extras with "cardBox", "card" and "mode"; position is optional.
		cardBox = (CardBox) getIntent().getExtras().get("cardBox");
		card = (Card) getIntent().getExtras().get("card");
		if (getIntent().hasExtra("position")) {
			position = getIntent().getExtras().getInt("position");
		}

		choicesContainer = (LinearLayout) this.findViewById(R.id.containerMCAnwers);

		// initialize icons and labels
		ViewUtils.styleLabel(findViewById(R.id.lblName));
		ViewUtils.styleLabel(findViewById(R.id.lblDesc));
		ViewUtils.styleLabel(findViewById(R.id.lblCategories));
		ViewUtils.styleLabel(findViewById(R.id.lblAnswers));
		ViewUtils.styleIcon(findViewById(R.id.btnAddMC));
		ViewUtils.styleLabel(findViewById(R.id.checkMC));

		ViewUtils.styleIcon(findViewById(R.id.icCreateCardBox));

		// register question view
		questionView = (WebView) findViewById(R.id.editCardQuestionView);
		// Without a card (a new one is made below) both views start empty.
		if (card != null && card.question != null) {
			AppLog.log(ActivityEditCard.class.toString(), "Setting question to: " + card.question);

			if (card.question.trim().equals("")) {
				TextHelper.loadHtml("<br>", questionView, this);
			} else {
				TextHelper.loadHtml(TextHelper.replaceRemoteImages(TextHelper.replaceRemoteSounds((card.question))), questionView, this);
			}
		} else {
			TextHelper.loadHtml("<br>", questionView, this);
		}

		// register answer view
		answerView = (WebView) findViewById(R.id.editCardAnswerView);
		if (card != null && card.answer != null) {
			if (card.answer.trim().equals("")) {
				TextHelper.loadHtml("<br>", answerView, this);
			} else {
				TextHelper.loadHtml(TextHelper.replaceRemoteImages(TextHelper.replaceRemoteSounds(card.answer)), answerView, this);
			}
		} else {
			TextHelper.loadHtml("<br>", answerView, this);
		}
		questionView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					// user wants to edit the question, so start editing activity
					Intent intent = new Intent(getApplicationContext(), ActivityEditHtml.class);
					intent.putExtra("CONTENT", card.question);
					intent.putExtra("CONTEXT", "question");
					startActivityForResult(intent, 0);

				}
				return false;
			}
		});
		answerView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// user wants to edit the answer, so start editing activity
					Intent intent = new Intent(getApplicationContext(), ActivityEditHtml.class);
					intent.putExtra("CONTENT", card.answer);
					intent.putExtra("CONTEXT", "answer");
					startActivityForResult(intent, 0);
				}
				return false;
			}
		});

		// No card in the intent means a new card: an optional pro prompt, then a fresh card with a
		// generated number in the given box.
		if (card == null) {

			// check if we should ask the user to buy the pro-version if the
			// number of cards exceeds the given number...
			UserProfile profile = AppSettings.loadProfile(context());
			// The prompt appears only with a loaded profile, a box of 200 or more cards, a non-pro
			// user and shouldShowProPrompt agreeing; answering no leaves for ActivityMain.
			if (profile != null && cardBox.numOfCards >= 200 && !profile.pro_user && shouldShowProPrompt()) {
				// confront user with question whether to purchase pro-version
				new AlertDialog.Builder(this).setTitle(R.string.popup_become_pro_user).setMessage(R.string.popup_become_pro_user_cards_msg).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// load pro-dialog
						showProUpgradeDialog();
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancel this activity
						openActivity(ActivityMain.class);
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
			}

			// create a new card in memory, it is stored when saving
			card = new Card();
			card.cardNbr = AuthHelper.generateId();
			card.cardBoxNbr = cardBox.cardBoxNbr;
			card.created = TextHelper.currentUnixTime();
			card.selectedForLearning = true;
			card.lastPlannedPlayed = "0000-00-00 00:00:00";
			card.lastPlannedPlayedTs = 0;

		} else {

			// A passed card with a number is reloaded from the database, replacing the passed
			// copy; one without a number is treated as new.
			if (card.cardNbr != null) {
				// the card already exists
				card = CardDatabase.getInstance(this).getCard(card.cardNbr);
			} else {
				card = new Card();
				card.cardNbr = AuthHelper.generateId();
				card.cardBoxNbr = cardBox.cardBoxNbr;
				card.created = TextHelper.currentUnixTime();
				card.selectedForLearning = true;
				card.lastPlannedPlayed = "0000-00-00 00:00:00";
				card.lastPlannedPlayedTs = 0;
			}

			ViewUtils.setLabelText(findViewById(R.id.lblCreateCardBox), getString(R.string.edit_card));
		}

		// Null here means the database had no card for the given number, so the screen closes.
		if (card == null) {
			finish();
		} else {

			// Choices and categories always come from the database; for a new card these are
			// whatever is stored under the fresh number.
			card.multipleChoiceAnswers = CardDatabase.getInstance(this).getMultipleChoiceAnswers(card.cardNbr, false);
			card.categories = CardDatabase.getInstance(this).getCategoriesOfCard(card.cardNbr);
			setupToolbar();
			addActionButton(R.string.icon_save, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// save settings

					if (ContentResolver.isSyncActive(AppSettings.findSyncAccount(ActivityEditCard.this), CardsContract.AUTHORITY)) {
						// the user needs to wait until the current sync process is finished...
						TextHelper.showToast(getString(R.string.sync_please_wait), ActivityEditCard.this);
					} else {
						saveCard();
						// we are about to exit edit mode, so return the position of the card
						if (position != null) {
							Intent returnIntent = new Intent();
							returnIntent.putExtra("position", position);
							setResult(Activity.RESULT_OK, returnIntent);
						}
						finish();
					}

				}
			}, ActionBarUtils.generateId(this));

			((CheckBox) findViewById(R.id.checkMC)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					UserProfile profile = AppSettings.loadProfile(context());
					// Non-pro users are reset to unchecked; the upgrade prompt is shown only the
					// first time, tracked by the "editorProMcAdShown" preference.
					if (!profile.pro_user) {
						((CheckBox) findViewById(R.id.checkMC)).setChecked(false);
						// user must be pro-user for multiple-choice only
						// - but just tell him once about this by popup
						boolean promptForMcShown = AppSettings.readBooleanPref(ActivityEditCard.this, "editorProMcAdShown", false);
						if (!promptForMcShown) {
							new AlertDialog.Builder(context()).setTitle(R.string.popup_become_pro_user).setMessage(R.string.popup_become_pro_user_multiple_choice).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// load pro-dialog
									showProUpgradeDialog();
								}
							}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).setIcon(android.R.drawable.ic_dialog_alert).show();
							// save the info in prefs to not show the ad every time user touches it
							AppSettings.saveBooleanPref(ActivityEditCard.this, "editorProMcAdShown", true);
						}

					} else {
						setMultipleChoiceMode(isChecked);
					}
				}
			});

			findViewById(R.id.lblCategories).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					editCategories();
				}
			});

			findViewById(R.id.btnAddMC).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A new answer starts wrong and empty, gets the next free answerNbr from the
					// card, and is added to the list and as a row in the same order.
					card.multipleChoice = true;
					final MultipleChoice answer = new MultipleChoice();
					answer.correct = false;
					answer.answerNbr = card.getAvailableMultipleChoiceAnswerNbr();
					answer.text = "";
					card.multipleChoiceAnswers.add(answer);
					addChoiceRow(answer);
				}
			});

		}

		// handle keywords and pro-version...
		loadKeywords();

		boolean proActive = AppSettings.isProActive(this);

		// With the pro feature the keyword area is shown at full opacity and the upgrade button
		// hidden; otherwise the button opens the upgrade dialog.
		if (proActive) {
			// show edit-keywords
			findViewById(R.id.cardEditKeywordsArea).setAlpha(1f);
			findViewById(R.id.cardEditKeywords_proButton).setVisibility(View.GONE);
		} else {
			// show upgrade-to-pro window on click
			findViewById(R.id.cardEditKeywords_proButton).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					showProUpgradeDialog();
				}
			});
		}

		// In "creating" mode the question editor opens right away; its result goes through
		// onActivityResult case 0.
		if (getIntent().getExtras().get("mode").equals("creating")) {
			// ask user to edit the question
			Intent intent = new Intent(getApplicationContext(), ActivityEditHtml.class);
			intent.putExtra("CONTENT", card.question);
			intent.putExtra("CONTEXT", "question");
			startActivityForResult(intent, 0);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				confirmExit();
				break;
		}
		// Every menu item is reported as handled; only home acts, by opening the exit dialog.
		return true;
	}

	@Override
	protected void onPostResume() {
		// Keeps the soft keyboard hidden each time the screen resumes, since editing happens in
		// other activities.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onPostResume();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Redraws from the card so results applied in onActivityResult are shown when returning
		// from an editor.
		refreshContent();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
