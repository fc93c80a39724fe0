/*
 * Lets the user create categories for a box and, when a card is passed, toggle which of that box's
 * categories the card belongs to. onCreate reads the "card" or "cardBoxNbr" extras, picks the box
 * whose categories apply, and builds the list through loadCategories. The add button posts the new
 * name to the server, stores the returned id in the local database and reloads the list. The card,
 * the category list and the updated card go back to the caller as extras on this activity's own
 * intent, passed to setResult again after each change, so the caller gets the latest values with
 * RESULT_OK.
 */
package com.belvifen.cards.activity;

import app.adapter.CardCategoryAdapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import app.base.BaseActivity;

import com.alpmann.cards.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.CreateCategoryInfo;

import app.prefs.AppSettings;

import app.db.CardDatabase;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import app.log.AppLog;

import app.request.RequestManager;

import app.network.SyncRequest;

import app.text.TextEscaper;

import app.ui.CategoryToggleCallback;
import app.ui.TextHelper;
import app.ui.ViewUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ActivityEditCardCategories extends BaseActivity {

	/**
	 * Card whose categories are edited; null when only a box number is passed, which puts
	 * loadCategories into box mode with no toggling.
	 */
	private Card card;
	/**
	 * Box looked up from the "cardBoxNbr" extra; loadCategories uses it only when no card was
	 * passed.
	 */
	private CardBox cardBox;
	/**
	 * Categories of the current box as read from the database; replaced on every reload.
	 */
	private ArrayList categories;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categories);
		
		Bundle extras = getIntent().getExtras();
		if(extras!=null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				// A result extra written into this intent may be null, e.g. "updatedCard" in box mode.
				AppLog.log(String.format("%s %s (%s)", key,  
		            value, value == null ? null : value.getClass().getName()));
			}
  		}
		card = (Card) extras.get("card");
		
		String cardBoxNbr = extras.getString("cardBoxNbr");
		cardBox = CardDatabase.getInstance(this).getCardBox(cardBoxNbr);		
		
		// The card's own box wins over the extra, so a card from box "7" opened with cardBoxNbr
		// "9" creates categories in box "7".
		final String categoryBoxNbr;
		if(card != null) {
			categoryBoxNbr = card.cardBoxNbr;
		}
		else {
			categoryBoxNbr = cardBoxNbr;
		}	
			
		loadCategories();

		setupToolbar();

		findViewById(R.id.floating_add_category_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = View.inflate(v.getContext(), R.layout.alertdialog_category, null);
				final EditText nameInput = (EditText)view.findViewById(R.id.categoryName);
				
				nameInput.setHint(getString(R.string.hint_name_of_category));
				
				AlertDialog.Builder alert = new AlertDialog.Builder(ActivityEditCardCategories.this)
					.setTitle(getString(R.string.new_category))
					.setView(view)
					.setPositiveButton(getString(R.string.create), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// The name is sent as typed, with no check for empty input; only the
							// request body escapes it, while the local database stores the raw
							// text.
							final String categoryName = nameInput.getText().toString();
							
							JsonObject postData = new JsonObject();
					        postData.addProperty("categoryName", TextEscaper.escape(categoryName));
							
					        SyncRequest createRequest = new SyncRequest(ActivityEditCardCategories.this, postData,
					        	AppSettings.CREATE_CATEGORY_URL + categoryBoxNbr,
					        	new Response.Listener<String>() {

									@Override
									public void onResponse(String response) {
										// Any date fields in the reply are parsed with this day
										// pattern.
										Gson gson = new GsonBuilder()
										  .setDateFormat("yyyy-MM-dd")
										  .create();
										 
										final CreateCategoryInfo info = gson.fromJson(response, CreateCategoryInfo.class);
										
										// The local row is written only after the server confirms,
										// using the id the server returned, so local and server
										// ids match.
										if(info.success) {
											CardDatabase.getInstance(ActivityEditCardCategories.this).insertCategory(
													String.valueOf(info.categoryId), categoryName, true, categoryBoxNbr, null,
													1, TextHelper.currentUnixTime(), false);

											// Rebuilds the adapter from the database so the new
											// category shows up.
											loadCategories();
										}
										else {
											TextHelper.showToast(getString(R.string.creating_category_failed), ActivityEditCardCategories.this);
										}
									}
					        		
					        	}, new Response.ErrorListener() {
					    			
									@Override
									public void onErrorResponse(VolleyError error) {
										// Other server errors are ignored; only offline and unauthorized cases are reported
										if(error == null || error.networkResponse==null ||
												error.networkResponse.statusCode==HttpURLConnection.HTTP_UNAUTHORIZED) {
											TextHelper.showToast(getString(R.string.online_required_create_category),
													ActivityEditCardCategories.this);
										}
									}
					        		
					        	}
					        );
					        
					        // This toast appears as soon as the request is queued, before any
					        // reply arrives.
					        TextHelper.showToastWithDuration(getString(R.string.creating_category),
									ActivityEditCardCategories.this, Toast.LENGTH_SHORT);										        				
							RequestManager.getInstance(ActivityEditCardCategories.this).add(createRequest);
						}
					})
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) { }
					});
							
					alert.show();
					
					
					nameInput.requestFocus();
			}
		});
		
		// The shared layout's selection buttons are hidden on this screen.
		findViewById(R.id.categorySelectionButtons).setVisibility(View.GONE);
		
		// Sets a result at once, so the caller gets RESULT_OK with the card even if nothing is
		// toggled; later toggles overwrite the same extra.
		setResult(RESULT_OK, getIntent().putExtra("updatedCard", card));	
	}
	
	/**
	 * Reloads categories from the database for the card's box, or for the passed box when there is
	 * no card, and binds a new adapter. With neither, it returns and leaves the list untouched.
	 * Only card mode passes a toggle callback.
	 */
	private void loadCategories() {
		
		final CardCategoryAdapter categoryAdapter;
		final ListView listView;

		if(card != null)	{
			categories = CardDatabase.getInstance(this).getCategoriesOfCardBox(card.cardBoxNbr);
			// Sends the fresh list back to the caller on every reload.
			setResult(RESULT_OK, getIntent().putExtra("categories", categories));
			
			listView = (ListView)findViewById(R.id.list_of_categories);
			
			listView.setDividerHeight(0);
			listView.setDivider(null);		
			
			categoryAdapter = new CardCategoryAdapter(ActivityEditCardCategories.this,
				card, categories, new CategoryToggleCallback() {
	
					@Override
					public void onCategoryToggled(Category category, View categoryItem) {	
						AppLog.log("CLICK FOR A CATEGORY!");
						
						// Finds the category in the card by id; if several entries match, index
						// ends on the last one and only that entry is removed.
						int index = -1;
						for(int i=0; i<card.categories.size(); i++) {
							if(card.categories.get(i).categoryId.equals(category.categoryId)) {
								index = i;
							}
						}
						
						if(index >= 0) {
							card.categories.remove(index);					
						}
						
						// After any old entry is removed, the card gets the category back only
						// when preselected is true, and the row icon switches to a checked or
						// empty box to match.
						if(category.preselected) {
							card.categories.add(category);
							ViewUtils.setIconText(categoryItem.findViewById(R.id.category_preselected),
									ActivityEditCardCategories.this.getAppContext().getString(R.string.icon_check));
						}
						else {
							ViewUtils.setIconText(categoryItem.findViewById(R.id.category_preselected),
									ActivityEditCardCategories.this.getAppContext().getString(R.string.icon_check_empty));
						}
				        
						// Sends the changed card back after each toggle.
						setResult(RESULT_OK, getIntent().putExtra("updatedCard", card));
					}
				
			});		
		}
		else if(cardBox != null)	{
			categories = CardDatabase.getInstance(this).getCategoriesOfCardBox(cardBox.cardBoxNbr);
			setResult(RESULT_OK, getIntent().putExtra("categories", categories));
			
			listView = (ListView)findViewById(R.id.list_of_categories);
			
			listView.setDividerHeight(0);
			listView.setDivider(null);		
			
			// No card and no callback, so rows are shown without toggle handling.
			categoryAdapter = new CardCategoryAdapter(ActivityEditCardCategories.this, null, categories, null);		
		}
		else {
			// Neither card nor box: the list keeps whatever adapter it had before.
			return;
		}
		
		listView.setAdapter(categoryAdapter);
	}	
	
}
