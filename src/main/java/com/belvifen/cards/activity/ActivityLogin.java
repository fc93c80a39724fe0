/*
 * Handles sign-in to the card server by three routes: a login and password typed into the form, a
 * Google ID token from interactive or silent Google sign-in, and a demo account created by the
 * server. Each route stores its credentials through AppSettings and then calls performLogin.
 * performLogin fetches the profile, saves it, and opens ActivityMain on success, or shows the form
 * with an error message on failure. onCreate also starts a thread that shows the intro once per
 * app version. When a login and password, a Google token or an authorization is already stored,
 * onCreate goes straight to ActivityMain.
 */
package com.belvifen.cards.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alpmann.cards.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;
import com.belvifen.cards.model.DemoUser;
import com.belvifen.cards.receivers.LearningReminderReceiver;

import com.google.android.gms.common.api.ApiException;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.prefs.AppSettings;
import app.network.AuthStringRequest;
import app.ui.DialogUtils;
import app.ui.TextHelper;
import util.ImageUtils;
import app.ui.ThemeUtils;
import app.ui.ViewUtils;

import app.base.BaseActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.request.RequestManager;

import app.callback.ConfirmCallback;

import app.log.AppLog;

public class ActivityLogin extends BaseActivity {

    /**
     * Created and shown by the demo button before the demo request is queued; both demo callbacks
     * dismiss it, and they check for null first.
     */
    private AlertDialog demoAccountDialog;

	/* bestimmt code unter dem die activity gestartet wird. */
	private final int requestCode = 9000;
	/**
	 * Assigned only when server_client_id is non-blank; the Google button listener that calls
	 * startGoogleSignIn and the silent sign-in are set up inside that same branch.
	 */
	private GoogleSignInClient googleSignInClient;
	private FirebaseAnalytics analytics;


	/***
	 * Tries to login on server. Displays login form if login is invalid.
	 */
	private void performLogin() {
		// The progress bar is shown and the form hidden while the request runs; each callback path
		// hides the progress bar again. Failure paths that do not retry make the form visible
		// again.
		findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		findViewById(R.id.containerLogin).setVisibility(View.INVISIBLE);

		String url = AppSettings.GET_PROFILE_URL;

        AppLog.info("***** Trying to login on: " + url);
		// Request a string response from the provided URL.
		AuthStringRequest stringRequest = new AuthStringRequest(this, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						findViewById(R.id.progressBar1).setVisibility(View.GONE);
                        AppLog.info("***** Login response: " + response);

						// The response is stored as the profile, and the boolean result decides
						// between the success branch and the failed-login branch.
						boolean success = AppSettings.saveProfile(getRequestContext(), response);
						if (success) {

                            // Firebase Analytics.
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("success", true);
                                analytics.logEvent("login", bundle);
                            } catch (Exception e) {
                                AppLog.warn("Fabric was not yet initialized!");
                            }

							// Check whether this is the first run of the app.
							boolean firstRun = (getSharedPreferences("reprefs", 0).getBoolean("firstRun", true));
							AppLog.info("Value of first run: " + firstRun);
							if (firstRun) {
								AppLog.info("This is the first run.");
								// It is the first run!
								// If we have the first run, we set a daily notification on the standard time of 10:00 -- only at the first run.
                                LearningReminderReceiver.scheduleReminder(ActivityLogin.this, "10:00");
								// Two separate edits are applied: one clears the first-run flag,
								// the other records "10:00" as the reminder time that was just
								// scheduled.
								getSharedPreferences("reprefs", 0).edit().putBoolean("firstRun", false).apply();
								getSharedPreferences("reprefs", 0).edit().putString("reminderTime","10:00").apply();
							} else {
								AppLog.info("This is NOT the first run.");
							}

							openActivity(ActivityMain.class);
						} else {
                            // Firebase Analytics.
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("success", false);
                                analytics.logEvent("login", bundle);
                            } catch (Exception e) {
                                AppLog.warn("Fabric was not yet initialized!");
                            }
							findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
							// A profile that could not be saved counts as a failed login: the form
							// comes back and a message dialog is shown.
							DialogUtils.showMessage(getRequestContext(), R.string.dialog_login_failed);
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			    findViewById(R.id.progressBar1).setVisibility(View.GONE);
                // Let the error appear in Crashlytics
                try {
                    // The recordException call sits in its own try so that a Crashlytics problem
                    // cannot stop the rest of this handler; the error is also written to the local
                    // log.
                    FirebaseCrashlytics.getInstance().recordException(error);
                } catch (Exception e) {
                    }
                AppLog.logException(error);

                // A response with a status other than 401 offers a retry: "yes" queues a fresh
                // performLogin, "no" shows the form. The return skips the message and the
                // credential deletion below, so stored credentials are kept. For example, status
                // 503 opens this dialog, while 401 falls through.
                if (error != null && error.networkResponse != null &&
                        error.networkResponse.statusCode != 401) {
                    DialogUtils.showConfirmDialog(getRequestContext(),
                            getString(R.string.msg_connection_error_title),
                            getString(R.string.msg_connection_error_msg),
                            getString(R.string.yes), getString(R.string.no),
                            new ConfirmCallback() {
                                @Override
                                public void onConfirm(boolean confirmed) {
                                    if (confirmed)
                                        performLogin();
                                    else
                                        findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
                                }
                            }
                    );
                    return;
                }

			    // Reached for status 401 or when there is no network response. The message starts
			    // as dialog_login_failed, is replaced by the localized error message if one
			    // exists, and then by the response body if one exists, so the body wins. For
			    // example, a 401 with body "Invalid credentials" gives "<connection error title>:
			    // 401 - Invalid credentials".
			    String message = null;
                if (error.networkResponse != null) {
                    message = getString(R.string.dialog_login_failed);
			        if (error.getLocalizedMessage() != null)
			            message = error.getLocalizedMessage();
		            if (error.networkResponse.data != null)
		                message = new String(error.networkResponse.data);
                    String msg = getString(R.string.msg_connection_error_title) +
                            ": " + error.networkResponse.statusCode + " - " + message;
                    DialogUtils.showErrorMessage(ActivityLogin.this, msg);
                } else {
                    DialogUtils.showErrorMessage(ActivityLogin.this,
                            getString(R.string.dialog_login_failed) + " " + getString(R.string.msg_connection_error_title)
                            + ": " + error.getLocalizedMessage());
                }

                // Delete authentication data.
                AppSettings.saveLogin(ActivityLogin.this, null, null);

                // After a 401 or a missing response, the stored login and password have just been
                // cleared, so the user must type them again.
                findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
			}
		});
		// Add the request to the RequestQueue.

		RequestManager.getInstance(this).add(stringRequest);
	}

	private void startGoogleSignIn() {
		// requestCode (9000) tags this launch so that onActivityResult can recognise the returned
		// sign-in result.
		Intent signInIntent = googleSignInClient.getSignInIntent();
		startActivityForResult(signInIntent, requestCode);
	}

    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            AppLog.info("We handle the signIn result of Google: ...");
            // getResult throws ApiException when sign-in failed. On success, the account's ID
            // token is stored and performLogin runs. Both the interactive result and the silent
            // sign-in come through here.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            AppLog.info("We have an account: " + account.getEmail());
            AppSettings.saveGoogleIdToken(ActivityLogin.this, account.getIdToken());
            performLogin();
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            try {
                // A failed Google sign-in is only recorded and logged; the visibility of the form
                // and the progress bar is not changed here.
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ex) {
                AppLog.warn("Fabric was not yet initialized!");
            }
            AppLog.logException(e);
            AppLog.warn("signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Creates a demo account on the server.
     */
    protected void loginDemoAccount(){
        // The server creates the demo account; the response JSON is mapped by Gson onto DemoUser
        // to get its user name and password.
        AuthStringRequest stringRequest = new AuthStringRequest(this,
                AppSettings.CREATE_DEMO_ACCOUNT_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Grab username and password.
                        DemoUser demoUser = new GsonBuilder().create().fromJson(response, DemoUser.class);

                        // The credentials and the "is_demo_account" flag are stored before the
                        // dialog is dismissed and performLogin is called.
                        AppSettings.saveLogin(ActivityLogin.this, demoUser.userName, demoUser.password);
                        AppSettings.saveBooleanPref(ActivityLogin.this, "is_demo_account", Boolean.TRUE);

                        if (demoAccountDialog != null) {
                            demoAccountDialog.dismiss();
                        }

                        // Proceed to perform the login.
                        performLogin();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure, the dialog is closed and a generic error toast is shown; no login is
                // attempted, and the demo button can be pressed again.
                if (demoAccountDialog != null) {
                    demoAccountDialog.dismiss();
                }
                TextHelper.showToast(
                    getString(R.string.error),
                    ActivityLogin.this);
            }
        });
        // Add the request to the RequestQueue.
        RequestManager.getInstance(getApplicationContext()).add(stringRequest);

    }

    @Override
	public void onActivityResult(int requestCodeLocal, int resultCode, Intent data) {
		super.onActivityResult(requestCodeLocal, resultCode, data);
		// Only results carrying requestCode are treated as Google sign-in results; any other
		// result goes to super alone.
		if (requestCodeLocal == requestCode) {
			// The Task returned from this call is always completed, no need
			// to attach
			// a listener.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Obtain the FirebaseAnalytics instance.
        if (AppSettings.isGoogleAnalyticsEnabled(this)) analytics = FirebaseAnalytics.getInstance(this);

		AppLog.info("Create Splash.");
		// This runs on a background thread started before super.onCreate. The first-start key
		// includes the version name, so the intro shows once per installed version. For version
		// name "2.3" the key is "firstBelvifenStart_2.3". If the name cannot be read, the key ends
		// in "_".
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());

				// get version name
				String verName = "";
				try {
					verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (android.content.pm.PackageManager.NameNotFoundException e) {
					AppLog.info(e.getStackTrace()
							.toString());
				}
				AppLog.info("Is this the first Start? Asked from Splash.");
				// A missing key reads as true. The intro is started from this worker thread, and
				// the flag for this version name is cleared only after startActivity has been
				// called.
				if (settings.getBoolean("firstBelvifenStart_" + verName, true)) {
					AppLog.info("Yes.");
					Intent i = new Intent(ActivityLogin.this, ActivityIntro.class);
					startActivity(i);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("firstBelvifenStart_" + verName, false);
					editor.apply();
				} else {
					AppLog.info("No.");
				}
			}
		});
		AppLog.info("We start the thread ...");
		t.start();
		AppLog.info("Thread is started ...");

		// The theme is applied before super.onCreate and setContentView, the order a theme change
		// needs in order to affect the inflated layout.
		ThemeUtils.applyThemeNoActionBar(this);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);

		ImageUtils.loadImage(getRequestContext(), findViewById(R.id.imageView1), 0);
		
		ViewUtils.setTextValue(findViewById(R.id.txtLogin), AppSettings.getLogin(this));
		ViewUtils.setTextValue(findViewById(R.id.txtPassword), AppSettings.getPassword(this));
		
		ViewUtils.setTextValue(findViewById(R.id.txtLogin), "");
		ViewUtils.setTextValue(findViewById(R.id.txtPassword), "");
		
		ViewUtils.applyStyle(findViewById(R.id.btnLogin));
		ViewUtils.applyStyle(findViewById(R.id.btnReg));

		// Try to set up the Google signInClient.
		// Configure to request the ID token and email to be able to later just sign in silently
		// if session was authorized.
		AppLog.info("We use the server client id: " + getString(R.string.server_client_id));
		// A blank server client id hides the Google button and the "or sign in by mail" text, and
		// no GoogleSignInClient is built.
		if ((getString(R.string.server_client_id) == null)
				|| (getString(R.string.server_client_id).trim().equals(""))) {
			// Hide Google sign in button.
			if (findViewById(R.id.google_sign_in_button) != null) {
				findViewById(R.id.google_sign_in_button).setVisibility(View.GONE);
				findViewById(R.id.txtOrSignInByMail).setVisibility(View.GONE);
			} 

		} else {
			// Requesting the ID token with the server client id makes the returned account carry
			// the token that handleSignInResult stores.
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestIdToken(getString(R.string.server_client_id)).requestEmail().build();
			// Build a GoogleSignInClient with the options specified by gso.
			googleSignInClient = GoogleSignIn.getClient(this, gso);

			if (findViewById(R.id.google_sign_in_button) != null) {
				SignInButton btn = (SignInButton) findViewById(R.id.google_sign_in_button);
				btn.setSize(SignInButton.SIZE_WIDE);
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startGoogleSignIn();
					}
				});
			}

			// We prepare for the optional silent signIn ...
			Task<GoogleSignInAccount> task = googleSignInClient.silentSignIn();
			// Optional silent signIn ...
			task.addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
				@Override
				public void onComplete(Task<GoogleSignInAccount> task) {
					AppLog.info("***** We have a silent sign in with Google.");
					// We handle the sign in result.
					handleSignInResult(task);
				}
			});
		}

		// Skip the login form if credentials or tokens are already stored.
		AppLog.info("Do we have already credentials stored? ...");
		// Stored credentials lead straight to ActivityMain without calling performLogin; the
		// silent Google sign-in started above may still be pending at this point. For example, a
		// stored login "a" with an empty password and no tokens shows the form.
		if ((AppSettings.getPassword(this).length() > 0 && AppSettings.getLogin(this).length() > 0)
				|| (AppSettings.getGoogleIdToken(this) != null) || (AppSettings.getAuthorization(this) != null)) {
			openActivity(ActivityMain.class);
			
		} else {
			// Show login screen.
			findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
			findViewById(R.id.progressBar1).setVisibility(View.GONE);

		}
		
		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				
				// The texts of the two fields are stored as login and password before performLogin
				// runs; the error path of performLogin clears them again after a 401.
				AppSettings.saveLogin(
						ActivityLogin.this, 
						((TextView)findViewById(R.id.txtLogin)).getText().toString(), 
						((TextView)findViewById(R.id.txtPassword)).getText().toString());
				
				performLogin();
			}
		});

        // If present, initialise demo account button.
        if (findViewById(R.id.btnRegDemo) != null) {
            findViewById(R.id.btnRegDemo).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Show dialog to inform user.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLogin.this);
                    // The dialog cannot be cancelled by the user; only the two demo request
                    // callbacks close it.
                    builder.setMessage("Demo-Zugang wird erstellt...")
                            .setCancelable(false);
                    demoAccountDialog = builder.create();
                    demoAccountDialog.show();

                    // Proceed to create the demo account on the server.
                    loginDemoAccount();
                }
            });
            }


		findViewById(R.id.btnReg).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityLogin.this, ActivityRegister.class);
				startActivity(i);
			}
		});


		// If present, initialize Frequently asked question button
		if (findViewById(R.id.btnFaq) != null) {
			// The FAQ button is optional in the layout, so its listener is attached only when the
			// view exists.
			findViewById(R.id.btnFaq).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(ActivityLogin.this, ActivityFaq.class);
					startActivity(i);
				}
			});
		}

		((TextView)findViewById(R.id.txtWelcomeLogin)).setText(String.format(getString(R.string.welcome_login), getString(R.string.app_name)));
		
		ViewUtils.applyStyle(findViewById(R.id.txtForgot));

        TextView tv = (TextView)findViewById(R.id.txtForgot);
        SpannableString content = new SpannableString(getString(R.string.forgot_password_question));
        // The underline spans the whole text, from 0 to its length, with no span flags.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tv.setText(content);

        findViewById(R.id.txtForgot).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    // The forgot-password address comes from a string resource and is opened by
			    // whichever app handles ACTION_VIEW.
			    String url = getString(R.string.forgot_password_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
			}
		});

	}

	@Override
	protected void onPostResume() {
		// The soft keyboard is hidden again on every resume, before super.onPostResume runs.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onPostResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// getLastSignedInAccount returns null when no Google account has signed in; otherwise
		// several profile fields are read, and only the display name and id are logged.
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		if (account != null) {
			String personName = account.getDisplayName();
			String personEmail = account.getEmail();
			String personGivenName = account.getGivenName();
			String personFamilyName = account.getFamilyName();
			String personId = account.getId();
			String authCode = account.getServerAuthCode();
			AppLog.info("We have the Google user " + personName + " who has the ID " + personId);
		}
	}

}
