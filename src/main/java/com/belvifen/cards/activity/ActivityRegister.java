/*
 * Registers a new account and then signs in with it. onCreate builds the form, and the register
 * button posts a JSON body with username, email and password. On "ok" the server's message is
 * replaced by a localized success text, and dismissing that dialog stores the credentials, calls
 * performLogin and opens ActivityMain. On "nok" the server's message is shown and nothing else
 * happens. performLogin fetches the profile with an authenticated request, swaps the form for a
 * progress bar while it runs, and on a connection problem offers a retry that calls itself again.
 */
package com.belvifen.cards.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.alpmann.cards.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.network.AuthStringRequest;
import app.network.SyncRequest;
import app.prefs.AppSettings;
import app.ui.DialogUtils;
import app.ui.ThemeUtils;
import app.ui.ViewUtils;

import app.log.AppLog;

import app.base.BaseActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.request.RequestManager;

import app.callback.ConfirmCallback;

/**
 * 
 * Let the user register for an account
 * 
 * 
 */
public class ActivityRegister extends BaseActivity {

    /**
     * Assigned only when analytics is enabled in the settings; otherwise it stays null.
     */
    private FirebaseAnalytics analytics;

    /**
     * Set up in onCreate with the default sign-in options plus a request for the email address.
     */
    private GoogleSignInClient googleSignInClient;

    /**
     * Logs in with the stored credentials; offers a retry on connection errors
     */
    private void performLogin() {
        // The form becomes INVISIBLE rather than GONE, so the layout keeps its size while the
        // progress bar shows.
        findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        findViewById(R.id.containerLogin).setVisibility(View.INVISIBLE);

        // Fetches the profile; a successful body is handed to saveProfile, which decides whether
        // login counts as successful.
        AuthStringRequest request = new AuthStringRequest(this, AppSettings.GET_PROFILE_URL,
                new Response.Listener() {

                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    public void handleResponse(String response) {
                        findViewById(R.id.progressBar1).setVisibility(View.GONE);
                        // If saveProfile reports that the profile could not be saved, the form is
                        // shown again with a login-failed alert; on success the form stays hidden.
                        if (!AppSettings.saveProfile(getActivityContext(), response)) {
                            findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
                            DialogUtils.showAlert(getActivityContext(), R.string.dialog_login_failed);
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The progress bar is hidden first so that none of the outcomes below
                        // leave it spinning.
                        findViewById(R.id.progressBar1).setVisibility(View.GONE);

                        try {
                            // Reporting is wrapped because the crash reporter may not be
                            // initialised; a failure is only logged and does not stop error
                            // handling.
                            FirebaseCrashlytics.getInstance().recordException(error);
                        } catch (Exception e) {
                            AppLog.error("Fabric was not yet initialized!");
                        }

                        // Connection problems (not an authorization failure) may be retried
                        if (error != null) {
                            NetworkResponse networkResponse = error.networkResponse;
                            // A retry is offered when no response arrived (no connection, time-out)
                            // or one with a status other than 401. A 401 falls through to the
                            // failure path below.
                            if (networkResponse == null || networkResponse.statusCode != 401) {
                                // A confirm dialog offers a retry: yes runs performLogin again
                                // from the start, no brings the login form back.
                                DialogUtils.showConfirmDialog(getActivityContext(),
                                        getString(R.string.msg_connection_error_title),
                                        getString(R.string.msg_connection_error_msg),
                                        getString(R.string.yes),
                                        getString(R.string.no), new ConfirmCallback() {
                                            @Override
                                            public void onConfirm(boolean confirm) {
                                                if (confirm) {
                                                    performLogin();
                                                } else {
                                                    findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                // Returning here skips the branch below, so a retryable error
                                // keeps the stored login.
                                return;
                            }
                        }

                        // Reached for a 401 or a null error: the user is told and the stored login
                        // is cleared by saving null for both values.
                        DialogUtils.showAlert(ActivityRegister.this, R.string.login_failed);
                        AppSettings.saveLogin(ActivityRegister.this, null, null);
                        findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
                    }
                });

        RequestManager.getInstance(this).add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Analytics is created only when enabled, and before super.onCreate, so later sign_up
        // events use this instance.
        if (AppSettings.isGoogleAnalyticsEnabled(this)) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        // Applied before super.onCreate so the window is created with the no-action-bar theme.
        ThemeUtils.applyThemeNoActionBar(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        ViewUtils.styleTextField(findViewById(R.id.txtLogin), "");
        ViewUtils.styleTextField(findViewById(R.id.txtPassword), "");
        ViewUtils.styleTextField(findViewById(R.id.txtEMail), "");

        ViewUtils.styleAsLabel(findViewById(R.id.btnReg));

        // The form starts visible and the progress bar hidden; only performLogin switches them.
        findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
        findViewById(R.id.progressBar1).setVisibility(View.GONE);

        // Register button specification
        findViewById(R.id.btnReg).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Possibly save newsletter confirmation
                boolean allowNewsletters = ((AppCompatCheckBox) findViewById(
                        R.id.checkboxRegisterNewsletters)).isChecked();
                // The newsletter choice is saved from the checkbox state on every press, before
                // the request is sent, even though its block is hidden further down.
                AppSettings.setProfileBoolean(ActivityRegister.this, "allowNewsletters", allowNewsletters);

                // Fill JSON object
                JsonObject credentials = new JsonObject();
                // The body has the form {"userdata":[{"username":…,"email":…,"password":…}]}: one
                // object wrapped in an array under userdata.
                JsonArray userdataArray = new JsonArray();
                credentials.add("userdata", userdataArray);
                JsonObject userdata = new JsonObject();
                userdataArray.add(userdata);

                userdata.addProperty("username",
                        ((TextView) ActivityRegister.this.findViewById(R.id.txtLogin)).getText().toString());
                userdata.addProperty("email", ((TextView) ActivityRegister.this.findViewById(R.id.txtEMail)).getText()
                        .toString());
                userdata.addProperty("password",
                        ((TextView) ActivityRegister.this.findViewById(R.id.txtPassword)).getText().toString());

                // Send the registration request
                SyncRequest registerRequest = new SyncRequest(ActivityRegister.this, credentials, AppSettings.REGISTER_URL,
                        new Response.Listener() {

                            @Override
                            public void onResponse(Object response) {

                                handleResponse((String) response);

                            }

                            // Runs on the main thread after the server answers the registration.
                            public void handleResponse(String response) {
                                AppLog.debug("Response to register call: " + response);

                                // If the result = "nok", then display the message of the server
                                // If the result = "ok", then confirm and log in with the new account
                                // Any other result is ignored
                                Gson gson = new Gson();
                                // The response must be a JSON object with string fields result and
                                // message; both are read before branching.
                                JsonObject resultObj = gson.fromJson(response, JsonObject.class);

                                String result = resultObj.get("result").getAsString();
                                String message = resultObj.get("message").getAsString();

                                // The callback and context chosen in the branches below are both
                                // passed to the single showDialog call at the end.
                                DialogInterface.OnClickListener dialogCallback = null;
                                Context context = ActivityRegister.this;

                                // For "nok" the server's own message is shown, and the dialog
                                // callback does nothing when dismissed.
                                if (result.equals("nok")) {
                                    dialogCallback = new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    };

                                    try {
                                        Bundle params = new Bundle();
                                        params.putBoolean("success", false);
                                        // When analytics is disabled the field is null, so this
                                        // call throws; the catch logs it and the dialog is still
                                        // shown.
                                        analytics.logEvent("sign_up", params);
                                    } catch (Exception e) {
                                        AppLog.error("Fabric was not yet initialized!");
                                    }
                                } else if (result.equals("ok")) {
                                    context = ActivityRegister.this;
                                    // For "ok" the server's message is replaced by the localized
                                    // success text.
                                    message = context.getString(R.string.registration_was_successful);
                                    dialogCallback = new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {

                                            // The credentials are read again from the text fields
                                            // when the dialog is dismissed, not when the request
                                            // was sent.
                                            AppSettings.saveLogin(ActivityRegister.this,
                                                    ((TextView) findViewById(R.id.txtLogin)).getText().toString(),
                                                    ((TextView) findViewById(R.id.txtPassword)).getText().toString());

                                            // Try to do a login now
                                            performLogin();

                                            // Substantiate MainActivity
                                            openActivity(ActivityMain.class);
                                        }
                                    };

                                    try {
                                        Bundle params = new Bundle();
                                        params.putBoolean("success", true);
                                        analytics.logEvent("sign_up", params);
                                    } catch (Exception e) {
                                        AppLog.error("Fabric was not yet initialized!");
                                    }
                                } else
                                    return;

                                // Reached only for "ok" or "nok"; any other result returned above
                                // without showing a dialog.
                                DialogUtils.showDialog(context, message, dialogCallback);

                            }

                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // Any network or server error shows the same generic
                                // registration-failure message, regardless of status.
                                DialogUtils.showErrorMessage(ActivityRegister.this, getString(R.string.register_fail));

                            }
                        });

                // The registration request runs asynchronously on the shared request queue.
                RequestManager.getInstance(ActivityRegister.this).add(registerRequest);

            }
        });

        // Google sign-in
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        // Hide the agreement and newsletter blocks
        findViewById(R.id.checkRegisterAgreementBlock).setVisibility(View.GONE);
        // The agreement, data-protection and newsletter blocks are hidden, so the form shows only
        // the three text fields and the button.
        findViewById(R.id.txtRegisterDSGVO).setVisibility(View.GONE);
        TextView txtLinks = findViewById(R.id.txtRegisterAgreementLinks);
        // LinkMovementMethod makes links in the agreement text clickable if that text is shown.
        txtLinks.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.checkRegisterNewslettersBlock).setVisibility(View.GONE);
    }

    @Override
    protected void onPostResume() {
        // The keyboard is hidden each time the activity resumes, before the super call completes
        // the resume.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onPostResume();
    }

}
