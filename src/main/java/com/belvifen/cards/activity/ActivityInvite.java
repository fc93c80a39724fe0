/*
 * Sends an invitation to the server, either to join the app or, when the intent carries a "boxId"
 * extra, to join one card box. In box mode, onCreate fills the explanation and button texts from
 * the box and loads the friend list. Tapping a friend copies the name into the input field and
 * records that friend's id and name in two fields. The invite button reads the field, builds a
 * JSON body and queues a SyncRequest on the shared RequestManager. Its callbacks show the server's
 * answer or a failure toast and, if the stored profile allows it, log an analytics event.
 */
package com.belvifen.cards.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.prefs.AppSettings;
import app.db.CardDatabase;
import app.network.SyncRequest;
import app.ui.DialogUtils;
import app.ui.TextHelper;

import com.alpmann.cards.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.User;
import com.belvifen.cards.model.UserProfile;

import app.base.BaseActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.request.RequestManager;

import app.log.AppLog;

public class ActivityInvite extends BaseActivity {
    /**
     * Assigned in onCreate only when isGoogleAnalyticsEnabled returns true; otherwise it stays
     * null, and the logEvent calls below then throw inside their try blocks, which log a warning.
     */
    private FirebaseAnalytics analytics;
    /**
     * 0 means no friend has been picked from the list; a list click sets this together with
     * selectedUserName so the button handler can tell whether the typed text still is that friend.
     */
    private int selectedUserId = 0;
    private String selectedUserName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        // Obtain the FirebaseAnalytics instance.
        if (AppSettings.isGoogleAnalyticsEnabled(this)) analytics = FirebaseAnalytics.getInstance(this);

        // The presence of "boxId" selects box-invite mode; the same check in the button handler
        // chooses which request body is built.
        if (getIntent().hasExtra("boxId")){
            CardDatabase db = CardDatabase.getInstance(this);
            CardBox box = db.getCardBox(getIntent().getStringExtra("boxId"));
            ((TextView)findViewById(R.id.txtInviteExplanation)).setText(getString(R.string.invite_pleaseEnterMailAddressOrUserName));
            ((Button)findViewById(R.id.btnInvite)).setText(String.format(getString(R.string.buttonInviteToCardset), TextHelper.fromHtml(box.cardBoxName)));
            // Item clicks on the view returned by loadFriends fill the input field and remember
            // the picked friend; the user still has to press the invite button.
            ActivityFriends.loadFriends(this, getIntent().getStringExtra("boxId")).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View v, int pos, long id) {
                    User friend =(User) parent.getItemAtPosition(pos);
                    ((EditText)findViewById(R.id.txtInviteMail)).setText(TextHelper.fromHtml(friend.userName));
                    // The name is stored raw, not run through fromHtml, and the button handler
                    // compares the field text against this raw value.
                    selectedUserId = friend.userId;
                    selectedUserName = friend.userName;
                    TextHelper.showToast(getText(R.string.clickButtonToInviteFriendToBox).toString(), ActivityInvite.this);
                }
            });
        }

        findViewById(R.id.btnInvite).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                String mail = ((EditText)findViewById(R.id.txtInviteMail)).getText().toString();
                final SyncRequest inviteRequest;

                // App invite: the body is just {"user": <field text>}; the text may be a mail
                // address or a user name and goes unchanged.
                if (!getIntent().hasExtra("boxId")) {
                    JsonObject postBody = new JsonObject();
                    postBody.addProperty("user", mail);

                    inviteRequest = new SyncRequest(ActivityInvite.this, postBody, AppSettings.INVITE_URL,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {

                                    // The server's response text is shown in a dialog whatever it
                                    // says; a failed HTTP call goes to the error listener instead.
                                    DialogUtils.showErrorMessage(ActivityInvite.this, response);

                                    // Retrieve the stored profile and check if Google Analytics is enabled.
                                    UserProfile profile = AppSettings.loadProfile(ActivityInvite.this);
                                    // Analytics is logged only when a profile is stored and its
                                    // enableGoogleAnalytics flag is set; the event name tells app
                                    // invites ("InvitationToApp") from box invites
                                    // ("InvitationToBox").
                                    if (profile!=null && profile.enableGoogleAnalytics) {
                                        try {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("method", "Invitation");
                                            analytics.logEvent("InvitationToApp", bundle);
                                        } catch (Exception e){
                                            AppLog.warn("Firebase Analytics was not yet initialized!");
                                        }
                                    }

                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The Volley error message is only logged; the user sees the generic
                            // inviteFail toast.
                            AppLog.info(error.getMessage());
                            TextHelper.showToast(getString(R.string.inviteFail),getActivityContext());
                        }
                    });
                } else {
                    JsonObject postBody = new JsonObject();
                    // Example: the user taps friend "anna" with id 42 and leaves the field
                    // unchanged, so the body is {"userId": 42, "boxId": ...}. If the field is
                    // edited to "anna2" or nothing was picked (id 0), the body is {"user":
                    // "anna2", "boxId": ...}.
                    if ((selectedUserId==0) || (!mail.equals(selectedUserName))){
                        // Use the user id only if the user picked the name from the list (selectedUserName equals mail).
                        postBody.addProperty("user", mail);
                    } else {
                        postBody.addProperty("userId", selectedUserId);
                    }
                    // The box id is sent in both cases, so the server knows which card box the
                    // invitation is for.
                    postBody.addProperty("boxId", getIntent().getStringExtra("boxId"));

                    inviteRequest = new SyncRequest(ActivityInvite.this, postBody, AppSettings.INVITE_URL,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    DialogUtils.showErrorMessage(ActivityInvite.this, response);

                                    // Retrieve the stored profile and check if Google Analytics is enabled.
                                    UserProfile profile = AppSettings.loadProfile(ActivityInvite.this);
                                    if (profile!=null && profile.enableGoogleAnalytics) {
                                        try {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("method", "Invitation");
                                            analytics.logEvent("InvitationToBox", bundle);
                                        } catch (Exception e){
                                            AppLog.warn("Fabric was not yet initialized!");
                                        }
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AppLog.info(error.getMessage());
                            TextHelper.showToast(getString(R.string.inviteFail),getActivityContext());
                        }
                    });

                }
                // Adding request to request queue
                RequestManager.getInstance(getActivityContext()).add(inviteRequest);
            }
        });

    }

}
