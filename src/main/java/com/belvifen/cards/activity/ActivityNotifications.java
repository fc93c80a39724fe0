/*
 * Fetches the signed-in user's notifications from the server and shows them in a list, or a "no
 * new notifications" view when there are none. onCreate applies the theme, sets the layout, styles
 * the header, then makes sure a loading animation is visible before it calls loadNotifications.
 * loadNotifications queues an authenticated request. Its success and error callbacks both hide
 * that same animation, so the animation must be present before the request is queued. Only the
 * success path fills the list or shows the empty-state view.
 */
package com.belvifen.cards.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alpmann.cards.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belvifen.cards.model.Notification;
import com.belvifen.cards.model.Notifications;

import app.adapter.NotificationAdapter;
import app.network.AuthStringRequest;
import app.prefs.AppSettings;
import app.ui.ThemeUtils;
import app.ui.ViewUtils;

import app.log.AppLog;

import app.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.request.RequestManager;

/**
 * Loads the overview of new notifications.
 */
public class ActivityNotifications extends BaseActivity {

    /**
     * Loads all notifications, which need to be displayed
     */
    private void loadNotifications() {
        final ListView listView = findViewById(R.id.notificationList);
        // A divider height of 0 removes the separator lines between rows, so any spacing comes
        // from the row layout itself.
        listView.setDividerHeight(0);

        AuthStringRequest request = new AuthStringRequest(this, AppSettings.GET_NOTIFICATIONS_URL, new Response.Listener() {

            @Override
            public void onResponse(Object response) {
                    handleResponse((String) response);
            }

            // Runs on the main thread through the Volley listener, which is why it can touch views
            // directly.
            public void handleResponse(String response) {

                // Hide loading animation
                if(findViewById(R.id.fragmentLoadingAnimation)!=null){
                        // The animation is looked up by id each time because it may come from the
                        // activity layout or from the fragment inflated in onCreate; the null
                        // check covers a layout where neither is found.
                        findViewById(R.id.fragmentLoadingAnimation).setVisibility(View.GONE);
                }

                AppLog.debug(response);

                //read server response
                Gson gson = new GsonBuilder().create();
                // The body is expected to be a JSON object whose notifications field is an array
                // of Notification objects; Gson returns null for an empty body.
                Notifications notifications = gson.fromJson(response, Notifications.class);
                //add notifications to list
                if(notifications!=null && notifications.notifications.length>0) {
                    // The array is copied into a list because the adapter takes a List.
                    List<Notification> list = new ArrayList<Notification>();
                    for (Notification notification : notifications.notifications) {
                        list.add(notification);
                    }
                    NotificationAdapter adapter = new NotificationAdapter(ActivityNotifications.this, R.layout.fragment_notification, list);
                    listView.setAdapter(adapter);
                }
                else{
                    // Reached both when parsing gave null and when the array is empty, e.g. a
                    // response with notifications: [].
                    findViewById(R.id.noNewNotifications).setVisibility(View.VISIBLE);
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                    // Hide loading animation
                    if(findViewById(R.id.fragmentLoadingAnimation)!=null){
                            findViewById(R.id.fragmentLoadingAnimation).setVisibility(View.GONE);
                    }
            }
        });

        // The request runs asynchronously, and the callbacks fire later on the main thread.
        RequestManager.getInstance(this).add(request);
    }

    /**
     * Shows the loading animation and starts loading the notifications
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate so the window is created with the
        // no-action-bar theme.
        ThemeUtils.applyThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        ViewUtils.styleIcon(findViewById(R.id.icNotifications));
        ViewUtils.styleHeader(findViewById(R.id.lblNotificationsHeader));

        // If the layout already contains the loading animation it is just made visible; otherwise
        // the animation layout is inflated and attached (attachToRoot true) to the
        // activityNotifications container.
        if(findViewById(R.id.fragmentLoadingAnimation)!=null){
                findViewById(R.id.fragmentLoadingAnimation).setVisibility(View.VISIBLE);
        }
        else {
                LinearLayout activityArea = findViewById(R.id.activityNotifications);
                LayoutInflater inflater = LayoutInflater.from(getContext());
                inflater.inflate(R.layout.fragment_loading_animation,
                                activityArea, true);
        }

        // Called last so the views it reads, the list and the animation, already exist.
        loadNotifications();
    }

}
