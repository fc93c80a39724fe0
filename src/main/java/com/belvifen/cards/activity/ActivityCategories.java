/*
 * Lists the categories of one card box and lets the user mark all of them preselected or not at
 * once. onCreate reads the box from the intent and builds the list. Each button writes the flag
 * for every category of the box to the database. It then calls setAllPreselected, which updates
 * the row icons and the adapter's categories.
 */
package com.belvifen.cards.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.alpmann.cards.R;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Category;

import app.adapter.CategoryListAdapter;
import app.db.CardDatabase;
import app.ui.ViewUtils;

import app.base.BaseActivity;

import java.util.ArrayList;

public class ActivityCategories extends BaseActivity {

	/**
	 * Set only in onCreate from the intent extra, and read by initList and both button handlers
	 * for cardBoxNbr.
	 */
	private CardBox cardBox;
	/**
	 * Assigned inside initList, so setAllPreselected must not run before initList.
	 */
	private CategoryListAdapter adapter;

	private void initList () {
		ListView lv = findViewById(R.id.list_of_categories);
		lv.setDividerHeight(0);
		lv.setDivider(null);
		lv.setAdapter(adapter = new CategoryListAdapter(ActivityCategories.this, cardBox.cardBoxNbr));
	}

	private void setAllPreselected (boolean sel) {
		ListView lv = findViewById(R.id.list_of_categories);
		// only rows currently laid out exist as child views
		for (int i = 0; i < lv.getCount(); i++) {
			View v = lv.getChildAt(i);
			if (v != null)
				ViewUtils.setText(v.findViewById(R.id.category_preselected), getActivityContext().getString(sel ? R.string.icon_check : R.string.icon_check_empty));
		}

		// Setting the flag on the adapter's categories keeps the in-memory model in step with the
		// values just written to the database.
		for (Category c : adapter.categories) {
			c.preselected = sel;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categories);

		// Without the "cardBox" extra there is no box to list, so the activity finishes and
		// returns before initList would use a null cardBox.
		if (getIntent().hasExtra("cardBox")) {
			cardBox = (CardBox) getIntent().getExtras().get("cardBox");
		} else {
			finish();
			return;
		}

		initList();

		// no floating add category button
		setupToolbar();
		findViewById(R.id.floating_add_category_button).setVisibility(View.GONE);

		findViewById(R.id.categorySelectionButtons).setVisibility(View.VISIBLE);
		findViewById(R.id.selectAllCategories).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Categories are read fresh from the database, not from the adapter.
				ArrayList<Category> categories = CardDatabase.getInstance(getActivityContext()).getCategoriesForBox(cardBox.cardBoxNbr);
				for (Category c : categories)
					CardDatabase.getInstance(getActivityContext()).setCategoryPreselected(c.categoryId, true);
				setAllPreselected(true);
			}
		});

		findViewById(R.id.unselectAllCategories).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<Category> categories = CardDatabase.getInstance(getActivityContext()).getCategoriesForBox(cardBox.cardBoxNbr);
				for (Category c : categories)
					CardDatabase.getInstance(getActivityContext()).setCategoryPreselected(c.categoryId, false);
				setAllPreselected(false);
			}
		});
	}
}
