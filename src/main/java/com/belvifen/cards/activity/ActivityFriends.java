/*
 * Shows the friend list as a grid, with toolbar buttons for inviting, searching and rankings.
 * loadFriends is static and takes any activity, so screens with the same view ids can share it. It
 * fetches the list, hides the loading animation, and either fills the grid or shows buttons for
 * inviting and finding friends. onResume calls it each time the screen comes back to the front,
 * which refreshes the grid after visits to the linked screens.
 */
package com.belvifen.cards.activity;

import app.adapter.UserAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import app.base.BaseActivity;

import com.alpmann.cards.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belvifen.cards.model.Friends;
import com.belvifen.cards.model.User;

import app.prefs.AppSettings;

import java.util.ArrayList;
import java.util.List;

import app.log.AppLog;

import app.request.RequestManager;

import app.network.AuthStringRequest;

import app.ui.ActionBarUtils;
import app.ui.ViewUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ActivityFriends extends BaseActivity {
	
	/**
	 * Menu ids allocated at runtime for the three action buttons.
	 */
	private int findButtonId;
	private int inviteButtonId;
	private int trophyButtonId;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends);

		ViewUtils.applyIconFont(findViewById(R.id.icFriends));
		ViewUtils.styleHeader(findViewById(R.id.lblFriendsHeader));
		
		findButtonId = ActionBarUtils.newMenuId(this);
		inviteButtonId = ActionBarUtils.newMenuId(this);
		trophyButtonId = ActionBarUtils.newMenuId(this);

		addActionButton(R.string.icon_user_plus, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityFriends.this, ActivityInvite.class);
				startActivity(intent);
			}
        }, inviteButtonId);

		addActionButton(R.string.icon_search, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityFriends.this, ActivityFindFriends.class);
				startActivity(intent);
			}
        }, findButtonId);

		addActionButton(R.string.icon_trophy, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityFriends.this, ActivityRanking.class);
				startActivity(intent);
			}
        }, trophyButtonId);

		// Shows the loading animation if the layout already has one; otherwise it is inflated into
		// friendsModule so later lookups by id find it.
		if(findViewById(R.id.fragmentLoadingAnimation) != null) {
			findViewById(R.id.fragmentLoadingAnimation).setVisibility(View.VISIBLE);
		}
		else {
			LinearLayout layout = (LinearLayout)findViewById(R.id.friendsModule);
			LayoutInflater inflater = LayoutInflater.from(getAppContext());
			inflater.inflate(R.layout.fragment_loading_animation, layout, true);
		}	
	}

	/**
	 * Requests the friend list of userId, or of the current account when it is null. The grid is
	 * returned at once, before the reply fills it.
	 */
	protected static GridView loadFriends(final Activity activity, final String userId) {
		final GridView friendsGrid = (GridView)activity.findViewById(R.id.friendsGridView);
		
		String friendsUrl = AppSettings.FRIENDS_URL;
		
		if(userId != null) {
			// For example, a userId of "42" asks for FRIENDS_URL + "/42".
			friendsUrl+= "/" + userId;
		}
		
		AuthStringRequest stringRequest = new AuthStringRequest(activity,
			friendsUrl, new Response.Listener<String>()  {
				
				@Override
				public void onResponse(String response) {				
					// The animation is hidden on success and on error alike; hosts without it skip
					// this step.
					if(activity.findViewById(R.id.fragmentLoadingAnimation) != null) {
						activity.findViewById(R.id.fragmentLoadingAnimation).setVisibility(View.GONE);
					}
					
					final Gson gson = new GsonBuilder().create();
					final Friends friends = gson.fromJson(response, Friends.class);
					
					// A null body or an empty array falls through to the empty state below.
					if(friends != null && friends.friends.length > 0) {
						final List<User> friendList = new ArrayList<>();
						
						for(User user: friends.friends) {
							friendList.add(user);
							AppLog.log("Friend: " + user.userName);
						}
						
						UserAdapter userAdapter = new UserAdapter(activity,
								R.layout.fragment_friend, friendList);
						
						friendsGrid.setAdapter(userAdapter);
						if(activity.findViewById(R.id.noFriendsButtons)!=null) {
							activity.findViewById(R.id.noFriendsButtons).setVisibility(View.GONE);
						}
						
						// Only this screen opens a friend's profile on tap; other hosts get a grid
						// with no click handling.
						if(activity instanceof ActivityFriends) {			
							friendsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(
									final AdapterView<?> parent, final View view, final int position, final long id) {
									User friend = (User)parent.getItemAtPosition(position);

									Intent intent = new Intent(activity, ActivityProfile.class);
									intent.putExtra("userId", String.valueOf(friend.userId));
									activity.startActivity(intent);
								}
							});	
						}
					}
					else {
						// Clearing the adapter removes friends left over from an earlier load.
						friendsGrid.setAdapter(null);
						if(activity.findViewById(R.id.noFriendsButtons)!=null) {
							activity.findViewById(R.id.noFriendsButtons).setVisibility(View.VISIBLE);										
							
							// Each button label is an icon glyph string and the target screen's
							// title, joined by a space.
							ViewUtils.setIconText(activity.findViewById(R.id.noFriendsButtons).findViewById(R.id.btnInviteFriends),
									activity.getString(R.string.icon_user_plus) + " "
										+ activity.getString(R.string.title_activity_invite));
							activity.findViewById(R.id.noFriendsButtons).findViewById(R.id.btnInviteFriends)
							.setOnClickListener(new View.OnClickListener() {										
								@Override
								public void onClick(View v) {
									final Intent intent = new Intent(activity, ActivityInvite.class);
									activity.startActivity(intent);
								}
							});

							ViewUtils.setIconText(activity.findViewById(R.id.noFriendsButtons).findViewById(R.id.btnFindFriends),
									activity.getString(R.string.icon_search) + " "
										+ activity.getString(R.string.title_activity_find_friends));
							activity.findViewById(R.id.noFriendsButtons).findViewById(R.id.btnFindFriends)
							.setOnClickListener(new View.OnClickListener() {										
								@Override
								public void onClick(View v) {
									final Intent intent = new Intent(activity, ActivityFindFriends.class);
									activity.startActivity(intent);
								}
							});	
						}
					}
				}
			
			}, new Response.ErrorListener() {
				
				@Override
				public void onErrorResponse(VolleyError error) {
					if(activity.findViewById(R.id.fragmentLoadingAnimation) != null) {
						activity.findViewById(R.id.fragmentLoadingAnimation).setVisibility(View.GONE);
					}
				}
			}
		);
		
		RequestManager.getInstance(activity).add(stringRequest);		
		return friendsGrid;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate, which is when the first
		// request goes out.
		loadFriends(this, null);
	}
}
