/*
 * Fetches the newsfeed with an authenticated request when the view is created and fills a
 * container with one row per news item. loadNewsfeed hides the no-news label, shows a progress bar
 * and queues the request. On success, the JSON is parsed with Gson, and each item becomes a row
 * showing its text, date and avatar; tapping a row opens that user's profile. An empty or
 * unparsable feed shows the no-news label instead. On error, the failure is recorded to
 * Crashlytics and, for server responses other than 401, a dialog offers a retry that calls
 * loadNewsfeed again.
 */
package app.cardui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.alpmann.cards.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;
import com.belvifen.cards.activity.ActivityProfile;
import com.belvifen.cards.model.NewsItem;
import com.belvifen.cards.model.NewsfeedHolder;

import java.util.ArrayList;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import app.request.RequestManager;
import app.callback.ConfirmCallback;
import app.network.AuthStringRequest;
import app.prefs.AppSettings;
import app.ui.DialogUtils;
import app.ui.ViewUtils;
import app.log.AppLog;

/**
 * Shows the contents of the newsfeed
 *
 */
public class NewsfeedFragment extends Fragment {

    /**
     * Set in onCreateView and read by the asynchronous callbacks, which run after it is assigned.
     */
    private RelativeLayout rootView;

    private void loadNewsfeed() {
        // Hide info about no messages
        rootView.findViewById(R.id.noNews).setVisibility(View.GONE);

        // Show loading indicator
        rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);

        // Instantiate the AuthStringRequest and set some listener callbacks for success and error
        AuthStringRequest request = new AuthStringRequest(getActivity(), AppSettings.NEWS_FEED_URL, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // The listener is raw, so the response arrives as an Object and is cast to the
                // String the request delivers.
                parseNewsfeed((String) response);
            }

            void parseNewsfeed(String response) {
                try {

                    GsonBuilder gsonBuilder = new GsonBuilder();
                    // Gson can return null here, for example for an empty body, which is why
                    // holder is checked before use.
                    NewsfeedHolder holder = gsonBuilder.create().fromJson(response, NewsfeedHolder.class);

                    ArrayList<NewsItem> newsfeed = holder != null ? holder.newsfeed : null;
                    // A null holder, a null list or an empty list all fall through to showing the
                    // no-news label.
                    if (newsfeed != null && newsfeed.size() > 0) {
                        rootView.findViewById(R.id.noNews).setVisibility(View.GONE);
                        ViewGroup newsfeedContainer = rootView.findViewById(R.id.containerNewsfeed);

                        int i;
                        for (i = 0; i < holder.newsfeed.size(); i++) {

                            View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_row_newsfeed, null);
                            // Copied into a final local so each row's click listener opens the
                            // profile of its own item.
                            final String userKey = holder.newsfeed.get(i).userKey;
                            ViewUtils.setText(view.findViewById(R.id.txtFeed), holder.newsfeed.get(i).message_stripped);
                            ViewUtils.setText(view.findViewById(R.id.txtFeedDate), holder.newsfeed.get(i).date);

                            // loading profile image (use try-catch)
                            try {
                                // Items without an avatar URL keep the layout's default image;
                                // loading failures are swallowed so the row is still added.
                                if (holder.newsfeed.get(i).avatarUrl != null) {
                                    RequestManager.getInstance(getActivity()).loadImage(holder.newsfeed.get(i).avatarUrl, view.findViewById(R.id.imgFeed));
                                }
                            } catch (Exception e) {
                                // nothing...
                            }

                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(getActivity(), ActivityProfile.class);
                                    // String.valueOf turns a null userKey into the text "null"
                                    // rather than throwing.
                                    intent.putExtra("userId", String.valueOf(userKey));
                                    getActivity().startActivity(intent);
                                }
                            });

                            newsfeedContainer.addView(view);
                        }

                    } else {
                        rootView.findViewById(R.id.noNews).setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    // Any exception while parsing or building rows shows the no-news label; the
                    // inner try keeps a second failure from escaping the callback.
                    try {
                        rootView.findViewById(R.id.noNews).setVisibility(View.VISIBLE);
                    } catch (Exception e2) {
                    }
                }

                // Remove process indicator
                rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Log to Crashlytics
                try {
                    // Recording throws if Crashlytics is not initialised yet; that case is only
                    // logged, and error handling continues.
                    FirebaseCrashlytics.getInstance().recordException(error);
                } catch (Exception e) {
                    AppLog.error("Fabric was not yet initialized!");
                }


                // Remove process indicator
                rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);

                // Errors without a server response only hide the progress bar; no retry dialog is
                // shown for them.
                if (error != null && error.networkResponse != null) {
                    NetworkResponse response = error.networkResponse;
                    // Only react to an actual response from the server
                    if (response.statusCode == 401) {
                        // Not authorized
                        return;
                    }
                    String message = getString(R.string.msg_connection_error_msg);
                    // Choosing yes calls loadNewsfeed again, which resets the label and progress
                    // bar and sends a new request.
                    DialogUtils.showConfirmDialog(getActivity(), getString(R.string.msg_connection_error_title),
                            message, getString(R.string.yes), getString(R.string.no), new ConfirmCallback() {
                        @Override
                        public void onConfirm(boolean positive) {
                            if (positive) {
                                loadNewsfeed();
                            }
                        }
                    });
                }
            }
        });
        // Queues the request on the shared request manager; both callbacks run later, after this
        // method has returned.
        RequestManager.getInstance(getActivity()).add(request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_newsfeed, container, false);

        ViewUtils.styleHeader(rootView.findViewById(R.id.lblNewsfeedHeader));
        ViewUtils.styleIcon(rootView.findViewById(R.id.icNewsfeedHeader));

        // load newsfeed items from the server...
        loadNewsfeed();

        return rootView;
    }

}
