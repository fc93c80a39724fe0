/*
 * Base for authenticated Volley requests. The constructor reads the auth token once, and
 * getHeaders sends it along with client id, Firebase token, locale, time zone, app version and
 * package headers. parseNetworkResponse saves any Authorization header the server returns, turns a
 * 401 into an AuthFailureError, and otherwise delegates to BaseRequest.
 */
package app.network;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alpmann.cards.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import app.log.AppLog;
import app.ui.AuthHelper;
import app.prefs.AppSettings;

public abstract class AbstractAuthRequest extends BaseRequest {

    private String authToken;
    private Response.Listener listener;
    private Context context;

    public AbstractAuthRequest(Context context, int method, String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.listener = listener;

        // Read once at construction; a token saved later is not seen by this request.
        authToken = AuthHelper.getAuthToken(context);

        this.context = context;
    }

    @Override
    public Map<String, String> getHeaders() {
        String version = "";
        int build = 0;

        // If the package lookup fails, version stays "" and build stays 0, so the User-Agent
        // contains " v Build 0 ".
        try {
            version = context.getPackageManager()

                    .getPackageInfo(context.getPackageName(), 0).versionName;

            build = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
        }

        Map<String, String> params = new HashMap<>();
        params.put("Accept", "application/json");
        params.put("Authorization", authToken);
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

        // The header is added only when a Google ID token is stored; otherwise it is absent.
        if (AppSettings.getGoogleIdToken(context) != null)
            params.put("googleIdToken", AppSettings.getGoogleIdToken(context));

        // Logs only whether a token exists, never its value.
        AppLog.debug("Auth-Token: " + (authToken == null ? "none" : "***"));

        return params;
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        // Runs before the status check, so even a 401 response can update the saved authorization.
        if (response.headers.containsKey("Authorization")) {
            String authHeader = response.headers.get("Authorization");
            AppSettings.saveAuthorization(context, authHeader);
        }
        // A 401 resets the saved Google ID token timestamp to 0 and returns AuthFailureError without
        // calling the superclass parser.
        if (response.statusCode == 401) {
            AppSettings.saveGoogleIdTokenTimestamp(context, 0);
            return Response.error(new AuthFailureError());
        }
        return super.parseNetworkResponse(response);
    }
}
