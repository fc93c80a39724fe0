/*
 * Shows the top friends ranking with an explanation of study points that can be collapsed.
 * onCreate sets the layout and restores the explanation's shown or hidden state from a stored
 * boolean preference. A click toggles that state and saves it. onCreate then shows a loading
 * animation and calls loadRanking. loadRanking fetches the ranking, hides the animation, and
 * appends one inflated row per friend to rankingContainer. Tapping a row opens ActivityProfile
 * with that friend's id.
 */
package com.belvifen.cards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alpmann.cards.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belvifen.cards.model.Ranking;
import com.belvifen.cards.model.User;
import com.belvifen.cards.util.CircleImageView;

import app.network.AuthStringRequest;
import app.network.BitmapCacheManager;
import app.prefs.AppSettings;
import app.ui.TextHelper;
import app.ui.ViewUtils;

import app.base.BaseActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.ImageLoader;

import app.request.RequestManager;

/**
 * Displays the ranking of the user's friends
 */
public class ActivityRanking extends BaseActivity {

    /**
     * Retrieves the current ranking from server
     */
    public void loadRanking() {

        // The authenticated request goes to RANKING_URL; both callbacks run on the main thread.
        AuthStringRequest request = new AuthStringRequest(this, AppSettings.RANKING_URL,
                        new Response.Listener() {
                                public void onResponse(Object response) {
                                        handleResponse((String) response);
                                }

                                public void handleResponse(String response) {

                                        // The animation is hidden before parsing, so it is gone
                                        // whether or not any friends are then listed.
                                        if (findViewById(R.id.fragmentLoadingAnimation) != null) {
                                                findViewById(R.id.fragmentLoadingAnimation).setVisibility(View.GONE);
                                        }

                                        Gson gson = new GsonBuilder().create();
                                        // The response is read as an object with a top10Friends
                                        // array of User entries.
                                        final Ranking ranking = gson.fromJson(response, Ranking.class);

                                        // Add the top 10 friends
                                        if ((ranking.top10Friends != null) && (ranking.top10Friends.length > 0)) {
                                                // The inflater and the shared cached image loader
                                                // are fetched once and reused for every row.
                                                final LayoutInflater inflater = getLayoutInflater();
                                                final ImageLoader imageLoader = BitmapCacheManager.getInstance(
                                                                getApplicationContext()).getImageLoader();

                                                // Rows are appended in array order. The position
                                                // shown comes from each user's rankingPosition, not
                                                // from the loop index, so the server's order and
                                                // numbering are both kept.
                                                for (final User user : ranking.top10Friends) {
                                                        // The row is inflated without a parent and gets its
                                                        // layout parameters when it is added to the
                                                        // container below.
                                                        final View userRow = inflater.inflate(
                                                                        R.layout.fragment_user, null);

                                                        TextView userName = userRow.findViewById(R.id.userName);
                                                        // Unlike the profile header, the name is set as
                                                        // plain text, so any markup in it is shown
                                                        // literally.
                                                        userName.setText(user.userName);

                                                        TextView userScore = userRow.findViewById(R.id.userScore);
                                                        userScore.setText(String.valueOf(user.score));

                                                        TextView userPosition = userRow.findViewById(R.id.userPosition);
                                                        // Numbers are converted with String.valueOf because
                                                        // setText with an int would be read as a string
                                                        // resource id.
                                                        userPosition.setText(String.valueOf(user.rankingPosition));

                                                        // The listener shows arrow_up_float while loading
                                                        // and ic_menu_gallery on failure, for this row's
                                                        // picture only.
                                                        imageLoader.get(user.avatarUrl,
                                                                        ImageLoader.getImageListener(
                                                                                        (CircleImageView) userRow
                                                                                                        .findViewById(R.id.userPicture),
                                                                                        android.R.drawable.arrow_up_float,
                                                                                        android.R.drawable.ic_menu_gallery));

                                                        // This will just set the image
                                                        CircleImageView userPicture = userRow.findViewById(
                                                                        R.id.userPicture);
                                                        // The URL and loader are also handed to the row's
                                                        // picture view, so it can load and show the image
                                                        // itself.
                                                        userPicture.setImageUrl(user.avatarUrl, imageLoader);

                                                        // Show details about the selected user
                                                        userRow.setOnClickListener(new View.OnClickListener() {
                                                                // The user is captured per row, since the loop
                                                                // variable is final, so each row opens its own
                                                                // friend.
                                                                public void onClick(View view) {
                                                                        Intent intent = new Intent(
                                                                                        ActivityRanking.this,
                                                                                        ActivityProfile.class);
                                                                        // The id is sent as a String because ActivityProfile
                                                                        // reads it with getStringExtra; an int extra would
                                                                        // come back as null there.
                                                                        intent.putExtra("userId",
                                                                                        String.valueOf(user.userId));
                                                                        startActivity(intent);
                                                                }
                                                        });

                                                        // Rows go into the same container that may hold the
                                                        // inflated loading animation, after it.
                                                        LinearLayout rankingLayout = findViewById(R.id.rankingContainer);
                                                        rankingLayout.addView(userRow);
                                                }
                                        }

                                }

                        }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                        // On failure only the animation is hidden; no rows and no
                                        // error text are shown.
                                        if(findViewById(R.id.fragmentLoadingAnimation)!=null){
                                                findViewById(R.id.fragmentLoadingAnimation).setVisibility(View.GONE);
                                        }
                                }
                        });
        RequestManager.getInstance(this).add(request);
    }

    /**
     * Activates the displaying of the ranking
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No theme is applied here, unlike the notifications screen, so the activity's own theme
        // is used.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ranking);

        // The explanation block is found once and reused for all lookups below, including inside
        // the click listener.
        final View explanation = findViewById(R.id.ranking_explanation);

        ViewUtils.styleIcon(explanation.findViewById(R.id.overview_icon_ranking));

        TextView text = explanation.findViewById(R.id.studyPointsExplanation);
        // The explanation string resource is rendered as HTML, so formatting tags in it take
        // effect.
        text.setText(TextHelper.fromHtml(getString(R.string.studyPointsExplanation)));

        // The preference defaults to TRUE, so on first launch the explanation is expanded.
        boolean showExplanation = AppSettings.readBooleanPref(this, "showStudyPointsExplanation", Boolean.TRUE);
        if (showExplanation == true) {
            explanation.findViewById(R.id.studyPointsExplanation).setVisibility(View.VISIBLE);
            // The toggle label pairs an arrow icon with text: up and "hide" while the text is
            // shown, down and "show" while it is hidden.
            ViewUtils.setIconText(
                    explanation.findViewById(R.id.showHideStudyPointsExplanation),
                    getString(R.string.icon_arrow_up) + " " + getString(R.string.hideStudyPointsExplanation));
        } else {
            explanation.findViewById(R.id.studyPointsExplanation).setVisibility(View.GONE);
            ViewUtils.setIconText(
                    explanation.findViewById(R.id.showHideStudyPointsExplanation),
                    getString(R.string.icon_arrow_down) + " " + getString(R.string.showStudyPointsExplanation));
        }

        explanation.findViewById(R.id.showHideStudyPointsExplanation).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The current visibility, not the stored preference, decides which way the
                        // toggle goes.
                        if (explanation.findViewById(R.id.studyPointsExplanation).getVisibility() == View.VISIBLE) {
                            explanation.findViewById(R.id.studyPointsExplanation).setVisibility(View.GONE);
                            ViewUtils.setIconText(
                                    explanation.findViewById(R.id.showHideStudyPointsExplanation),
                                    getString(R.string.icon_arrow_down) + " " + getString(R.string.showStudyPointsExplanation));
                            // Collapsing stores FALSE, so the explanation starts hidden on the
                            // next launch.
                            AppSettings.saveBooleanPref(ActivityRanking.this, "showStudyPointsExplanation", Boolean.FALSE);
                        } else {
                            explanation.findViewById(R.id.studyPointsExplanation).setVisibility(View.VISIBLE);
                            ViewUtils.setIconText(
                                    explanation.findViewById(R.id.showHideStudyPointsExplanation),
                                    getString(R.string.icon_arrow_up) + " " + getString(R.string.hideStudyPointsExplanation));
                            // Expanding stores TRUE, so the explanation stays open on the next
                            // launch.
                            AppSettings.saveBooleanPref(ActivityRanking.this, "showStudyPointsExplanation", Boolean.TRUE);
                        }
                    }
                });

        // If the layout already contains the loading animation it is made visible; otherwise the
        // animation layout is inflated and attached to rankingContainer.
        if (findViewById(R.id.fragmentLoadingAnimation) != null) {
                findViewById(R.id.fragmentLoadingAnimation).setVisibility(View.VISIBLE);
        } else {
                // The same container later receives the user rows, so the animation stays above
                // them.
                LinearLayout activityArea = findViewById(R.id.rankingContainer);
                LayoutInflater inflater = LayoutInflater.from(getContext());
                inflater.inflate(R.layout.fragment_loading_animation, activityArea,
                                true);
        }

        // Called last so the animation and the container exist before any callback looks them up.
        loadRanking();
    }

}
