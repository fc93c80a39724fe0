/*
 * Drives a form for creating a new card box or editing an existing one, chosen by whether a
 * "cardBox" extra arrives with the intent. In onCreate, the setup methods fill the spinners,
 * schedule inputs and study target from that box, or from profile defaults. Each spinner lists its
 * options in the same order as its option class's values array, because saving maps the selected
 * position back through that array. The save action either sends a create request and inserts the
 * new box locally once the server returns its id, or writes the changes straight into the local
 * database. The cardBox and studyTargetDate fields are shared by the listeners and both save
 * paths.
 */
package com.belvifen.cards.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alpmann.cards.R;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.belvifen.cards.model.AddOption;
import com.belvifen.cards.model.ApplyOption;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.CreateBoxInfo;
import com.belvifen.cards.model.EditOption;
import com.belvifen.cards.model.Folder;
import com.belvifen.cards.model.GenericResponse;
import com.belvifen.cards.model.InviteOption;
import com.belvifen.cards.model.TtsLanguage;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.model.ViewOption;
import com.belvifen.cards.receivers.StudyTargetReminderReceiver;
import com.belvifen.cards.sync.CardSyncManager;

import app.base.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import app.ui.ActionBarUtils;
import app.ui.AuthHelper;
import app.ui.DialogUtils;
import app.ui.TextHelper;
import app.ui.ViewUtils;
import app.prefs.AppSettings;
import app.prefs.AppUtils;
import app.db.CardDatabase;
import app.cardui.DatePickerFragment;
import app.network.AuthStringRequest;
import app.network.SyncRequest;
import app.request.RequestManager;
import app.callback.ConfirmCallback;
import app.log.AppLog;

public class ActivityEditCardBox extends BaseActivity
{
	/**
	 * The box being edited, or null while a new one is being created; the save listener and most
	 * setup methods branch on this, and createCardBox fills it from the database after a
	 * successful insert.
	 */
	private CardBox cardBox;
	/**
	 * Study target as an eight-digit integer (four year digits, two month digits, two day digits),
	 * as setupStudyTarget parses it; 0 means no target. It is loaded from the box, cleared when
	 * the target checkbox is unticked, set through setStudyTargetDate, and written by both save
	 * paths.
	 */
	private int studyTargetDate = 0;
	/**
	 * Id of the runtime-generated save action button, used later to look the button up again and
	 * detach or reattach its listener.
	 */
	private int saveButtonId;
	/**
	 * Kept so createCardBox can put the same listener back after a failed request, having removed
	 * it while the request was running.
	 */
	private View.OnClickListener saveClickListener;
	
	/**
	 * Replaces the box's deletable categories with the comma-separated list typed into
	 * txtCategories, so it must run only once the box exists locally under cardBoxNbr.
	 */
	private void saveCategories(String cardBoxNbr)
	{
		// Deleting first means the typed list replaces the old deletable categories instead of
		// being added to them; categories the database does not treat as deletable remain.
		CardDatabase.getInstance(appContext()).deleteDeletableCategoriesOfCardBox(cardBoxNbr);
		String categoryString = ((TextView)findViewById(R.id.txtCategories)).getText().toString();
		String[] categories = categoryString.split(",");
		if (categories != null)
		{
			for (int i = 0; i < categories.length; i++)
			{
				// Blank pieces, such as the middle of "a, ,b" or a trailing comma, are skipped,
				// but their index still counts toward the ordering.
				if (categories[i] == null || categories[i].trim().length() <= 0)
				{
					continue;
				}
				String catName = categories[i].trim();
				AppLog.log("cat:" + catName);
				// Ordering is the current Unix time plus the piece's index, so categories keep the
				// typed order. For "a, ,b" at time t, "a" gets t and "b" gets t+2.
				long ordering = TextHelper.currentUnixTime() + i;
				CardDatabase.getInstance(appContext()).insertCategory(
						AuthHelper.generateId(),
						catName,
						true,
						cardBoxNbr,
						null,
						1,
						ordering,
						false
				);
			}
		}
	}
		
	/**
	 * Fills the add-option spinner with EVERYONE then CREATOR and preselects the stored option of
	 * an existing box; createCardBox and updateCardBox read AddOption.values at the selected
	 * position, so this order must match values.
	 */
	private void setupAddOptionSpinner()
	{
		AddOption[] addOptionArray = new AddOption[] {
				new AddOption(AddOption.EVERYONE, this),
				new AddOption(AddOption.CREATOR, this) };
		
		ArrayAdapter<AddOption> aAdapter = new ArrayAdapter<AddOption>(this, android.R.layout.simple_spinner_item, addOptionArray);

		Spinner sItems = (Spinner) findViewById(R.id.spinnerAddOption);
		
		aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		sItems.setAdapter(aAdapter);
		if (cardBox != null)
		{
			AppLog.log(ActivityEditCardBox.class.getName(), "AddOption of cardbox is: " + cardBox.addOption);

			// load the addOption by Character.
			if (!cardBox.addOption.equals("")) {
				// Skipping an empty addOption avoids charAt(0) throwing; only the first character
				// of the stored string is used for the lookup.
				sItems.setSelection(Arrays.asList(AddOption.values).indexOf(Character.valueOf(cardBox.addOption.charAt(0))));
			}
		}
	}

	/**
	 * Lists twenty text-to-speech language codes, starting with the empty code, for the answer
	 * side. Saving stores TtsLanguage.values at the selected position, so this list must stay in
	 * the same order as values and identical to the question list.
	 */
	private void setupTtsAnswerSpinner()
	{
		TtsLanguage[] answerArray = new TtsLanguage[] {
				new TtsLanguage("", this),
				new TtsLanguage("bs_BA", this),
				new TtsLanguage("zh_CN", this),
				new TtsLanguage("hr_HR", this),
				new TtsLanguage("nl_NL", this),
				new TtsLanguage("en_GB", this),
				new TtsLanguage("en_US", this),
				new TtsLanguage("fr_FR", this),
				new TtsLanguage("de_DE", this),
				new TtsLanguage("el_GR", this),
				new TtsLanguage("hi_IN", this),
				new TtsLanguage("it_IT", this),
				new TtsLanguage("ja_JP", this),
				new TtsLanguage("ko_KR", this),
				new TtsLanguage("pl_PL", this),
				new TtsLanguage("ro_RO", this),
				new TtsLanguage("ru_RU", this),
				new TtsLanguage("sr_SP", this),
				new TtsLanguage("es_ES", this),
				new TtsLanguage("sv_SE", this)
		};

		ArrayAdapter<TtsLanguage> aAdapter = new ArrayAdapter<TtsLanguage>(this, android.R.layout.simple_spinner_item, answerArray);

		Spinner sItems = (Spinner) findViewById(R.id.spinnerTtsAnswer);

		aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		sItems.setAdapter(aAdapter);
		// Unlike the option spinners, the stored answerLanguage string itself is looked up in
		// TtsLanguage.values, with no check for an empty value.
		if (cardBox != null)
		{
			// select the answer language by its code.
			sItems.setSelection(Arrays.asList(TtsLanguage.values).indexOf(cardBox.answerLanguage));
		}
	}

	/**
	 * Same scheme as the add-option spinner, with YES then NO; the order must match
	 * ApplyOption.values for saving to read back the right code.
	 */
	private void setupApplySpinner()
	{
		ApplyOption[] applyOptionArray = new ApplyOption[] {
				new ApplyOption(ApplyOption.YES, this),
				new ApplyOption(ApplyOption.NO, this) };

		ArrayAdapter<ApplyOption> aAdapter = new ArrayAdapter<ApplyOption>(this, android.R.layout.simple_spinner_item, applyOptionArray);

		Spinner sItems = (Spinner) findViewById(R.id.spinnerApplyOption);

		aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		sItems.setAdapter(aAdapter);
		// An empty applyOption leaves the adapter's first entry selected, since charAt(0) would
		// throw on it.
		if (cardBox != null && !cardBox.applyOption.equals(""))
		{
			// load the applyOption by Character.
			sItems.setSelection(
					Arrays.asList(ApplyOption.values).indexOf(Character.valueOf(cardBox.applyOption.charAt(0)))
			);
		}
	}

	/**
	 * Configure settings for custom study schedule.
	 *
	 * If custom schedules are not available, the UI for the setting is hidden. Otherwise the UI is
	 * initialized: only pro users can activate the custom schedule, for all others the schedule
	 * inputs stay dimmed and blocked by an overlay.
	 * */
	private void setupCustomSchedule()
	{
		// Check if UI for custom schedule should be displayed at all
		if (!AppUtils.isCustomScheduleAvailable()) {
			// Returning here leaves the checkbox and the ten inputs as the layout defines them,
			// and saving still reads that checkbox.
			findViewById(R.id.customStudyScheduleBlock).setVisibility(View.GONE);
			return;
		}

		// Pro status is read once; the checkbox listener uses this captured value for as long as
		// the screen lives.
		final boolean isProActive = AppSettings.isProActive(this);
		final CheckBox enableCheckBox = (CheckBox) findViewById(R.id.enableCustomStudyScheduleInput);

		// If the cardbox had been created before, init checkbox accordingly if user is pro.
		if (cardBox != null && isProActive) {
			// A non-pro user's checkbox is not set from the box, so a saved active schedule shows
			// unticked for them, and the next save writes customScheduleActive as the checkbox
			// shows it.
			enableCheckBox.setChecked(cardBox.customScheduleActive);
		}

		// The overlay blocks the inputs unless the custom schedule is active for a pro user
		final View overlay = findViewById(R.id.customScheduleOverlay);
		// A clickable overlay at 0.7 alpha dims the inputs and takes their touches; at 0 alpha and
		// not clickable the inputs can be used.
		if (cardBox != null && cardBox.customScheduleActive && isProActive) {
			overlay.setClickable(false);
			overlay.setAlpha(0.0f);
		} else {
			overlay.setClickable(true);
			overlay.setAlpha(0.7f);
		}

		// Callback for checking the checkbox to (de)activate custom study schedule settings
		enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked)
			{
				// Users without pro account are asked to become pro users instead of
				// activating the custom schedule settings.
				if (bChecked)
				{
					// setChecked(false) re-enters this listener with bChecked false, which
					// re-applies the blocking overlay before the upgrade dialog appears.
					if (!isProActive)
					{
						enableCheckBox.setChecked(false);
						new AlertDialog.Builder(appContext())
								.setTitle(R.string.popup_become_pro_user)
								.setMessage(R.string.popup_become_pro_user_custom_schedule)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										openProPurchase();
									}
								})
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
									}
								}).setIcon(android.R.drawable.ic_dialog_alert).show();
						// Returning keeps the overlay blocking, since the box was just unticked.
						return;
					}

					overlay.setClickable(false);
					overlay.setAlpha(0.0f);
				}
				else
				{
					overlay.setClickable(true);
					overlay.setAlpha(0.7f);
				}
			}
		});

		// Fill the inputs with the cardbox's schedule or the profile's defaults
		UserProfile profile = AppSettings.loadProfile(this);

		// Each of the ten inputs takes the box's value when it is above 0 and otherwise the
		// profile's default. A box value of 0 therefore shows the profile value, and with no
		// profile the input keeps the layout's text.
		EditText firstInputElement = (EditText) findViewById(R.id.firstAddition);
		if (cardBox != null && cardBox.firstAddition > 0) {
			firstInputElement.setText(String.valueOf(cardBox.firstAddition));
		}
		else if (profile != null) {
			firstInputElement.setText(String.valueOf(profile.firstAddition));
		}

		EditText secondInputElement = (EditText) findViewById(R.id.secondAddition);
		if (cardBox != null && cardBox.secondAddition > 0) {
			secondInputElement.setText(String.valueOf(cardBox.secondAddition));
		}
		else if (profile != null) {
			secondInputElement.setText(String.valueOf(profile.secondAddition));
		}

		EditText thirdInputElement = (EditText) findViewById(R.id.thirdAddition);
		if (cardBox != null && cardBox.thirdAddition > 0) {
			thirdInputElement.setText(String.valueOf(cardBox.thirdAddition));
		}
		else if (profile != null) {
			thirdInputElement.setText(String.valueOf(profile.thirdAddition));
		}

		EditText fourthInputElement = (EditText) findViewById(R.id.fourthAddition);
		if (cardBox != null && cardBox.fourthAddition > 0) {
			fourthInputElement.setText(String.valueOf(cardBox.fourthAddition));
		}
		else if (profile != null) {
			fourthInputElement.setText(String.valueOf(profile.fourthAddition));
		}

		EditText fifthInputElement = (EditText) findViewById(R.id.fifthAddition);
		if (cardBox != null && cardBox.fifthAddition > 0) {
			fifthInputElement.setText(String.valueOf(cardBox.fifthAddition));
		}
		else if (profile != null) {
			fifthInputElement.setText(String.valueOf(profile.fifthAddition));
		}

		EditText sixthInputElement = (EditText) findViewById(R.id.sixthAddition);
		if (cardBox != null && cardBox.sixthAddition > 0) {
			sixthInputElement.setText(String.valueOf(cardBox.sixthAddition));
		}
		else if (profile != null) {
			sixthInputElement.setText(String.valueOf(profile.sixthAddition));
		}

		EditText seventhInputElement = (EditText) findViewById(R.id.seventhAddition);
		if (cardBox != null && cardBox.seventhAddition > 0) {
			seventhInputElement.setText(String.valueOf(cardBox.seventhAddition));
		}
		else if (profile != null) {
			seventhInputElement.setText(String.valueOf(profile.seventhAddition));
		}

		EditText eighthInputElement = (EditText) findViewById(R.id.eighthAddition);
		if (cardBox != null && cardBox.eighthAddition > 0) {
			eighthInputElement.setText(String.valueOf(cardBox.eighthAddition));
		}
		else if (profile != null) {
			eighthInputElement.setText(String.valueOf(profile.eighthAddition));
		}

		EditText ninthInputElement = (EditText) findViewById(R.id.ninthAddition);
		if (cardBox != null && cardBox.ninthAddition > 0) {
			ninthInputElement.setText(String.valueOf(cardBox.ninthAddition));
		}
		else if (profile != null) {
			ninthInputElement.setText(String.valueOf(profile.ninthAddition));
		}

		EditText tenthInputElement = (EditText) findViewById(R.id.tenthAddition);
		if (cardBox != null && cardBox.tenthAddition > 0) {
			tenthInputElement.setText(String.valueOf(cardBox.tenthAddition));
		}
		else if (profile != null) {
			tenthInputElement.setText(String.valueOf(profile.tenthAddition));
		}
	}
	
	/**
	 * Same scheme as the add-option spinner for the edit option; the EVERYONE, CREATOR order must
	 * match EditOption.values.
	 */
	private void setupEditSpinner() 
	{
		EditOption[] editOptionArray = new EditOption[] { 
				new EditOption(EditOption.EVERYONE, this), 
				new EditOption(EditOption.CREATOR, this) };

		ArrayAdapter<EditOption> aAdapter1 = new ArrayAdapter<EditOption>(this, android.R.layout.simple_spinner_item, editOptionArray);

		Spinner sItems1 = (Spinner) findViewById(R.id.spinnerEditOption);
		
		aAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		sItems1.setAdapter(aAdapter1);
		// An empty editOption leaves the first entry selected, avoiding charAt(0) on an empty
		// string.
		if (cardBox != null && !cardBox.editOption.equals("")) 
		{
			// load the editOption by Character.
			sItems1.setSelection(Arrays.asList(EditOption.values).indexOf(Character.valueOf(cardBox.editOption.charAt(0))));
		}
	}

	/**
	 * Rebuilds the folder spinner from the database, so it also runs again after returning from
	 * the folder screen. The list is framed by two extra entries: key "0" for no folder at the top
	 * and key "-1" for opening the folder editor at the end.
	 */
	private void setupFolderSpinner()
	{
		ArrayList<Folder> folders = CardDatabase.getInstance(this).getFolders();
		View folderBlock = findViewById(R.id.editCardboxFolderBlock);
		
		for (Folder folder : folders)
		{
			// Folder names are stored with HTML entities or markup; they are decoded to plain text
			// before display and before a save copies folderName into the box.
			folder.folderName = TextHelper.fromHtml(folder.folderName).toString();
		}
		
		// insert a "no folder" option at the top and an "edit folders" option at the end
		Folder noFolder = new Folder();
		noFolder.folderKey = "0";
		noFolder.folderName = getString(R.string.noFolder);
		// With the no-folder entry at index 0, a database folder at list position k ends up at
		// spinner position k+1.
		folders.add(0, noFolder);
		
		Folder editFolder = new Folder();
		editFolder.folderKey = "-1";
		editFolder.folderName = getString(R.string.edit_folders);
		folders.add(editFolder);
		
		Spinner folderSpinner = findViewById(R.id.folderSpinner);
		ArrayAdapter<Folder> folderAdapter = new ArrayAdapter<Folder>(this, android.R.layout.simple_spinner_item, folders);

		folderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		folderSpinner.setAdapter(folderAdapter);
		folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				Folder selected = (Folder) parent.getItemAtPosition(position);
				// Only the "-1" entry opens the folder editor. The spinner's initial selection is
				// the "0" entry, which does nothing here.
				if (selected.folderKey.equals("-1"))
				{
					Intent folderIntent = new Intent(ActivityEditCardBox.this, ActivityFolders.class);
					startActivityForResult(folderIntent, 0);
				
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
			
		});
		// For a new box, onCreate hides this block again right after this call, so it appears only
		// through the show-more button.
		folderBlock.setVisibility(View.VISIBLE);		
		// Preselects the entry whose key equals the box's folderKey as a string; with no match the
		// selection stays on the no-folder entry. A box with folderKey 0 matches that entry. For a
		// new box, rebuilding resets the selection to the first entry.
		if (cardBox != null)
		{
			AppLog.log("The folderKey of the cardbox is: " + cardBox.folderKey);
			int index = 0;
			for (Folder folder : folders)
			{
				AppLog.log("Is it folder " + folder.folderKey);
				if (folder.folderKey.equals(String.valueOf(cardBox.folderKey)))
				{
					AppLog.log("Yay found!");
					AppLog.log("So we set the selection to index: " + index);
					folderSpinner.setSelection(index);
					return;
				}
				index += 1;
			}
		}
	}
	
	/**
	 * Back from the folder screen, the spinner offers the folders as they are now.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for any result and request code; the only activity started for a result here is the
		// folder editor, whose changes may add, rename or remove folders.
		setupFolderSpinner();
	}

	/**
	 * Same scheme as the other option spinners for the invite option; the EVERYONE, CREATOR order
	 * must match InviteOption.values.
	 */
	private void setupInviteSpinner()
	{
		InviteOption[] inviteOptionArray = new InviteOption[] {
				new InviteOption(InviteOption.EVERYONE, this),
				new InviteOption(InviteOption.CREATOR, this) };

		ArrayAdapter<InviteOption> aAdapter = new ArrayAdapter<InviteOption>(this, android.R.layout.simple_spinner_item, inviteOptionArray);

		Spinner sItems1 = (Spinner) findViewById(R.id.spinnerInviteOption);

		aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		sItems1.setAdapter(aAdapter);
		if (cardBox != null && !cardBox.inviteOption.equals(""))
		{
			// load the inviteOption by Character.
			sItems1.setSelection(Arrays.asList(InviteOption.values).indexOf(Character.valueOf(cardBox.inviteOption.charAt(0))));
		}
	}
	
	/**
	 * Wires the two schedule buttons to server requests: one shifts the box's study schedule by a
	 * number of days, the other resets that shift. Both show the server's message and set the
	 * needs-refresh flag on success. The block holding them is hidden for new boxes.
	 */
	private void setupPushSchedule()
	{
		// Button for pushing the study schedule by the entered number of days
		findViewById(R.id.btnPushSchedule).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// Check the number of days to postpone
				String nbDaysToUse = ((EditText) findViewById(R.id.pushStudyScheduleByDays)).getText().toString();

				// Nothing is sent while the days field is empty or no box exists yet.
				if (nbDaysToUse.equals("") || cardBox == null) {
					// No number of days entered yet
					return;
				}

				Integer numOfDays;
				try
				{
					// Input like "abc", or a number beyond int range, throws here and the tap is
					// ignored without feedback.
					numOfDays = Integer.parseInt(nbDaysToUse);
				}
				catch (NumberFormatException e)
				{
					// Abort if the entered number of days is no valid int
					return;
				}

				// Abort if the entered number of days is below 1
				if (numOfDays <= 0) {
					return;
				}

				// Send request to shift cards in the selected cardbox
				JsonObject params = new JsonObject();
				// For input "3" the request body is {"numOfDays":3,"boxId":<cardBoxNbr>}.
				params.addProperty("numOfDays", numOfDays);
				params.addProperty("boxId", cardBox.cardBoxNbr);
				SyncRequest req = new SyncRequest(
						appContext(),
						params,
						AppSettings.PUSH_SCHEDULE_URL,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								// The response is parsed as a GenericResponse, and its
								// HTML-formatted message is converted to plain text for the toast.
								GenericResponse genericResponse = (new GsonBuilder()).create().fromJson(response, GenericResponse.class);
								TextHelper.showToast(TextHelper.fromHtml(genericResponse.message).toString(), appContext());
								// Setting the refresh flag lets other screens reload data after
								// the server has moved the cards.
								AppSettings.setNeedsRefresh(appContext(), true);
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError volleyError) {
								TextHelper.showToast("Error while pushing schedule.", appContext());
							}
						}
				);
				RequestManager.getInstance(appContext()).add(req);
			}
		});

		findViewById(R.id.btnResetSchedulePush).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// Send request to reset the pushed schedule of the cardbox
				JsonObject params = new JsonObject();
				// The reset request carries only the box id; the server restores the shifted
				// schedule without a day count.
				params.addProperty("boxId", cardBox.cardBoxNbr);
				SyncRequest req = new SyncRequest(
						appContext(),
						params,
						AppSettings.PUSH_SCHEDULE_RESET_URL,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								GenericResponse genericResponse = (new GsonBuilder()).create().fromJson(response, GenericResponse.class);
								TextHelper.showToast(TextHelper.fromHtml(genericResponse.message).toString(), appContext());
								AppSettings.setNeedsRefresh(appContext(), true);
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError volleyError) {
								TextHelper.showToast("Error while resetting pushed schedule.", appContext());
							}
						}
				);
				RequestManager.getInstance(appContext()).add(req);
			}
		});
	}

	private void setupTtsQuestionSpinner()
	{
		TtsLanguage[] questionArray = new TtsLanguage[] {
				new TtsLanguage("", this),
				new TtsLanguage("bs_BA", this),
				new TtsLanguage("zh_CN", this),
				new TtsLanguage("hr_HR", this),
				new TtsLanguage("nl_NL", this),
				new TtsLanguage("en_GB", this),
				new TtsLanguage("en_US", this),
				new TtsLanguage("fr_FR", this),
				new TtsLanguage("de_DE", this),
				new TtsLanguage("el_GR", this),
				new TtsLanguage("hi_IN", this),
				new TtsLanguage("it_IT", this),
				new TtsLanguage("ja_JP", this),
				new TtsLanguage("ko_KR", this),
				new TtsLanguage("pl_PL", this),
				new TtsLanguage("ro_RO", this),
				new TtsLanguage("ru_RU", this),
				new TtsLanguage("sr_SP", this),
				new TtsLanguage("es_ES", this),
				new TtsLanguage("sv_SE", this)
		};

		ArrayAdapter<TtsLanguage> aAdapter = new ArrayAdapter<TtsLanguage>(this, android.R.layout.simple_spinner_item, questionArray);

		Spinner sItems = (Spinner) findViewById(R.id.spinnerTtsQuestion);

		aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		sItems.setAdapter(aAdapter);
		if (cardBox != null)
		{
			// select the question language by its code.
			sItems.setSelection(Arrays.asList(TtsLanguage.values).indexOf(cardBox.questionLanguage));
		}
	}

	/**
	 * Attaches the reset-statistics action, which onCreate sets up only for an existing box.
	 * Nothing is sent until the user confirms the dialog.
	 */
	private void setupResetStats()
	{
		findViewById(R.id.btnResetStats).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DialogUtils.showConfirmDialog(
						ActivityEditCardBox.this,
						getString(R.string.reset_stats),
						getString(R.string.really_reset_stats),
						getString(R.string.yes),
						getString(R.string.no),
						new ConfirmCallback() {
							@Override
							public void onConfirm(boolean choice) {
								if (choice) {
									// The box number is appended as a path segment, giving
									// RESET_STATS_URL + "/" + cardBoxNbr.
									AuthStringRequest req = new AuthStringRequest(
											ActivityEditCardBox.this,
											AppSettings.RESET_STATS_URL + "/" + cardBox.cardBoxNbr,
											new Response.Listener<String>() {
												@Override
												public void onResponse(String response) {
													DialogUtils.showMessage(ActivityEditCardBox.this, getString(R.string.stats_deleted));
													// The refresh flag is set only after the server
													// confirms, so other screens reload the cleared
													// statistics.
													AppSettings.setNeedsRefresh(ActivityEditCardBox.this, true);
												}
											},
											new Response.ErrorListener() {
												@Override
												public void onErrorResponse(VolleyError volleyError) {
													TextHelper.showToast(getString(R.string.error), ActivityEditCardBox.this);
												}
											}
									);
									RequestManager.getInstance(ActivityEditCardBox.this).add(req);
								}
							}
						}
				);
			}
		});
	}

	/**
	 * Shows the stored study target and wires the checkbox and date button. targetCalendar holds
	 * the loaded date, or the current time when none was stored, and the date picker is
	 * preselected from it.
	 */
	private void setupStudyTarget()
	{
		final Calendar targetCalendar = Calendar.getInstance();
		targetCalendar.setTimeZone(TimeZone.getDefault());

		if (cardBox != null && cardBox.targetDate > 0)
		{
			studyTargetDate = cardBox.targetDate;

			CheckBox checkBox = (CheckBox) findViewById(R.id.studyTargetCheckBox);
			// Ticking the box here happens before its listener is attached further down, so
			// loading a stored target never triggers the pro check or the dialog.
			checkBox.setChecked(true);
			findViewById(R.id.studyTargetSetButton).setEnabled(true);

			String studyTargetDateValue = String.valueOf(studyTargetDate);
			AppLog.log("*** There is a study target: " + studyTargetDateValue);

			// The eight digits are split by position: characters 0 to 3 are the year, 4 to 5 the
			// month and 6 to 7 the day.
			int studyTargetDateYear = Integer.parseInt(studyTargetDateValue.substring(0, 4));
			int studyTargetDateMonth = Integer.parseInt(studyTargetDateValue.substring(4, 6));
			int studyTargetDateDay = Integer.parseInt(studyTargetDateValue.substring(6, 8));
			AppLog.log("*** Study target date year is: " + studyTargetDateYear);
			AppLog.log("*** Study target date month is: " + studyTargetDateMonth);
			AppLog.log("*** Study target date day is: " + studyTargetDateDay);

			// Calendar months are zero-based, so a stored month of 3 is passed as 2.
			targetCalendar.set(studyTargetDateYear, (studyTargetDateMonth - 1), studyTargetDateDay);
			TextView dateText = (TextView) findViewById(R.id.studyTargetChosenDate);
			// Format depends on Settings-Region!
			dateText.setText(DateFormat.getDateFormat(this).format(targetCalendar.getTime()));
		}
		else
		{
			AppLog.log("No study target value configured!");
		}

		findViewById(R.id.studyTargetSetButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DatePickerFragment datePicker = new DatePickerFragment();
				// Without a target set, the picker opens on its own default date instead of
				// targetCalendar.
				if (studyTargetDate > 0)
				{
					datePicker.setSelectedDate(targetCalendar);
				}
				datePicker.show(getSupportFragmentManager(), "TimePicker");
			}
		});

		((CheckBox) findViewById(R.id.studyTargetCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked)
			{
				if (checked == false)
				{
					// Unticking clears the target, so the next save writes targetDate 0.
					studyTargetDate = 0;
					((TextView) findViewById(R.id.studyTargetChosenDate)).setText("--");
					findViewById(R.id.studyTargetSetButton).setEnabled(false);
				}
				else
				{
					// Pro status is read from the stored profile at tap time here, not from the
					// isProActive value used by the custom schedule.
					if (!AppSettings.loadProfile(appContext()).pro_user)
					{
						((CheckBox) findViewById(R.id.studyTargetCheckBox)).setChecked(false);

						// The re-entrant call from unticking the box above has already cleared the
						// date and disabled the button before this dialog shows.
						new AlertDialog.Builder(appContext())
								.setTitle(R.string.popup_become_pro_user)
								.setMessage(R.string.popup_become_pro_user_study_target)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										ActivityEditCardBox.this.openProPurchase();
									}
								})
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
									}
								}).setIcon(android.R.drawable.ic_dialog_alert).show();
					}
					else
					{
						findViewById(R.id.studyTargetSetButton).setEnabled(true);
					}
				}
			}
		});

	}
	
	private void setupViewSpinner() 
	{
		ViewOption[] viewArray = new ViewOption[] { 
				new ViewOption(ViewOption.ME_AND_FRIENDS, this), 
				new ViewOption(ViewOption.ME_AND_SPECIFIC, this),
				new ViewOption(ViewOption.EVERYONE, this) };

		ArrayAdapter<ViewOption> aAdapter = new ArrayAdapter<ViewOption>(this, android.R.layout.simple_spinner_item, viewArray);

		Spinner sItems = (Spinner) findViewById(R.id.spinnerViewOption);
		
		aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		sItems.setAdapter(aAdapter);
		// An empty viewOption leaves the first option selected, avoiding charAt(0) on an empty
		// string.
		if (cardBox != null && !cardBox.viewOption.equals("")) 
		{
			// load the viewOption by Character.
			sItems.setSelection(Arrays.asList(ViewOption.values).indexOf(Character.valueOf(cardBox.viewOption.charAt(0))));
		}

		sItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id)
			{
				AppLog.log("*** ViewOption selected on index " + position);
				// Position 2 is the third adapter entry, ViewOption.EVERYONE. The warning is tied
				// to that position, so reordering viewArray requires changing this index.
				if (position == 2)
				{
					findViewById(R.id.copyrightWarning).setVisibility(View.VISIBLE);
				}
				else
				{
					findViewById(R.id.copyrightWarning).setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
			
		});
	}

	/**
	 * Asks the server to create a box, then builds the local record from the form using the
	 * returned id. On success it saves categories, requests a sync and switches to the box screen.
	 */
	protected void createCardBox()
	{
		// Removing the click listener stops repeated taps from sending more create requests while
		// this one is pending; both failure paths put saveClickListener back.
		findViewById(saveButtonId).setOnClickListener(null);

		AuthStringRequest stringRequest = new AuthStringRequest(
				this,
				AppSettings.CREATE_BOX_URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The date format only affects date fields inside CreateBoxInfo; the
						// success flag and boxId are read as parsed.
						Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
						CreateBoxInfo boxInfo = gson.fromJson(response, CreateBoxInfo.class);
						if (boxInfo.success)
						{
							String boxId = String.valueOf(boxInfo.boxId);
							ContentValues values = new ContentValues();
							// The server's boxId becomes the local cardBoxNbr, so the local row
							// and the server box share one key from the start.
							values.put("cardBoxNbr", boxId);
							values.put("cardBoxDescriptionMobile", ((TextView) findViewById(R.id.txtDesc)).getText().toString());
							values.put("cardBoxName", ((TextView) findViewById(R.id.txtName)).getText().toString());
							values.put("folderName", ((Folder) ((Spinner) findViewById(R.id.folderSpinner)).getSelectedItem()).folderName);
							values.put("merchantName", "");
							values.put("vendorName", "");
							values.put("folderKey", ((Folder) ((Spinner) findViewById(R.id.folderSpinner)).getSelectedItem()).folderKey);
							values.put("merchantKey", "");
							// A new box starts with zero cards, zero learned cards, the creation
							// time as Unix seconds, and updated, addAllowed and editAllowed all
							// set to 1.
							values.put("numOfCards", 0);
							values.put("numOfLearned", 0);
							values.put("vendorId", 0);
							values.put("created", TextHelper.currentUnixTime());
							values.put("updated", 1);
							values.put("addAllowed", 1);
							values.put("editAllowed", 1);
							// Each option is stored as the string form of the values entry at the
							// spinner's selected position; this is why every adapter must list
							// options in values order.
							values.put("viewOption", ViewOption.values[((Spinner) findViewById(R.id.spinnerViewOption)).getSelectedItemPosition()].toString());
							values.put("applyOption", ApplyOption.values[((Spinner) findViewById(R.id.spinnerApplyOption)).getSelectedItemPosition()].toString());
							values.put("inviteOption", InviteOption.values[((Spinner) findViewById(R.id.spinnerInviteOption)).getSelectedItemPosition()].toString());
							values.put("addOption", AddOption.values[((Spinner) findViewById(R.id.spinnerAddOption)).getSelectedItemPosition()].toString());
							values.put("editOption", EditOption.values[((Spinner) findViewById(R.id.spinnerEditOption)).getSelectedItemPosition()].toString());
							values.put("questionLanguage", TtsLanguage.values[((Spinner) findViewById(R.id.spinnerTtsQuestion)).getSelectedItemPosition()]);
							values.put("answerLanguage", TtsLanguage.values[((Spinner) findViewById(R.id.spinnerTtsAnswer)).getSelectedItemPosition()]);
							values.put("customScheduleActive", ((CheckBox) findViewById(R.id.enableCustomStudyScheduleInput)).isChecked() ? 1 : 0);
							// The ten interval columns are written only when the custom schedule
							// is ticked; otherwise just customScheduleActive 0 is stored.
							if (((CheckBox) findViewById(R.id.enableCustomStudyScheduleInput)).isChecked())
							{
								EditText s1 = (EditText) findViewById(R.id.firstAddition);
								EditText s2 = (EditText) findViewById(R.id.secondAddition);
								EditText s3 = (EditText) findViewById(R.id.thirdAddition);
								EditText s4 = (EditText) findViewById(R.id.fourthAddition);
								EditText s5 = (EditText) findViewById(R.id.fifthAddition);
								EditText s6 = (EditText) findViewById(R.id.sixthAddition);
								EditText s7 = (EditText) findViewById(R.id.seventhAddition);
								EditText s8 = (EditText) findViewById(R.id.eighthAddition);
								EditText s9 = (EditText) findViewById(R.id.ninthAddition);
								EditText s10 = (EditText) findViewById(R.id.tenthAddition);
								String strS1 = s1.getText().toString();
								String strS2 = s2.getText().toString();
								String strS3 = s3.getText().toString();
								String strS4 = s4.getText().toString();
								String strS5 = s5.getText().toString();
								String strS6 = s6.getText().toString();
								String strS7 = s7.getText().toString();
								String strS8 = s8.getText().toString();
								String strS9 = s9.getText().toString();
								String strS10 = s10.getText().toString();
								// Empty inputs fall back to doubling intervals of 2, 4, 8, up to
								// 1024. For example, an empty tenth input becomes 1024, while a
								// filled-in "5" is parsed as 5.
								strS1 = strS1.trim().equals("") ? "2" : strS1;
								strS2 = strS2.trim().equals("") ? "4" : strS2;
								strS3 = strS3.trim().equals("") ? "8" : strS3;
								strS4 = strS4.trim().equals("") ? "16" : strS4;
								strS5 = strS5.trim().equals("") ? "32" : strS5;
								strS6 = strS6.trim().equals("") ? "64" : strS6;
								strS7 = strS7.trim().equals("") ? "128" : strS7;
								strS8 = strS8.trim().equals("") ? "256" : strS8;
								strS9 = strS9.trim().equals("") ? "512" : strS9;
								strS10 = strS10.trim().equals("") ? "1024" : strS10;
								values.put("firstAddition", Integer.parseInt(strS1));
								values.put("secondAddition", Integer.parseInt(strS2));
								values.put("thirdAddition", Integer.parseInt(strS3));
								values.put("fourthAddition", Integer.parseInt(strS4));
								values.put("fifthAddition", Integer.parseInt(strS5));
								values.put("sixthAddition", Integer.parseInt(strS6));
								values.put("seventhAddition", Integer.parseInt(strS7));
								values.put("eighthAddition", Integer.parseInt(strS8));
								values.put("ninthAddition", Integer.parseInt(strS9));
								values.put("tenthAddition", Integer.parseInt(strS10));
							}
							values.put("targetDate", studyTargetDate);
							CardDatabase.getInstance(ActivityEditCardBox.this).insertCardBox(values);

							// From here cardBox is non-null, so any further save tap would go to
							// updateCardBox instead of creating a second box.
							cardBox = CardDatabase.getInstance(ActivityEditCardBox.this).getCardBox(boxId);
							// save the categories only after the box itself has been saved
							saveCategories(boxId);

							// The creation count on the loaded profile is what onCreate compares
							// against 2 when deciding whether to show the upgrade dialog.
							UserProfile prof = AppSettings.loadProfile(appContext());
							if (prof != null)
							{
								prof.numOfCreatedCardboxes++;
							}
							else
							{
								AppLog.log("*** Could not check the answerNbr of profile AND not increase it.");
							}

							// Force synchronization
							CardSyncManager.getInstance().requestSync(ActivityEditCardBox.this, true);

							Intent back = new Intent(ActivityEditCardBox.this, ActivityCardbox.class);
							back.putExtra("cardBox", boxId);
							// The box screen receives only the new box id, then this editor
							// closes.
							startActivity(back);
							finish();
						}
						else
						{
							// When the server reports failure, the save button is reattached so
							// the user can try again.
							findViewById(saveButtonId).setOnClickListener(saveClickListener);
							TextHelper.showToast(getString(R.string.box_could_not_be_created), ActivityEditCardBox.this);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						findViewById(saveButtonId).setOnClickListener(saveClickListener);
						TextHelper.showToast(getString(R.string.box_could_not_be_created), ActivityEditCardBox.this);
					}
				}
		);

		// Shown right before the request is queued, so the user sees feedback while the server
		// decides whether the box can be created.
		TextHelper.showToastWithDuration(getString(R.string.checking_cardbox_restnum), this, Toast.LENGTH_SHORT);

		RequestManager.getInstance(this).add(stringRequest);
	}
	
	/**
	 * Stores a chosen target date in the eight-digit form that setupStudyTarget parses. The
	 * Integer is unboxed into the int field, so it must not be null.
	 */
	public void setStudyTargetDate(Integer targetDate)
	{
		AppLog.log("*** Setting study target date as int to: " + targetDate);
		studyTargetDate = targetDate;
	}
	
	/**
	 * Writes the edited form straight into the local row of cardBox without a network request,
	 * marks the row with updated 1, reschedules the study reminders and closes the screen.
	 * Categories are not written here; for an existing box they are edited on their own screen.
	 */
	protected void updateCardBox()
	{
		// Collect the changed values of the cardbox
		ContentValues values = new ContentValues();
		values.put("cardBoxDescriptionMobile", ((TextView) findViewById(R.id.txtDesc)).getText().toString());
		values.put("cardBoxName", ((TextView) findViewById(R.id.txtName)).getText().toString());
		// Option codes come from each values array at the spinner's selected position, just as in
		// createCardBox.
		values.put("viewOption", ViewOption.values[((Spinner) findViewById(R.id.spinnerViewOption)).getSelectedItemPosition()].toString());
		values.put("applyOption", ApplyOption.values[((Spinner) findViewById(R.id.spinnerApplyOption)).getSelectedItemPosition()].toString());
		values.put("inviteOption", InviteOption.values[((Spinner) findViewById(R.id.spinnerInviteOption)).getSelectedItemPosition()].toString());
		values.put("addOption", AddOption.values[((Spinner) findViewById(R.id.spinnerAddOption)).getSelectedItemPosition()].toString());
		values.put("editOption", EditOption.values[((Spinner) findViewById(R.id.spinnerEditOption)).getSelectedItemPosition()].toString());
		values.put("questionLanguage", TtsLanguage.values[((Spinner) findViewById(R.id.spinnerTtsQuestion)).getSelectedItemPosition()]);
		values.put("answerLanguage", TtsLanguage.values[((Spinner) findViewById(R.id.spinnerTtsAnswer)).getSelectedItemPosition()]);
		values.put("folderKey", ((Folder) ((Spinner) findViewById(R.id.folderSpinner)).getSelectedItem()).folderKey);
		values.put("folderName", ((Folder) ((Spinner) findViewById(R.id.folderSpinner)).getSelectedItem()).folderName);
		// studyTargetDate is 0 when the target checkbox was unticked, which clears a previously
		// saved target.
		values.put("targetDate", studyTargetDate);
		// Unticking the custom schedule stores 0 here and leaves the previously saved interval
		// columns untouched.
		values.put("customScheduleActive", ((CheckBox) findViewById(R.id.enableCustomStudyScheduleInput)).isChecked() ? 1 : 0);
		// Read the custom schedule intervals, using defaults for empty inputs
		if (((CheckBox) findViewById(R.id.enableCustomStudyScheduleInput)).isChecked())
		{
			EditText s1 = (EditText) findViewById(R.id.firstAddition);
			EditText s2 = (EditText) findViewById(R.id.secondAddition);
			EditText s3 = (EditText) findViewById(R.id.thirdAddition);
			EditText s4 = (EditText) findViewById(R.id.fourthAddition);
			EditText s5 = (EditText) findViewById(R.id.fifthAddition);
			EditText s6 = (EditText) findViewById(R.id.sixthAddition);
			EditText s7 = (EditText) findViewById(R.id.seventhAddition);
			EditText s8 = (EditText) findViewById(R.id.eighthAddition);
			EditText s9 = (EditText) findViewById(R.id.ninthAddition);
			EditText s10 = (EditText) findViewById(R.id.tenthAddition);
			String strS1 = s1.getText().toString();
			String strS2 = s2.getText().toString();
			String strS3 = s3.getText().toString();
			String strS4 = s4.getText().toString();
			String strS5 = s5.getText().toString();
			String strS6 = s6.getText().toString();
			String strS7 = s7.getText().toString();
			String strS8 = s8.getText().toString();
			String strS9 = s9.getText().toString();
			String strS10 = s10.getText().toString();
			// Empty inputs fall back to the same doubling defaults as creation: 2 for the first
			// interval, up to 1024 for the tenth.
			strS1 = strS1.trim().equals("") ? "2" : strS1;
			strS2 = strS2.trim().equals("") ? "4" : strS2;
			strS3 = strS3.trim().equals("") ? "8" : strS3;
			strS4 = strS4.trim().equals("") ? "16" : strS4;
			strS5 = strS5.trim().equals("") ? "32" : strS5;
			strS6 = strS6.trim().equals("") ? "64" : strS6;
			strS7 = strS7.trim().equals("") ? "128" : strS7;
			strS8 = strS8.trim().equals("") ? "256" : strS8;
			strS9 = strS9.trim().equals("") ? "512" : strS9;
			strS10 = strS10.trim().equals("") ? "1024" : strS10;
			values.put("firstAddition", Integer.parseInt(strS1));
			values.put("secondAddition", Integer.parseInt(strS2));
			values.put("thirdAddition", Integer.parseInt(strS3));
			values.put("fourthAddition", Integer.parseInt(strS4));
			values.put("fifthAddition", Integer.parseInt(strS5));
			values.put("sixthAddition", Integer.parseInt(strS6));
			values.put("seventhAddition", Integer.parseInt(strS7));
			values.put("eighthAddition", Integer.parseInt(strS8));
			values.put("ninthAddition", Integer.parseInt(strS9));
			values.put("tenthAddition", Integer.parseInt(strS10));
		}

		values.put("updated", 1);
		// The row is selected by the box's cardBoxNbr placed in quotes in the where clause.
		CardDatabase.getInstance(this).updateCardBox(values, "cardBoxNbr='" + cardBox.cardBoxNbr + "'", null);
		
		// The target date may have changed, so the reminders are rescheduled after the row is
		// written.
		StudyTargetReminderReceiver.reschedule(this);
		
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_cardbox);
		
		try 
		{
			// Without extras, or without a "cardBox" entry, this line or the first use of cardBox
			// below throws. That exception routes the screen into the creation branch in the catch
			// block.
			cardBox = (CardBox) this.getIntent().getExtras().get("cardBox");
			
			// Style labels and icons for editing an existing cardbox
			{
				ViewUtils.styleAsLabel(findViewById(R.id.lblName));
				ViewUtils.styleAsLabel(findViewById(R.id.lblDesc));
				ViewUtils.styleAsLabel(findViewById(R.id.lblCategories));

				ViewUtils.setLabelText(findViewById(R.id.txtName), cardBox.cardBoxName);
				ViewUtils.setLabelText(findViewById(R.id.txtDesc), cardBox.cardBoxDescriptionMobile);

				ViewUtils.setLabelText(findViewById(R.id.lblCreateCardBox), getString(R.string.edit_cardbox));

				ViewUtils.styleAsLabel(findViewById(R.id.txtCategories));

				ViewUtils.styleAsIcon(findViewById(R.id.icCreateCardBox));
				ViewUtils.styleAsIcon(findViewById(R.id.icName));
				ViewUtils.styleAsIcon(findViewById(R.id.icStudyTargetDate));
				ViewUtils.styleAsIcon(findViewById(R.id.icFolder));
				ViewUtils.styleAsIcon(findViewById(R.id.icDesc));
				ViewUtils.styleAsIcon(findViewById(R.id.icCategories));

				// When editing, categories are not typed into the text field; a link opens the
				// category editor, and updateCardBox never calls saveCategories.
				findViewById(R.id.txtCategories).setVisibility(View.GONE);
				findViewById(R.id.txtGotoEditCategories).setVisibility(View.VISIBLE);
				ViewUtils.styleAsLabel(findViewById(R.id.txtGotoEditCategories));
				findViewById(R.id.containerCategories).setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e)
		{
			// No cardbox passed: a new one is being created
			UserProfile prof = AppSettings.loadProfile(appContext());
			if (prof != null)
			{
				AppLog.log("Number of created cardboxes: " + prof.numOfCreatedCardboxes);
				// A profile with at least two created boxes and no pro status gets the upgrade
				// dialog, and only while online. For example, a non-pro profile with 2 boxes that
				// is offline gets neither the dialog nor the styling below, and the form stays
				// open.
				if (prof.numOfCreatedCardboxes >= 2 && !prof.pro_user)
				{
					if (isOnline())
					{
						new AlertDialog.Builder(this)
								.setTitle(R.string.popup_become_pro_user)
								.setMessage(R.string.popup_become_pro_user_cardboxes_msg)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										openProPurchase();
									}
								})
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										// Declining the upgrade leaves this screen for the main
										// activity instead of showing the form.
										openActivity(ActivityMain.class);
									}
								}).setIcon(android.R.drawable.ic_dialog_alert).show();
					}
				}
				else
				{
					ViewUtils.styleAsLabel(findViewById(R.id.lblName));
					ViewUtils.styleAsLabel(findViewById(R.id.lblDesc));
					ViewUtils.styleAsLabel(findViewById(R.id.lblCreateCardBox));

					ViewUtils.styleAsLabel(findViewById(R.id.lblCategories));
					ViewUtils.styleAsLabel(findViewById(R.id.txtName));
					ViewUtils.styleAsLabel(findViewById(R.id.txtDesc));
					ViewUtils.styleAsLabel(findViewById(R.id.txtCategories));

					ViewUtils.styleAsIcon(findViewById(R.id.icCreateCardBox));
					ViewUtils.styleAsIcon(findViewById(R.id.icName));
					ViewUtils.styleAsIcon(findViewById(R.id.icStudyTargetDate));
					ViewUtils.styleAsIcon(findViewById(R.id.icFolder));
					ViewUtils.styleAsIcon(findViewById(R.id.icDesc));
					ViewUtils.styleAsIcon(findViewById(R.id.icCategories));
					findViewById(R.id.txtGotoEditCategories).setVisibility(View.GONE);
				}
			}
		}

		// The toolbar has to exist before addActionButton can place the save button on it.
		setupToolbar();

		// add the save button
		saveButtonId = ActionBarUtils.generateId(this);
		addActionButton(R.string.icon_save, saveClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked on each tap, so a box loaded after creation switches this button to
				// updating.
				if (cardBox == null)
				{
					createCardBox();
				}
				else
				{
					updateCardBox();
				}
			}
		}, saveButtonId);

		// The spinners are filled before the mode-specific visibility changes below. Those changes
		// therefore decide which blocks show, overriding the folder block that setupFolderSpinner
		// makes visible.
		setupFolderSpinner();
		setupAddOptionSpinner();
		setupApplySpinner();
		setupEditSpinner();
		setupInviteSpinner();
		setupViewSpinner();
		setupTtsQuestionSpinner();
		setupTtsAnswerSpinner();
		
		ViewUtils.styleAsIcon(findViewById(R.id.icAccessRights));
		ViewUtils.styleAsIcon(findViewById(R.id.icViewOption));
		ViewUtils.styleAsIcon(findViewById(R.id.icApplyOption));
		ViewUtils.styleAsIcon(findViewById(R.id.icInviteOption));
		ViewUtils.styleAsIcon(findViewById(R.id.icEditOption));
		ViewUtils.styleAsIcon(findViewById(R.id.icAddOption));
		ViewUtils.styleAsIcon(findViewById(R.id.icTtsLanguage));
		ViewUtils.styleAsIcon(findViewById(R.id.icTtsQuestion));
		ViewUtils.styleAsIcon(findViewById(R.id.lblTtsQuestion));
		ViewUtils.styleAsIcon(findViewById(R.id.icTtsAnswer));
		ViewUtils.styleAsIcon(findViewById(R.id.lblTtsAnswer));

		// The link is only visible in edit mode, where cardBox is set; its number is passed as
		// "cardBoxNbr" to the category editor.
		findViewById(R.id.txtGotoEditCategories).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				Intent editCategoriesIntent = new Intent(ActivityEditCardBox.this, ActivityEditCardCategories.class);
				// transfer the data
				editCategoriesIntent.putExtra("cardBoxNbr", cardBox.cardBoxNbr);
				startActivity(editCategoriesIntent);
			}
		});
		
		if (cardBox != null)
		{
			// Users who did not create the box lose the name, category and access-right settings.
			// They keep the TTS settings only if the box was bought.
			if (cardBox.creatorId != AppSettings.getUserId(appContext()))
			{
				// hide all settings which user is not allowed to change.
				findViewById(R.id.cardsetEntityData1).setVisibility(View.GONE);
				findViewById(R.id.containerCategories).setVisibility(View.GONE);
				findViewById(R.id.containerAccessRights).setVisibility(View.GONE);
				if (!cardBox.bought)
				{
					findViewById(R.id.containerTtsSettings).setVisibility(View.GONE);
				}
			}

			// Resetting statistics is offered for every existing box, whoever created it.
			findViewById(R.id.btnResetStats).setVisibility(View.VISIBLE);
			setupResetStats();
		}
		else
		{
			findViewById(R.id.btnResetStats).setVisibility(View.GONE);
			// A new box starts with a short form. The show-more button reveals seven hidden
			// blocks, but never the push-schedule controls, which need an existing box.
			findViewById(R.id.btnShowMore).setVisibility(View.VISIBLE);

			findViewById(R.id.descriptionBlock).setVisibility(View.GONE);
			findViewById(R.id.studyTargetBlock).setVisibility(View.GONE);
			findViewById(R.id.editCardboxFolderBlock).setVisibility(View.GONE);
			findViewById(R.id.containerCategories).setVisibility(View.GONE);
			findViewById(R.id.containerAccessRights).setVisibility(View.GONE);
			findViewById(R.id.containerTtsSettings).setVisibility(View.GONE);
			findViewById(R.id.customStudyScheduleBlock).setVisibility(View.GONE);

			findViewById(R.id.pushStudyScheduleBlock).setVisibility(View.GONE);
			findViewById(R.id.btnResetSchedulePush).setVisibility(View.GONE);

			findViewById(R.id.btnShowMore).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					findViewById(R.id.btnShowMore).setVisibility(View.GONE);
					findViewById(R.id.descriptionBlock).setVisibility(View.VISIBLE);
					findViewById(R.id.studyTargetBlock).setVisibility(View.VISIBLE);
					findViewById(R.id.editCardboxFolderBlock).setVisibility(View.VISIBLE);
					findViewById(R.id.containerCategories).setVisibility(View.VISIBLE);
					findViewById(R.id.containerAccessRights).setVisibility(View.VISIBLE);
					findViewById(R.id.containerTtsSettings).setVisibility(View.VISIBLE);
					findViewById(R.id.customStudyScheduleBlock).setVisibility(View.VISIBLE);
				}
			});
		}

		// Runs after the visibility setup, so its own hiding of the schedule block takes effect
		// when custom schedules are unavailable.
		setupCustomSchedule();

		if (!AppUtils.isStudyTargetAvailable())
		{
			findViewById(R.id.studyTargetHeadline).setVisibility(View.GONE);
			findViewById(R.id.studyTargetConfiguration).setVisibility(View.GONE);
		}
		else
		{
			setupStudyTarget();
		}

		// The push buttons are wired in both modes; for a new box they stay hidden and their click
		// handler returns early while cardBox is null.
		setupPushSchedule();
	}
	
	@Override
	protected void onPostResume()
	{
		// Applied on every resume, before the superclass call, so returning to the form never
		// opens the keyboard on its own.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onPostResume();
	}
}
