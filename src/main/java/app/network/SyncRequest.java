/*
 * Sends a JSON object with HTTP PUT and hands the decoded response text to the listener. Besides
 * the shared auth, client, locale and app-version headers, it adds lastSuccessfulSync read from
 * preferences. A returned Authorization header is saved first. A 401 then becomes an
 * AuthFailureError; any other response is decoded as text and delivered as success.
 */
package app.network;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alpmann.cards.R;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import com.android.volley.toolbox.HttpHeaderParser;

import app.ui.AuthHelper;
import app.prefs.AppSettings;
import app.log.AppLog;

public class SyncRequest extends Request {


    private Response.Listener listener;

    private String authToken;

    private Context context;
    private JsonObject body;

    public SyncRequest(Context context, JsonObject body, String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(Request.Method.PUT, url, errorListener);
        AppLog.debug("HTTP::Request::" + url);
        this.listener = listener;

        // Read once at construction; a token saved later is not seen by this request.
        authToken = AuthHelper.getAuthToken(context);

        this.context = context;

        // Same policy as AuthStringRequest: 60-second timeout, one retry, and the timeout doubles
        // for that retry.
        setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1));

        this.body = body;
    }


    /**
     * If the package lookup below fails, version stays "" and build stays 0 in the User-Agent and
     * build headers.
     */
    @Override

    public Map<String, String> getHeaders() {

        String version = "";
        int build = 0;

        try {
            version = context.getPackageManager()

                    .getPackageInfo(context.getPackageName(), 0).versionName;

            build = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
        }

        // Sent as its decimal string, so a stored 42 becomes the header value "42".
        long lastSuccessfulSync = AppSettings.getLongPref(context, "lastSuccessfulSync");

        Map<String, String> params = new HashMap<>();

        params.put("Accept", "application/json");
        params.put("Authorization", authToken);
        params.put("lastSuccessfulSync", String.valueOf(lastSuccessfulSync));
        params.put("clientid", AppSettings.getOrCreateClientId(context));
        params.put("firebaseToken", AppSettings.getFirebaseToken(context));
        params.put("locale", Locale.getDefault().toString());
        params.put("timezone", TimeZone.getDefault().getID());
        params.put("WWW-Authenticate", "Basic Realm=ExampleRealm");
        params.put("User-Agent", context.getString(R.string.app_name)
                + " v" + version + " Build " + build
                + " " + System.getProperty("http.agent"));
        params.put("build", String.valueOf(build));
        params.put("applicationId", context.getPackageName());

        // The header is added only when a Google ID token is stored.
        if (AppSettings.getGoogleIdToken(context) != null)
            params.put("googleIdToken", AppSettings.getGoogleIdToken(context));

        AppLog.debug("Auth-Token: " + (authToken == null ? "none" : "***"));

        return params;

    }


    @Override

    protected Map getParams() {

        // No form parameters; the request body comes from getBody instead.
        return new HashMap<>();

    }


    @Override
    public byte[] getBody() {
        // The JsonObject's toString gives its JSON text, which is encoded with the platform
        // default charset, UTF-8 on Android.
        return body.toString().getBytes();
    }


    @Override

    protected Response parseNetworkResponse(NetworkResponse response) {

        AppLog.debug("Got HTTP Response");

        //Get the token from headers and persist
        if (response.headers.containsKey("Authorization")) {
            // Saved before the status check, so even a 401 response updates the stored
            // authorization.
            String authHeader = response.headers.get("Authorization");
            AppSettings.saveAuthorization(context, authHeader);
        }

        // A 401 returns AuthFailureError before the body is read. The timestamp is reset only when a
        // Google ID token is stored.
        if (response.statusCode == 401) {
            if (AppSettings.getGoogleIdToken(context) != null) {
                AppSettings.saveGoogleIdTokenTimestamp(context, 0);
            }
            return Response.error(new AuthFailureError());
        }

        String parsed;
        try {
            // Decoded with the charset named in the response headers, as AuthStringRequest does.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            try {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ignored) {
                AppLog.error("Fabric was not yet initialized!");
            }
            // The ParseError is returned whether or not recording to Crashlytics succeeded.
            return Response.error(new ParseError(e));
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));

    }


    @Override
    protected void deliverResponse(Object response) {
        // The cast matches the String that parseNetworkResponse puts in every successful Response.
        notifyListener((String) response);
    }


    protected void notifyListener(String response) {
        // With a null listener the response is discarded.
        if (listener != null)
            listener.onResponse(response);
    }
}
