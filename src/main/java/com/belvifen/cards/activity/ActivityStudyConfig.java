/*
 * Builds the screen that configures a study session or exam: the user picks a folder and a card
 * box, sets mode, order and extras, sees how many cards that choice yields, and starts a learning
 * session. Per-box settings are stored under keys made of the box number plus a suffix, so those
 * binders and their listeners always act on the box selected in the card box spinner at that
 * moment. A folder change reloads the box list, a box change rebinds every per-box control, and
 * mode, keyword and limit changes recount. updateStudyCounts also decides whether the action
 * button starts a session or shows a no-cards message. The entry "0" in both spinners means all
 * folders or all active boxes.
 */
package com.belvifen.cards.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alpmann.cards.R;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.Folder;
import com.belvifen.cards.model.Keyword;
import com.belvifen.cards.model.StudyMode;
import com.belvifen.cards.model.StudyOrder;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.views.KeywordCompletionView;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import app.log.AppLog;

import util.ListUtils;

import app.prefs.AppSettings;
import app.prefs.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UnknownFormatConversionException;

import app.ui.DialogUtils;
import app.ui.ViewUtils;
import app.ui.TextHelper;
import app.db.CardDatabase;

/**
 * Listens for keyword tokens added to or removed from the keyword view, storing each change for
 * the selected box. onCreate has to load folders and boxes before the per-box binders run, since
 * those binders read the box spinner's selection.
 */
public class ActivityStudyConfig extends Activity implements TokenCompleteTextView.TokenListener {
	/**
	 * Set from the "exam" intent extra in onCreate. It switches the layout and the counting to
	 * exam rules and is forwarded to the session when it starts.
	 */
	private boolean examMode = false;

	/**
	 * Reads the boolean "<box>box_mchoicerandomsetting", which is false when unset. For box "12"
	 * the key is "12box_mchoicerandomsetting". On a rebind, the listener from the previous call is
	 * still attached when setChecked runs. Because it looks up the current box, it only writes
	 * back the value just read for that box.
	 */
	private void bindMultipleChoiceRandom() {
		Spinner cardBoxes = (Spinner) findViewById(R.id.cardBoxesSpinner);
		CardBox cardBox = (CardBox) cardBoxes.getItemAtPosition(cardBoxes.getSelectedItemPosition());

		CheckBox randomCheckbox = findViewById(R.id.studyExtrasMultipleChoiceRandomCheckbox);
		boolean multipleChoiceRandom = AppSettings.readBooleanPrefOrFalse(this,
				cardBox.cardBoxNbr + "box_mchoicerandomsetting");
		AppLog.log("BOX " + cardBox.cardBoxNbr + ": reverseBox is set to " + multipleChoiceRandom);
		randomCheckbox.setChecked(multipleChoiceRandom);

		// The listener looks up the selected box when the check changes instead of capturing it,
		// so a change is saved under whichever box is selected then.
		randomCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				Spinner cardBoxes = (Spinner) ActivityStudyConfig.this
						.findViewById(R.id.cardBoxesSpinner);
				CardBox cardBox = (CardBox) cardBoxes
						.getItemAtPosition(cardBoxes.getSelectedItemPosition());
				AppSettings.saveBooleanValue(ActivityStudyConfig.this,
						cardBox.cardBoxNbr + "box_mchoicerandomsetting",
						isChecked);
			}
		});
	}

	/**
	 * Stored as a long under "<box>box_flipSidesSetting": a stored 0 clears the checkbox and any
	 * other value checks it.
	 */
	private void bindFlipSides() {
		Spinner cardBoxes = (Spinner) findViewById(R.id.cardBoxesSpinner);
		CardBox cardBox = (CardBox) cardBoxes.getItemAtPosition(cardBoxes.getSelectedItemPosition());

		CheckBox reverse = (CheckBox) findViewById(R.id.studyExtrasReverseCheckbox);
		int flipSides = (int) AppSettings.getLongPref(this,
				cardBox.cardBoxNbr + "box_flipSidesSetting");
		AppLog.log("BOX " + cardBox.cardBoxNbr + ": reverseBox is set to " + flipSides);
		if (flipSides == 0) {
			reverse.setChecked(false);
		} else {
			reverse.setChecked(true);
		}

		reverse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				Spinner cardBoxes = (Spinner) ActivityStudyConfig.this
						.findViewById(R.id.cardBoxesSpinner);
				CardBox cardBox = (CardBox) cardBoxes
						.getItemAtPosition(cardBoxes.getSelectedItemPosition());

				// Writes exactly 1 or 0, so the zero test on the read side maps the value back to
				// the checkbox state.
				long val = isChecked ? 1 : 0;
                AppSettings.saveLongValue(ActivityStudyConfig.this,
						cardBox.cardBoxNbr + "box_flipSidesSetting", val);
			}
		});
	}

	/**
	 * Checks the key directly in the "reprefs" preferences, so a box with no stored value starts
	 * checked. Without that check it would get the false default of readBooleanPrefOrFalse.
	 * onCreate hides the row that holds this checkbox in both modes.
	 */
	private void bindShowCorrectAnswer() {
		Spinner cardBoxes = (Spinner) findViewById(R.id.cardBoxesSpinner);
		CardBox cardBox = (CardBox) cardBoxes.getItemAtPosition(cardBoxes.getSelectedItemPosition());

		CheckBox showCorrectAnswerCheckbox = findViewById(R.id.studyExtrasShowCorrectAnswerCheckbox);
		if (getSharedPreferences("reprefs", 0).contains(cardBox.cardBoxNbr
				+ "box_showCorrectAnswer")) {
			boolean showCorrectAnswer = AppSettings.readBooleanPrefOrFalse(this,
					cardBox.cardBoxNbr + "box_showCorrectAnswer");
			showCorrectAnswerCheckbox.setChecked(showCorrectAnswer);
		} else {
			showCorrectAnswerCheckbox.setChecked(true);
		}

		showCorrectAnswerCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Spinner cardBoxes = (Spinner) ActivityStudyConfig.this
						.findViewById(R.id.cardBoxesSpinner);
				CardBox cardBox = (CardBox) cardBoxes
						.getItemAtPosition(cardBoxes.getSelectedItemPosition());

				AppSettings.saveBooleanValue(ActivityStudyConfig.this,
						cardBox.cardBoxNbr + "box_showCorrectAnswer",
						isChecked);
			}
		});
	}

	/**
	 * Fills the mode spinner and restores the position saved for the selected box under
	 * "<box>box_setting". updateStudyCounts treats the selected position as the mode value itself:
	 * it compares it to StudyMode.SCHEDULE and passes it to getCardsCount. So the order of this
	 * list must match those constants. The two optional modes are only appended at the end when
	 * their AppUtils flags allow.
	 */
	private void setupStudyModeSpinner() {
		ArrayList<StudyMode> modeArray = ListUtils.toArrayList(new StudyMode[] {
				new StudyMode(StudyMode.SCHEDULE, this),
				new StudyMode(StudyMode.ALL, this),
				new StudyMode(StudyMode.FAVORITES, this),
				new StudyMode(StudyMode.NOT_YET_LEARNED, this),
				new StudyMode(StudyMode.NOT_KNOWN, this) });

		if (AppUtils.isStudyModeFiveEnabled()) {
			modeArray.add(new StudyMode(StudyMode.PARTIALLY_KNOWN, this));
		}

		if (AppUtils.isStudyModeSixEnabled()) {
			modeArray.add(new StudyMode(StudyMode.STUDY_TARGET, this));
		}

		StudyMode[] modes = modeArray.toArray(new StudyMode[modeArray.size()]);

		ArrayAdapter<StudyMode> adapter = new ArrayAdapter<StudyMode>(this,
				android.R.layout.simple_spinner_item, modes);

		Spinner modeSpinner = findViewById(R.id.studyModeSpinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modeSpinner.setAdapter(adapter);
		// Saves the chosen position for the current box and recounts. The setSelection below also
		// fires this listener, which saves the same position back.
		modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {

				Spinner cardBoxes = (Spinner) ActivityStudyConfig.this
						.findViewById(R.id.cardBoxesSpinner);
				CardBox cardBox = (CardBox) cardBoxes
						.getItemAtPosition(cardBoxes.getSelectedItemPosition());

                AppSettings.saveLongValue(ActivityStudyConfig.this,
						cardBox.cardBoxNbr + "box_setting",
						position);

				updateStudyCounts();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		Spinner cardBoxes = (Spinner) findViewById(R.id.cardBoxesSpinner);
		try {
			CardBox cardBox = (CardBox) cardBoxes.getItemAtPosition(cardBoxes
					.getSelectedItemPosition());

			// The stored long is cast to an int position. The try block only covers the lookup of
			// the selected box.
			int studyMode = (int) AppSettings.getLongPref(this,
					cardBox.cardBoxNbr + "box_setting");
			AppLog.log("BOX " + cardBox.cardBoxNbr + ": studyMode is set to " + studyMode);

			modeSpinner.setSelection(studyMode);
		} catch (IndexOutOfBoundsException e) {
			// the boxes list can be empty
		}
	}

	/**
	 * Offers eight fixed orders and persists the chosen position under "<box>box_ordersetting".
	 * Its listener only saves and does not recount, because order does not enter
	 * updateStudyCounts.
	 */
	private void setupStudyOrderSpinner() {
		StudyOrder[] orders = new StudyOrder[] {
				new StudyOrder(StudyOrder.FIXED, this),
				new StudyOrder(StudyOrder.RANDOM, this),
				new StudyOrder(StudyOrder.LOWEST_STUDYLEVEL, this),
				new StudyOrder(StudyOrder.MOST_DIFFICULT, this),
				new StudyOrder(StudyOrder.LEAST_PLAYED, this),
				new StudyOrder(StudyOrder.DUE_DATE, this),
				new StudyOrder(StudyOrder.CATEGORIES, this),
				new StudyOrder(StudyOrder.NEW_FIRST, this) };

		ArrayAdapter<StudyOrder> adapter = new ArrayAdapter<StudyOrder>(this,
				android.R.layout.simple_spinner_item, orders);

		Spinner orderSpinner = findViewById(R.id.studyOrderSpinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		orderSpinner.setAdapter(adapter);

		orderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Spinner cardBoxes = (Spinner) ActivityStudyConfig.this
						.findViewById(R.id.cardBoxesSpinner);
				CardBox cardBox = (CardBox) cardBoxes
						.getItemAtPosition(cardBoxes.getSelectedItemPosition());

                AppSettings.saveLongValue(ActivityStudyConfig.this,
						cardBox.cardBoxNbr + "box_ordersetting",
						position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// populate
		Spinner cardBoxes = (Spinner) findViewById(R.id.cardBoxesSpinner);
		// Unlike the mode spinner, this lookup has no IndexOutOfBoundsException guard.
		CardBox cardBox = (CardBox) cardBoxes.getItemAtPosition(cardBoxes.getSelectedItemPosition());

		int orderSetting = (int) AppSettings.getLongPref(this,
				cardBox.cardBoxNbr + "box_ordersetting");
		AppLog.log("BOX " + cardBox.cardBoxNbr + ": studyOrder is set to " + orderSetting);

		orderSpinner.setSelection(orderSetting);
	}

	/**
	 * Gathers the selection and then shows card counts. It uses the folder (reloaded from the
	 * database for a real key, so its exam pass fields are filled), the box (reloaded for a real
	 * number), the box's keyword flag, the mode position and the category filter. The exam branch
	 * or the study branch then sets the count text. Each path ends by binding either
	 * bindStartButton or bindNoCardsButton to the action button, replacing its click listener.
	 */
	private void updateStudyCounts() {
		UserProfile profile = AppSettings.loadProfile(this);
		Spinner foldersSpinner = (Spinner) findViewById(R.id.folderSpinner);
		Folder folder = null;
		try {
			folder = (Folder) foldersSpinner.getSelectedItem();
			// Only a real folder is reloaded. pointsToPass and numOfCardsInExam, which the exam
			// branch reads, come from that database record.
			if (folder != null && !folder.folderKey.equals("0")) {
				folder = CardDatabase.getInstance(this).getFolder(Integer.valueOf(folder.folderKey));
			}
		} catch (IndexOutOfBoundsException e) {
			// When the selection cannot be read, this falls back to key "0", the all-folders
			// entry.
			folder = new Folder();
			folder.folderKey = "0";
		}
		String folderKey = folder.folderKey;

		Spinner boxesSpinner = (Spinner) findViewById(R.id.cardBoxesSpinner);
		CardBox cardBox = null;
		try {
			cardBox = (CardBox) boxesSpinner.getItemAtPosition(boxesSpinner
					.getSelectedItemPosition());
		} catch (IndexOutOfBoundsException e) {
			cardBox = new CardBox();
			cardBox.cardBoxNbr = "0";
		}

		// Box "0" is the all-active entry prepended in loadCardBoxes and has no database row, so
		// only real boxes are reloaded.
		if (!cardBox.cardBoxNbr.equals("0")) {
			cardBox = CardDatabase.getInstance(this).getCardBox(cardBox.cardBoxNbr);
		}

		String boxNbr = cardBox.cardBoxNbr;

		boolean keywordsIncluded = AppSettings.readBooleanPrefOrFalse(this,
				cardBox.cardBoxNbr + "box_keywordssetting");

		int studyMode = ((Spinner) findViewById(R.id.studyModeSpinner)).getSelectedItemPosition();

		// For the all-boxes entry the filter stays an empty string.
		String excludeByCategory = "";
		if (!cardBox.cardBoxNbr.equals("0")) {
			excludeByCategory = CardDatabase.buildCategoryFilter(cardBox, this);
		}

		// An exam counts every card of the selection with StudyMode.ALL, whatever the hidden mode
		// spinner holds, capped by the max-cards spinner. With 45 cards, choosing 30 shows 30, and
		// the no-limit entry shows 45.
		if (examMode) {
			Integer maxNumberOfCards = 0;
			// The max-cards spinner is only visible in exam mode, as set in onCreate.
			if (findViewById(R.id.examMaxNumberOfCards).getVisibility() == View.VISIBLE) {
				String maxNumberOfCardsNum = (String) ((Spinner) findViewById(
								R.id.examMaxNumberOfCards)).getSelectedItem();

				// Before setupExamMaxCards gives the spinner an adapter, getSelectedItem returns
				// null, so the first count in onCreate takes the no-limit path here.
				if (maxNumberOfCardsNum == null
						|| maxNumberOfCardsNum.equals(getString(R.string.studyOptionsNoLimit))) {
					maxNumberOfCards = 0;
				} else {
					maxNumberOfCards = Integer.valueOf(maxNumberOfCardsNum);
				}
			}

			long numOfDueCards = CardDatabase.getInstance(this).getCardsCount(folderKey, boxNbr,
					keywordsIncluded, StudyMode.ALL, excludeByCategory);

			if (maxNumberOfCards > 0) {
				numOfDueCards = Math.min(numOfDueCards, maxNumberOfCards);
			}
			ViewUtils.setText(findViewById(R.id.studyConfigCardsCount),
					String.valueOf(numOfDueCards));
			// ---- we need to hide the target counts as they will be confusing
			findViewById(R.id.studyConfigTargetCardsCount).setVisibility(View.GONE);
			findViewById(R.id.studyConfigNewCardsCount).setVisibility(View.GONE);
			// ---------

			if (numOfDueCards == 0) {
				bindNoCardsButton(findViewById(R.id.studyConfigLayout));
			} else {
				bindStartButton(findViewById(R.id.studyConfigLayout));
			}

			// exam pass marks
			double percentToPass = 2.0 / 3; // 2 of 3 questions must be answered
													// correctly
			if (findViewById(R.id.studyConfigPointsToPassBlock) != null) {
				findViewById(R.id.studyConfigPointsToPassBlock).setVisibility(View.VISIBLE);
				AppLog.log("*** The selected folder is: " + folder.folderKey + " / "
						+ folder.pointsToPass + " / " + folder.numOfCardsInExam);

				// The pass ratio comes first from the selected folder, then from the folder that
				// owns the selected box, and otherwise stays at the 2/3 default. Each source is
				// used only when both its fields are positive.
				if (!folder.folderKey.equals("0") && folder.pointsToPass > 0
						&& folder.numOfCardsInExam > 0) {
					// Floating division keeps the fraction: 15 points of 20 gives 0.75, where
					// integer division would give 0.
					percentToPass = (Integer.valueOf(folder.pointsToPass).floatValue() / (Integer
							.valueOf(folder.numOfCardsInExam).floatValue()));
					AppLog.log("*** Calculation of points to pass: " + folder.pointsToPass
							+ " / " + folder.numOfCardsInExam);
				} else {
					// trying card box
					if (!cardBox.cardBoxNbr.equals("0") && cardBox.folderKey > 0) {
						Folder cardBoxFolder = CardDatabase.getInstance(this).getFolder(
								cardBox.folderKey);
						if (cardBoxFolder != null) {
							if (cardBoxFolder.pointsToPass > 0
									&& cardBoxFolder.numOfCardsInExam > 0) {
								percentToPass = (Integer.valueOf(cardBoxFolder.pointsToPass)
										.floatValue() / (Integer
										.valueOf(cardBoxFolder.numOfCardsInExam).floatValue()));
								AppLog.log("*** Calculation of points to pass: "
										+ cardBoxFolder.pointsToPass + " / "
										+ cardBoxFolder.numOfCardsInExam);
							}
						}
					}
				}

				// Rounds the ratio times the shown count. With 0.75 and 30 cards, 22.5 rounds to
				// 23. With the 2/3 default and 30 cards the result is 20.
				long pointsToPass = Math.round(percentToPass * numOfDueCards);
				AppLog.log("*** points to pass: (" + percentToPass + " * (" + numOfDueCards
						+ "))");
				AppLog.log("*** points to pass: %s", pointsToPass);

				ViewUtils.setText(findViewById(R.id.studyConfigPointsToPass),
						String.valueOf(pointsToPass));
			}
		} else {
			// Outside exams the pass block is hidden and the count depends on the study mode.
			if (findViewById(R.id.studyConfigPointsToPassBlock) != null) {
				findViewById(R.id.studyConfigPointsToPassBlock).setVisibility(View.GONE);
			}

			// A non-schedule mode shows one count for that mode and hides the target and new-card
			// lines.
			if (studyMode != StudyMode.SCHEDULE) {
				long numOfDueCards = CardDatabase.getInstance(this).getCardsCount(folderKey, boxNbr,
						keywordsIncluded, studyMode, excludeByCategory);
				ViewUtils.setText(findViewById(R.id.studyConfigCardsCount),
						String.valueOf(numOfDueCards));
				// ---- we need to hide the target counts as they will be
				// confusing
				findViewById(R.id.studyConfigTargetCardsCount).setVisibility(View.GONE);
				findViewById(R.id.studyConfigNewCardsCount).setVisibility(View.GONE);
				// ---------
				if (numOfDueCards == 0) {
					bindNoCardsButton(findViewById(R.id.studyConfigLayout));
					// Returning here skips bindStartButton below, so the no-cards listener stays
					// in place.
					return;
				}
			} else {

				// In schedule mode the map holds remaining new cards per box. A real box reads its
				// own entry. The all-boxes entry sums every value, so {"3": 4, "7": 6} gives 10.
				Map<String, Integer> deckEntriesCards = CardDatabase.getInstance(this)
						.getRemainingNewCardsToday(boxNbr);
				int numOfCardsInDeck = 0;
				// when the spinner selects a box with some specific number
				// print selected number
				if (!cardBox.cardBoxNbr.equals("0")) {
					numOfCardsInDeck = deckEntriesCards.get(cardBox.cardBoxNbr);
				} else {
					// otherwise select all entries
					Iterator<Map.Entry<String, Integer>> iterator = deckEntriesCards
							.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, Integer> pairs = iterator.next();
						numOfCardsInDeck += pairs.getValue();
					}
				}

				long numOfDueCards = CardDatabase.getInstance(this).getCardCountTodayOnlyLearnplan(keywordsIncluded,
						folderKey, boxNbr, excludeByCategory);
				long numOfCardsNotYetLearnedOverall = CardDatabase.getInstance(this).getCardCountTodayNew(
						keywordsIncluded, folderKey, boxNbr, excludeByCategory);
				// With a daily limit set (anything above -1), new cards fill only what the due
				// cards leave of it, as the study session takes them. So 30 new and 20 due with 25
				// questions left show 5 new. At -1 the full new count is shown.
				int remainingQuestions = CardDatabase.getInstance(this).getRemainingQuestionsToday();
				// When the due cards already use up the remaining questions, the difference goes
				// negative and is clamped to 0. For example, 20 due with 15 left shows no new
				// cards.
				if (remainingQuestions > -1) {
					numOfCardsNotYetLearnedOverall = Math.max(0, Math.min(numOfCardsNotYetLearnedOverall,
							remainingQuestions - numOfDueCards));
				} else {
					AppLog.log("*** The number of remaining questions at this day at a whole is not limited.");
				}

				// The resource pattern receives the due count as a string.
				ViewUtils.setText(findViewById(R.id.studyConfigCardsCount),
						String.format(getResources()
								.getString(R.string.studyScheduleNumOfCards), String
								.valueOf((long) numOfDueCards)));

				// The target-date line appears only when the profile asks for it and the deck
				// count is positive. A pattern that String.format cannot parse hides the line
				// instead of failing.
				if (profile.addCardsForTargetDate && numOfCardsInDeck > 0) {
					findViewById(R.id.studyConfigTargetCardsCount).setVisibility(View.VISIBLE);
					try {
						ViewUtils.setText(
								findViewById(R.id.studyConfigTargetCardsCount),
								String.format(getResources().getString(
										R.string.studyScheduleNumOfTargetCards),
										String.valueOf(numOfCardsInDeck)));
					} catch (UnknownFormatConversionException ex) {
						// disable it
						findViewById(R.id.studyConfigTargetCardsCount).setVisibility(View.GONE);
					}
				} else {
					findViewById(R.id.studyConfigTargetCardsCount).setVisibility(View.GONE);
				}

				if (numOfCardsNotYetLearnedOverall > 0) {
					findViewById(R.id.studyConfigNewCardsCount).setVisibility(View.VISIBLE);

					try {
						ViewUtils.setText(findViewById(R.id.studyConfigNewCardsCount),
								String.format(
										getResources().getString(
												R.string.studyScheduleNumOfNewCards),
										String.valueOf(numOfCardsNotYetLearnedOverall)));
					} catch (UnknownFormatConversionException ex) {
						// disable it
						findViewById(R.id.studyConfigNewCardsCount).setVisibility(View.GONE);
					}

				} else {
					findViewById(R.id.studyConfigNewCardsCount).setVisibility(View.GONE);
				}

				// A session can start when either due or new cards remain. Only when both are zero
				// does the button show the message.
				if (numOfDueCards == 0 && numOfCardsNotYetLearnedOverall == 0) {
					bindNoCardsButton(findViewById(R.id.studyConfigLayout));
					return;
				}
			}

			bindStartButton(findViewById(R.id.studyConfigLayout));
		}
	}

	/**
	 * The click listener reads folder, box and limit at click time, not when it is bound. It then
	 * opens CardLearnPagerActivity with extras only for values that differ from the defaults:
	 * folder and box when not "0", the limit when non-zero, and exam only when true. finish()
	 * takes this screen off the back stack once the session starts.
	 */
	private void bindStartButton(View v) {
		v.findViewById(R.id.lernplan_button_repeat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Spinner foldersSpinner = (Spinner) ActivityStudyConfig.this
						.findViewById(R.id.folderSpinner);
				Folder folder = null;
				try {
					folder = (Folder) foldersSpinner.getSelectedItem();
				} catch (IndexOutOfBoundsException e) {
					folder = new Folder();
					folder.folderKey = "0";
				}
				String folderKey = folder.folderKey;

				Integer maxNumberOfCards = 0;
				// The limit spinner is only visible in exam mode, so study sessions never receive
				// maxNumberOfCards.
				if (ActivityStudyConfig.this.findViewById(R.id.examMaxNumberOfCards).getVisibility() == View.VISIBLE) {
					String maxNumberOfCardsNum = (String) ((Spinner) ActivityStudyConfig.this
							.findViewById(R.id.examMaxNumberOfCards))
							.getSelectedItem();

					if (maxNumberOfCardsNum == null
							|| maxNumberOfCardsNum
									.equals(getString(R.string.studyOptionsNoLimit))) {
						maxNumberOfCards = 0;
					} else {
						maxNumberOfCards = Integer.valueOf(maxNumberOfCardsNum);
					}
				}

				Spinner boxesSpinner = (Spinner) ActivityStudyConfig.this
						.findViewById(R.id.cardBoxesSpinner);
				CardBox cardBox = (CardBox) boxesSpinner
						.getItemAtPosition(boxesSpinner.getSelectedItemPosition());

				Intent nextIntent = new Intent(ActivityStudyConfig.this,
						CardLearnPagerActivity.class);
				if (!folderKey.equals("0")) {
					nextIntent.putExtra("folder", folderKey);
				}

				if (!cardBox.cardBoxNbr.equals("0")) {
					nextIntent.putExtra("cardBox", cardBox.cardBoxNbr);
				}

				if (maxNumberOfCards != 0) {
					nextIntent.putExtra("maxNumberOfCards", maxNumberOfCards);
				}

				if (examMode == true) {
					nextIntent.putExtra("exam", true);
				}
				
				startActivity(nextIntent);
				finish();
			}
		});
	}

	/**
	 * Replaces the start listener with a dialog showing the no-cards message. Its button handler
	 * does nothing beyond closing it.
	 */
	private void bindNoCardsButton(View v) {
		v.findViewById(R.id.lernplan_button_repeat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils.showMessage(ActivityStudyConfig.this, R.string.no_cards_today,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						});
			}
		});
	}

	/**
	 * Lists the boxes of the selected folder, or of all folders when the key is "0" (passed as
	 * null). It converts HTML in box names to plain text and prepends the "0" all-active entry. If
	 * the "cardBox" intent extra is present, it preselects that box.
	 */
	private void loadCardBoxes() {
		String folderKey = "0";
		Spinner spFolders = (Spinner) findViewById(R.id.folderSpinner);
		try {
			folderKey = ((Folder) spFolders.getSelectedItem()).folderKey;
		} catch (IndexOutOfBoundsException e) {
		}

		ArrayList<CardBox> cardBoxes;
		if (folderKey.equals("0")) {
			cardBoxes = CardDatabase.getInstance(this).listBoxesSmall(null);
		} else {
			cardBoxes = CardDatabase.getInstance(this).listBoxesSmall(folderKey);
		}

		for (CardBox cardBox : cardBoxes) {
			cardBox.cardBoxName = TextHelper.fromHtml(cardBox.cardBoxName)
					.toString();
		}

		// add the dummy entry that will represent the whole card set at the
		// beginning of the list
		CardBox cardBox = new CardBox();
		cardBox.cardBoxNbr = "0";
		cardBox.cardBoxName = getString(R.string.studyOptionsAllActive);
		cardBoxes.add(0, cardBox);

		Spinner cardBoxesSpinner = (Spinner) findViewById(R.id.cardBoxesSpinner);

		ArrayAdapter<CardBox> adapter = new ArrayAdapter<CardBox>(this,
				android.R.layout.simple_spinner_item, cardBoxes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cardBoxesSpinner.setAdapter(adapter);

		// Rebinds every per-box control for the new selection and recounts last. updateStudyCounts
		// reads the mode position and keyword flag that the earlier calls restore for this box.
		cardBoxesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				updateCategoriesSelection();
				setupStudyModeSpinner();
				setupStudyOrderSpinner();
				setupPlaceholder();
				bindMultipleChoiceRandom();
				bindFlipSides();
				bindGroupByBoxesSetting();
				setupKeywordsOption();
				setupKeywords();
				updateStudyCounts();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		if (getIntent().hasExtra("cardBox")) {
			String cardBoxNbrToSelect = getIntent().getStringExtra("cardBox");

			// Counts the entries before the matching box, including the all entry at index 0. With
			// [all, box 5, box 9] and extra "9", the offset is 2. This runs on every reload, so
			// after a folder change the box from the extra is selected again when it is listed.
			int offset = 0;
			for (CardBox box : cardBoxes) {
				if (box.cardBoxNbr.equals(cardBoxNbrToSelect)) {
					break;
				} else {
					offset++;
				}
			}
			cardBoxesSpinner.setSelection(offset);
		}
	}

	/**
	 * Shows the categories row only for a real box that has categories. It stays hidden when the
	 * box has exactly one category and that one is preselected. Otherwise the row lists the
	 * preselected names, so A (preselected), B, C (preselected) reads "A, C".
	 */
	private void updateCategoriesSelection() {
		LinearLayout categoriesOptions = (LinearLayout) findViewById(R.id.categoriesOptions);
		Spinner cardBoxesSpinner = (Spinner) findViewById(R.id.cardBoxesSpinner);

		CardBox cardBox = null;
		try {
			cardBox = (CardBox) cardBoxesSpinner.getSelectedItem();
		} catch (IndexOutOfBoundsException e) {
		}
		if (cardBox != null && !cardBox.cardBoxNbr.equals("0")) {
			ArrayList<Category> categories = CardDatabase.getInstance(this).getCategoriesForBox(
					cardBox.cardBoxNbr);
			if (categories.size() != 0
					&& !(categories.size() == 1 && categories.get(0).preselected == true)) {
				categoriesOptions.setVisibility(View.VISIBLE);
				
				String categoriesText = "";
				boolean hasPrevious = false;
				for (Category category : categories) {
					if (category.preselected == true) {
						if (hasPrevious == true) {
							categoriesText += ", ";
						}
						categoriesText += TextHelper.fromHtml(category.categoryName);
						hasPrevious = true;
					}
				}
				
				TextView ts = (TextView) findViewById(R.id.categoriesSelectionText);
				ts.setText(categoriesText);
			} else {
				categoriesOptions.setVisibility(View.GONE);
			}
		} else {
			categoriesOptions.setVisibility(View.GONE);
		}

	}

	/**
	 * Saved under a global key, not per box, and bound only once in onCreate.
	 */
	private void bindCompareAnswersSetting() {
		CheckBox compareAnswers = (CheckBox) findViewById(R.id.settingsCompareAnswersAutomatically);
		compareAnswers.setChecked(AppSettings.isCompareAnswersAutomatically(getApplicationContext()));
		compareAnswers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSettings.saveBooleanValue(getApplicationContext(),
						"compareAnswersAntomatically", isChecked);
			}
		});

	}

	/**
	 * Tapping the extras header toggles the extras container between visible and gone. Any
	 * exception here is swallowed, for example when the block is absent and findViewById returns
	 * null, which leaves the header without a toggle.
	 */
	private void bindExtrasBlock() {
		try {
			LinearLayout elt = (LinearLayout) findViewById(R.id.studyOptionsExtrasBlock);
			elt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ActivityStudyConfig.this.findViewById(
							R.id.studyExtrasContainer).getVisibility() == View.GONE) {
						ActivityStudyConfig.this.findViewById(
								R.id.studyExtrasContainer).setVisibility(View.VISIBLE);
					} else {
						ActivityStudyConfig.this.findViewById(
								R.id.studyExtrasContainer).setVisibility(View.GONE);
					}
				}
			});

			ViewUtils.styleIcon(findViewById(R.id.studyOptionsExtrasArrowDown));
		} catch (Exception e) {

		}
	}

	/**
	 * Loads all folders, strips HTML from their names and prepends the "0" all-folders entry. A
	 * folder selection reloads the boxes and recounts.
	 */
	private void loadFolders() {

		ArrayList<Folder> folders = CardDatabase.getInstance(this).getFolders();
		LinearLayout folderBlock = (LinearLayout) findViewById(R.id.studyConfigFolderBlock);

		for (Folder folder : folders) {
			folder.folderName = TextHelper.fromHtml(folder.folderName)
					.toString();
		}

		// The size test runs before the all entry is added, so the folder block hides exactly when
		// there are no real folders.
		if (folders.size() == 0) {
			folderBlock.setVisibility(View.GONE);
		} else {
			folderBlock.setVisibility(View.VISIBLE);
		}

		Folder allFolders = new Folder();
		allFolders.folderKey = "0";
		allFolders.folderName = getString(R.string.allFolders);
		folders.add(0, allFolders);

		Spinner foldersSpinner = (Spinner) findViewById(R.id.folderSpinner);

		ArrayAdapter<Folder> adapter = new ArrayAdapter<Folder>(this,
				android.R.layout.simple_spinner_item, folders);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		foldersSpinner.setAdapter(adapter);

		foldersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				loadCardBoxes();
				updateStudyCounts();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Uses a global key like bindCompareAnswersSetting. It is still rebound on every box
	 * selection, which only restores the same value.
	 */
	private void bindGroupByBoxesSetting() {
		CheckBox groupByBoxes = (CheckBox) findViewById(R.id.settingsGroupByBoxes);
		groupByBoxes.setChecked(AppSettings.isGroupCardsByCardsets(getApplicationContext()));
		groupByBoxes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSettings.saveBooleanValue(getApplicationContext(), "groupCardsByCardsets", isChecked);
			}
		});
	}

	/**
	 * The first entry is the no-limit text and the rest are numeric strings. updateStudyCounts and
	 * the start button parse these with Integer.valueOf. Every selection recounts. This runs last
	 * in onCreate, after the first count.
	 */
	private void setupExamMaxCards() {
		Spinner spinner = (Spinner) findViewById(R.id.examMaxNumberOfCards);
		List<String> list = new ArrayList<String>();
		list.add(getString(R.string.studyOptionsNoLimit));
		list.add("10");
		list.add("20");
		list.add("30");
		list.add("40");
		list.add("50");
		list.add("70");
		list.add("90");
		list.add("100");
		list.add("120");
		list.add("150");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		spinner.setAdapter(dataAdapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				updateStudyCounts();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * The keywords container is shown only when the lookup with null returns any keyword. The
	 * per-box "<box>box_keywordssetting" flag checks the box and shows or hides the keyword
	 * picker. Toggling it saves the flag and recounts, because updateStudyCounts passes the flag
	 * to every count query.
	 */
	private void setupKeywordsOption() {
		Keyword[] keywords = CardDatabase.getInstance(this).getCardKeywordsForBox(null);
		if (keywords.length > 0) {
			findViewById(R.id.studyExtrasKeywordsContainer).setVisibility(View.VISIBLE);

			Spinner cardBoxes = (Spinner) findViewById(R.id.cardBoxesSpinner);
			CardBox cardBox = (CardBox) cardBoxes.getItemAtPosition(cardBoxes.getSelectedItemPosition());

			CheckBox keywordsCheckbox = findViewById(R.id.studyExtrasKeywordsCheckbox);
			boolean keywordsIncluded = AppSettings.readBooleanPrefOrFalse(this,
					cardBox.cardBoxNbr + "box_keywordssetting");

			keywordsCheckbox.setChecked(keywordsIncluded);
			if (keywordsIncluded) {
				findViewById(R.id.studyExtrasKeywordsSelect).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.studyExtrasKeywordsSelect).setVisibility(View.GONE);
			}

			keywordsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					Spinner cardBoxes = (Spinner) ActivityStudyConfig.this
							.findViewById(R.id.cardBoxesSpinner);
					CardBox cardBox = (CardBox) cardBoxes.getItemAtPosition(cardBoxes
							.getSelectedItemPosition());

					AppSettings.saveBooleanValue(ActivityStudyConfig.this,
							cardBox.cardBoxNbr + "box_keywordssetting",
							isChecked);

					if (isChecked == true) {
						ActivityStudyConfig.this.findViewById(
								R.id.studyExtrasKeywordsSelect).setVisibility(View.VISIBLE);
					} else {
						ActivityStudyConfig.this.findViewById(
								R.id.studyExtrasKeywordsSelect).setVisibility(View.GONE);
					}

					updateStudyCounts();
				}
			});
		} else {
			findViewById(R.id.studyExtrasKeywordsContainer).setVisibility(View.GONE);
		}
	}

	private void setupPlaceholder() {
	}

	/**
	 * Stores the new keyword for the selected box and recounts. The listener is detached while
	 * setupKeywords clears the view, so clearing does not remove stored keywords.
	 */
	@Override
	public void onTokenAdded(Object token) {
		Keyword keyword = (Keyword) token;
		Spinner cardBoxes = (Spinner) findViewById(R.id.cardBoxesSpinner);
		CardBox cardBox = (CardBox) cardBoxes.getItemAtPosition(cardBoxes.getSelectedItemPosition());

		CardDatabase.getInstance(this).insertAuditionKeyword(keyword, cardBox.cardBoxNbr);
		updateStudyCounts();
	}

	/**
	 * Removes the keyword from the selected box's stored selection and recounts.
	 */
	@Override
	public void onTokenRemoved(Object token) {
		Keyword keyword = (Keyword) token;

		Spinner cardBoxes = (Spinner) findViewById(R.id.cardBoxesSpinner);
		CardBox cardBox = (CardBox) cardBoxes.getItemAtPosition(cardBoxes.getSelectedItemPosition());

		CardDatabase.getInstance(this).removeKeyword(keyword, cardBox.cardBoxNbr);
		updateStudyCounts();
	}

	/**
	 * Offers the selected box's keywords as suggestions and fills the view with the keywords
	 * already stored for that box.
	 */
	public void setupKeywords() {
		Spinner cardBoxes = (Spinner) findViewById(R.id.cardBoxesSpinner);
		CardBox cardBox = (CardBox) cardBoxes.getItemAtPosition(cardBoxes.getSelectedItemPosition());

		// getting the list of all keywords by that card
		Keyword keywords[] = CardDatabase.getInstance(this).getCardKeywordsForBox(cardBox.cardBoxNbr);
		Keyword selectedKeywords[] = CardDatabase.getInstance(this).getKeywordsForBox(cardBox.cardBoxNbr);
		AppLog.log(ActivityStudyConfig.class.toString(), "***** Number of keywords: "
				+ keywords.length);
		for (Keyword keyword : keywords) {
			AppLog.log(ActivityStudyConfig.class.toString(), "***** Keyword: "
					+ keyword.keywordText);
		}

		FilteredArrayAdapter kwAdapter = new FilteredArrayAdapter(this,
				android.R.layout.simple_list_item_1, keywords) {
			@Override
			protected boolean keepObject(Object itemName, String filter) {
				return matchesKeyword((Keyword) itemName, filter);

			}

			protected boolean matchesKeyword(Keyword keyword, String filter) {
				filter = filter.toLowerCase();
				if (keyword.getKeywordText().toLowerCase().contains(filter)) {
					return true;
				} else {
					return false;
				}
			}
		};

		final KeywordCompletionView keywordView = (KeywordCompletionView) findViewById(R.id.keywordsCompletionView);
		keywordView.setAdapter(kwAdapter);
		// Tapping a token deletes it, which reaches onTokenRemoved once the listener is attached
		// again. Suggestions start after one typed character.
		keywordView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
		keywordView.setThreshold(1);

		AppLog.log("*** How many preselected keywords: " + selectedKeywords.length);

		// On a box change the tokens of the box shown before go, without a listener, so that box
		// keeps its selection. The view clears on its next pass; this box's selected keywords are
		// filled in after that. The contains check skips repeats within the stored list.
		keywordView.setTokenListener(null);
		keywordView.clear();
		keywordView.post(new Runnable() {
			@Override
			public void run() {
				keywordView.setTokenListener(ActivityStudyConfig.this);
				for (Keyword keyword : selectedKeywords) {
					if (keywordView.getObjects().contains(keyword) == false) {
						keywordView.addObject(keyword);
					}
				}
			}
		});
	}

	/**
	 * Request code 1 is the categories screen started from onCreate. On return the counts are
	 * refreshed whatever the result code, since the category filter may have changed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			updateStudyCounts();
		}
	}

	/**
	 * The exam flag is read before the layout is set, because the visibility switch below depends
	 * on it. The start button is bound early and rebound by updateStudyCounts once counts are
	 * known. Folders and boxes load before the per-box binders, which read the box spinner's
	 * selection.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getBooleanExtra("exam", false)) {
			examMode = true;
		}
		setContentView(R.layout.activity_study_config);

		ViewUtils.setIcon(findViewById(R.id.studyConfigIcon),
				getString(R.string.icon_cog));
		ViewUtils.setIcon(findViewById(R.id.lernplan_ico_repeat),
				getString(R.string.icon_retweet));
		ViewUtils.setIcon(findViewById(R.id.studyConfigCloseCross),
				getString(R.string.icon_remove));

		View view = findViewById(R.id.studyConfigLayout);
		bindStartButton(view);
		view.findViewById(R.id.categoriesOptions).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Spinner cardBoxesSpinner = (Spinner) ActivityStudyConfig.this
						.findViewById(R.id.cardBoxesSpinner);
				CardBox cardBox = (CardBox) cardBoxesSpinner
						.getItemAtPosition(cardBoxesSpinner.getSelectedItemPosition());

				Intent intent = new Intent(ActivityStudyConfig.this,
						ActivityCategories.class);
				// Hands the whole selected CardBox to the categories screen. Its result triggers
				// onActivityResult.
				intent.putExtra("cardBox", cardBox);
				startActivityForResult(intent, 1);
			}
		});

		view.findViewById(R.id.studyConfigCloseCross).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// Exams hide mode, order and reverse and show the max-cards selector. Study mode does the
		// opposite.
		if (examMode == true) {
			((TextView) findViewById(R.id.cardbox_txt_lernplan))
					.setText(getString(R.string.examOptions));
			((TextView) findViewById(R.id.lernplan_ico_text))
					.setText(getString(R.string.startExam));
			((TextView) findViewById(R.id.lernplan_ico_repeat))
					.setText(getString(R.string.icon_graduation_cap));
			findViewById(R.id.studyModeText).setVisibility(View.GONE);
			findViewById(R.id.studyModeSpinner).setVisibility(View.GONE);
			findViewById(R.id.studyOrderText).setVisibility(View.GONE);
			findViewById(R.id.studyOrderSpinner).setVisibility(View.GONE);
			findViewById(R.id.studyExtrasReverse).setVisibility(View.GONE);

			// viewing the max numbers of cards in exam setting
			findViewById(R.id.examMaxNumberOfCardsTitle).setVisibility(View.VISIBLE);
			findViewById(R.id.examMaxNumberOfCards).setVisibility(View.VISIBLE);
		} else {
			
			//hiding stuff
			findViewById(R.id.examMaxNumberOfCardsTitle).setVisibility(View.GONE);
			findViewById(R.id.examMaxNumberOfCards).setVisibility(View.GONE);
			
			findViewById(R.id.studyModeText).setVisibility(View.VISIBLE);
			findViewById(R.id.studyModeSpinner).setVisibility(View.VISIBLE);
			findViewById(R.id.studyOrderText).setVisibility(View.VISIBLE);
			findViewById(R.id.studyOrderSpinner).setVisibility(View.VISIBLE);
			findViewById(R.id.studyExtrasReverse).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.studyExtrasShowCorrectAnswer).setVisibility(View.GONE);

		loadFolders();
		loadCardBoxes();
		updateCategoriesSelection();
		setupStudyModeSpinner();
		setupStudyOrderSpinner();
		setupPlaceholder();
		bindMultipleChoiceRandom();
		bindFlipSides();
		bindGroupByBoxesSetting();
		bindCompareAnswersSetting();
		bindShowCorrectAnswer();
		setupKeywordsOption();
		setupKeywords();
		bindExtrasBlock();
		updateStudyCounts();

		setupExamMaxCards();
	}

	/**
	 * Refreshes the category summary each time the screen returns, for example after categories
	 * were edited. On first start this repeats the call already made in onCreate.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateCategoriesSelection();
	}
}
