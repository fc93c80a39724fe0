/*
 * Shows learning statistics for one card box: per-level card counts with percentages, a pie graph
 * and a total progress figure read from the local card database, plus three line charts built from
 * a server response. initStatistics drives it all: it reads the pro flag and colors, fills
 * cardCounts row by row through setupCardBoxRow, draws the pie and the total, then queues a
 * request whose response handler calls drawCardStatusChart, drawEffortChart and drawProgressChart
 * in that order. The fields rootView and context must be set by onCreateView and onAttach before
 * any of this runs, which refreshStatistics checks.
 */
package com.belvifen.cards.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.base.BaseActivity;

import com.alpmann.cards.R;
import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.belvifen.cards.activity.ActivityMain;

import app.db.CardDatabase;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import lecho.lib.hellocharts.view.LineChartView;

import app.log.AppLog;

import app.network.AuthStringRequest;

import app.prefs.AppSettings;
import app.prefs.ProgressCalculator;

import lecho.lib.hellocharts.formatter.SimpleAxisValueFormatter;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;

import app.request.RequestManager;

import app.ui.TextHelper;
import app.ui.ViewUtils;

public class FragmentStatistics extends Fragment {

    /**
     * Set by both onAttach overloads; every database, color and request call in this class reads
     * it.
     */
    private Context context;

    private int colorKnown5;
    private int colorKnown4;
    private int colorKnown3;
    private int colorKnown2;
    private int colorKnown1;
    private int colorKnown0;
    private int colorNotPlayed;

    /**
     * Card count per row, written by setupCardBoxRow: indices 0 to 5 hold known levels 0 to 5 and
     * index 6 holds cards not yet played, as mapped by the calls in initStatistics.
     */
    private int[] cardCounts = new int[7];

    /**
     * Read from the database before the rows so each row's percent can divide by it, then
     * overwritten in initStatistics with the sum of all seven cardCounts entries.
     */
    private long totalCards;
    /**
     * Sum of the percentages of rows 0 to 5; the not-played row adds nothing. The compound
     * addition narrows each sum to int, so 33.3 and then 33.3 give 33 and then 66.
     */
    private int totalPercent;
    private View rootView;

    /**
     * Read again on every initStatistics; decides whether the effort and progress charts get full
     * alpha and whether their pro buttons are hidden or wired to showProUpgrade.
     */
    private boolean isPro = false;

    private LineChartView effortChart;
    private LineChartView progressChart;

    private LineChartData effortChartData;
    private LineChartData progressChartData;


    /**
     * Plots daily answers as three filled lines (wrong, partially correct, correct) at x = 0 to
     * n-1, where n is the number of labels in full_efforts. Each value array needs at least n
     * entries, or get(i) throws. The label strings become the x-axis values, and the largest value
     * over all three series sets the y-axis label width.
     */
    private void drawEffortChart(JsonArray full_efforts, JsonArray wrong_efforts, JsonArray correct_efforts, JsonArray partially_efforts) {
        float spread = 0.05f;
        int maxSize = full_efforts.size();

        effortChart = (LineChartView) rootView.findViewById(R.id.effortChart);

        // Pro users get the chart at full alpha with the button gone; otherwise the button stays
        // and its click calls showProUpgrade on the hosting BaseActivity.
        if (isPro) {
            effortChart.setAlpha(1.0f);
            rootView.findViewById(R.id.effort_proButton).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.effort_proButton).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    ((BaseActivity) getActivity()).showProUpgrade();

                }
            });
        }

        List<Line> lines = new ArrayList<>();

        /*
         * Adding axis entries.
         */

        List<AxisValue> values = new ArrayList<>();
        // Character cap for each x-axis label, passed to setMaxLabelChars below.
        int valueCount = 6;
        // Running maximum over every plotted value of all three series.
        int max = 0;


        /*
         * Adding wrong answers line
         */
        List<PointValue> wrongValues = new ArrayList<>();
        for (int i = 0; i < maxSize; i++) {
            wrongValues.add(new PointValue(i, wrong_efforts.get(i).getAsInt()));
            max = Math.max(wrong_efforts.get(i).getAsInt(), max);
            // The x-axis labels are added only in this first loop, one per label string, so the
            // other two series are plotted at the same x positions.
            values.add(new AxisValue(i).setLabel(full_efforts.get(i).getAsString()));

        }

        // Wrong answers use the level-0 color, partial ones level 1 and correct ones level 5,
        // matching the count rows; the later setCubic(false) wins, so segments are straight.
        Line wrongAnswers = new Line(wrongValues).setColor(colorKnown0).setCubic(true).setHasPoints(false);
        wrongAnswers.setFilled(true);
        wrongAnswers.setCubic(false);
        lines.add(wrongAnswers);

        /*
         * Adding partially correct answers line
         */
        List<PointValue> partiallyCorrectValues = new ArrayList<>();
        for (int i = 0; i < maxSize; i++) {
            partiallyCorrectValues.add(new PointValue(i, partially_efforts.get(i).getAsInt()));
            max = Math.max(partially_efforts.get(i).getAsInt(), max);
        }

        Line partialAnswers = new Line(partiallyCorrectValues).setColor(colorKnown1).setCubic(true).setHasPoints(false);
        partialAnswers.setFilled(true);
        partialAnswers.setCubic(false);
        lines.add(partialAnswers);

        /*
         * Adding correct answers line
         */
        List<PointValue> correctValues = new ArrayList<>();
        for (int i = 0; i < maxSize; i++) {
            correctValues.add(new PointValue(i, correct_efforts.get(i).getAsInt()));
            max = Math.max(correct_efforts.get(i).getAsInt(), max);
        }

        Line correctAnswers = new Line(correctValues).setColor(colorKnown5).setCubic(true).setHasPoints(false);
        correctAnswers.setFilled(true);
        correctAnswers.setCubic(false);
        lines.add(correctAnswers);

        /*
         * Assigning data to the chart
         */

        effortChartData = new LineChartData();
        effortChartData.setLines(lines);

        /*
         * Setting the Axis
         */
        SimpleAxisValueFormatter yAxis = new SimpleAxisValueFormatter();
        // Y labels show no decimals, since every plotted value comes from getAsInt.
        yAxis.setDecimalDigitsNumber(0);

        Axis xAxis = new Axis(values).setHasLines(false).setTextColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark)).setLineColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark)).setHasTiltedLabels(true).setMaxLabelChars(valueCount);

        // Y-axis label width is the digit count of the largest value, e.g. a max of 245 gives 3
        // characters; with no points max stays 0 and the width is 1.
        int maxLengthYAxis = String.valueOf(max).length();
        Axis axis = new Axis().setHasLines(false).setTextColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark)).setLineColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark));
        axis.setMaxLabelChars(maxLengthYAxis);
        axis.setFormatter(yAxis);

        effortChartData.setAxisXBottom(xAxis);
        effortChartData.setAxisYLeft(axis);

        effortChart.setLineChartData(effortChartData);
        /*
         * Resizing the viewport
         */

        Viewport viewport = new Viewport(effortChart.getMaximumViewport());
        // Widens by 5% of the height, e.g. a height of 20 adds 1.0 to top and takes 1.0 from bottom. The copy is
        // taken after the data is set.
        float maxViewportaddition = viewport.height() * spread;
        viewport.top += maxViewportaddition;
        viewport.bottom -= maxViewportaddition;
        effortChart.setMaximumViewport(viewport);

        effortChart.setCurrentViewport(viewport);
    }

    /**
     * Static and fed only by its arguments, so it needs no fragment state: it reads the colors
     * from context, clears the PieGraph with id graph inside v and adds one slice per non-empty
     * entry of cardCounts, which needs at least 7 entries.
     */
    public static void setupPieGraph(Context context, View v, int[] cardCounts, float thickness) {

        int colorKnown5 = ContextCompat.getColor(context, R.color.known5times);
        int colorKnown4 = ContextCompat.getColor(context, R.color.known4times);
        int colorKnown3 = ContextCompat.getColor(context, R.color.known3times);
        int colorKnown2 = ContextCompat.getColor(context, R.color.known2times);
        int colorKnown1 = ContextCompat.getColor(context, R.color.known1times);
        int colorKnown0 = ContextCompat.getColor(context, R.color.known0times);
        int colorNotPlayed = ContextCompat.getColor(context, R.color.notplayed);

        PieGraph pieGraph = v.findViewById(R.id.graph);
        // Clears slices left from a previous call before the new list is set.
        pieGraph.removeSlices();

        ArrayList<PieSlice> slices = new ArrayList<>();

        // Display sizes in dp on the pie graph.
        int finalThickness = (int) (thickness * context.getResources().getDisplayMetrics().density);
        pieGraph.setThickness(finalThickness);

        // A slice is added only when getValue() is positive after setValue() got its count, so empty levels get
        // no slice.
        PieSlice slice5 = new PieSlice();
        // Slices go from level 5 down to level 0 and then not-played, so the ring follows the
        // level order.
        slice5.setColor(colorKnown5);
        slice5.setValue(cardCounts[5]);
        if (slice5.getValue() > 0)
            slices.add(slice5);

        PieSlice slice4 = new PieSlice();
        slice4.setColor(colorKnown4);
        slice4.setValue(cardCounts[4]);
        if (slice4.getValue() > 0)
            slices.add(slice4);

        PieSlice slice3 = new PieSlice();
        slice3.setColor(colorKnown3);
        slice3.setValue(cardCounts[3]);
        if (slice3.getValue() > 0)
            slices.add(slice3);

        PieSlice slice2 = new PieSlice();
        slice2.setColor(colorKnown2);
        slice2.setValue(cardCounts[2]);
        if (slice2.getValue() > 0)
            slices.add(slice2);

        PieSlice slice1 = new PieSlice();
        slice1.setColor(colorKnown1);
        slice1.setValue(cardCounts[1]);
        if (slice1.getValue() > 0)
            slices.add(slice1);

        PieSlice slice0 = new PieSlice();
        slice0.setColor(colorKnown0);
        slice0.setValue(cardCounts[0]);
        if (slice0.getValue() > 0)
            slices.add(slice0);

        PieSlice sliceNotPlayed = new PieSlice();
        sliceNotPlayed.setColor(colorNotPlayed);
        sliceNotPlayed.setValue(cardCounts[6]);
        if (sliceNotPlayed.getValue() > 0)
            slices.add(sliceNotPlayed);

        pieGraph.setSlices(slices);
    }

    /**
     * Same layout as drawEffortChart but with one filled line of correct counts in the level-5
     * color; progress needs at least as many entries as full_progress has labels.
     */
    private void drawProgressChart(JsonArray full_progress, JsonArray progress) {
        float spread = 0.05f;
        int maxSize = full_progress.size();

        progressChart = (LineChartView) rootView.findViewById(R.id.progressChart);

        // Same pro handling as in drawEffortChart, for the progress button.
        if (isPro) {
            progressChart.setAlpha(1.0f);
            rootView.findViewById(R.id.progress_proButton).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.progress_proButton).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    ((BaseActivity) getActivity()).showProUpgrade();

                }
            });
        }

        List<Line> lines = new ArrayList<>();

        /*
         * Adding axis entries.
         */

        List<AxisValue> values = new ArrayList<>();
        int valueCount = 6;
        int max = 0;

        /*
         * Adding progress line
         */
        List<PointValue> progressValues = new ArrayList<>();
        for (int i = 0; i < maxSize; i++) {
            progressValues.add(new PointValue(i, progress.get(i).getAsInt()));
            AppLog.log(FragmentStatistics.class.toString(), "Progress values: Adding: " + progress.get(i).getAsInt());
            max = Math.max(progress.get(i).getAsInt(), max);
            values.add(new AxisValue(i).setLabel(full_progress.get(i).getAsString()));

        }

        Line progressAnswers = new Line(progressValues).setColor(colorKnown5).setCubic(true).setHasPoints(false);
        progressAnswers.setFilled(true);
        progressAnswers.setCubic(false);
        lines.add(progressAnswers);

        /*
         * Assigning data to the chart
         */

        progressChartData = new LineChartData();
        progressChartData.setLines(lines);

        SimpleAxisValueFormatter yAxis = new SimpleAxisValueFormatter();
        yAxis.setDecimalDigitsNumber(0);

        Axis xAxis = new Axis(values).setHasLines(false).setTextColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark)).setLineColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark)).setHasTiltedLabels(true).setMaxLabelChars(valueCount);

        int maxLengthYAxis = String.valueOf(max).length();
        Axis axis = new Axis().setHasLines(false).setTextColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark)).setLineColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark));
        axis.setMaxLabelChars(maxLengthYAxis);
        axis.setFormatter(yAxis);

        progressChartData.setAxisXBottom(xAxis);
        progressChartData.setAxisYLeft(axis);

        progressChart.setLineChartData(progressChartData);

        // Same 5% widening as the effort chart, taken after the data is set so the viewport
        // already fits the points.
        Viewport viewport = new Viewport(progressChart.getMaximumViewport());
        float maxViewportAddition = viewport.height() * spread;
        viewport.top += maxViewportAddition;
        viewport.bottom -= maxViewportAddition;
        progressChart.setMaximumViewport(viewport);

        progressChart.setCurrentViewport(viewport);
    }

    /**
     * Fills the count table, pie and total synchronously from the database, then starts the server
     * load on a background thread. A null cardBoxNbr, as passed from onCreateView, goes unchanged
     * to the database calls and leaves the statistics URL without a suffix.
     */
    private void initStatistics(final String cardBoxNbr) {
        isPro = AppSettings.isProActive(context);
        // Hides all three pro buttons at once; the draw methods hide their own button again when
        // their data arrives.
        if (isPro) {
            rootView.findViewById(R.id.effort_proButton).setVisibility(View.GONE);
            rootView.findViewById(R.id.progress_proButton).setVisibility(View.GONE);
            rootView.findViewById(R.id.cardStatusDevelopment_proButton).setVisibility(View.GONE);
        }

        AppLog.log("Init statistics for cardBoxNbr: " + cardBoxNbr);

        colorKnown5 = ContextCompat.getColor(context, R.color.known5times);
        colorKnown4 = ContextCompat.getColor(context, R.color.known4times);
        colorKnown3 = ContextCompat.getColor(context, R.color.known3times);
        colorKnown2 = ContextCompat.getColor(context, R.color.known2times);
        colorKnown1 = ContextCompat.getColor(context, R.color.known1times);
        colorKnown0 = ContextCompat.getColor(context, R.color.known0times);
        colorNotPlayed = ContextCompat.getColor(context, R.color.notplayed);
        totalPercent = 0;
        // Must be read before the rows below, since setupCardBoxRow divides each count by it.
        totalCards = CardDatabase.getInstance(context).getCardCount(cardBoxNbr);

        // Rows
        setupCardBoxRow(cardBoxNbr, 0, 0, R.id.icoKnown0, R.id.txtKnown0, R.id.icoCards0, R.id.txtCount0, R.id.txtCount0Percent);
        setupCardBoxRow(cardBoxNbr, 1, 1, R.id.icoKnown1, R.id.txtKnown1, R.id.icoCards1, R.id.txtCount1, R.id.txtCount1Percent);
        setupCardBoxRow(cardBoxNbr, 2, 2, R.id.icoKnown2, R.id.txtKnown2, R.id.icoCards2, R.id.txtCount2, R.id.txtCount2Percent);
        setupCardBoxRow(cardBoxNbr, 3, 3, R.id.icoKnown3, R.id.txtKnown3, R.id.icoCards3, R.id.txtCount3, R.id.txtCount3Percent);
        setupCardBoxRow(cardBoxNbr, 4, 4, R.id.icoKnown4, R.id.txtKnown4, R.id.icoCards4, R.id.txtCount4, R.id.txtCount4Percent);
        setupCardBoxRow(cardBoxNbr, 5, 5, R.id.icoKnown5More, R.id.txtKnown5More, R.id.icoCards5More, R.id.txtCount5More, R.id.txtCount5MorePercent);
        // The not-played row stores into index 6 and passes knownId -1, which only picks its
        // color; its count comes from the branch keyed on R.id.txtCountNL.
        setupCardBoxRow(cardBoxNbr, 6, -1, R.id.icoKnownNL, R.id.txtKnownNL, R.id.icoCardsNL, R.id.txtCountNL, R.id.txtCountNLPercent);

        // The pie needs cardCounts complete, so it follows all seven rows; 34 is the ring
        // thickness in dp.
        setupPieGraph(context, rootView, cardCounts, 34);
        // The total is recomputed from the counted rows.
        totalCards = cardCounts[0] + cardCounts[6] + cardCounts[1] + cardCounts[2] + cardCounts[3] + cardCounts[4] + cardCounts[5];
        // Levels 1 to 5 are passed on their own; level 0 and the not-played cards enter only
        // through the recomputed total.
        double totalProgress = ProgressCalculator.calculateProgress(cardCounts[5], cardCounts[4], cardCounts[3], cardCounts[2], cardCounts[1], totalCards);

        AppLog.log("*** Werte zur Berechnung des Gesamtstatus: ");
        AppLog.log(String.valueOf("0: " + cardCounts[0]));
        AppLog.log(String.valueOf("1: " + cardCounts[1]));
        AppLog.log(String.valueOf("2: " + cardCounts[2]));
        AppLog.log(String.valueOf("3: " + cardCounts[3]));
        AppLog.log(String.valueOf("4: " + cardCounts[4]));
        AppLog.log(String.valueOf("5: " + cardCounts[5]));
        AppLog.log(String.valueOf("6: " + cardCounts[6]));
        AppLog.log(String.valueOf("ALL: " + totalCards));

        // The pattern "#" rounds to a whole number with half-even rounding, e.g. 37.5 gives 38 and
        // 36.5 gives 36; a result of 0 or less, or NaN, keeps "0".
        NumberFormat formatter = new DecimalFormat("#");
        String percentResult = "0";
        if (totalProgress > 0)
            percentResult = formatter.format(totalProgress);

        ViewUtils.setTextOnView(rootView.findViewById(R.id.txtTotalProgressCount), percentResult + "%");
        ViewUtils.show(rootView.findViewById(R.id.txtTotalProgress));

        // The runnable only builds and queues the request; the charts are drawn later from the
        // response callback.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
            loadStatisticsFromServer(cardBoxNbr);
            }
        });
    }

    /**
     * Requests the statistics JSON and, on success, draws the three line charts from it. For a box
     * "12" the URL is GET_STATISTICS_URL followed by "/12"; a null or empty box number uses the
     * base URL.
     */
    private void loadStatisticsFromServer(final String cardBoxNbr) {
        String statisticsUrl = AppSettings.GET_STATISTICS_URL;
        if (cardBoxNbr != null && !cardBoxNbr.equals(""))
            statisticsUrl += "/" + cardBoxNbr;

        AuthStringRequest loadStatisticsRequest = new AuthStringRequest(context, statisticsUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {


                AppLog.log("*** loadStatistics got: " + response);
                try {
                    // Expected shape: cardStatusDevelopment with labels, new, wrong and one to
                    // five arrays; effort.days with labels, wrong, correct and partially; progress
                    // with labels and correct.
                    JsonObject root = new Gson().fromJson(response, JsonObject.class);

                    // Card Development
                    JsonObject cardStatusDevelopment = root.getAsJsonObject("cardStatusDevelopment");

                    JsonArray cardStatusDevelopment_full = cardStatusDevelopment.getAsJsonArray("labels");
                    JsonArray cardStatusDevelopment_newValues = cardStatusDevelopment.getAsJsonArray("new");
                    JsonArray cardStatusDevelopment_falseValues = cardStatusDevelopment.getAsJsonArray("wrong");
                    JsonArray cardStatusDevelopment_oneValues = cardStatusDevelopment.getAsJsonArray("one");
                    JsonArray cardStatusDevelopment_twoValues = cardStatusDevelopment.getAsJsonArray("two");
                    JsonArray cardStatusDevelopment_threeValues = cardStatusDevelopment.getAsJsonArray("three");
                    JsonArray cardStatusDevelopment_fourValues = cardStatusDevelopment.getAsJsonArray("four");
                    JsonArray cardStatusDevelopment_fiveValues = cardStatusDevelopment.getAsJsonArray("five");

                    // Charts are drawn in the order status, effort, progress, so an exception
                    // partway through leaves the earlier charts drawn.
                    drawCardStatusChart(context, rootView, cardStatusDevelopment_full, cardStatusDevelopment_newValues, cardStatusDevelopment_falseValues, cardStatusDevelopment_oneValues, cardStatusDevelopment_twoValues, cardStatusDevelopment_threeValues, cardStatusDevelopment_fourValues, cardStatusDevelopment_fiveValues);

                    // Effort
                    JsonObject days_efforts_object = root.getAsJsonObject("effort").getAsJsonObject("days");

                    JsonArray full_efforts = days_efforts_object.getAsJsonArray("labels");
                    JsonArray wrong_efforts = days_efforts_object.getAsJsonArray("wrong");
                    JsonArray correct_efforts = days_efforts_object.getAsJsonArray("correct");
                    JsonArray partially_efforts = days_efforts_object.getAsJsonArray("partially");

                    drawEffortChart(full_efforts, wrong_efforts, correct_efforts, partially_efforts);

                    // Progress
                    JsonObject progress_object = root.getAsJsonObject("progress");
                    JsonArray full_progress = progress_object.getAsJsonArray("labels");
                    JsonArray progress = progress_object.getAsJsonArray("correct");

                    drawProgressChart(full_progress, progress);
                } catch (com.google.gson.JsonSyntaxException parseException) {
                    TextHelper.showToast(context.getString(R.string.could_not_fetch_statistics) + " (#1)", context);
                    AppLog.logError(parseException.getMessage());
                    parseException.printStackTrace();
                    // Getting the Crashlytics instance can throw when Firebase is not set up, so
                    // the call is wrapped and such a failure is only logged.
                    try {
                        FirebaseCrashlytics.getInstance().recordException(parseException);
                    } catch (Exception e) {
                        AppLog.logError("Fabric was not yet initialized!");
                    }
                } catch (ClassCastException castException) {
                    TextHelper.showToast(context.getString(R.string.could_not_fetch_statistics) + " (#2)", context);
                    AppLog.logError(castException.getMessage());
                    castException.printStackTrace();
                    try {
                        FirebaseCrashlytics.getInstance().recordException(castException);
                    } catch (Exception e) {
                        AppLog.logError("Fabric was not yet initialized!");
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }

        });

        RequestManager requestManager = RequestManager.getInstance(context);
        // The request is sent only once it is added to the RequestManager queue.
        requestManager.add(loadStatisticsRequest);
    }

    /**
     * Fills one row of the count table and stores its count in cardCounts[cardStatusId]. knownId
     * picks the color through AppSettings.getKnownColorRes and, for known rows, the level passed
     * to getKnownInPlannedRowCount; the not-played row is recognized by txtCount alone.
     */
    private void setupCardBoxRow(String cardBoxNbr, int cardStatusId, int knownId, int icoKnown, int txtKnown,
                                 int icoCards, int txtCount, int txtCountPercent) {
        // Get the color.
        GradientDrawable bgShape = new GradientDrawable();
        // A 200 by 200 oval in the row's color; it becomes the background of icoKnown at the end.
        bgShape.setColor(ContextCompat.getColor(context, AppSettings.getKnownColorRes(knownId)));
        bgShape.setShape(GradientDrawable.OVAL);
        bgShape.setSize(200, 200);

        // Number knowns text
        ViewUtils.show(rootView.findViewById(txtKnown));

        // Count
        long currCount;
        double currCountPercent;
        // The branch is chosen by view id, not by knownId: only the row wired to R.id.txtCountNL
        // queries with true and level 0.
        if (txtCount == R.id.txtCountNL) {
            currCount = CardDatabase.getInstance(context).getKnownInPlannedRowCount(true, 0, cardBoxNbr);
            // The long count is narrowed to int for the shared array.
            cardCounts[cardStatusId] = (int) currCount;

            // With totalCards 0 and a count of 0 this is 0.0/0, which is NaN; the > 0 test below
            // then fails and "0%" shows.
            currCountPercent = ((double) currCount / totalCards) * 100;

            NumberFormat formatter = new DecimalFormat("#");
            String currCountPercentResult = "0";
            if (currCountPercent > 0)
                currCountPercentResult = formatter.format(currCountPercent);

            ViewUtils.setTextOnView(rootView.findViewById(txtCount), currCount + "");

            // Show the percentage result
            ViewUtils.setTextOnView(rootView.findViewById(txtCountPercent), currCountPercentResult + "%");
        } else {
            currCount = CardDatabase.getInstance(context).getKnownInPlannedRowCount(false, knownId, cardBoxNbr);
            cardCounts[cardStatusId] = (int) currCount;

            AppLog.log("Index " + cardStatusId + ": Count " + currCount + " of " + totalCards);
            // e.g. 3 of 8 cards gives 37.5, which the "#" format shows as 38%.
            currCountPercent = ((double) currCount / totalCards) * 100;

            NumberFormat formatter = new DecimalFormat("#");
            String currCountPercentResult = "0";
            if (currCountPercent > 0)
                currCountPercentResult = formatter.format(currCountPercent);

            // Only the known rows add to totalPercent.
            totalPercent += currCountPercent;

            ViewUtils.setTextOnView(rootView.findViewById(txtCount), currCount + "");

            ViewUtils.setTextOnView(rootView.findViewById(txtCountPercent), currCountPercentResult + "%");
        }

        // icoCards is hidden for every row; only icoKnown stays, with the colored oval.
        ViewUtils.hide(rootView.findViewById(icoCards));
        rootView.findViewById(icoKnown).setBackground(bgShape);
    }

    /**
     * Stores the host activity as context; onAttach(Context) below sets the same field.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    /**
     * Public and given its own context and rootView, so it reads no fragment fields apart from
     * getActivity in the button click. It plots seven filled, opaque lines, from level 5 down to
     * not-played, over the labels in cardStatusDevelopment_full, and every value array needs at
     * least as many entries as there are labels.
     */
    public void drawCardStatusChart(Context context, View rootView, JsonArray cardStatusDevelopment_full, JsonArray cardStatusDevelopment_newValues, JsonArray cardStatusDevelopment_falseValues, JsonArray cardStatusDevelopment_oneValues, JsonArray cardStatusDevelopment_twoValues, JsonArray cardStatusDevelopment_threeValues, JsonArray cardStatusDevelopment_fourValues, JsonArray cardStatusDevelopment_fiveValues) {
        float spread = 0.05f;
        AppLog.log("Drawing the chart.");

        int colorKnown5 = ContextCompat.getColor(context, R.color.known5times);
        int colorKnown4 = ContextCompat.getColor(context, R.color.known4times);
        int colorKnown3 = ContextCompat.getColor(context, R.color.known3times);
        int colorKnown2 = ContextCompat.getColor(context, R.color.known2times);
        int colorKnown1 = ContextCompat.getColor(context, R.color.known1times);
        int colorKnown0 = ContextCompat.getColor(context, R.color.known0times);
        int colorNotPlayed = ContextCompat.getColor(context, R.color.notplayed);

        int count = cardStatusDevelopment_full.size();

        LineChartView testChart = (LineChartView) rootView.findViewById(R.id.testChart);

        // Reads the pro flag from AppSettings directly instead of the isPro field.
        if (AppSettings.isProActive(context)) {
            testChart.setAlpha(1.0f);
            rootView.findViewById(R.id.cardStatusDevelopment_proButton).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.cardStatusDevelopment_proButton).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    ((BaseActivity) getActivity()).showProUpgrade();

                }
            });
        }

        List<Line> lines = new ArrayList<>();

        /*
         * Adding axis entries.
         */

        List<AxisValue> values = new ArrayList<>();
        int valueCount = 6;
        int max = 0;

        /*
         * Adding card status line for 5
         */
        List<PointValue> fiveAnswers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            fiveAnswers.add(new PointValue(i, cardStatusDevelopment_fiveValues.get(i).getAsInt()));
            max = Math.max(cardStatusDevelopment_fiveValues.get(i).getAsInt(), max);
        }

        Line fiveLine = new Line(fiveAnswers).setColor(colorKnown5).setCubic(true).setHasPoints(false);
        // An area transparency of 255 makes the fill fully opaque.
        fiveLine.setFilled(true).setAreaTransparency(255);
        fiveLine.setCubic(false);
        lines.add(fiveLine);


        /*
         * Adding card status line for 4
         */
        List<PointValue> fourAnswers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            fourAnswers.add(new PointValue(i, cardStatusDevelopment_fourValues.get(i).getAsInt()));
            max = Math.max(cardStatusDevelopment_fourValues.get(i).getAsInt(), max);
        }

        Line fourLine = new Line(fourAnswers).setColor(colorKnown4).setCubic(true).setHasPoints(false);
        fourLine.setFilled(true).setAreaTransparency(255);
        fourLine.setCubic(false);
        lines.add(fourLine);

        /*
         * Adding card status line for 3
         */
        List<PointValue> threeAnswers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            threeAnswers.add(new PointValue(i, cardStatusDevelopment_threeValues.get(i).getAsInt()));
            max = Math.max(cardStatusDevelopment_threeValues.get(i).getAsInt(), max);
        }

        Line threeLine = new Line(threeAnswers).setColor(colorKnown3).setCubic(true).setHasPoints(false);
        threeLine.setFilled(true).setAreaTransparency(255);
        threeLine.setCubic(false);
        lines.add(threeLine);

        /*
         * Adding card status line for 2
         */
        List<PointValue> twoAnswers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            twoAnswers.add(new PointValue(i, cardStatusDevelopment_twoValues.get(i).getAsInt()));
            max = Math.max(cardStatusDevelopment_twoValues.get(i).getAsInt(), max);
        }

        Line twoLine = new Line(twoAnswers).setColor(colorKnown2).setCubic(true).setHasPoints(false);
        twoLine.setFilled(true).setAreaTransparency(255);
        twoLine.setCubic(false);
        lines.add(twoLine);

        /*
         * Adding card status line for 1
         */
        List<PointValue> oneAnswers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            oneAnswers.add(new PointValue(i, cardStatusDevelopment_oneValues.get(i).getAsInt()));
            max = Math.max(cardStatusDevelopment_oneValues.get(i).getAsInt(), max);
        }

        Line oneLine = new Line(oneAnswers).setColor(colorKnown1).setCubic(true).setHasPoints(false);
        oneLine.setFilled(true).setAreaTransparency(255);
        oneLine.setCubic(false);
        lines.add(oneLine);

        /*
         * Adding wrong answers line
         */
        List<PointValue> wrongValues = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            wrongValues.add(new PointValue(i, cardStatusDevelopment_falseValues.get(i).getAsInt()));
            max = Math.max(cardStatusDevelopment_falseValues.get(i).getAsInt(), max);
        }

        Line wrongAnswers = new Line(wrongValues).setColor(colorKnown0).setCubic(true).setHasPoints(false);
        wrongAnswers.setFilled(true).setAreaTransparency(255);
        wrongAnswers.setCubic(false);
        lines.add(wrongAnswers);

        /*
         * Adding new cards line
         */
        List<PointValue> newValues = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            newValues.add(new PointValue(i, cardStatusDevelopment_newValues.get(i).getAsInt()));
            max = Math.max(cardStatusDevelopment_newValues.get(i).getAsInt(), max);
            // In this chart the x-axis labels are added in the last loop, with the new-cards
            // series.
            values.add(new AxisValue(i).setLabel(cardStatusDevelopment_full.get(i).getAsString()));
        }

        Line newAnswers = new Line(newValues).setColor(colorNotPlayed).setCubic(true).setHasPoints(false);
        newAnswers.setCubic(false);
        newAnswers.setFilled(true).setAreaTransparency(255);
        lines.add(newAnswers);

        LineChartData cardStatusChartData;

        cardStatusChartData = new LineChartData();
        cardStatusChartData.setLines(lines);

        SimpleAxisValueFormatter yAxis = new SimpleAxisValueFormatter();
        yAxis.setDecimalDigitsNumber(0);

        Axis xAxis = new Axis(values).setHasLines(false).setTextColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark)).setLineColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark)).setHasTiltedLabels(true).setMaxLabelChars(valueCount);

        int maxLengthYAxis = String.valueOf(max).length();
        Axis axis = new Axis().setHasLines(false).setTextColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark)).setLineColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark));
        axis.setMaxLabelChars(maxLengthYAxis);
        axis.setFormatter(yAxis);

        cardStatusChartData.setAxisXBottom(xAxis);
        cardStatusChartData.setAxisYLeft(axis);

        AppLog.log("Redrawing cardStatusDevelopmentChart!");
        testChart.setLineChartData(cardStatusChartData);

        Viewport viewport = new Viewport(testChart.getMaximumViewport());
        float maxViewportaddition = viewport.height() * spread;
        viewport.top += maxViewportaddition;
        viewport.bottom -= maxViewportaddition;
        testChart.setMaximumViewport(viewport);
        testChart.setCurrentViewport(viewport);
    }

    /**
     * Reloads all statistics for the given box; does nothing until onCreateView and onAttach have
     * set rootView and context.
     */
    public void refreshStatistics(String packageId) {
        if (rootView != null && context != null) {
            initStatistics(packageId);
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.context = context;
        // Tells a BaseActivity host that this content fragment is shown; other hosts are skipped.
        if (context instanceof BaseActivity)
            ((BaseActivity)context).onContentFragmentShown();
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        AppLog.log("Recreating FragmentStatistics");
        rootView = pInflater.inflate(R.layout.activity_statistics, pContainer, false);
        // Only an ActivityMain host starts loading here, with no box number; other hosts must call
        // refreshStatistics.
        if (getActivity() instanceof ActivityMain)
            initStatistics(null);

        return rootView;
    }

    @Override
    public void onViewCreated(View pView, Bundle pSavedInstanceState) {
        super.onViewCreated(pView, pSavedInstanceState);
    }
}
