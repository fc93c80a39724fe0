/*
 * Lists the locally stored folders and creates new ones through the server. The add button opens a
 * name dialog; a non-empty name is posted, and the key the server returns becomes the local
 * folder's key. The folder is then inserted into the database and loadFolders rebinds the list
 * from the database.
 */
package com.belvifen.cards.activity;

import app.adapter.FolderListAdapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.base.BaseActivity;

import com.alpmann.cards.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.belvifen.cards.model.Folder;

import app.prefs.AppSettings;

import app.db.CardDatabase;

import java.util.ArrayList;

import app.request.RequestManager;

import app.network.SyncRequest;

import app.text.TextEscaper;
import app.ui.TextHelper;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ActivityFolders extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folders);
		//noinspection ConstantConditions
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setupToolbar();
		
		loadFolders();
		
		findViewById(R.id.floating_add_folder_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses the category dialog layout, so the name field keeps the categoryName id.
				View view = View.inflate(v.getContext(), R.layout.alertdialog_category, null);
				final EditText nameInput = (EditText)view.findViewById(R.id.categoryName);
				
				nameInput.setHint(getString(R.string.hint_name_of_folder));
				
				AlertDialog.Builder alert = new AlertDialog.Builder(ActivityFolders.this)
					.setTitle(getString(R.string.create_folder))
					.setView(view)
					.setPositiveButton(getString(R.string.create), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							final String folderName = nameInput.getText().toString();
							
							// An empty name closes the dialog without a request; a name of only
							// spaces still passes.
							if(!folderName.equals("")) {
						        JsonObject postData = new JsonObject();
						        postData.addProperty("folderName", TextEscaper.escape(folderName));
							
						        SyncRequest createRequest = new SyncRequest(ActivityFolders.this, postData, AppSettings.CREATE_FOLDER_URL,
						        	new Response.Listener<String>() {

									@Override
									public void onResponse(String response) {
										Gson gson = new Gson();
										JsonObject result = gson.fromJson(response, JsonObject.class);
										// The reply must be a JSON object with a "folderKey"
										// string; the local folder keeps the unescaped name.
										String folderKey = result.get("folderKey").getAsString();
										
										Folder newFolder = new Folder();
										newFolder.folderName = folderName;
										newFolder.folderKey = folderKey;

										CardDatabase.getInstance(ActivityFolders.this).insertFolder(newFolder);
										
										loadFolders();
									}
						        	
						        }, new Response.ErrorListener() {

									@Override
									public void onErrorResponse(VolleyError error) {
										// On failure nothing is stored locally.
										TextHelper.showToast(getString(R.string.msg_connection_error_title), ActivityFolders.this);
									}
						        }
						        );
        				
								RequestManager.getInstance(ActivityFolders.this).add(createRequest);
							}
						}
					})
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) { }
					});
							
					alert.show();
					
					
					nameInput.requestFocus();
			}
		});
	}
	
	/**
	 * Reads every folder and binds a new adapter on each call, so it serves both the first display
	 * and the refresh after an insert.
	 */
	private void loadFolders() {
		
		ArrayList folders;
		folders = CardDatabase.getInstance(this).getFolders();

		ListView listView = (ListView)findViewById(R.id.list_of_folders);
		
		listView.setDividerHeight(0);
		listView.setDivider(null);		
		
		FolderListAdapter folderAdapter = new FolderListAdapter(this, folders);		
		listView.setAdapter(folderAdapter);
	}	
}
