/*
 * Stores and reads the app's settings, login data, tokens and cached user profile in one private
 * SharedPreferences file named "reprefs", and builds every server endpoint URL from a single base
 * URL. The profile is kept as a JSON string under the "profile" key. loadProfile and saveProfile
 * convert it with Gson and mirror the parsed object into ProfileHolder. The setProfile* methods
 * patch one field by reflection, rewrite the JSON and send the same key and value to the profile
 * endpoint. logout chains the whole sign-out cleanup, and every write uses commit, so it returns
 * only after the file is written.
 */
package app.prefs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alpmann.cards.R;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.belvifen.cards.activity.ActivityLogin;
import com.belvifen.cards.core.BelvifenApplication;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.receivers.LearningReminderReceiver;
import com.belvifen.cards.receivers.StudyTargetReminderReceiver;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import app.log.AppLog;

import app.db.CardDatabase;
import app.network.SyncRequest;
import app.ui.AuthHelper;
import app.ui.TextHelper;
import app.ui.MediaSync;
import app.ui.DialogUtils;
import app.request.RequestManager;

/**
 * This class is supposed to contain static methods that deal with the shared preferences
 * of the Android platform.
 */
public abstract class AppSettings {

	/**
	 * Evaluated once, when the class is loaded, so the cards.api.url system property must be set
	 * before AppSettings is first touched. Every endpoint constant below is concatenated from this
	 * value at that moment, so changing the property later does not move them.
	 */
	public static final String API_BASE_URL = defaultApiUrl();
	public static final String GET_PROFILE_URL = API_BASE_URL + "getprofile";
	public static final String PUT_PROFILE_URL = API_BASE_URL + "putprofile";
	public static final String REGISTER_URL = API_BASE_URL + "register";
	public static final String CHANGE_PASSWORD_URL = API_BASE_URL + "changepassword";
	public static final String SAVE_SETTING_URL = API_BASE_URL + "savesetting";
	public static final String RESET_STATS_URL = API_BASE_URL + "resetstats";

	public static final String DELETE_USER_URL = API_BASE_URL + "deleteuser";

	public static final String NEWS_FEED_URL = API_BASE_URL + "newsfeed";
	public static final String LEARNING_PLAN_URL = API_BASE_URL + "learningplan";
	public static final String CHANGES_BOTH_SIDES_URL = API_BASE_URL + "changesbothsides";
	public static final String GET_STATISTICS_URL = API_BASE_URL + "getstatistics";
	public static final String INACTIVE_CARDBOXES_URL = API_BASE_URL + "inactivecardboxes";

	public static final String HISTORY_URL = API_BASE_URL + "history";
	/**
	 * Constants ending in a slash are prefixes meant to have a path segment appended; those
	 * without one are complete endpoint URLs.
	 */
	public static final String CARDBOX_URL = API_BASE_URL + "cardbox/";
	public static final String INVITE_URL = API_BASE_URL + "invite";
	public static final String FIND_USER_URL = API_BASE_URL + "finduser";
	public static final String REQUEST_FRIENDSHIP_URL = API_BASE_URL + "requestfriendship";

	public static final String CANCEL_FRIENDSHIP_URL = API_BASE_URL + "cancelfriendship";
	public static final String FRIENDS_URL = API_BASE_URL + "friends";
	public static final String COLEARNERS_URL = API_BASE_URL + "colearners/";
	public static final String RANKING_URL = API_BASE_URL + "ranking";
	public static final String GET_NOTIFICATIONS_URL = API_BASE_URL + "getnotifications";
	public static final String DISMISS_NOTIFICATION_URL = API_BASE_URL + "dismissnotification/";
	public static final String UNI_LIST_URL = API_BASE_URL + "unilist";
	public static final String CHANGING_UNI_ALLOWED_URL = API_BASE_URL + "changinguniallowed";
	public static final String SET_UNI_URL = API_BASE_URL + "setuni";
	public static final String CREATE_DEMO_ACCOUNT_URL = API_BASE_URL + "createdemoaccount";

	public static final String ACCEPT_FRIENDSHIP_URL = API_BASE_URL + "acceptfriendship/";
	public static final String DENY_FRIENDSHIP_URL = API_BASE_URL + "denyfriendship/";
	public static final String ALLOW_CARDBOX_USE_URL = API_BASE_URL + "allowuseofcardbox/";
	public static final String DENY_CARDBOX_USE_URL = API_BASE_URL + "denyuseofcardbox/";
	public static final String ACCEPT_SHARED_CARDBOX_URL = API_BASE_URL + "acceptsharedcardbox/";
	public static final String DENY_SHARED_CARDBOX_URL = API_BASE_URL + "denysharedcardbox/";

	public static final String JOIN_COURSE_URL = API_BASE_URL + "joincourse/";
	public static final String GRANT_COURSE_APPLICATION_URL = API_BASE_URL + "grantcourseapplication/";
	public static final String SHOP_CONTENT_URL = API_BASE_URL + "shopcontent";
	public static final String ORDER_FROM_PLAY_STORE_URL = API_BASE_URL + "orderFromPlayStore";

	public static final String COPY_BOX_URL = API_BASE_URL + "copybox/";
	public static final String CREATE_CARD_URL = API_BASE_URL + "createcard/";

	public static final String CREATE_BOX_URL = API_BASE_URL + "createbox";
	public static final String CREATE_BOX_LIMIT_URL = API_BASE_URL + "createboxlimit";
	public static final String CREATE_CATEGORY_URL = API_BASE_URL + "createcategory/";
	public static final String CREATE_FOLDER_URL = API_BASE_URL + "createfolder";
	public static final String UPDATE_FOLDER_URL = API_BASE_URL + "updatefolder";
	public static final String DELETE_FOLDER_URL = API_BASE_URL + "deletefolder";

	public static final String DELETE_CARD_URL = API_BASE_URL + "deletecard/";
	public static final String ACTIVATE_BOX_URL = API_BASE_URL + "activatebox/";
	public static final String DEACTIVATE_BOX_URL = API_BASE_URL + "deactivatebox/";

	public static final String ACCESS_LINK_URL = API_BASE_URL + "accesslink/";
	public static final String UPDATE_CARD_URL = API_BASE_URL + "updatecard";
	public static final String DELETE_TOKEN_URL = API_BASE_URL + "deletetoken";

	public static final String UPLOAD_URL = API_BASE_URL + "upload";

	public static final String PUSH_SCHEDULE_URL = API_BASE_URL + "pushschedule";
	public static final String PUSH_SCHEDULE_RESET_URL = API_BASE_URL + "pushschedulereset";

	/*
	 * Methods below are generic for reading and writing preferences in Android SharedPreferences.
	 */
	public static void saveIntegerPref(Context context, String prefname, Integer value) {
		// All accessors below share the same file name and private mode. commit writes
		// synchronously and blocks the calling thread until the file is written.
		context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit().putInt(prefname, value).commit();
	}

	/**
	 * The value is a boxed Boolean, so passing null throws NullPointerException on unboxing before
	 * anything is written; the Integer and Long savers behave the same way.
	 */
	public static void saveBooleanPref(Context context, String prefname, Boolean value) {
		context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit().putBoolean(prefname, value)
				.commit();
	}

	public static void saveLongPref(Context context, String prefname, Long value) {
		context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit().putLong(prefname, value).commit();
	}

	public static void saveStringPref(Context context, String prefname, String value) {
		context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit().putString(prefname, value)
				.commit();
	}

	/**
	 * The default is unboxed for the platform call, so a null default throws NullPointerException
	 * even when the key exists.
	 */
	public static Boolean readBooleanPref(Context context, String prefname, Boolean defaultValue) {
		return context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getBoolean(prefname,
				defaultValue);
	}

	public static boolean readBooleanPrefOrFalse(Context context, String prefname) {
		return context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getBoolean(prefname, false);
	}

	public static Integer readIntegerPref(Context context, String prefname, Integer defaultValue) {
		return context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getInt(prefname, defaultValue);
	}

	/**
	 * Returns 0 when the key has never been written, so callers cannot tell a stored 0 from a
	 * missing value.
	 */
	public static long getLongPref(Context context, String prefname) {
		return context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getLong(prefname, 0);
	}

	/**
	 * Same effect as saveBooleanPref, but the primitive parameter rules out a null value.
	 */
	public static void saveBooleanValue(Context context, String name, boolean value) {
		context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit().putBoolean(name, value)
				.commit();
	}

	public static void saveLongValue(Context context, String name, long value) {
		context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit().putLong(name, value).commit();
	}

	public static Long readLongPref(Context context, String prefname, Long defaultValue) {
		return context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getLong(prefname, defaultValue);
	}

	public static String readStringPref(Context context, String prefname, String defaultValue) {
		return context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getString(prefname,
				defaultValue);
	}

	/*
	 * Methods below are specific to reading or setting actual preferences of the application.
	 */

	public static String getProTillDate(Context context) {
		// Requires a stored profile, because loadProfile returns null when the "profile" key is
		// missing or the context is null.
		UserProfile profile = loadProfile(context);

		AppLog.debug(AppSettings.class.getName(), "Default locale is: " + Locale.getDefault().toString());

		// The output pattern depends only on the exact default locale string: de_DE gets
		// day.month.year, and every other locale keeps the stored ISO order.
		String datePattern = "yyyy-MM-dd"; // the ISO datepattern
		if (Locale.getDefault().toString().equals("de_DE")) {
			datePattern = "dd.MM.yyyy";
		}

		DateFormat dateFormatOut = new SimpleDateFormat(datePattern);
		// "0000-00-00" is the marker for no end date. It is returned as is, never reformatted,
		// even under de_DE.
		String proTillString = "0000-00-00";
		if (!profile.pro_till.equals("0000-00-00")) {
			DateFormat dateFormatIn = new SimpleDateFormat("yyyy-MM-dd");
			Date proTillDate = null;
			try {
				proTillDate = dateFormatIn.parse(profile.pro_till);
			} catch (ParseException pe) {
			}
			proTillString = dateFormatOut.format(proTillDate);
		}
		return proTillString;
	}

	/**
	 * Returns null for a null context or when no profile has been saved. Otherwise it parses a new
	 * UserProfile on every call, so callers each get their own object, and a JsonSyntaxException
	 * from Gson propagates to the caller.
	 */
	public static UserProfile loadProfile(Context context) {
		UserProfile profile = null;
		String jsonProfile = null;

		if (context != null) {
			if (context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE) != null) {
				jsonProfile = context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getString(
						"profile", null);
				if (jsonProfile != null) {
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
					profile = gson.fromJson(jsonProfile, UserProfile.class);
					// The holder is updated only when a profile was parsed. A missing profile
					// leaves whatever ProfileHolder held before in place.
					ProfileHolder.getInstance().setProfile(profile);
				}
			} else {
				AppLog.debug(AppSettings.class.getName(), "*** SharedPreferences was null!!!");
				return null;
			}
		} else {
			AppLog.debug(AppSettings.class.getName(), "*** Context was null!!!");
			return null;
		}

		return profile;
	}

	/**
	 * The default is false for packages whose name starts with one fixed prefix and true for all
	 * others. A value stored under "showAnswerInput" overrides either default.
	 */
	public static boolean isAnswerInputShown(Context context) {
		String packageName = context.getPackageName();

		/*
		 * Set default value for input text depending on the app to be shown when asked a question.
		 */
		boolean defaultShowInput = !packageName.startsWith("com.example.assistant.cards");

		return context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getBoolean("showAnswerInput",
				defaultShowInput);
	}

	/**
	 * The key is the label followed by "skipNumOfCards", so each label keeps its own counter,
	 * starting at 0.
	 */
	public static int getSkipNumOfCards(final Context context, String label) {
		return context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE)
				.getInt(label + "skipNumOfCards", 0);
	}

	public static long getUserId(final Context context) {
		// Throws NullPointerException when no profile is stored, since loadProfile then returns
		// null.
		UserProfile profile = loadProfile(context);
		return profile.userId;
	}

	/**
	 * The size is kept as text; "16" is returned until saveFontSize stores another value.
	 */
	public static String getFontSize(Context context) {
		return context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getString("fontSize", "16");
	}

	@SuppressWarnings("unused")
	public static boolean isOnWifi(Context context) {
		// Returns false when there is no active network at all, and true only when the active one
		// is Wi-Fi.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;

	}

	/**
	 * Returns false when no profile is stored or pro_till cannot be parsed.
	 */
	public static boolean isProActive(final Context context) {
		UserProfile profile = loadProfile(context);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date proTill = null;
		Date today = new Date();

		if (profile != null) {
			try {
				proTill = format.parse(profile.pro_till);
			} catch (ParseException ignored) {
				return false;
			}
		} else {
			return false;
		}

		// pro_till parses to midnight at the start of that day in the default time zone, and
		// "today" is the current instant. On the end day itself the result is therefore already
		// false.
		return proTill.after(today);
	}

	/**
	 * Order matters: the token is read and sent to the server before clearAuthorization and
	 * clearPreferences remove it. Local data goes before the login screen is started. The server
	 * call only runs when a non-empty authorization is stored.
	 */
	public static void logout(Activity activity) {
		String authorization = AppSettings.getAuthorization(activity);
		if (authorization != null && !authorization.equals("")) {
			JsonObject postData = new JsonObject();
			postData.addProperty("token", AppSettings.getAuthorization(activity));
			// Both listeners are empty, so logout continues the same way whether the server
			// deletes the token or not.
			SyncRequest deleteTokenRequest = new SyncRequest(activity, postData, AppSettings.DELETE_TOKEN_URL, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
			RequestManager.getInstance(activity).add(deleteTokenRequest);
		}

		// The Firebase installation is deleted asynchronously; its outcome is only logged and does
		// not hold up the rest of logout.
		FirebaseInstallations.getInstance().delete().addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				AppLog.debug("Firebase installation deleted");
			} else {
				AppLog.error("Unable to delete Firebase installation");
			}
		});
		// The push token is first overwritten with an empty string and then removed, so
		// getFirebaseToken returns null afterwards.
		AppSettings.saveFirebaseToken("", activity);
		AppSettings.clearFirebaseToken(activity);

		// Both reminder types are cancelled so that no reminder fires for a user who has signed
		// out.
		LearningReminderReceiver.cancelReminder(activity);
		StudyTargetReminderReceiver.cancelReminder(activity);

		AuthHelper.reset(activity);

		AppSettings.clearAuthorization(activity);
		AppSettings.saveLogin(activity, "", "");
		saveGoogleIdToken(activity, "");
		// clearPreferences wipes every key in the file, including "clientid" and all settings.
		// getOrCreateClientId therefore generates a new id on its next call.
		AppSettings.clearPreferences(activity);
		MediaSync.deleteImages();
		// Local card data and downloaded images are removed, so the next user starts with an empty
		// local store.
		CardDatabase.getInstance(activity).deleteAllData();
		// Google sign-out runs only when the server client id resource is non-empty, which is the
		// same id used to build the sign-in options.
		if (activity.getString(R.string.server_client_id) != null
				&& !activity.getString(R.string.server_client_id).equals("")) {
			GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestIdToken(activity.getString(R.string.server_client_id)).requestEmail().build()).signOut()
					.addOnCompleteListener(activity, new OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> task) {
				}
			});
		}

		Intent loginIntent = new Intent(activity, ActivityLogin.class);
		// CLEAR_TASK together with NEW_TASK discards the existing back stack, so Back cannot
		// return to screens of the signed-out session.
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(loginIntent);
		activity.finish();
	}

	public static boolean isDarkMode() {
		boolean darkModeOn = false;
		// Reads the application-wide configuration rather than an activity's, and masks uiMode so
		// that only the night bits are compared.
		Configuration config = BelvifenApplication.getAppContext().getResources().getConfiguration();
		if ((config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
			darkModeOn = true;
		}
		return darkModeOn;
	}

	/**
	 * Returns false only when Gson rejects the JSON, and parsing happens first, so a malformed
	 * string changes nothing. The raw input string, not a re-serialized copy, is what gets stored
	 * under "profile".
	 */
	public static boolean saveProfile(Context context, String jsonProfile) {
		Gson profileGson;
		try {
			profileGson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
			UserProfile profile = profileGson.fromJson(jsonProfile, UserProfile.class);

			// An empty or null userName leaves the previously stored "login" untouched.
			if (profile.userName != null && !profile.userName.equals("")) {
				context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit()
						.putString("login", profile.userName).commit();
			}

			context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit()
					.putString("profile", jsonProfile).commit();
			ProfileHolder.getInstance().setProfile(profile);

			// Every server message in the profile is shown as a dialog, in list order, each time a
			// profile is saved.
			if (profile.messages.size() > 0) {
				for (int i = 0; i < profile.messages.size(); i++) {
					DialogUtils.showMessage(context, profile.messages.get(i));
				}
			}

			// ssoUniName must not be null here. An empty string means "none" and keeps the
			// previously stored "uni_name".
			if (!profile.ssoUniName.equals("")) {
				AppSettings.saveStringPref(context, "uni_name", profile.ssoUniName);
			}
		} catch (JsonSyntaxException e) {
			AppLog.error("Could not parse the JSON profile String!");
			return false;
		}
		return true;
	}

	public static void clearAuthorization(Context context) {
		context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit().remove("authorization")
				.commit();
	}

	public static void clearPassword(Context context) {
		context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit().remove("password").commit();
	}

	/*
	 * Stores the authorization token and removes the stored password.
	 */
	public static void saveAuthorization(Context context, String authorization) {
		// The old token is removed and the new one written in two separate commits. The stored
		// password is then cleared, so after a token login only the token remains.
		context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit().remove("authorization")
				.commit();
		context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit()
				.putString("authorization", authorization).commit();
		clearPassword(context);
	}

	public static void saveGoogleIdToken(Context context, String googleIdToken) {
		// The timestamp from TextHelper.currentUnixTime is stored with the token so its age can be
		// read back through getGoogleIdTokenTimestamp. Clearing the token with an empty string
		// also writes a fresh timestamp.
		int timestamp = TextHelper.currentUnixTime();

		context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit()
				.putString("googleIdToken", googleIdToken).commit();
		context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit()
				.putInt("googleIdTokenTimestamp", timestamp).commit();

		// Ensure there is no password stored
		AppSettings.clearPassword(context);
	}

	public static void saveGoogleIdTokenTimestamp(Context context, int timestamp) {
		context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit()
				.putInt("googleIdTokenTimestamp", timestamp).commit();
	}

	/**
	 * Login and password are written in two commits. logout passes empty strings for both.
	 */
	public static void saveLogin(Context context, String login, String password) {
		context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit().putString("login", login)
				.commit();
		context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit()
				.putString("password", password).commit();
	}

	/**
	 * Sends a one-key JSON object such as {"dailyGoal": 20} to PUT_PROFILE_URL through the shared
	 * request queue. The outcome is only logged, and the local copy is not rolled back when the
	 * request fails. The string and boolean variants below differ only in the value type.
	 */
	private static void syncIntSetting(Context context, String key, int value) {
		final JsonObject postData = new JsonObject();
		postData.addProperty(key, value);

		SyncRequest postProfileRequest = new SyncRequest(context, postData, PUT_PROFILE_URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						AppLog.debug("Setting successfully synced.");
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						AppLog.debug("Error in answer from putprofile.");
						AppLog.debug(error.getMessage());
					}
				});
		RequestManager.getInstance(context).add(postProfileRequest);
	}

	private static void syncStringSetting(Context context, String key, String value) {
		final JsonObject postData = new JsonObject();
		postData.addProperty(key, value);

		SyncRequest postProfileRequest = new SyncRequest(context, postData, PUT_PROFILE_URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						AppLog.debug("Setting successfully synced.");
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						AppLog.debug("Error in answer from putprofile.");
						AppLog.debug(error.getMessage());
					}
				});
		RequestManager.getInstance(context).add(postProfileRequest);
	}

	private static void syncBooleanSetting(Context context, String key, boolean value) {
		final JsonObject postData = new JsonObject();
		postData.addProperty(key, value);

		SyncRequest postProfileRequest = new SyncRequest(context, postData, PUT_PROFILE_URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						AppLog.debug("Setting successfully synced.");
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						AppLog.debug("Error in answer from putprofile.");
						AppLog.debug(error.getMessage());
					}
				});
		RequestManager.getInstance(context).add(postProfileRequest);
	}

	// sets the local stored copy of a setting, the setting can be of Int type
	public static boolean setProfileInt(Context context, String setting, int value) {
		// Patches the locally cached profile and then sends the change to the server. Without a
		// stored profile the local step is skipped, but the value is still sent, and the method
		// always returns true.
		String jsonProfile = context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getString(
				"profile", null);

		if (jsonProfile != null) {
			UserProfile profile;
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
			profile = gson.fromJson(jsonProfile, UserProfile.class);

			Field field;
			Class<?> profileClass = profile.getClass();

			try {
				AppLog.debug(AppSettings.class.getName(),
						"Gettings field " + setting + " of class " + profileClass.getName());
				// The setting name must match a field declared directly on UserProfile. If it
				// doesn't, the value is not applied locally; the unchanged profile is written back
				// and the sync still runs.
				field = profileClass.getDeclaredField(setting);
				field.setAccessible(true);
				// Any other reflection failure, for example an int into a field of another type,
				// is recorded and rethrown as IllegalStateException. In that case nothing is
				// stored and nothing is synced.
				field.set(profile, value);
			} catch (NoSuchFieldException e) {
				profileClass = profileClass.getSuperclass();
			} catch (Exception e) {
				try {
					// Recording is wrapped in its own try block, so a Crashlytics failure cannot
					// replace the original exception that is rethrown below.
					FirebaseCrashlytics.getInstance().recordException(e);
				} catch (Exception ex) {
					AppLog.error("Fabric was not yet initialized!");
				}
				throw new IllegalStateException(e);
			}

			// The JSON is re-serialized with the same date format it was read with. ProfileHolder
			// is not updated here; it refreshes on the next loadProfile.
			String newProfile = gson.toJson(profile);
			context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit()
					.putString("profile", newProfile).commit();
		}

		syncIntSetting(context, setting, value);

		return true;

	}

	// sets the local stored copy of a setting, the setting can be of String type
	public static boolean setProfileString(Context context, String setting, String value) {

		AppLog.debug("### Saving value " + value + " for key " + setting);

		// With a null context nothing is stored or synced, yet the method still returns true.
		if (context != null) {
			String jsonProfile = context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getString(
					"profile", null);

			if (jsonProfile != null) {
				UserProfile profile;
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
				profile = gson.fromJson(jsonProfile, UserProfile.class);

				Field field;
				Class<?> profileClass = profile.getClass();

				try {

					AppLog.debug(AppSettings.class.getName(),
							"Gettings field " + setting + " of class " + profileClass.getName());
					// The lookup rules match setProfileInt: the field must be declared directly on
					// UserProfile, and a type mismatch ends in IllegalStateException.
					field = profileClass.getDeclaredField(setting);
					field.setAccessible(true);
					field.set(profile, value);
				} catch (NoSuchFieldException e) {
					profileClass = profileClass.getSuperclass();
				} catch (Exception e) {
					try {
						FirebaseCrashlytics.getInstance().recordException(e);
					} catch (Exception ex) {
						AppLog.error("Fabric was not yet initialized!");
					}
					throw new IllegalStateException(e);
				}

				String newProfile = gson.toJson(profile);
				context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit()
						.putString("profile", newProfile).commit();
			}

			syncStringSetting(context, setting, value);
		}

		return true;

	}

	/**
	 * Removes every key in the file at once: profile, tokens, login, client id, sync flags and
	 * display settings.
	 */
	public static void clearPreferences(Context context) {
		context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit().clear().commit();
	}

	// sets the local stored copy of a setting, the setting must be a boolean
	public static boolean setProfileBoolean(Context context, String setting, boolean value) {
		String jsonProfile;

		// Same flow as setProfileInt with a boolean value: a local reflective patch when a profile
		// is stored, then an unconditional sync.
		jsonProfile = context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getString("profile",
				null);

		if (jsonProfile != null) {
			UserProfile profile;
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
			profile = gson.fromJson(jsonProfile, UserProfile.class);

			Field field;
			Class<?> profileClass = profile.getClass();

			try {
				AppLog.debug(AppSettings.class.getName(),
						"Gettings field " + setting + " of class " + profileClass.getName());
				field = profileClass.getDeclaredField(setting);
				field.setAccessible(true);
				field.set(profile, value);
			} catch (NoSuchFieldException e) {
				profileClass = profileClass.getSuperclass();
			} catch (Exception e) {
				try {
					FirebaseCrashlytics.getInstance().recordException(e);
				} catch (Exception ex) {
					AppLog.error("Fabric was not yet initialized!");
				}
				throw new IllegalStateException(e);
			}

			String newProfile = gson.toJson(profile);

			context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit()
					.putString("profile", newProfile).commit();

		}

		syncBooleanSetting(context, setting, value);

		return true;

	}

	public static String getPassword(final Context context) {
		// Returns an empty string rather than null when no password is stored.
		return context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getString("password", "");
	}

	public static String getAuthorization(final Context context) {
		// Returns null when no token is stored. logout treats both null and an empty string as
		// "not logged in".
		return context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getString("authorization",
				null);
	}

	public static String getGoogleIdToken(final Context context) {
		return context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getString("googleIdToken",
				null);
	}

	public static int getGoogleIdTokenTimestamp(final Context context) {
		return context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getInt("googleIdTokenTimestamp", 0);
	}

	public static String getLogin(Context context) {
		return context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getString("login", "");
	}

	public static Account getOrCreateSyncAccount(Context context) {
		String login = AppSettings.getLogin(context);
		// The account name is the stored login in lower case. addAccountExplicitly returns false
		// when the account already exists, so automatic sync is switched on only when the account
		// is newly created; the Account object is returned either way.
		Account newAccount = new Account(login.toLowerCase(), "com.alpmann.cards.sync");

		AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
		if (accountManager.addAccountExplicitly(newAccount, null, null)) {
			ContentResolver.setSyncAutomatically(newAccount, "com.alpmann.cards.sync.cards",
					true);
		}
		return newAccount;
	}

	public static void setGoogleAnalyticsEnabled(final Boolean enabled, Context context) {
		// The local key and the remote key differ; the server receives
		// "enableGoogleAnalyticsAndroid". A null Boolean fails on unboxing before either is
		// written.
		context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit()
				.putBoolean("enableGoogleAnalytics", enabled).commit();
		syncBooleanSetting(context, "enableGoogleAnalyticsAndroid", enabled);
	}

	public static boolean isGoogleAnalyticsEnabled(final Context context) {
		return context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getBoolean(
				"enableGoogleAnalytics", false);
	}

	public static boolean isGoogleAnalyticsSet(final Context context) {
		// Tells "never chosen" apart from an explicit false, which isGoogleAnalyticsEnabled cannot
		// do because it defaults to false.
		return context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).contains(
				"enableGoogleAnalytics");
	}

	public static boolean isCompareAnswersAutomatically(final Context context) {
		// The key string must match exactly the one used where this setting is written, or the
		// default of false is always returned.
		return context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getBoolean(
				"compareAnswersAntomatically", false);
	}

	@SuppressWarnings("unused")
	public static boolean isFontSizeEnforced(final Context context) {
		return context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getBoolean("enforceFontSize",
				false);
	}

	public static void saveFontSize(final String fontSize, final Context context) {
		context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit()
				.putString("fontSize", fontSize).commit();
	}

	public static void saveFirebaseToken(final String token, final Context context) {
		context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit()
				.putString("firebaseToken", token).commit();
	}

	public static void clearFirebaseToken(final Context context) {
		context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit().remove("firebaseToken")
				.commit();
	}

	public static String getFirebaseToken(final Context context) {
		return context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getString("firebaseToken",
				null);
	}

	public static String getOrCreateClientId(final Context context) {
		// The id is created once and reused until clearPreferences removes it.
		String clientId = context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getString("clientid",
				null);
		if (clientId == null) {
			// Concatenates the app uid, a random long that may be negative, and the current
			// milliseconds. For example, uid 10123, random -42 and time 999 give "10123-42999".
			clientId = ""
					+ context.getApplicationInfo().uid
					+ (new Random()).nextLong()
					+ System.currentTimeMillis();
			context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).edit()
					.putString("clientid", clientId).commit();
		}
		return clientId;
	}

	/**
	 * Counts of 5 or more all share one colour, and negative counts fall through to the not-played
	 * colour. For example, 7 maps to known5times, 0 to known0times and -1 to notplayed.
	 */
	public static int getKnownColorRes(final int knownCount) {
		int ret = R.color.notplayed;
		if (knownCount >= 5) {
			ret = R.color.known5times;
		} else if (knownCount == 4) {
			ret = R.color.known4times;
		} else if (knownCount == 3) {
			ret = R.color.known3times;
		} else if (knownCount == 2) {
			ret = R.color.known2times;
		} else if (knownCount == 1) {
			ret = R.color.known1times;
		} else if (knownCount == 0) {
			ret = R.color.known0times;
		}
		return ret;
	}

	public static boolean isSyncWifiOnly(final Context context) {
		// Defaults to false, so sync is allowed on any network until the user opts in.
		boolean syncWifiOnly = context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getBoolean(
				"syncWiFiOnly", false);
		AppLog.debug(AppSettings.class.getName(), "sync over wifi only: " + syncWifiOnly);
		return syncWifiOnly;

	}

	public static void setChecksumComparisonNeeded(final Context context, boolean comparisonNeeded) {
		saveBooleanValue(context, "makesSenseToCompareChecksums", comparisonNeeded);
	}

	public static boolean isChecksumComparisonNeeded(final Context context) {
		// Defaults to false when the flag has never been written or after clearPreferences.
		return readBooleanPrefOrFalse(context, "makesSenseToCompareChecksums");
	}

	public static Account findSyncAccount(final Context context) {
		Account syncAccount = null;
		try {
			AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
			if (accountManager != null) {
				// Scans every account visible to this app. If several match the sync type, the
				// last one wins.
				Account[] accounts = accountManager.getAccounts();
				AppLog.debug("***** Found " + accounts.length + " accounts in Android.");
				for (Account account : accounts) {
					AppLog.debug("***** Account: " + account.name + " of type: " + account.type);
					if (account.type.equals("com.alpmann.cards.sync")) {
						syncAccount = account;
					}
				}
			}
			// No matching account means one is created under the current login.
			if (syncAccount == null) {
				syncAccount = getOrCreateSyncAccount(context);
			}

		} catch (Exception e) {
			AppLog.logException(e);
			try {
				FirebaseCrashlytics.getInstance().recordException(e);
			} catch (Exception ex) {
				AppLog.error("Fabric was not yet initialized!");
			}
			AppLog.debug("Account is empty for login: " + getLogin(context));
		}
		return syncAccount;
	}

	public static void setNeedsRefresh(final Context context, boolean needsRefresh) {
		// Only a true request can reset the checksum flag. It is cleared unless the text from
		// TextHelper.callerTrace contains "SyncManager", so refreshes requested from elsewhere
		// turn checksum comparison off. Setting false leaves the checksum flag as it is.
		if (needsRefresh) {
			String trace = TextHelper.callerTrace();
			if (!trace.contains("SyncManager")) {
				setChecksumComparisonNeeded(context, false);
			}
		}
		saveBooleanValue(context, "needsRefresh", needsRefresh);
	}

	public static boolean isRefreshNeeded(final Context context) {
		return readBooleanPrefOrFalse(context, "needsRefresh");
	}

	public static boolean isGroupCardsByCardsets(final Context context) {
		// Defaults to true, so cards stay grouped until the user turns it off.
		return context.getSharedPreferences("reprefs", Activity.MODE_PRIVATE).getBoolean(
				"groupCardsByCardsets", true);
	}

	public static boolean isPartiallyButtonHidden(final Context context) {
		// For one fixed package name the answer is always true and no profile is needed. Any other
		// package requires a stored profile.
		if (context.getPackageName().equals("com.example.partner.cards")) {
			return true;
		} else {
			UserProfile profile = loadProfile(context);
			return profile.hidePartiallyButton;
		}
	}

	public static boolean isPartiallyButtonConfigured(final Context context) {
		// Same package check as isPartiallyButtonHidden; other packages read the configured flag
		// from the stored profile.
		if (context.getPackageName().equals("com.example.partner.cards")) {
			return true;
		} else {
			UserProfile profile = loadProfile(context);
			return profile.hidePartiallyButtonConfigured;
		}
	}

	public static long getAppLastModified(final Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					0);
			File file = new File(ai.sourceDir);
			// Uses the modification time of the installed package file, divided down to whole
			// seconds; 1234567 ms becomes 1234. Returns 0 when the package cannot be found.
			return file.lastModified() / 1000;
		} catch (PackageManager.NameNotFoundException e) {
			try {
				FirebaseCrashlytics.getInstance().recordException(e);
			} catch (Exception ex) {
				AppLog.error("Fabric was not yet initialized!");
			}
			return 0L;
		}
	}

	/**
	 * The server's API URL; the system property cards.api.url points it elsewhere (a local server).
	 */
	public static String defaultApiUrl() {
		// Reads the system property on every call, whereas API_BASE_URL captured it only once.
		return System.getProperty("cards.api.url", "https://www.flashcards.example/api/v5/");
	}

	/**
	 * The legal-text page; the system property cards.legalis.url points it elsewhere.
	 */
	public static String legalisUrl() {
		// This URL is independent of the API base and is read fresh on every call.
		return System.getProperty("cards.legalis.url", "https://www.lawquiz.example/legalis");
	}

	public static String getServerRootUrl() {
		// Strips the "api/v5/" segment from the live base URL. A custom base without that segment
		// is returned unchanged.
		return defaultApiUrl().replace("api/v5/", "");
	}

}
