/*
 * Shows one user's profile: the name and avatar in a list header, that user's card sets in a list,
 * and a friendship action when the profile belongs to someone else. onCreate reads the user id
 * from the launching Intent and requests the profile from the server. Every view is filled from
 * the response callback. The header view is inflated up front and captured by the callback, which
 * attaches it to the card set list once the data arrives. The userId field is shared with the
 * confirm dialogs, which later pass it to the static friend-request and cancel methods of
 * ActivityFindFriends.
 */
package com.belvifen.cards.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alpmann.cards.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belvifen.cards.model.SimpleUserProfile;
import com.belvifen.cards.util.CircleImageView;

import app.adapter.CardBoxAdapter;
import app.network.AuthStringRequest;
import app.network.BitmapCacheManager;
import app.prefs.AppSettings;
import app.ui.ActionBarUtils;
import app.ui.DialogUtils;
import app.ui.TextHelper;
import app.ui.ViewUtils;

import app.log.AppLog;

import app.base.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.ImageLoader;

import app.request.RequestManager;

import app.callback.ConfirmCallback;

/**
 * 
 * Displays the profile of any user.
 * 
 * 
 */
public class ActivityProfile extends BaseActivity {

    /**
     * Assigned only inside the response callback, so it stays null until a profile has loaded.
     */
    private ListView cardboxList;
    /**
     * Kept as the string from the Intent extra; it is used both in the request URL and in the
     * friendship calls.
     */
    private String userId;
    /**
     * Holds the generated view id handed to addActionButton for the add or remove friend button.
     */
    private int friendshipButtonId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The header is inflated with a null parent because a ListView header must not already
        // belong to another view; it is attached later with addHeaderView.
        super.onCreate(savedInstanceState);

        // Add the header with the picture and the name
        final View header = LayoutInflater.from(this).inflate(R.layout.fragment_profile_header, null);

        setContentView(R.layout.activity_profile);

        ViewUtils.styleIcon(header.findViewById(R.id.profile_icon_user));

        // Callers put the id as a String; ActivityRanking converts its numeric id with
        // String.valueOf before sending. If the extra is missing this is null, and the URL would
        // end in "/null".
        userId = getIntent().getStringExtra("userId");

        setupToolbar();

        // The request URL is the profile endpoint plus "/" plus the id, e.g. an id of "42" asks
        // for GET_PROFILE_URL/42.
        AuthStringRequest request = new AuthStringRequest(this, AppSettings.GET_PROFILE_URL + "/" + userId,
                        new Response.Listener() {

                                @Override
                                public void onResponse(Object response) {

                                        handleResponse((String) response);

                                }

                                public void handleResponse(String response) {

                                        //Read and display Detail
                                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                                        // The date format makes Gson read date fields in
                                        // year-month-day form, with no time part.
                                        final SimpleUserProfile profile = gson.fromJson(response, SimpleUserProfile.class);

                                        AppLog.debug("***** We have the user profile of: " + profile.userName);

                                        // Display user data
                                        TextView textUsername = header.findViewById(R.id.profile_text_username);
                                        // The user name is rendered through TextHelper, so markup
                                        // or entities in it are interpreted, not shown literally.
                                        textUsername.setText(TextHelper.fromHtml(profile.userName));

                                        // Add friendship button, if necessary
                                        if (userId.trim().equals(String.valueOf(AppSettings.getUserId(ActivityProfile.this))) == false) {

                                                // A fresh id is generated for each response, so the
                                                // button created below gets an id separate from the
                                                // layout's own.
                                                friendshipButtonId = ActionBarUtils.generateId(ActivityProfile.this);

                                                // Add the button for friendship or unfriending
                                                if (profile.isFriend == false) {

                                                        // isFriend decides which single action is offered:
                                                        // the add-friend icon here, or the remove-friend
                                                        // icon in the other branch.
                                                        addActionButton(R.string.icon_user_plus, new View.OnClickListener() {

                                                                        @Override
                                                                        public void onClick(View v) {

                                                                                DialogUtils.showConfirmDialog(ActivityProfile.this, getString(R.string.request_friendship_short),
                                                                                                getString(R.string.request_friendship), getString(R.string.yes),
                                                                                                getString(R.string.no), new ConfirmCallback() {
                                                                                                        public void onConfirm(boolean confirm) {
                                                                                                                if (confirm) {
                                                                                                                        // The friend request is sent with the profile's user
                                                                                                                        // id and an empty string as its second argument; it
                                                                                                                        // runs only after the user confirms with "yes".
                                                                                                                        ActivityFindFriends.sendNamedFriendRequest(userId,
                                                                                                                                        "", ActivityProfile.this);
                                                                                                                }
                                                                                                        }
                                                                                                });
                                                                        }
                                                                }, friendshipButtonId);
                                                }
                                                else {
                                                        // Already a friend: the cancel action calls
                                                        // cancelFriendship with the same user id.
                                                        addActionButton(R.string.icon_user_times, new View.OnClickListener() {

                                                                        @Override
                                                                        public void onClick(View v) {

                                                                                DialogUtils.showConfirmDialog(ActivityProfile.this, getString(R.string.cancel_friendship_short),
                                                                                                getString(R.string.cancel_friendship), getString(R.string.yes),
                                                                                                getString(R.string.no), new ConfirmCallback() {
                                                                                                        public void onConfirm(boolean confirm) {
                                                                                                                if (confirm) {
                                                                                                                        // Runs only when the dialog was confirmed, using the
                                                                                                                        // same userId captured from the Intent.
                                                                                                                        ActivityFindFriends.cancelFriendship(userId, ActivityProfile.this);
                                                                                                                }
                                                                                                        }
                                                                                                });
                                                                        }
                                                                }, friendshipButtonId);
                                                }
                                        }

                                        // Load user picture
                                        ImageLoader imageLoader = BitmapCacheManager.getInstance(getApplicationContext()).getImageLoader();
                                        CircleImageView imageView = header.findViewById(R.id.profile_userPicture);
                                        // The Volley image listener shows arrow_up_float while the
                                        // image is loading and ic_menu_gallery if loading fails.
                                        imageLoader.get(profile.avatar,
                                                        ImageLoader.getImageListener(imageView, android.R.drawable.arrow_up_float,
                                                                        android.R.drawable.ic_menu_gallery));
                                        // The avatar URL is also handed to the view together with
                                        // the shared cached ImageLoader, so the view can load and
                                        // show the image from it.
                                        imageView.setImageUrl(profile.avatar, imageLoader);

                                        // Display the cardlist
                                        cardboxList = findViewById(R.id.profile_container_cardboxes);
                                        // The header is added before setAdapter, so it sits above
                                        // the card set rows.
                                        cardboxList.addHeaderView(header);

                                        // Arrays.asList gives a fixed-size view of the array; it
                                        // is copied into a new ArrayList so the adapter receives a
                                        // resizable list.
                                        List cardsetList = Arrays.asList(profile.cardsets);
                                        AppLog.debug("***** Number of cardboxes of this user: " + cardsetList.size());
                                        CardBoxAdapter adapter = new CardBoxAdapter(ActivityProfile.this, new ArrayList(cardsetList));
                                        cardboxList.setAdapter(adapter);

                                }

                        }, new Response.ErrorListener() {

                                // Errors are ignored: the screen stays on the bare layout with no
                                // header and no list.
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                        });
        // The request runs asynchronously, and the UI above is built only when the response
        // arrives.
        RequestManager.getInstance(getContext()).add(request);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
