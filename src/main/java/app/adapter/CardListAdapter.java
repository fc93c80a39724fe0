/*
 * Renders cards as list rows showing the question, an answer preview or a multiple-choice label, a
 * favourite star and a coloured dot for how well the card is known. The background marks whether
 * the card is selected for learning. A tap saves the list's scroll position for the box and opens
 * the card pager with the position, order, filter, optional category and ids. A long press builds
 * a menu from the box and card freshly loaded from the database. CardOptionsListener applies the
 * chosen option to the database, the loaded card, the adapter's list entry and the row's views,
 * and deletion goes through a confirm dialog. The setters must be called before a tap for their
 * values to be sent; otherwise defaults are used.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alpmann.cards.R;
import com.belvifen.cards.activity.ActivityEditCard;
import com.belvifen.cards.activity.CardPagerActivity;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.CardBoxFilter;
import com.belvifen.cards.model.CardBoxOrder;
import com.belvifen.cards.model.Category;

import app.log.AppLog;
import app.callback.ConfirmCallback;
import app.db.CardDatabase;
import app.prefs.AppSettings;
import app.ui.DialogUtils;
import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class CardListAdapter extends ArrayAdapter {

    /**
     * Both stay null until set; the tap handler fills them with defaults and keeps those for later
     * taps.
     */
    private CardBoxFilter filter;
    private CardBoxOrder sortOrder;
    private ListView listView;
    private Category category;
    /**
     * The same list is handed to super, so ArrayAdapter.remove also shrinks this reference, which
     * the options listener indexes by position.
     */
    List cards;

    /**
     * Both states set all three views because rows are recycled and may still show the previous
     * card's look. Unselected rows get the lighter background and the dark shadow border, and
     * selected rows get white with the plain shadow.
     */
    final void updateRowBackground(ViewHolder holder, Boolean selected) {
        if (!selected) {
            holder.questionView.setBackgroundColor(getContext().getResources().getColor(R.color.belvifen_background_even_lighter));
            holder.rowLayout.setBackgroundColor(getContext().getResources().getColor(R.color.belvifen_background_even_lighter));
            holder.borderLayout.setBackgroundResource(R.drawable.border_shadow_dark);
        }
        else {
            holder.questionView.setBackgroundColor(getContext().getResources().getColor(R.color.belvifen_white));
            holder.rowLayout.setBackgroundColor(getContext().getResources().getColor(R.color.belvifen_white));
            holder.borderLayout.setBackgroundResource(R.drawable.border_shadow);
        }
    }

    /**
     * Both branches set visibility, since a recycled row may still show the star of a favourite
     * shown earlier.
     */
    final void updateFavoriteIcon(ViewHolder holder, Boolean  favorite) {
        if (favorite) {
            holder.favoriteIcon.setTextColor(ContextCompat.getColor(getContext(), R.color.belvifen_green_light));
            holder.favoriteIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.favoriteIcon.setVisibility(View.GONE);
        }
    }


    /**
     * Caches the row's child views in the row's tag, so findViewById runs only when a row is first
     * inflated.
     */
    static class ViewHolder {
        TextView questionView;
        TextView answerView;
        TextView favoriteIcon;
        ImageView knownIndicator;
        LinearLayout rowLayout;
        LinearLayout borderLayout;

        private ViewHolder() {}
    }

    public CardListAdapter(Context context, List items) {
        super(context, 0, items);
        cards = items;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Card item = (Card) getItem(position);

        final Context ctx = getContext();
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(ctx);
            // Passing the parent with false keeps the layout parameters without attaching the row
            // twice.
            convertView = inflater.inflate(R.layout.list_row_card, parent, false);

            holder.questionView = convertView.findViewById(R.id.card_question);
            holder.answerView = convertView.findViewById(R.id.card_answer);
            holder.favoriteIcon = convertView.findViewById(R.id.ic_favorite);
            holder.knownIndicator = convertView.findViewById(R.id.imgIndicatorKnown);
            holder.rowLayout = convertView.findViewById(R.id.list_row_card_layout);
            holder.borderLayout = convertView.findViewById(R.id.list_row_card_layout_border);

            convertView.setTag(holder);
        }
        else{

            holder = (ViewHolder) convertView.getTag();
        }

        updateRowBackground(holder, item.selectedForLearning);

        try {
            // The pure-text form has its newlines turned into spaces to keep the preview on one
            // line. If questionPureText is null, replace throws and the raw question is shown
            // instead.
            ViewUtils.setText(holder.questionView, item.questionPureText.replace('\n', ' '));

        }
        catch (Exception e){
            ViewUtils.setText(holder.questionView, item.question);
        }

        String cardBoxId = item.cardBoxNbr;
        String cardId = item.cardNbr;
        // A card counts as new when lastPlannedPlayed is set but its timestamp is 0. Such a card
        // gets the colour for -1 whatever its knownInPlannedRow is. For example, a card with
        // knownInPlannedRow 3 and timestamp 0 is coloured as -1.
        boolean newCard = item.lastPlannedPlayed != null && item.lastPlannedPlayedTs == 0;
        int knownInPlannedRow = item.knownInPlannedRow;

        if (item.multipleChoice){
            ViewUtils.setText(holder.answerView, ctx.getString(R.string.multiple_choice));
        }
        else {
            try {
                ViewUtils.setText(holder.answerView, item.answerPureText.replace('\n', ' '));

            }
            catch (Exception e){
                ViewUtils.setText(holder.answerView, item.answer);
            }
        }

        // The listener is replaced on every bind, so a recycled row's long press uses this card's
        // ids, position and holder.
        holder.rowLayout.setOnLongClickListener(new CardLongClickListener(this, ctx, cardBoxId, cardId, position, holder));

        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The first visible position is saved under "list_position_" plus the box id in
                // the "reprefs" file. commit writes it synchronously before the activity starts.
                // Nothing is saved unless setListView was called.
                if (listView != null) {
                    int pos = listView.getFirstVisiblePosition();
                    // save position
                    SharedPreferences prefs = ctx.getSharedPreferences("reprefs", Context.MODE_PRIVATE);
                    prefs.edit().putInt("list_position_" + cardBoxId, pos).commit();
                    AppLog.log("Saving position " + pos + " for cardbox " + cardBoxId);
                }

                Intent intent = new Intent(ctx, CardPagerActivity.class);

                intent.putExtra("position", position);

                // A fixed order and an unfiltered view are the defaults when none were set.
                if (sortOrder == null) {
                    sortOrder = new CardBoxOrder(CardBoxOrder.FIXED, ctx);
                }

                if (filter == null) {
                    filter = new CardBoxFilter(CardBoxFilter.ALL, ctx);
                }

                intent.putExtra("order", sortOrder.getValue());
                intent.putExtra("filter", filter.getValue());

                if (category != null) {
                    // The category extra is added only when one was set, so the pager can tell
                    // that no category applies.
                    intent.putExtra("category", category);
                }

                intent.putExtra("cardID", cardId);

                intent.putExtra("boxID", cardBoxId);
                ctx.startActivity(intent);

            }
        });

        ViewUtils.setIcon(holder.favoriteIcon, ctx.getString(R.string.icon_star));
        updateFavoriteIcon(holder, item.favorite);

        GradientDrawable drawable = new GradientDrawable();
        // Oval with a 200 by 200 intrinsic size, tinted from the known-colour resource chosen
        // above.
        drawable.setColor(ContextCompat.getColor(ctx, (newCard) ? AppSettings.getKnownColorRes(-1) : AppSettings.getKnownColorRes(knownInPlannedRow)));
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setSize(200, 200);
        holder.knownIndicator.setBackground(drawable);

        return convertView;
    }

    public void setCategory(Category cat) {
        this.category = cat;
    }

    public void setFilter(CardBoxFilter filter) {
        this.filter = filter;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setSortOrder(CardBoxOrder order) {
        this.sortOrder = order;
    }


    /**
     * The chosen option is found by comparing its label with the string resources, not by index,
     * because the menu's length and order depend on editAllowed and on the card's current flags.
     */
    class CardOptionsListener implements DialogInterface.OnClickListener {

        final CardLongClickListener listener;
        final Card card;
        final CardDatabase db;
        final String[] options;
        final CardBox box;

        CardOptionsListener(CardLongClickListener listener, String[] options, CardDatabase db, Card card, CardBox box ) {

            this.listener = listener;
            this.options = options;
            this.db = db;
            this.card = card;
            this.box = box;
        }


        /**
         * For example, when editing is not allowed, the menu is [activate, setfavorite], so which
         * 0 means activate.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (options[which].equals(listener.ctx.getString(R.string.edit))) {
                Intent intent = new Intent(listener.ctx, ActivityEditCard.class);
                intent.putExtra("cardBox", box);
                intent.putExtra("card", card);
                intent.putExtra("mode", "editing");
                listener.ctx.startActivity(intent);
            }

            else if (options[which].equals(listener.ctx.getString(R.string.activate))) {
                // The change goes to the database, to the card loaded on long press and to the
                // adapter's entry at the captured position. The row's views are then updated
                // directly rather than rebinding the whole list.
                db.setCardSelectedForLearning(card.cardNbr, true);
                card.selectedForLearning = true;
                ((Card) listener.adapter.cards.get(listener.position)).selectedForLearning = true;
                listener.adapter.updateRowBackground(listener.holder, true);
            }

            else if (options[which].equals(listener.ctx.getString(R.string.deactivate))) {
                db.setCardSelectedForLearning(card.cardNbr, false);
                card.selectedForLearning = false;
                ((Card) listener.adapter.cards.get(listener.position)).selectedForLearning = false;
                listener.adapter.updateRowBackground(listener.holder, false);
            }

            else if (options[which].equals(listener.ctx.getString(R.string.setfavorite))) {
                db.setCardFavorite(card.cardNbr, true);
                card.favorite = true;
                ((Card) listener.adapter.cards.get(listener.position)).favorite = true;
                listener.adapter.updateFavoriteIcon(listener.holder, true);
            }

            else if (options[which].equals(listener.ctx.getString(R.string.unsetfavorite))) {
                db.setCardFavorite(card.cardNbr, false);
                card.favorite = false;
                ((Card) listener.adapter.cards.get(listener.position)).favorite = false;
                listener.adapter.updateFavoriteIcon(listener.holder, false);
            }

            else if (options[which].equals(listener.ctx.getString(R.string.delete))) {
                // Deletion only happens after the confirm dialog returns true.
                DialogUtils.showConfirmDialog(listener.ctx, listener.ctx.getString(R.string.delete_card), listener.ctx.getString(R.string.delete_card_really),
                        listener.ctx.getString(R.string.delete), listener.ctx.getString(R.string.cancel),
                        new DeleteConfirmListener(this));
            }
        }

        class DeleteConfirmListener implements ConfirmCallback {

            final CardOptionsListener optionsListener;

            DeleteConfirmListener(CardOptionsListener optionsListener) {

                this.optionsListener = optionsListener;
            }

            @Override
            public void onConfirm(boolean deleteIt) {

                if (deleteIt) {
                    // The card is marked deleted by its number, then the item at the position
                    // captured when the row was bound is removed from the adapter.
                    optionsListener.db.markCardsDeleted("cardNbr='" + optionsListener.card.cardNbr + "'", null);
                    optionsListener.listener.adapter.remove(optionsListener.listener.adapter.getItem(optionsListener.listener.position));
                    optionsListener.listener.adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Holds the data captured when the row was bound, for use by the options menu and its
     * listener.
     */
    class CardLongClickListener implements View.OnLongClickListener {

        final Context ctx;
        final String cardNbr;
        final String boxNbr;
        final CardListAdapter adapter;
        final int position;
        final ViewHolder holder;

        CardLongClickListener(CardListAdapter adapter, Context context, String boxNbr, String cardNbr, int position, ViewHolder holder) {

            this.adapter = adapter;
            this.ctx = context;
            this.boxNbr = boxNbr;
            this.cardNbr = cardNbr;
            this.position = position;
            this.holder = holder;

        }

        @Override
        public boolean onLongClick(View view) {

            AppLog.log("*** On item long click listener does what it does in CardsListAdapter.");
            // The box and card are reloaded by number, so the menu labels reflect the stored state
            // rather than the row's copy.
            CardDatabase db = CardDatabase.getInstance(ctx);
            CardBox box = db.getCardBox(boxNbr);
            Card card = db.getCard(cardNbr);

            List<String> options = new ArrayList<String>();

            // Edit comes first and delete comes last, and both appear only when the box allows
            // editing. The two toggles in between always offer the opposite of the card's current
            // state.
            if (box.editAllowed)
                options.add(ctx.getString(R.string.edit));

            options.add((card.selectedForLearning) ? ctx.getString(R.string.deactivate) : ctx.getString(R.string.activate));
            options.add((card.favorite) ? ctx.getString(R.string.unsetfavorite) : ctx.getString(R.string.setfavorite));

            if (box.editAllowed)
                options.add(ctx.getString(R.string.delete));

            String[] optionLabels = options.toArray(new String[0]);

            // The same label array is passed to the listener so that which can be mapped back to a
            // label.
            new AlertDialog.Builder(ctx).setItems(optionLabels, new CardOptionsListener(this, optionLabels, db, card, box)).show();

            // Returning true consumes the long press, so the row's tap handler does not open the
            // pager as well.
            return true;
        }

    }

}
