/*
 * Gives WebView JavaScript, under the name Android, a way to open law references, show toasts and
 * open images. loadLegalisDoc builds a query URL from a link's data attributes and shows a dialog
 * with its own WebView and a progress indicator. The dialog is filled when the authenticated
 * request answers. showImage opens a tapped image in an external viewer, but only files under the
 * media image directory. Bridge methods are called off the UI thread, so UI work is posted with
 * runOnUiThread.
 */
package app.ui;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import app.log.AppLog;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alpmann.cards.R;
import com.belvifen.cards.activity.ActivityLegalis;

import java.io.File;
import java.io.IOException;

import app.network.AuthStringRequest;
import app.prefs.AppSettings;
import app.request.RequestManager;

public class LegalisBridge {
    Context context = null;
    Activity activity = null;

    public LegalisBridge(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @JavascriptInterface
    public void loadLegalisDoc(final String parPrefix, final String artRef, final String parRef, final String pktRef, final String abbrev) {
        final Context context = this.context;
        final Activity finalActivity = this.activity;

        // Building the dialog and inflating views must happen on the UI thread, while the bridge
        // method itself runs on a WebView background thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                StringBuffer legalisUrlBuffer = new StringBuffer();

                String legalisUrl = "";
                // When both refs are empty only three parameters are sent: artRef 12, parPrefix P
                // and abbrev A give ?parprefix=P&abrev=A&artref=12. Otherwise all five are
                // appended, even if one of the two refs is empty.
                if (parRef.equals("") && pktRef.equals("")) {
                    legalisUrl = legalisUrlBuffer.append("?parprefix=" + parPrefix + "&" + "abrev=" + abbrev + "&artref=" + artRef).toString();
                } else {
                    legalisUrl = legalisUrlBuffer.append("?parprefix=" + parPrefix + "&" + "abrev=" + abbrev + "&artref=" + artRef + "&parref=" + parRef + "&pktref=" + pktRef).toString();
                }

                legalisUrl = AppSettings.legalisUrl() + legalisUrl;

                final View inflatedLayout = activity.getLayoutInflater().inflate(R.layout.fragment_legalis, null);

                final WebView myWebView = inflatedLayout.findViewById(R.id.legalisWebView);

                inflatedLayout.findViewById(R.id.progressLegalis).setVisibility(View.VISIBLE);

                AuthStringRequest stringRequest = new AuthStringRequest(context, legalisUrl, new Response.Listener() {
                    @Override
                    public void onResponse(Object result) {
                        showHtml((String) result);
                    }

                    public void showHtml(String result) {
                        try {
                            inflatedLayout.findViewById(R.id.progressLegalis).setVisibility(View.GONE);
                            // loadHtml registers a new bridge on the dialog's WebView, so law
                            // links inside the fetched document open further dialogs the same way.
                            // Any exception here is swallowed, and the dialog just stays empty.
                            TextHelper.loadHtml(result, myWebView, finalActivity);
                        } catch (Exception e) {

                        }
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        inflatedLayout.findViewById(R.id.progressLegalis).setVisibility(View.GONE);
                        TextHelper.showToast(finalActivity.getString(R.string.msg_connection_error_title), context);
                    }
                });
                // The request is only queued. The dialog below is shown right away with the
                // progress indicator, and the listeners update it when the answer or error
                // arrives.
                RequestManager.getInstance(context).add(stringRequest);

                alertDialogBuilder.setView(inflatedLayout);

                alertDialogBuilder.setNegativeButton(finalActivity.getString(R.string.drawer_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            }
        });

    }

    @JavascriptInterface
    public void showToast(final String toast) {
        activity.runOnUiThread(() -> TextHelper.showToast(toast, context));
    }

    @JavascriptInterface
    public void loadTestActivity() {
        Intent i = new Intent(context, ActivityLegalis.class);
        context.startActivity(i);
    }

    @JavascriptInterface
    public void showImage(final String src) {
        AppLog.debug(LegalisBridge.class.toString(), "*** Showing image in image viewer: " + src);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String imagePath = src.replace("file://", "");
        File pathToImageFile = new File(imagePath);
        // Paths outside the image directory are ignored silently, so only files from that
        // directory reach the viewer.
        if (!isInImageDirectory(pathToImageFile)) {
            return;
        }
        AppLog.debug(LegalisBridge.class.toString(), "*** Provider: com.alpmann.cards.util.provider");
        // The file is exposed as a content URI through FileProvider, and the read grant below lets
        // the receiving viewer open it.
        intent.setDataAndType(androidx.core.content.FileProvider.getUriForFile(context, "com.alpmann.cards.util.provider", pathToImageFile), "image/*");

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    private boolean isInImageDirectory(File file) {
        try {
            String base = new File(MediaSync.getImageDirectory(context)).getCanonicalPath();
            // Appending the separator makes the prefix test match whole directories: with base
            // /data/img, a file in /data/img2 does not start with /data/img/. Canonical paths
            // resolve .. and links first, so /data/img/../x is judged by where it points. An
            // IOException counts as outside.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
