/*
 * Shows a list of card boxes as rows. Each row's click handling depends on whether the box number
 * is in a snapshot of active boxes that is read from the local database in the constructor and
 * again in setCardBoxes. Every row shows the title, an optional target date, the card count, a pie
 * chart of learning-step counts built on a background task, and a progress percentage.
 * Long-pressing an active row opens a menu built from the stored copy of the box. Its deactivate
 * and delete actions, and the activate confirmation on inactive rows, update the server or
 * database and then change the shared cardBoxes list.
 */
package app.adapter;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alpmann.cards.R;
import com.echo.holographlibrary.PieGraph;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.belvifen.cards.activity.ActivityCardbox;
import com.belvifen.cards.activity.ActivityEditCardBox;
import com.belvifen.cards.activity.ActivityInvite;
import com.belvifen.cards.activity.ActivityListCardsetsOfUni;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.ActivityProfile;
import com.belvifen.cards.activity.ActivityStudyConfig;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.sync.CardSyncManager;
import com.belvifen.cards.util.CircleImageView;

import app.cardui.FragmentOverview;
import app.db.CardDatabase;
import app.network.AuthStringRequest;
import app.prefs.AppSettings;
import app.prefs.AppUtils;
import app.prefs.ProgressCalculator;
import app.ui.DialogUtils;
import app.ui.TextHelper;
import app.ui.ViewUtils;

import app.callback.ConfirmCallback;
import com.echo.holographlibrary.PieSlice;
import app.log.AppLog;
import app.request.RequestManager;
import org.joda.time.DateTime;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses the raw ArrayAdapter type and gives super only the layout, not the list, so getCount and
 * getView read cardBoxes directly. Items added through ArrayAdapter's own add methods do not
 * change the row count.
 */
public class CardBoxAdapter extends ArrayAdapter {

    /**
     * The construction context. The static listener classes reach it through their adapter
     * reference to get strings, the database and activity starts.
     */
    Context context;
    /**
     * Rows are drawn from this list. setCardBoxes replaces it, and removeBox edits it in place, so
     * a caller holding the same list object sees the removals.
     */
    ArrayList cardBoxes = new ArrayList<>();
    /**
     * The step colours are resolved once in the constructor; the background graph task only reads
     * these ints.
     */
    private int color5Times;
    private int color4Times;
    private int color3Times;
    private int color2Times;
    private int color1Times;
    private int color0Times;
    private int colorNotPlayed;
    private LayoutInflater inflater;
    /**
     * Null until setReloadCallback runs; activateCardbox then skips the folder reload and only
     * requests a sync.
     */
    private FragmentOverview reloadCallback;
    /**
     * Snapshot of active boxes, refreshed only in the constructor and in setCardBoxes. A box
     * activated elsewhere keeps its inactive row until setCardBoxes is called again.
     */
    private ArrayList activeBoxes = new ArrayList<>();
    /**
     * Fixed at construction from the context type; it only changes the icon, label and
     * repeat-button action of inactive rows.
     */
    private boolean inProfile = false;

    /**
     * The list is not handed to super; see getCount.
     */
    public CardBoxAdapter(Context context, ArrayList cardBoxes) {
        super(context, R.layout.fragment_cardbox);
        this.context = context;
        this.cardBoxes = cardBoxes;
        inflater = LayoutInflater.from(context);

        color5Times = ContextCompat.getColor(context, R.color.known5times);
        color4Times = ContextCompat.getColor(context, R.color.known4times);
        color3Times = ContextCompat.getColor(context, R.color.known3times);
        color2Times = ContextCompat.getColor(context, R.color.known2times);
        color1Times = ContextCompat.getColor(context, R.color.known1times);
        color0Times = ContextCompat.getColor(context, R.color.known0times);
        colorNotPlayed = ContextCompat.getColor(context, R.color.notplayed);

        activeBoxes = CardDatabase.getInstance(context).getActiveBoxes(false);

        inProfile = context instanceof ActivityProfile;
    }

    /**
     * Linear scan that compares box numbers with equals, so a box object from a different query
     * counts as active whenever its number matches. It runs once per bound row.
     */
    private boolean isCardBoxActive(CardBox cb) {
        AppLog.log("***** Checking if box " + cb.cardBoxNbr + " is active - there are " + activeBoxes.size() + " active boxes.");
        for (CardBox activeBox : (ArrayList<CardBox>) activeBoxes){
            if (activeBox.cardBoxNbr.equals(cb.cardBoxNbr)){
                AppLog.log("***** Is Cardbox " + activeBox.cardBoxNbr + " equal to "+ cb.cardBoxNbr +"?");
                return true;
            }
        }
        return false;
    }

    /**
     * First picks the listeners and button labels from the context and the active state. It then
     * fills the fields every row shares: title, target date, icons, count, graph and percentage.
     */
    private View bindView(int position, View convertView, ViewGroup parent) {
        AppLog.log("Getting the view for BoxesAdapter!");

        View view;

        // A recycled row gets its alpha reset because deactivateCardbox fades a row to 0.5, and
        // the same view may now show a different box.
        if (convertView == null){
            view = inflater.inflate(R.layout.fragment_cardbox, null, false);
        } else {
            view = convertView;
            convertView.setAlpha(1.0f);
        }

        final CardBox cardBox = (CardBox)cardBoxes.get(position);
        // Captured as final so the anonymous listeners below can open or activate this box after
        // the row is bound.
        final String cardBoxNbr = cardBox.cardBoxNbr;

        // In the university cardset list a row click only shows a message; none of the activate or
        // learn listeners are attached here.
        if (context instanceof ActivityListCardsetsOfUni){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.showMessage(context,"Du kannst für Deine Uni lernen, sobald Du Mitglied im Musterverlag Lernclub bist.");
                }
            });
        } else {
            // Inactive box: a row click asks for confirmation through ActivateClickListener, and
            // the long-click listener returns false, so the press is not consumed and no menu
            // opens.
            if (!isCardBoxActive(cardBox)){
                AppLog.log("Box " + cardBox.cardBoxNbr + " is apparently not active?!");
                view.setOnClickListener(new ActivateClickListener(this, cardBoxNbr));
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });

                ((TextView) view.findViewById(R.id.fragment_cardbox_repeat)).setText(getContext().getString(R.string.icon_download_alt));
                // Button label choice. In the profile, a bought box gets the cart icon and the
                // view-in-shop text, and an unbought one gets the join text; outside the profile
                // the text is always the activate label.
                if (inProfile){
                    if (cardBox.bought){
                        (( TextView) view.findViewById(R.id.fragment_cardbox_repeat)).setText(getContext().getString(R.string.icon_shopping_cart));
                        ((TextView) view.findViewById(R.id.fragment_cardbox_btn_text)).setText(getContext().getString(R.string.viewInShop));
                    } else {
                        ((TextView) view.findViewById(R.id.fragment_cardbox_btn_text)).setText(getContext().getString(R.string.cardboxJoin));
                    }
                } else {
                    ((TextView) view.findViewById(R.id.fragment_cardbox_btn_text)).setText(getContext().getString(R.string.cardboxActivate));
                }

                // The exam button is hidden for inactive rows.
                view.findViewById(R.id.fragment_cardbox_exam_btn).setVisibility(View.GONE);

                // For a bought box in the profile, the repeat button opens ActivityMain with
                // directCopyOf as "gotoCardset". In every other inactive case it calls
                // activateCardbox directly, with no confirmation dialog, unlike a click on the row
                // itself.
                if (inProfile && cardBox.bought){
                    // Taken from the row view rather than the adapter, and used to start the
                    // activity.
                    final Context viewContext = view.getContext();
                    view.findViewById(R.id.fragment_cardbox_repeat_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(viewContext, ActivityMain.class);
                            intent.putExtra("gotoCardset", cardBox.directCopyOf);
                            viewContext.startActivity(intent);
                        }
                    });
                } else {
                    view.findViewById(R.id.fragment_cardbox_repeat_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activateCardbox(cardBoxNbr);
                        }
                    });
                }
            } else {
                // Active box: a row click opens ActivityCardbox, and the repeat button opens
                // ActivityStudyConfig, both with the box number as the "cardBox" extra.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), ActivityCardbox.class);
                        intent.putExtra("cardBox", cardBoxNbr);
                        getContext().startActivity(intent);
                    }
                });
                // The view is captured at bind time and used later for the fade; removal finds the
                // box by its number, as the list may change before the server answers.
                view.setOnLongClickListener(new CardBoxLongClickListener(this, cardBox, cardBoxNbr, view));

                ((TextView) view.findViewById(R.id.fragment_cardbox_repeat)).setText(getContext().getString(R.string.icon_retweet));
                ((TextView) view.findViewById(R.id.fragment_cardbox_btn_text)).setText(getContext().getString(R.string.learnplan_learn));
                view.findViewById(R.id.fragment_cardbox_repeat_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), ActivityStudyConfig.class);
                        intent.putExtra("cardBox", cardBoxNbr);
                        getContext().startActivity(intent);
                    }
                });
            }
        }

        ViewUtils.setText(view.findViewById(R.id.fragment_cardbox_title), cardBox.cardBoxName);

        // The date is shown only when targetDate is positive and the app is the pro version. It is
        // converted by TextHelper.intToDate and formatted with the device's short date format for
        // the context.
        if (cardBox.targetDate > 0 && AppUtils.isProVersion()){
            view.findViewById(R.id.fragment_cardbox_targetDate).setVisibility(View.VISIBLE);
            try {
                DateTime target = TextHelper.intToDate(cardBox.targetDate);
                java.text.DateFormat formatter = android.text.format.DateFormat.getDateFormat(getContext());
                String formattedTarget = formatter.format(target.toDate());
                ViewUtils.setText(view.findViewById(R.id.fragment_cardbox_targetDate), formattedTarget);
            } catch (Exception e1){}
        } else {
            // Hidden and cleared, so a recycled row cannot keep the previous box's date.
            view.findViewById(R.id.fragment_cardbox_targetDate).setVisibility(View.GONE);
            ViewUtils.setText(view.findViewById(R.id.fragment_cardbox_targetDate), "");
        }

        ViewUtils.show(view.findViewById(R.id.fragment_cardbox_repeat));
        ViewUtils.styleAsIcon(view.findViewById(R.id.fragment_cardbox_repeat));

        ViewUtils.show(view.findViewById(R.id.fragment_cardbox_exam));
        ViewUtils.styleAsIcon(view.findViewById(R.id.fragment_cardbox_exam));

        // Concatenation with an empty string turns the int count into text.
        ViewUtils.setText(view.findViewById(R.id.fragment_cardbox_cards_count), cardBox.numOfCards+"");

        ((CircleImageView) view.findViewById(R.id.cardbox_userPicture)).setVisibility(View.GONE);
        ViewUtils.show(view.findViewById(R.id.fragment_cardbox_cards_count_icon));
        ViewUtils.styleAsIcon(view.findViewById(R.id.fragment_cardbox_cards_count_icon));

        PieGraph graph = (PieGraph) view.findViewById(R.id.graph);

        // Returns before the slices exist; the graph is filled later on the main thread when the
        // background task finishes.
        drawProgressGraph(graph, getContext(), cardBox);

        showProgressPercent((TextView) view.findViewById(R.id.txtTotalProgressCount), cardBox);

        return view;
    }

    private void showProgressPercent(TextView progressCount, CardBox cardBox){

        // Cards never learned and cards at step zero are both counted as not yet known.
        int notYetKnown = cardBox.stepNotLearned + cardBox.stepZero;
        int known1Time = cardBox.stepOne;
        int known2Times = cardBox.stepTwo;
        int known3Times = cardBox.stepThree;
        int known4Times = cardBox.stepFour;
        int known5Times = cardBox.stepFive;

        // The last argument is the sum of all seven step counts. For example, counts of 2, 0, 0,
        // 1, 1, 0 and notYetKnown 6 give a total of 10.
        double percent = ProgressCalculator.calculateProgress(known5Times, known4Times, known3Times, known2Times, known1Time, (notYetKnown+known1Time+known2Times+known3Times+known4Times+known5Times) );
        // The "#" pattern prints a whole number, so 42.6 shows as "43".
        NumberFormat formatter = new DecimalFormat("#");
        String percentage = "0";
        // Any result not above zero, NaN included, keeps the "0" default and shows "0%".
        if (percent > 0){
            percentage = formatter.format(percent);
        }
        AppLog.log("*** Setting percentage value " + percentage + " for box " + cardBox.cardBoxNbr);
        ViewUtils.setText(progressCount, percentage+"%");
    }

    /**
     * Ring thickness is 14 density-independent pixels turned into pixels; a density of 2.0 gives
     * 28.
     */
    private void drawProgressGraph(final PieGraph graph, Context context, final CardBox cardBox){
        float density = context.getResources().getDisplayMetrics().density;

        graph.setThickness((int)(14 * density));

        // doInBackground builds the slice list off the main thread. onPostExecute, which runs on
        // the main thread, hands that list to the graph.
        AsyncTask task = new AsyncTask() {

            // Copies of the box's step counts as floats, so the sums and slice values are float
            // arithmetic.
            private float fiveValue;
            private float fourValue;
            private float threeValue;
            private float twoValue;
            private float oneValue;
            private float zeroValue;
            private float notLearnedValue;
            ArrayList slices;

            @Override
            protected void onPostExecute(Object o) {
                // The old slices are removed first, so slices left from the box this recycled view
                // showed before are dropped.
                graph.removeSlices();
                graph.setSlices(slices);
                graph.postInvalidate();

                super.onPostExecute(o);
            }

            @Override
            protected Object doInBackground(Object... params) {

                fiveValue = cardBox.stepFive;
                fourValue = cardBox.stepFour;
                threeValue = cardBox.stepThree;
                twoValue = cardBox.stepTwo;
                oneValue = cardBox.stepOne;
                zeroValue = cardBox.stepZero;
                notLearnedValue = cardBox.stepNotLearned;

                // an empty box is drawn as fully "not learned"
                if ((fiveValue + fourValue + threeValue + twoValue + oneValue + zeroValue + notLearnedValue) == 0){
                    // With every count at zero this gives a single slice of value 1 in
                    // colorNotPlayed, so the ring is drawn full instead of empty.
                    notLearnedValue = 1;
                }

                // Slices are added from step five down to not learned, and zero values are
                // skipped. For example, stepFive 3 and stepTwo 1 with everything else 0 give two
                // slices, 3 then 1.
                slices = new ArrayList();

                PieSlice fiveSlice = new PieSlice();
                fiveSlice.setColor(color5Times);
                fiveSlice.setValue(fiveValue);
                if (fiveSlice.getValue() > 0){
                    slices.add(fiveSlice);
                }

                PieSlice fourSlice = new PieSlice();
                fourSlice.setColor(color4Times);
                fourSlice.setValue(fourValue);
                if (fourSlice.getValue() > 0){
                    slices.add(fourSlice);
                }

                PieSlice threeSlice = new PieSlice();
                threeSlice.setColor(color3Times);
                threeSlice.setValue(threeValue);
                if (threeSlice.getValue() > 0){
                    slices.add(threeSlice);
                }

                PieSlice twoSlice = new PieSlice();
                twoSlice.setColor(color2Times);
                twoSlice.setValue(twoValue);
                if (twoSlice.getValue() > 0){
                    slices.add(twoSlice);
                }

                PieSlice oneSlice = new PieSlice();
                oneSlice.setColor(color1Times);
                oneSlice.setValue(oneValue);
                if (oneSlice.getValue() > 0){
                    slices.add(oneSlice);
                }

                PieSlice zeroSlice = new PieSlice();
                zeroSlice.setColor(color0Times);
                zeroSlice.setValue(zeroValue);
                if (zeroSlice.getValue() > 0){
                    slices.add(zeroSlice);
                }

                PieSlice notLearnedSlice = new PieSlice();
                notLearnedSlice.setColor(colorNotPlayed);
                notLearnedSlice.setValue(notLearnedValue);
                if (notLearnedSlice.getValue() > 0){
                    slices.add(notLearnedSlice);
                }

                // The result is not used; onPostExecute reads the slices field instead.
                return null;
            }
        };

        task.execute();
    }

    @Override
    public int getCount() {
        // Counts the adapter's own list, not ArrayAdapter's internal storage.
        return cardBoxes.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    /**
     * The active snapshot is reloaded before notifying because bindView reads activeBoxes for
     * every redrawn row.
     */
    public void setCardBoxes(ArrayList cardBoxes){
        this.cardBoxes = cardBoxes;

        activeBoxes = CardDatabase.getInstance(context).getActiveBoxes(false);
        this.notifyDataSetChanged();
    }

    public void setReloadCallback(FragmentOverview reloadCallback) {
        this.reloadCallback = reloadCallback;
    }

    /**
     * Activates a box on the server. On success the current folder is reloaded, if a callback is
     * set, and a sync is requested. On failure the server's message is shown, on a network error
     * the connection error.
     */
    final void activateCardbox(String cardBoxNbr){
        TextHelper.showToast(getContext().getString(R.string.activatingCardbox), getContext());
        // The request URL is ACTIVATE_BOX_URL with the box number appended. The raw listener
        // receives an Object, which is cast to String.
        AuthStringRequest activateReq = new AuthStringRequest(getContext(), AppSettings.ACTIVATE_BOX_URL + cardBoxNbr, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String)response);
            }

            public void handleResponse(String response){
                Gson gson = new Gson();
                // The reply is parsed as a JSON object; "success" and "message" are both read,
                // even on success.
                JsonObject statusObj = gson.fromJson(response, JsonObject.class);
                final boolean aktivierungErfolgreich = statusObj.get("success").getAsBoolean();
                final String message = (statusObj.get("message").getAsString());

                // Success shows no toast of its own. It reloads the folder the callback reports as
                // current and then requests a sync, which is where the row's new state comes from.
                if (aktivierungErfolgreich){
                    if (reloadCallback != null){
                        reloadCallback.loadCardboxes(reloadCallback.getCurrentFolderKey());
                    }
                    CardSyncManager.getInstance().requestSync(getContext(), true);
                } else {
                    TextHelper.showToast(message, getContext());
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                TextHelper.showToast(getContext().getString(R.string.msg_connection_error_title), getContext());
            }
        });

        // Queued on the shared request queue; Volley delivers both callbacks on the main thread,
        // where the toasts and the reload run.
        RequestManager.getInstance(getContext()).add(activateReq);
    }

    /**
     * Holds the adapter, the list copy of the box, its number and the row view captured at bind
     * time. At press time it reads a fresh copy of the box from the database.
     */
    static class CardBoxLongClickListener implements View.OnLongClickListener{

        final CardBoxAdapter adapter;
        final CardBox box;
        final String cardBoxNbr;
        final View view;

        CardBoxLongClickListener(CardBoxAdapter adapter, CardBox box, String cardBoxNbr, View view){
            this.adapter = adapter;
            this.box = box;
            this.cardBoxNbr = cardBoxNbr;
            this.view = view;
        }

        @Override
        public boolean onLongClick(View v) {

            String[] items;
            List itemsList = new ArrayList();

            // The menu is built from the stored flags bought, inviteAllowed and creatorId rather
            // than from the list copy.
            CardBox sqlBox = CardDatabase.getInstance(adapter.context).getCardBox(this.box.cardBoxNbr);

            // Share is always the first item. Invite is added only when sharing is enabled, the
            // box is not bought, and either invites are allowed or the current user is the
            // creator.
            if (AppUtils.canShareCardboxes() && (!sqlBox.bought) ) {
                if (sqlBox.inviteAllowed || sqlBox.creatorId == AppSettings.getUserId(this.adapter.getContext())){
                    itemsList.add(this.adapter.context.getString(R.string.share));
                    itemsList.add(this.adapter.context.getString(R.string.invite));
                } else {
                    itemsList.add(this.adapter.context.getString(R.string.share));
                }
            } else {
                itemsList.add(this.adapter.context.getString(R.string.share));
            }

            // Edit and deactivate are always offered. Delete follows only for the creator: the
            // creator of an unbought box with sharing enabled sees share, invite, edit, deactivate
            // and delete, while a non-creator of a bought box sees share, edit and deactivate.
            itemsList.add(this.adapter.context.getString(R.string.edit));
            itemsList.add(this.adapter.context.getString(R.string.deactivate));

            if (sqlBox.creatorId == AppSettings.getUserId(this.adapter.getContext())) {
                itemsList.add(this.adapter.context.getString(R.string.delete));
            }

            // The list is raw, so toArray with a typed empty array is what produces a String array
            // for the dialog.
            items = (String[]) itemsList.toArray(new String[0]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.getContext());

            // The same label array goes to the action listener, which matches the chosen index by
            // its text rather than its position.
            builder.setItems(items, new CardBoxActionListener(this, items, sqlBox));

            builder.show();
            // Returning true consumes the press, so no row click follows it.
            return true;
        }
    }

    /**
     * Looks up the tapped label and compares it with each resource string in turn; the first
     * branch whose string equals the label handles it.
     */
    static class CardBoxActionListener implements DialogInterface.OnClickListener {

        final CardBoxLongClickListener longClickListener;
        final String[] items;
        final CardBox box;

        CardBoxActionListener(CardBoxLongClickListener longClickListener, String[] items, CardBox box){
            this.longClickListener = longClickListener;
            this.items = items;
            this.box = box;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            Intent intent;

            if (items[which].equals(this.longClickListener.adapter.context.getString(R.string.share))){
                // Shares the database copy of the box, not the list copy.
                ActivityCardbox.showShareOptions(this.longClickListener.adapter.context, this.box);
            } else if (items[which].equals(this.longClickListener.adapter.context.getString(R.string.invite))){
                // Only start the invite activity if "invite-allowed" is set
                if (this.box.inviteAllowed){
                    intent = new Intent(this.longClickListener.adapter.context, ActivityInvite.class);
                    // The invite screen gets the list copy's box number as "boxId".
                    intent.putExtra("boxId", this.longClickListener.box.cardBoxNbr);
                    this.longClickListener.adapter.context.startActivity(intent);
                }
            } else if (items[which].equals(this.longClickListener.adapter.context.getString(R.string.edit))){
                intent = new Intent(this.longClickListener.adapter.context, ActivityEditCardBox.class);
                // The database copy itself is put into the intent as the "cardBox" extra.
                intent.putExtra("cardBox", this.box);
                this.longClickListener.adapter.context.startActivity(intent);
            } else if (items[which].equals(this.longClickListener.adapter.context.getString(R.string.deactivate))){
                // Passes the row view captured when the long-click listener was built, so that
                // view is the one that fades.
                this.longClickListener.adapter.deactivateCardbox(this.longClickListener.cardBoxNbr, this.longClickListener.view);
            } else if (items[which].equals(this.longClickListener.adapter.context.getString(R.string.delete))){
                // Deletion runs only after the confirmation dialog, through DeleteConfirmListener.
                DialogUtils.showConfirmDialog(
                        this.longClickListener.adapter.context,
                        this.longClickListener.adapter.context.getString(R.string.delete_cardbox),
                        this.longClickListener.adapter.context.getString(R.string.delete_cardbox_really),
                        this.longClickListener.adapter.context.getString(R.string.delete),
                        this.longClickListener.adapter.context.getString(R.string.cancel),
                        new DeleteConfirmListener(this)
                );
            }
        }

    }

    /**
     * The row fades to half opacity over 500 ms as soon as the request is queued. Success removes
     * it; a failure reply or a network error fades it back to full opacity over 100 ms, and only
     * the failure reply shows a toast.
     */
    final void deactivateCardbox(String cardBoxNbr, final View cardBoxView){

        //show slight fade-out of the view
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(cardBoxView, "alpha", 1.0f, 0.5f);
        objectAnimator.setDuration(500);
        objectAnimator.start();

        // A final copy of the number, used by the response callback.
        final String deactivatedCardBox = cardBoxNbr;

        AuthStringRequest deactivateReq = new AuthStringRequest(getContext(), AppSettings.DEACTIVATE_BOX_URL + cardBoxNbr, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String)response);
            }

            public void handleResponse(String response){
                Gson gson = new Gson();
                JsonObject statusObj = gson.fromJson(response, JsonObject.class);
                // Only "success" is read from this reply.
                final boolean deaktivierungErfolgreich = statusObj.get("success").getAsBoolean();

                if (deaktivierungErfolgreich){
                    TextHelper.showToast(getContext().getString(R.string.deactivatingCardboxSucceeded), getContext());

                    // update local cardbox -> act as deactivated
                    CardDatabase.getInstance(context).deactivateCardBox(deactivatedCardBox);

                    // - remove local cardbox
                    CardBox deactivated = removeBox(deactivatedCardBox);
                    // removeBox returns null when no box with this number is left, for example
                    // after setCardBoxes has swapped in a new list. Only an object actually
                    // removed gets active set to false.
                    if (deactivated != null) {
                        deactivated.active = false;
                    }
                    // Redraws with one row fewer; a recycled view that was faded gets its alpha
                    // reset in bindView.
                    notifyDataSetChanged();

                    // - sync
                    CardSyncManager.getInstance().requestSync(getContext(), true);
                } else {
                    TextHelper.showToast(getContext().getString(R.string.deactivatingCardboxFailed), getContext());
                    // Failure reply: the fade is undone so the row looks normal again.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(cardBoxView, "alpha", 0.5f, 1.0f);
                    objectAnimator.setDuration(100);
                    objectAnimator.start();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(cardBoxView, "alpha", 0.5f, 1.0f);
                objectAnimator.setDuration(100);
                objectAnimator.start();
            }
        });

        RequestManager.getInstance(getContext()).add(deactivateReq);
    }

    /** Takes the box with this number out of the list, wherever it stands now; null if it is gone. */
    private CardBox removeBox(String cardBoxNbr) {
        // Removes only the first box whose number matches. With [A, B, C] and "B" it returns B and
        // leaves [A, C].
        for (int i = 0; i < cardBoxes.size(); i++) {
            if (((CardBox) cardBoxes.get(i)).cardBoxNbr.equals(cardBoxNbr)) {
                return (CardBox) cardBoxes.remove(i);
            }
        }
        return null;
    }

    /**
     * Shows a yes/no dialog; a confirmed answer reaches activateCardbox through
     * ActivateConfirmListener.
     */
    static class ActivateClickListener implements View.OnClickListener {

        final CardBoxAdapter adapter;
        final String cardBoxNbr;
        ActivateClickListener(CardBoxAdapter adapter, String cardBoxNbr){
            this.adapter = adapter;
            this.cardBoxNbr = cardBoxNbr;
        }

        @Override
        public void onClick(View v) {
            DialogUtils.showConfirmDialog(adapter.getContext(), adapter.getContext().getString(R.string.inactiveBox),
                                        adapter.getContext().getString(R.string.activateCardboxQuestion),
                                        adapter.getContext().getString(R.string.yes),
                                        adapter.getContext().getString(R.string.no),
                                        new ActivateConfirmListener(this));
        }
    }

    static class ActivateConfirmListener implements ConfirmCallback{

        final ActivateClickListener clickListener;

        ActivateConfirmListener(ActivateClickListener clickListener){
            this.clickListener = clickListener;
        }

        @Override
        public void onConfirm(boolean isConfirmed) {
            // A declined dialog does nothing.
            if (isConfirmed){
                clickListener.adapter.activateCardbox(clickListener.cardBoxNbr);
            }
        }
    }

    /**
     * Deleting marks the box deleted in the database and drops it from the list by its number.
     * It then reapplies the list so that the active snapshot is reloaded and the rows
     * are redrawn.
     */
    static class DeleteConfirmListener implements ConfirmCallback{

        final CardBoxActionListener actionListener;
        DeleteConfirmListener(CardBoxActionListener actionListener){
            this.actionListener = actionListener;
        }

        @Override
        public void onConfirm(boolean isConfirmed) {
            if (isConfirmed){
                AppLog.log("Box will be deleted");
                // Only the local database is changed here; no server request is sent from this
                // listener.
                CardDatabase.getInstance(actionListener.longClickListener.adapter.context).markCardBoxDeleted(actionListener.box.cardBoxNbr);
                // The box is looked up by its number, so the removal still works if rows moved
                // after the menu opened.
                actionListener.longClickListener.adapter.removeBox(actionListener.box.cardBoxNbr);
                // The adapter's own list is passed back, so only the active snapshot is reloaded
                // and the rows are redrawn.
                actionListener.longClickListener.adapter.setCardBoxes(actionListener.longClickListener.adapter.cardBoxes);
            } else {
                AppLog.log("Box will NOT be deleted");
            }
        }
    }
}
