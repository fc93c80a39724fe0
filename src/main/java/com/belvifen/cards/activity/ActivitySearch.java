package com.belvifen.cards.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.alpmann.cards.R;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;

import app.adapter.CardListAdapter;
import app.base.BaseActivity;
import app.db.CardDatabase;
import app.log.AppLog;
import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This screen lists the cards of one card box, or the cards matching a tag, the favorites or a
 * free-text query.
 */
public class ActivitySearch extends BaseActivity implements SearchView.OnQueryTextListener {

    /**
     * This is the search-field in the action-bar of this activity.
     */
    SearchView.SearchAutoComplete searchText;

    /**
     * The keyword the activity was started with, if any.
     */
    private String currentKeyword = null;
    
    private View shortcutsView;
    private ListView cardList;
    private CardListAdapter adapter;

    /**
     * Load cards from database and display them in the UI.
     *
     * @param keywords search string to use.
     */
    private void searchCards(String keywords) {
        if ((keywords != null) && (keywords.length() > 0)) {
            // We are searching for cards with one or more keywords.

            String cardBoxNbr = getIntent().getStringExtra("cardBoxNbr");

            Card[] cards = CardDatabase.getInstance(this).getCardsArray(cardBoxNbr, keywords);
            // Each search builds a new adapter over a copy of the result array, which replaces the
            // list's previous contents.
            adapter = new CardListAdapter(this, new ArrayList<Card>(Arrays.asList(cards)));
            adapter.setListView(cardList);
            cardList.setAdapter(adapter);
        } else {
            // A null or empty query falls back to the unfiltered listing, so clearing the field
            // brings back the card box or tag view.
            loadCards();
        }
    }

    /**
     * Load cards from database.
     */
    private void loadCards() {
        // We are displaying all cards in a card-box.
        if (getIntent().hasExtra("cardBoxNbr")) {
            String cardBoxNbr = getIntent().getStringExtra("cardBoxNbr");
            if ((cardBoxNbr != null) && (!cardBoxNbr.equals(""))) {
                CardBox currentCardBox = CardDatabase.getInstance(this).getCardBox(cardBoxNbr);
                Card[] cards = CardDatabase.getInstance(this).getCards(currentCardBox, null, null, null);
                adapter = new CardListAdapter(this, new ArrayList<Card>(Arrays.asList(cards)));
                adapter.setListView(cardList);
                cardList.setAdapter(adapter);
            }
        }

        // We show all cards that have a certain tag.
        if (getIntent().hasExtra("keyword")) {
            String keyword = getIntent().getStringExtra("keyword");
            if (keyword.equals(":favorites")) {
                currentKeyword = ":favorites";
            } else {
                // Any keyword other than ":favorites" becomes a tag query, for example "biology"
                // becomes "tag:biology".
                currentKeyword = "tag:" + keyword;
            }
            // The keyword passed here is never empty, since it is either ":favorites" or at least
            // "tag:", so searchCards queries the database and does not call loadCards again; that
            // keeps the two methods from recursing.
            searchCards(currentKeyword);
        }
    }

    /**
     * When a search query was submitted we search for cards.
     *
     * @param query the query to search for.
     * @return true if the query was handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        searchCards(query);
        return true;
    }

    /**
     * When the content of the search-field changes we search for cards.
     *
     * @param s the new content of the text-field.
     * @return true if the change was handled.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        // Every change in the field queries the database, including each single keystroke.
        searchCards(s);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        
        // First, we obtain the list of cards we have.
        cardList = (ListView) findViewById(R.id.listOfCards);
        cardList.setDivider(null);
        cardList.setDividerHeight(0);
        
        if (!getIntent().hasExtra("cardBoxNbr")) {
            // We only show these shortcuts if we are not already filtered for
            // a certain card box.
            shortcutsView = View.inflate(this, R.layout.search_shortcuts, null);
            ViewUtils.styleIcon(shortcutsView.findViewById(R.id.search_shortcut_favorites_icon));
            // The header is added before setAdapter, because older Android versions throw when a
            // header is added after an adapter is set.
            cardList.addHeaderView(shortcutsView);

            // The list starts with an empty adapter, so the shortcuts header shows even when no
            // extras produce results.
            Card[] initialCards = new Card[0];
            adapter = new CardListAdapter(this, new ArrayList<>(Arrays.asList(initialCards)));
            adapter.setListView(cardList);
            cardList.setAdapter(adapter);

            shortcutsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchCards(":favorites");
                    if (searchText != null) {
                        // Setting the field's text fires onQueryTextChange, so the favorites
                        // search runs once more with the same query.
                        searchText.setText(":favorites");
                    }
                }
            });
        }

        loadCards();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_search, menu);

        MenuItem searchViewItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchViewItem.getActionView();
        if (searchView != null) {

            searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            searchText.setTextColor(getResources().getColor(R.color.belvifen_actionbar_control_element_text));
            if (currentKeyword != null) {
                // The text is filled in before the query listener is attached below, so prefilling
                // the field does not start a second search.
                searchText.setText(currentKeyword);
            }

            AppLog.debug("searchView ist NICHT null.");
            searchView.setOnQueryTextListener(this);

            // To have the search field expanded when the option-item was selected.
            searchView.setIconified(false);
        } else {
            AppLog.debug("searchView IST null.");
        }

        return true;
    }

    /**
     * Handle action bar item clicks here.
     *
     * @param item the selected menu item.
     * @return true if the item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
