/*
 * Builds a settings screen in which each control saves its own value as soon as the user changes
 * it, through AppSettings helpers or directly into the "reprefs" SharedPreferences file. All of
 * the work happens in onCreateView: it inflates the layout, fills each control from stored
 * settings or from one UserProfile snapshot, and only then attaches the listener that writes
 * changes back. Several buttons send Volley requests through RequestManager (reset statistics,
 * delete account, push or reset the study schedule); their responses show a message and may flag a
 * refresh. The reset-sync button cancels the sync for the found account, clears the last-sync
 * time, wipes the local card database and restarts sync once its dialog is acknowledged. The three
 * privacy spinners share one adapter and use per-spinner flags to ignore the first selection
 * event.
 */
package app.cardui;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alpmann.cards.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.model.Folder;
import com.belvifen.cards.model.GenericResponse;
import com.belvifen.cards.model.PrivacySetting;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.receivers.LearningReminderReceiver;
import com.belvifen.cards.sync.CardSyncManager;

import app.base.BaseActivity;
import app.callback.ConfirmCallback;
import app.db.CardDatabase;
import app.log.AppLog;
import app.network.AuthStringRequest;
import app.network.SyncRequest;
import app.prefs.AppSettings;
import app.prefs.AppUtils;
import app.request.RequestManager;
import app.ui.DialogUtils;
import app.ui.TextHelper;
import app.ui.ViewUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Builds the settings screen. Every control writes its value back the moment it changes, so there
 * is no separate save step; the profile-backed fields start from the snapshot loaded into profile.
 */
public class SettingsFragment extends Fragment {

	/**
	 * Kept as a field so listeners that run after onCreateView has returned, such as the reminder
	 * checkbox, can still look up views in the inflated layout.
	 */
	private LinearLayout rootView;
	private CheckBox wifiSyncCheckBox;
	/**
	 * Each flag starts false and flips to true on the first onItemSelected of its own spinner;
	 * only selections that arrive after that flip are saved to the profile.
	 */
	boolean learningSpinnerInitialized = false;
	boolean profileSpinnerInitialized = false;
	boolean mailSpinnerInitialized = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment attaches the returned view itself; the cast
		// requires the layout's root element to be a LinearLayout.
		rootView = (LinearLayout) inflater.inflate(R.layout.fragment_settings, container, false);

		String username = AppSettings.getLogin(getActivity());
		// Login and pro-limit date are display-only; nothing on this screen writes them back.
		ViewUtils.setText(rootView.findViewById(R.id.settingsUsername), username);
		ViewUtils.setText(rootView.findViewById(R.id.settingsProLimit),
				AppSettings.getProTillDate(getActivity()));

		wifiSyncCheckBox = (CheckBox) rootView.findViewById(R.id.setting_wifisync);
		ViewUtils.applyStyle(rootView.findViewById(R.id.textView1));
		ViewUtils.applyStyle(rootView.findViewById(R.id.setting_wifisync));
		((BaseActivity) getActivity()).onContentFragmentShown();

		// The stored value is applied before the listener is attached, so filling the box does not
		// trigger a save; every control below follows the same order.
		wifiSyncCheckBox.setChecked(AppSettings.isSyncWifiOnly(getActivity()));
		wifiSyncCheckBox
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Written through saveBooleanValue under the literal key "syncWiFiOnly";
						// renaming the key here would write to a different entry than the one this
						// box was filled from.
						AppSettings.saveBooleanValue(getActivity(), "syncWiFiOnly", isChecked);
					}
				});

		rootView.findViewById(R.id.btnResetSync).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null account skips only the cancel; the timestamp reset and the database wipe
				// below still run.
				Account account = AppSettings.findSyncAccount(getActivity());
				if (account != null) {
					// Cancelling first stops a sync in progress for this account from continuing
					// while the local data is being cleared below.
					ContentResolver.cancelSync(account, "com.alpmann.cards.sync.cards");
				}
				// Setting the last successful sync to 0 together with deleteAllData leaves no
				// local state from earlier syncs.
				AppSettings.saveLongValue(getActivity(), "lastSuccessfulSync", 0L);

				CardDatabase.getInstance(getActivity()).deleteAllData();

				// Sync restarts only when the user presses the dialog button, not when the reset
				// itself finishes; the host activity must be an ActivityMain or the cast throws.
				DialogUtils.showDialog(getActivity(), getString(R.string.sync_is_resetted), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CardSyncManager.getInstance().startSync(getActivity(), (ActivityMain) getActivity(),
								"0");
						// Popping the back stack closes the settings screen once the new sync has
						// been started.
						getParentFragmentManager().popBackStack();
					}
				});
			}
		});

		// btnResetStats
		rootView.findViewById(R.id.btnResetStats).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request is built and queued only when the user confirms; pressing no does
				// nothing.
				DialogUtils.showConfirmDialog(getContext(), getString(R.string.reset_stats), getString(R.string.really_reset_stats), getString(R.string.yes), getString(R.string.no), new ConfirmCallback() {
					@Override
					public void onConfirm(boolean yes) {
						if (yes) {
							// The server reply is parsed with Gson into a GenericResponse and its
							// message is shown to the user as it arrives.
							AuthStringRequest req = new AuthStringRequest(getContext(), AppSettings.RESET_STATS_URL, new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									handleResponse(response);
								}

								public void handleResponse(String response) {
									Gson gson = new GsonBuilder().create();
									// A body that is not a JSON object makes fromJson throw, and
									// an empty body gives null, so this line expects the server to
									// always send an object.
									GenericResponse gres = gson.fromJson(response, GenericResponse.class);
									DialogUtils.showMessage(getContext(), gres.message);
									// Marks the local data as needing a refresh, since statistics
									// changed on the server and nothing is reloaded here.
									AppSettings.setNeedsRefresh(getContext(), true);
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// Any Volley error, whether a network failure or an HTTP error
									// status, ends in the same generic toast; nothing is retried.
									TextHelper.showToast(getString(R.string.error), getContext());
								}
							});
							// The request runs asynchronously, and Volley calls the listeners on
							// the main thread once it completes.
							RequestManager.getInstance(getContext()).add(req);
						}
					}
				});
			}
		});
		// btnDeleteAccount
		rootView.findViewById(R.id.btnDeleteAccount).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same confirm-then-request flow as the statistics reset, but it targets
				// DELETE_USER_URL.
				DialogUtils.showConfirmDialog(getActivity(), getString(R.string.delete_account), getString(R.string.really_delete_account), getString(R.string.yes), getString(R.string.no), new ConfirmCallback() {
					@Override
					public void onConfirm(boolean yes) {
						if (yes) {
							AuthStringRequest req = new AuthStringRequest(getActivity(), AppSettings.DELETE_USER_URL, new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									handleResponse(response);
								}

								public void handleResponse(String response) {
									// The response body is not read; any successful reply counts
									// as deletion, and the user is then logged out locally.
									DialogUtils.showMessage(getActivity(), getString(R.string.account_deleted));
									AppSettings.logout(getActivity());
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									TextHelper.showToast(getString(R.string.error), getActivity());
								}
							});
							RequestManager.getInstance(getActivity()).add(req);
						}
					}
				});
			}
		});

		// Loaded once. Later edits go through setProfile* calls and are not written back into profile,
		// so profile only serves as the initial values below.
		final UserProfile profile = AppSettings.loadProfile(getActivity());

		final CheckBox showAnswerInput = (CheckBox) rootView.findViewById(R.id.settingsShowAnswerInput);
		// Kept as a plain local preference through saveBooleanPref, not as a profile field.
		showAnswerInput.setChecked(AppSettings.isAnswerInputShown(getActivity()));
		showAnswerInput
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						AppSettings.saveBooleanPref(getActivity(), "showAnswerInput", isChecked);
					}
		});

		final CheckBox hidePartiallyKnownButtonInput = (CheckBox) rootView.findViewById(R.id.settingsHidePartiallyKnownButtonInput);
		hidePartiallyKnownButtonInput.setChecked(AppSettings.isPartiallyButtonHidden(getActivity()));
		hidePartiallyKnownButtonInput
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						// Every toggle also sets "hidePartiallyButtonConfigured" to true, so once
						// the user touches this box that flag stays true, whichever way it was
						// set.
						AppSettings.setProfileBoolean(getActivity(), "hidePartiallyButton", isChecked);
						AppSettings.setProfileBoolean(getActivity(), "hidePartiallyButtonConfigured", true);
					}
				});

		final CheckBox hideCardStatsInput = (CheckBox) rootView.findViewById(R.id.settingsHideCardStatsInput);
		// Read with a default of false, so the box starts unchecked when the key has never been
		// saved.
		hideCardStatsInput.setChecked(AppSettings.readBooleanPref(getActivity(), "hideCardStats", false));
		hideCardStatsInput
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						AppSettings.saveBooleanPref(getActivity(), "hideCardStats", isChecked);
					}
				});

		final CheckBox hideCategoriesInput = (CheckBox) rootView.findViewById(R.id.settingsHideCategoriesInput);
		hideCategoriesInput.setChecked(AppSettings.readBooleanPref(getActivity(), "hideCategories", false));
		hideCategoriesInput
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						AppSettings.saveBooleanPref(getActivity(), "hideCategories", isChecked);
					}
				});

		final CheckBox hideKeywordsInput = (CheckBox) rootView.findViewById(R.id.settingsHideKeywordsInput);
		hideKeywordsInput.setChecked(AppSettings.readBooleanPref(getActivity(), "hideKeywords", false));
		hideKeywordsInput
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						AppSettings.saveBooleanPref(getActivity(), "hideKeywords", isChecked);
					}
				});

		final EditText fontSizeInput = (EditText) rootView.findViewById(R.id.settingsFontSize);
		// Font size is stored as the raw text, with no parsing or range check, unlike the number
		// fields below.
		fontSizeInput.setText(AppSettings.getFontSize(getActivity()));
		fontSizeInput.addTextChangedListener(new android.text.TextWatcher() {
			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged( Editable s) {
				// afterTextChanged fires on every edit, so each keystroke saves the text entered
				// so far.
				AppSettings.saveFontSize(fontSizeInput.getText().toString(), getActivity());
			}
		});

		final EditText questionsPerDayEdit = (EditText) rootView.findViewById(R.id.questionsPerDay);
		// Filled from the profile snapshot; only later changes are written, through setProfileInt.
		questionsPerDayEdit.setText(String.valueOf(profile.questionsPerDay));
		questionsPerDayEdit.addTextChangedListener(new android.text.TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Typing "25" saves 2 and then 25. Clearing the field ("") or entering "-"
					// alone or "3000000000" (beyond int range) throws NumberFormatException, which
					// is caught below, so the last stored value stays. "-5" parses and is stored.
					int value = Integer.parseInt(questionsPerDayEdit.getText().toString());
					// Uses the application context, while deactivateCardFromLevel below passes the
					// activity itself.
					AppSettings.setProfileInt(getActivity().getApplicationContext(), "questionsPerDay", value);
				} catch (Exception e) {
					AppLog.log("Wrong value for questionsPerDay.");
				}
			}
		});

		final EditText newQuestionsPerDayEdit = (EditText) rootView.findViewById(R.id.newQuestionsPerDay);
		newQuestionsPerDayEdit.setText(String.valueOf(profile.newQuestionsPerDay));
		newQuestionsPerDayEdit.addTextChangedListener(new android.text.TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					int value = Integer.parseInt(newQuestionsPerDayEdit.getText().toString());
					AppSettings.setProfileInt(getActivity().getApplicationContext(), "newQuestionsPerDay", value);
				} catch (Exception e) {
					AppLog.log("Wrong value for newQuestionsPerDay.");
				}
			}
		});

		// The ten addition fields from first to tenth repeat the same pattern; each one is written
		// to its own profile key with the same name as its view id.
		final EditText firstAdditionEdit = (EditText) rootView.findViewById(R.id.firstAddition);
		firstAdditionEdit.setText(String.valueOf(profile.firstAddition));
		firstAdditionEdit.addTextChangedListener(new android.text.TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					int value = Integer.parseInt(firstAdditionEdit.getText().toString());
					AppSettings.setProfileInt(getActivity().getApplicationContext(), "firstAddition", value);
				} catch (Exception e) {
					AppLog.log("Wrong value for firstAddition.");
				}
			}
		});

		final EditText secondAdditionEdit = (EditText) rootView.findViewById(R.id.secondAddition);
		secondAdditionEdit.setText(String.valueOf(profile.secondAddition));
		secondAdditionEdit.addTextChangedListener(new android.text.TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					int value = Integer.parseInt(secondAdditionEdit.getText().toString());
					AppSettings.setProfileInt(getActivity().getApplicationContext(), "secondAddition", value);
				} catch (Exception e) {
					AppLog.log("Wrong value for secondAddition.");
				}
			}
		});

		final EditText thirdAdditionEdit = (EditText) rootView.findViewById(R.id.thirdAddition);
		thirdAdditionEdit.setText(String.valueOf(profile.thirdAddition));
		thirdAdditionEdit.addTextChangedListener(new android.text.TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					int value = Integer.parseInt(thirdAdditionEdit.getText().toString());
					AppSettings.setProfileInt(getActivity().getApplicationContext(), "thirdAddition", value);
				} catch (Exception e) {
					AppLog.log("Wrong value for thirdAddition.");
				}
			}
		});

		final EditText fourthAdditionEdit = (EditText) rootView.findViewById(R.id.fourthAddition);
		fourthAdditionEdit.setText(String.valueOf(profile.fourthAddition));
		fourthAdditionEdit.addTextChangedListener(new android.text.TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					int value = Integer.parseInt(fourthAdditionEdit.getText().toString());
					AppSettings.setProfileInt(getActivity().getApplicationContext(), "fourthAddition", value);
				} catch (Exception e) {
					AppLog.log("Wrong value for fourthAddition.");
				}
			}
		});

		final EditText fifthAdditionEdit = (EditText) rootView.findViewById(R.id.fifthAddition);
		fifthAdditionEdit.setText(String.valueOf(profile.fifthAddition));
		fifthAdditionEdit.addTextChangedListener(new android.text.TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					int value = Integer.parseInt(fifthAdditionEdit.getText().toString());
					AppSettings.setProfileInt(getActivity().getApplicationContext(), "fifthAddition", value);
				} catch (Exception e) {
					AppLog.log("Wrong value for fifthAddition.");
				}
			}
		});

		final EditText sixthAdditionEdit = (EditText) rootView.findViewById(R.id.sixthAddition);
		sixthAdditionEdit.setText(String.valueOf(profile.sixthAddition));
		sixthAdditionEdit.addTextChangedListener(new android.text.TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					int value = Integer.parseInt(sixthAdditionEdit.getText().toString());
					AppSettings.setProfileInt(getActivity().getApplicationContext(), "sixthAddition", value);
				} catch (Exception e) {
					AppLog.log("Wrong value for sixthAddition.");
				}
			}
		});

		final EditText seventhAdditionEdit = (EditText) rootView.findViewById(R.id.seventhAddition);
		seventhAdditionEdit.setText(String.valueOf(profile.seventhAddition));
		seventhAdditionEdit.addTextChangedListener(new android.text.TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					int value = Integer.parseInt(seventhAdditionEdit.getText().toString());
					AppSettings.setProfileInt(getActivity().getApplicationContext(), "seventhAddition", value);
				} catch (Exception e) {
					AppLog.log("Wrong value for seventhAddition.");
				}
			}
		});

		final EditText eighthAdditionEdit = (EditText) rootView.findViewById(R.id.eighthAddition);
		eighthAdditionEdit.setText(String.valueOf(profile.eighthAddition));
		eighthAdditionEdit.addTextChangedListener(new android.text.TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					int value = Integer.parseInt(eighthAdditionEdit.getText().toString());
					AppSettings.setProfileInt(getActivity().getApplicationContext(), "eighthAddition", value);
				} catch (Exception e) {
					AppLog.log("Wrong value for eighthAddition.");
				}
			}
		});

		final EditText ninthAdditionEdit = (EditText) rootView.findViewById(R.id.ninthAddition);
		ninthAdditionEdit.setText(String.valueOf(profile.ninthAddition));
		ninthAdditionEdit.addTextChangedListener(new android.text.TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					int value = Integer.parseInt(ninthAdditionEdit.getText().toString());
					AppSettings.setProfileInt(getActivity().getApplicationContext(), "ninthAddition", value);
				} catch (Exception e) {
					AppLog.log("Wrong value for ninthAddition.");
				}
			}
		});

		// Last field of the series; any new addition level needs its own view, profile field and
		// key, following this pattern.
		final EditText tenthAdditionEdit = (EditText) rootView.findViewById(R.id.tenthAddition);
		tenthAdditionEdit.setText(String.valueOf(profile.tenthAddition));
		tenthAdditionEdit.addTextChangedListener(new android.text.TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					int value = Integer.parseInt(tenthAdditionEdit.getText().toString());
					AppSettings.setProfileInt(getActivity().getApplicationContext(), "tenthAddition", value);
				} catch (Exception e) {
					AppLog.log("Wrong value for tenthAddition.");
				}
			}
		});

		// Setting the reminderTime
		String reminderTime = getActivity().getSharedPreferences("reprefs", Context.MODE_PRIVATE).getString("reminderTime", "--");
		((TextView) rootView.findViewById(R.id.learningReminderChosenTime)).setText(reminderTime);
		// The key is read with a default of "--", so a reminder counts as on only when a time was
		// stored and is neither "--" nor empty.
		if (!reminderTime.equals("--") && !reminderTime.equals("")) {
			AppLog.log("Reminder is ENABLED " + reminderTime);
			((CheckBox) rootView.findViewById(R.id.studyReminderCheckBox)).setChecked(true);
			// The time button is usable only while the reminder is on; the checkbox listener below
			// keeps this in step.
			rootView.findViewById(R.id.learningReminderSetButton).setEnabled(true);
		} else {
			AppLog.log("Reminder is NOT ENABLED " + reminderTime);
			((CheckBox) rootView.findViewById(R.id.studyReminderCheckBox)).setChecked(false);
			rootView.findViewById(R.id.learningReminderSetButton).setEnabled(false);
		}
		((CheckBox) rootView.findViewById(R.id.studyReminderCheckBox)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Turning the reminder on starts at the current time, formatted as "HH:mm"
					// with the default locale and time zone; switched on at 14:05 it stores and
					// schedules "14:05".
					String timeString = new SimpleDateFormat("HH:mm").format(new Date());
					((TextView) rootView.findViewById(R.id.learningReminderChosenTime)).setText(timeString);
					rootView.findViewById(R.id.learningReminderSetButton).setEnabled(true);
					// commit writes synchronously, so the time is stored before the reminder is
					// scheduled.
					getActivity().getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putString("reminderTime", timeString).commit();
					LearningReminderReceiver.scheduleReminder(getActivity(), timeString);
				} else {
					((TextView) rootView.findViewById(R.id.learningReminderChosenTime)).setText("--");
					rootView.findViewById(R.id.learningReminderSetButton).setEnabled(false);
					// Removing the key, rather than storing "--", makes the next screen open fall
					// back to the default "--" and show the reminder as off.
					getActivity().getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().remove("reminderTime").commit();
					LearningReminderReceiver.cancelReminder(getActivity());
				}
			}
		});
		rootView.findViewById(R.id.learningReminderSetButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Changing the time is left to ReminderTimeDialog, shown through the parent
				// fragment manager under the tag "TimePicker".
				DialogFragment newFragment = new ReminderTimeDialog();
				newFragment.show(getParentFragmentManager(), "TimePicker");
			}
		});

		boolean enforceFontSize = AppSettings.isFontSizeEnforced(getActivity());
		((CheckBox) rootView.findViewById(R.id.settingsEnforceFontSize)).setChecked(enforceFontSize);
		((CheckBox) rootView.findViewById(R.id.settingsEnforceFontSize)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Read through AppSettings.isFontSizeEnforced but written directly into the
				// "reprefs" file under "enforceFontSize".
				getActivity().getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putBoolean("enforceFontSize", isChecked).commit();
			}

		});

		CardDatabase cd = CardDatabase.getInstance(getActivity());
		// Only rented folders are listed; the block becomes visible only when the list is not
		// empty, and otherwise keeps the visibility given in the layout.
		ArrayList<Folder> list = cd.getRentedFolders();
		if (list.size() > 0) {
			AppLog.log(SettingsFragment.class.toString(), "### We list the packages!");
			// yes, we have packages to list!
			rootView.findViewById(R.id.settingsListOfPackagesBlock).setVisibility(View.VISIBLE);
			StringBuffer sb = new StringBuffer();
			for (Folder f: list) {
				// rentedUntil is sliced by character position, so it must give at least eight
				// digits: 12345678 becomes "1234-56-78", and a shorter value throws
				// StringIndexOutOfBoundsException.
				String dateStr = String.valueOf(f.rentedUntil);
				dateStr = dateStr.substring(0, 4) + "-" +
						dateStr.substring(4, 6) + "-" +
						dateStr.substring(6, 8);
				// The text is rendered by Html.fromHtml below, so "&#8226;" becomes a bullet and
				// "<br/>" ends each entry.
				sb.append("&#8226; " + f.getFolderName()+" ("+getActivity().getString(R.string.until)+" "+ dateStr+")<br/>");
			}
			// Folder names are inserted unescaped, so any markup characters in a name are also
			// interpreted by Html.fromHtml.
			TextView listText = (TextView) rootView.findViewById(R.id.settingsListOfPackages);
			listText.setText(Html.fromHtml(sb.toString()));
		} else {
			// no package with a time limit present
			AppLog.log(SettingsFragment.class.toString(), "### No package with time limit present!");
		}

		// hidden if basic version...
		if (!AppUtils.isFullVersion()) {
			// In the basic version only the block is hidden; the checkbox inside it is still
			// filled and wired below.
			rootView.findViewById(R.id.settingsAddCardsForTargetDateBlock).setVisibility(View.GONE);
		}

		final CheckBox downgradeOneLevel = (CheckBox) rootView.findViewById(R.id.settingsDowngradeOneLevelInput);
		// This box and the two after it write straight to the profile booleans of the same names.
		downgradeOneLevel.setChecked(profile.downgradeOneLevel);
		downgradeOneLevel
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
									 boolean isChecked) {
						AppSettings.setProfileBoolean(getActivity(), "downgradeOneLevel", isChecked);
					}
				});

		final CheckBox increaseStudyLevelAlways = (CheckBox) rootView.findViewById(R.id.settingsIncreaseStudyLevelAlwaysInput);
		increaseStudyLevelAlways.setChecked(profile.increaseStudyLevelAlways);
		increaseStudyLevelAlways
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						AppSettings.setProfileBoolean(getActivity(), "increaseStudyLevelAlways", isChecked);
					}
				});
		final CheckBox addCardsForTargetDate = (CheckBox) rootView.findViewById(R.id.settingsAddCardsForTargetDateInput);
		// Set even when its block is hidden above, so the stored value is kept unchanged.
		addCardsForTargetDate.setChecked(profile.addCardsForTargetDate);
		addCardsForTargetDate
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						AppSettings.setProfileBoolean(getActivity(), "addCardsForTargetDate", isChecked);
					}
				});

		final EditText deactivateCardFromLevelEdit = (EditText) rootView.findViewById(R.id.deactivateCardFromLevel);
		// Same parse-and-save pattern as the addition fields: text that does not parse is logged
		// and leaves the stored value as it was.
		deactivateCardFromLevelEdit.setText(String.valueOf(profile.deactivateCardFromLevel));
		deactivateCardFromLevelEdit.addTextChangedListener(new android.text.TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					int value = Integer.parseInt(deactivateCardFromLevelEdit.getText().toString());
					AppSettings.setProfileInt(getActivity(), "deactivateCardFromLevel", value);
				} catch (Exception e) {
					AppLog.log("Wrong value for PREF_KEY_DEACTIVATE_CARD_FROM_LEVEL.");
				}
			}
		});

		// One shared adapter holding three options in the order ALL, FRIENDS, NOBODY, so adapter
		// positions 0, 1 and 2 stand for those options in every spinner.
		PrivacySetting[] privacy = new PrivacySetting[] { new PrivacySetting(PrivacySetting.ALL, getActivity()), new PrivacySetting(PrivacySetting.FRIENDS, getActivity()), new PrivacySetting(PrivacySetting.NOBODY, getActivity()) };
		ArrayAdapter<PrivacySetting> adapter = new ArrayAdapter<PrivacySetting>(getActivity(), android.R.layout.simple_spinner_item, privacy);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
		Spinner privacyLearningSpinner = (Spinner) rootView.findViewById(R.id.privacyLearningSpinner);
		Spinner privacyProfileSpinner = (Spinner) rootView.findViewById(R.id.privacyProfileSpinner);
		Spinner privacyMailSpinner = (Spinner) rootView.findViewById(R.id.privacyMailSpinner);
		privacyLearningSpinner.setAdapter(adapter);
		privacyProfileSpinner.setAdapter(adapter);
		privacyMailSpinner.setAdapter(adapter);

		if (profile.privacyLearning != null) {
			// Only the first character of the stored string is looked up, and the index found in
			// PrivacySetting.values is used directly as the spinner position; a null field skips
			// this and leaves the spinner at its default position.
			int pos = Arrays.asList(PrivacySetting.values).indexOf(profile.privacyLearning.charAt(0));
			privacyLearningSpinner.setSelection(pos);
		}
		if (profile.privacyProfile != null) {
			int pos = Arrays.asList(PrivacySetting.values).indexOf(profile.privacyProfile.charAt(0));
			privacyProfileSpinner.setSelection(pos);
		}
		if (profile.privacyMail != null) {
			int pos = Arrays.asList(PrivacySetting.values).indexOf(profile.privacyMail.charAt(0));
			privacyMailSpinner.setSelection(pos);
		}

		// the first selection event comes from the initial setup and is not stored
		privacyLearningSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Spinner reports the initial selection once its layout is done, so the first call
				// only sets the flag; only later user choices write String.valueOf(getValue()) to
				// the profile.
				if (learningSpinnerInitialized) {
					PrivacySetting selected = (PrivacySetting) adapterView.getItemAtPosition(position);
					AppSettings.setProfileString(getActivity(), "privacyLearning", String.valueOf(selected.getValue()));
				} else {
					learningSpinnerInitialized=true;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		privacyProfileSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Same first-event skip as the learning spinner, with its own flag so the spinners
				// do not affect one another.
				if (profileSpinnerInitialized) {
					PrivacySetting selected = (PrivacySetting) adapterView.getItemAtPosition(position);
					AppSettings.setProfileString(getActivity(), "privacyProfile", String.valueOf(selected.getValue()));
				} else {
					profileSpinnerInitialized=true;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		privacyMailSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Same skip rule, writing to "privacyMail".
				if (mailSpinnerInitialized) {
					PrivacySetting selected = (PrivacySetting) adapterView.getItemAtPosition(position);
					AppSettings.setProfileString(getActivity(), "privacyMail", String.valueOf(selected.getValue()));
				} else {
					mailSpinnerInitialized=true;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		((CheckBox) rootView.findViewById(R.id.setting_hideInRanking)).setChecked(profile.hideInRanking);
		((CheckBox) rootView.findViewById(R.id.setting_hideInRanking)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// Saved as a profile boolean like the other ranking and learning flags.
				AppSettings.setProfileBoolean(getActivity(), "hideInRanking", isChecked);
			}
		});

		boolean isGA = AppSettings.isGoogleAnalyticsEnabled(getActivity());
		((CheckBox) rootView.findViewById(R.id.setting_enableGoogleAnalytics)).setChecked(isGA);
		((CheckBox) rootView.findViewById(R.id.setting_enableGoogleAnalytics)).setOnCheckedChangeListener(
				new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
						// The analytics setting is written through its own AppSettings setter,
						// which takes the value before the context.
						AppSettings.setGoogleAnalyticsEnabled(isChecked, getActivity());
					}
				}
		);

		rootView.findViewById(R.id.btnPushSchedule).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String daysText = ((EditText) rootView.findViewById(R.id.pushStudyScheduleByDays)).getText().toString();
				// An empty field sends nothing and gives no feedback.
				if (!daysText.equals("")) {
					try {
						Integer numOfDays = Integer.parseInt(daysText);
						// Only a positive count is sent: "7" posts {"numOfDays":7}, while "0" or
						// "-3" send nothing, and non-numeric text is silently ignored by the catch
						// below.
						if (numOfDays > 0) {
							JsonObject json = new JsonObject();
							json.addProperty("numOfDays", numOfDays);

							SyncRequest req = new SyncRequest(getContext(), json, AppSettings.PUSH_SCHEDULE_URL, new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									handleResponse(response);
								}

								public void handleResponse(String response) {
									Gson gson = new GsonBuilder().create();
									GenericResponse gres = gson.fromJson(response, GenericResponse.class);
									TextHelper.showToast(gres.message, getContext());
									// As with the statistics reset, the server's message is shown
									// and a refresh is flagged, because the schedule changed on
									// the server.
									AppSettings.setNeedsRefresh(getContext(), true);
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									TextHelper.showToast("Error while pushing schedule.", getContext());
								}
							});
							RequestManager.getInstance(getContext()).add(req);
						}
					} catch (NumberFormatException e) {
						// we ignore this ;)
					}
				}
			}
		});

		// btnResetSchedulePush
		rootView.findViewById(R.id.btnResetSchedulePush).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JsonObject json = new JsonObject();
				// The reset sends boxId 0 to PUSH_SCHEDULE_RESET_URL right away; unlike the
				// statistics and account buttons, it asks for no confirmation.
				json.addProperty("boxId", 0);

				SyncRequest req = new SyncRequest(getContext(), json, AppSettings.PUSH_SCHEDULE_RESET_URL, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						handleResponse(response);
					}

					public void handleResponse(String response) {
						Gson gson = new GsonBuilder().create();
						GenericResponse gres = gson.fromJson(response, GenericResponse.class);
						TextHelper.showToast(gres.message, getContext());
						AppSettings.setNeedsRefresh(getContext(), true);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Failure shows a fixed English message instead of a string resource.
						TextHelper.showToast("Error while resetting pushed schedule.", getContext());
					}
				});
				RequestManager.getInstance(getContext()).add(req);
			}
		});

		// Returns the same LinearLayout that the listeners above keep using through the rootView
		// field.
		return rootView;
	}

}
