/*
 * Searches users by name as the user types and opens the chosen user's profile; it also offers
 * static helpers that send friendship cancel and request calls. Each edit resets the selection and
 * schedules a delayed message on searchHandler. When that message fires with non-empty text,
 * searchUsers posts the query and fills userAdapter with the parsed matches. Picking a dropdown
 * entry stores its user id and starts ActivityProfile with that id as a string.
 */
package com.belvifen.cards.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import app.base.BaseActivity;

import com.alpmann.cards.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.belvifen.cards.model.User;

import app.prefs.AppSettings;

import java.util.ArrayList;
import java.util.List;

import app.log.AppLog;

import app.request.RequestManager;

import org.json.JSONArray;
import org.json.JSONObject;

import app.network.SyncRequest;

import app.ui.DialogUtils;
import app.ui.TextHelper;
import app.ui.UserListAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ActivityFindFriends extends BaseActivity {
	
	/**
	 * Handler used only to debounce searches through message code 100.
	 */
	private Handler searchHandler;
	private UserListAdapter userAdapter;	
	/**
	 * Id of the picked user; 0 means none, and every edit resets it.
	 */
	private int selectedUserId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_friends);
		
		final AutoCompleteTextView input = (AutoCompleteTextView)findViewById(R.id.userComplete);
		
		userAdapter = new UserListAdapter(getAppContext(),
				android.R.layout.simple_dropdown_item_1line);
		
		// The dropdown opens only after three characters are typed, e.g. for "ann" but not for
		// "an".
		input.setThreshold(3);
		input.setAdapter(userAdapter);
		
		input.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView parent,
					final View clicked, final int position, final long id) {
				// position indexes the adapter's current list, so the id comes from the matches
				// shown at the moment of the tap.
				selectedUserId = userAdapter.getItem(position).userId;
				
				final Intent intent = new Intent(
						ActivityFindFriends.this, ActivityProfile.class);
				intent.putExtra("userId", String.valueOf(selectedUserId));
				startActivity(intent);
			}
		});	
		
		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(final Editable s) { }

			@Override
			public void beforeTextChanged(
					final CharSequence s, int start, int count, int after ) {
	        }

	        @Override
	        public void onTextChanged(
	        		final CharSequence s, int start, int before, int count) {
	            selectedUserId = 0;

	            // Debounce: search only after 300 ms without further typing
	            searchHandler.removeMessages(100);
	            searchHandler.sendEmptyMessageDelayed(100, 300);
			}
		});

		// The text watcher reads this field only when the text changes, which is after it is
		// assigned here. With no Looper given, the Handler runs on the thread that creates it.
		searchHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(final Message msg) {
				if(msg.what == 100) {
					// A message that fires after the field was cleared starts no search.
					if(!TextUtils.isEmpty(input.getText())) {
						searchUsers(TextHelper.toHtmlString(input.getText()));
					}
				}

				// Returning false lets the Handler's own handleMessage run as well, as
				// Handler.Callback specifies.
				return false;
			}
		});
	}
	
	/**
	 * Posts the query, plus the intent's "boxId" extra when present, and replaces the adapter's
	 * users with the matches in the reply.
	 */
	private void searchUsers(final String query) {
	      JsonObject postData = new JsonObject();
	      postData.addProperty("user", query);

		  if(getIntent().hasExtra("boxId")) {
			postData.addProperty("boxId", getIntent().getStringExtra("boxId"));
		  }

	      SyncRequest searchRequest = new SyncRequest(this, postData, AppSettings.FIND_USER_URL,
	        	new Response.Listener<String>() {
	    				
						@Override
						public void onResponse(String response) {
							AppLog.log(response);				

							List<User> usersMatching = new ArrayList<User>();
							
							// Expects {"users":[{"userName":...,"userKey":...}]}; userKey must
							// hold digits because it is parsed as an int.
							try {
				                final JSONObject json = new JSONObject(response);
				                final JSONArray userMatches = json.getJSONArray("users");
				                
				                User user;
				                
				                for(int i=0; i<userMatches.length();i++){
				                    final JSONObject userJson = userMatches.getJSONObject(i);
				                    
				                    final String match = userJson.getString("userName");
									AppLog.log("Matching: " + match);
				                    final String userId = userJson.getString("userKey");
				                    
				                    user = new User();				                    
				                    user.userName = TextHelper.fromHtml(match).toString();
				                    user.userId = Integer.valueOf(userId);
				                    usersMatching.add(user);
				                }
				            }
				            catch (final Exception e) {            	
				            	// If recording the exception throws too, only a warning is logged.
				            	try {
				            		FirebaseCrashlytics.getInstance().recordException(e);
				            	}
				            	catch(final Exception ignored) {
				            		AppLog.warn("Fabric was not yet initialized!");
				            	}
				            }
							
							// Runs after both success and a parse failure, so a malformed reply
							// can empty the dropdown.
							userAdapter.setUsers(usersMatching);
							userAdapter.notifyDataSetChanged();
						}
			        	
			        }, new Response.ErrorListener() {
						
						@Override
						public void onErrorResponse(VolleyError error) {
							// Failed searches are only logged; the dropdown keeps its previous
							// users.
							AppLog.log(error.getMessage());
						}
			        	
			        }
	        );
        
    	RequestManager.getInstance(getAppContext()).add(searchRequest);		
	}
	
	/**
	 * Posts the user id to the cancel endpoint and shows the server's reply, with HTML reduced to
	 * plain text, in a message dialog; a failure gives a toast. Being static, it takes the
	 * caller's context, which other screens can pass in.
	 */
	public static void cancelFriendship(String userId, final Context context) {
		JsonObject postData = new JsonObject();
		postData.addProperty("userId", userId);
	
		SyncRequest cancelRequest = new SyncRequest(context, postData, AppSettings.CANCEL_FRIENDSHIP_URL,
			new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				DialogUtils.showMessage(context, TextHelper.fromHtml(response).toString());				
			}
			
			}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				AppLog.log(error.getMessage());	
				TextHelper.showToast(context.getString(R.string.friendRequestFailed), context);
			}
		});
		
		RequestManager.getInstance(context).add(cancelRequest);
	}

	/**
	 * Same pattern as cancelFriendship, but also sends userName and posts to
	 * REQUEST_FRIENDSHIP_URL.
	 */
	public static void sendNamedFriendRequest(String userId,
			String userName, final Context context) {
		JsonObject postData = new JsonObject();
        postData.addProperty("userId", userId);
        postData.addProperty("userName", userName);
    
        SyncRequest friendRequest = new SyncRequest(context, postData, AppSettings.REQUEST_FRIENDSHIP_URL,
        	new Response.Listener<String>() {
        	
        	@Override
			public void onResponse(String response) {
        		DialogUtils.showMessage(context, TextHelper.fromHtml(response).toString());				
			}
        	
        	}, new Response.ErrorListener() {
        	
        	@Override
			public void onErrorResponse(VolleyError error) {
				AppLog.log(error.getMessage());	
				TextHelper.showToast(context.getString(R.string.friendRequestFailed), context);
			}
        });
        
    	RequestManager.getInstance(context).add(friendRequest);
		
	}

}
