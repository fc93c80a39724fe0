/*
 * Lets the user switch to another university's card sets. onCreate calls loadUnis, which fetches
 * the university list, fills a ListView with a text header and a UniAdapter, and keeps the list in
 * unis. A row tap runs requestUniChange, which asks the server whether switching is allowed. If it
 * is, confirmUniChange asks for confirmation, and saveSelectedUni posts the choice, stores the
 * university's id, uuid and name in preferences, sets a refresh flag and closes. If not, the
 * chosen university's card sets open in ActivityListCardsetsOfUni.
 */
package com.belvifen.cards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alpmann.cards.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.belvifen.cards.model.Uni;
import com.belvifen.cards.model.UniList;

import app.base.BaseActivity;

import app.adapter.UniAdapter;
import app.network.AuthStringRequest;
import app.network.SyncRequest;
import app.prefs.AppSettings;
import app.ui.DialogUtils;
import app.ui.TextHelper;

import app.log.AppLog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.request.RequestManager;

import app.callback.ConfirmCallback;

import java.util.ArrayList;

public class ActivityChooseUni extends BaseActivity {

	/**
	 * Raw list of the universities from the last loadUnis response; saveSelectedUni casts it to
	 * Uni entries to find the one whose key matches the saved id.
	 */
	ArrayList unis;

	/**
	 * The header is list position 0, so positions are shifted by one against l.unis: a tap at
	 * index 3 means l.unis.get(2). Index 0 only logs.
	 */
	private void confirmUniChange (final UniList l, final int index) {
		// index 0 is the list header
		if (index > 0) {
			final Uni uni = l.unis.get(index - 1);
			AppLog.log("*** Uni is: " + uni.uniName);
			AppLog.log("*** Number of cardsets: " + uni.cardboxes.length);

			// A university with no published boxes has nothing to switch to, so the user gets a
			// toast instead of the confirm dialog.
			if (uni.numPublishedBoxes > 0) {

				DialogUtils.showConfirmDialog(this, "Wirklich Uni wechseln?", "Bist Du Dir sicher, dass Du Deinen bestehenden Kartensatz gegen den einer anderen Uni wechseln möchtest? Du kannst jederzeit zu Deiner ursprünglichen Uni zurück wechseln (Lernstatistiken und eigene Karteikarten bleiben erhalten)!", getActivityContext().getString(R.string.yes), getActivityContext().getString(R.string.no), new ConfirmCallback() {
					@Override
					public void onConfirm(boolean yes) {
						// Only a yes answer saves; a no keeps the current university.
						if (yes)
							saveSelectedUni(uni.uniKey);
					}
				});

			} else {
				TextHelper.showToastWithDuration("Für die von Dir gewählte Uni besteht bisher noch kein Kartensatz. Bitte habe noch ein bisschen Geduld oder wende Dich an kontakt@lernkarten.example für nähere Informationen.", ActivityChooseUni.this, 1);
			}

		} else {
			AppLog.log("Don't change to index 0.");
		}
	}

	/**
	 * The server decides whether switching is permitted; its JSON reply must carry a boolean
	 * "success" field, which picks between the confirm-and-save path and only browsing the
	 * university's card sets.
	 */
	private void requestUniChange (final UniList l, final int index) {
		AuthStringRequest postRequest = new AuthStringRequest(ActivityChooseUni.this, AppSettings.CHANGING_UNI_ALLOWED_URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						AppLog.log("Response from the service: "+response);


						JsonObject json = new Gson().fromJson(response, JsonObject.class);
						boolean success = json.get("success").getAsBoolean();
						json.get("message").getAsString();

						if (success) {
							AppLog.log("Now we change the uni.");
							confirmUniChange(l, index);

						} else {
							// When switching is refused, the same header offset applies, and the
							// card sets open in a separate screen without touching the stored
							// university.
							if (index > 0) {
								Uni uni = l.unis.get(index - 1);
								AppLog.log("*** Uni is: " + uni.uniName);
								AppLog.log("*** Number of cardsets: " + uni.cardboxes.length);

								if (uni.numPublishedBoxes > 0) {
									Intent intentChoose = new Intent(ActivityChooseUni.this, ActivityListCardsetsOfUni.class);
									intentChoose.putExtra("uni", uni);
									startActivity(intentChoose);
								} else {
									TextHelper.showToastWithDuration("Für die von Dir gewählte Uni besteht bisher noch kein Kartensatz. Bitte habe noch ein bisschen Geduld oder wende Dich an kontakt@lernkarten.example für nähere Informationen.", ActivityChooseUni.this, 1);
								}

							}
						}

					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						DialogUtils.showMessageDialog(ActivityChooseUni.this, getString(R.string.error) + ": " + error.getMessage());
					}
				});

		RequestManager.getInstance(this).add(postRequest);
	}

	private void loadUnis () {
		AuthStringRequest postRequest = new AuthStringRequest(ActivityChooseUni.this, AppSettings.UNI_LIST_URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						GsonBuilder builder = new GsonBuilder();
						Gson gson = builder.create();
						UniList l = gson.fromJson(response, UniList.class);

						unis = l.unis;

						// A missing or empty list leaves the screen without adapter or click
						// handler, so no row can be tapped.
						if (unis != null && unis.size() > 0) {

							ListView lv = findViewById(R.id.list_of_unis);

							lv.setDividerHeight(0);
							lv.setDivider(null);

							TextView headerView = new TextView(ActivityChooseUni.this);
							headerView.setPadding(80, 80, 80, 80);
							headerView.setText(getString(R.string.uniSelectionHeader));
							// The header added here becomes position 0, which is why both tap
							// paths subtract one from the index.
							lv.addHeaderView(headerView);

							UniAdapter adapter = new UniAdapter(ActivityChooseUni.this, l.unis);
							lv.setAdapter(adapter);
							lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

									requestUniChange(l, index);
								}
							});
						}

					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						DialogUtils.showMessageDialog(ActivityChooseUni.this, getString(R.string.error) + ": " + error.getMessage());
					}
				});

		RequestManager.getInstance(this).add(postRequest);
	}

	/**
	 * Sends the chosen key as "uniId"; the response body itself is not read, only its arrival
	 * counts as success.
	 */
	private void saveSelectedUni (final Integer uniId) {
		JsonObject postData = new JsonObject();
		postData.addProperty("uniId", uniId);

		SyncRequest postRequest = new SyncRequest(ActivityChooseUni.this, postData, AppSettings.SET_UNI_URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						// set uni data in preferences
						AppSettings.saveIntegerPref(ActivityChooseUni.this, "uni_id", uniId);
						// Every entry whose key matches the saved id supplies the uuid and name
						// and triggers the refresh flag and a toast.
						for (Uni uni : (ArrayList<Uni>) unis) {
							if (uni.uniKey == uniId) {
								AppSettings.saveStringPref(ActivityChooseUni.this, "uni_uuid", uni.uuid);
								AppSettings.saveStringPref(ActivityChooseUni.this, "uni_name", uni.uniName);
								AppSettings.setNeedsRefresh(getApplicationContext(), true);
								TextHelper.showToast(TextHelper.fromHtml(uni.uniName).toString(), ActivityChooseUni.this);
							}
						}

						// Finishes after the loop whether or not an entry matched.
						finish();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed save leaves preferences untouched and the screen open, so the
						// user can pick again.
						TextHelper.showToast(getString(R.string.error), ActivityChooseUni.this);
					}
				});

		RequestManager.getInstance(this).add(postRequest);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_uni);

		loadUnis();
	}

}
