/*
 * Shows a list of categories in one of two modes, chosen by whether a card is passed in. With a
 * card, the constructor marks each category as preselected when the card holds a category with the
 * same id, and a tap flips that flag and reports it to the callback. Without a card, the rows
 * manage categories: a long press confirms and then deletes, and a tap opens a rename dialog. Both
 * write to the database and to the in-memory list. The constructor changes the caller's list in
 * place, resetting flags and dropping one entry, so the caller sees those changes too.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.alpmann.cards.R;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.Category;

import app.callback.ConfirmCallback;
import app.db.CardDatabase;
import app.ui.CategoryToggleCallback;
import app.ui.DialogUtils;
import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class CardCategoryAdapter extends ArrayAdapter {
    
	private LayoutInflater inflater;
	/**
	 * The list passed by the caller, used directly; getCount and getView read it, and the super
	 * constructor is given no items.
	 */
	private ArrayList categories;
	/**
	 * A null card selects the category-management mode in getView.
	 */
	private Card card;
	private CategoryToggleCallback callback;

	public CardCategoryAdapter(Context ctx, Card card, ArrayList categories, CategoryToggleCallback callback) {
		super(ctx, R.layout.list_row_category);
		this.card = card;
		this.categories = categories;
		inflater = LayoutInflater.from(ctx);
		this.callback = callback;

		if (card != null) {

            // Every flag is first cleared and then set when any of the card's categories has an
            // equal id. For example, if the card holds ids "3" and "7" and the list holds "1" and
            // "3", then "1" ends false and "3" ends true.
            for (Category category : (ArrayList<Category>) this.categories) {
                category.preselected = false;
                for (Category cardCategory :  card.categories) {
                    if (cardCategory.categoryId.equals(category.categoryId))
                        category.preselected = true;
                }
            }
        }

		// drop the first category whose id is not positive
		try {
			// The break stops after the first removal, so with ids "0", "5" and "-1" only "0" is
			// dropped. An id that is not numeric throws inside parseInt, which ends the loop
			// through the empty catch.
			for (Iterator<Category> iterator = this.categories.iterator(); iterator.hasNext();) {
				Category category = iterator.next();
				if (Integer.parseInt(category.categoryId) <= 0) {
					// Remove the current element from the iterator and the list.
					iterator.remove();
					break;
				}
			}
		}
		catch (Exception e) {

		}
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {

		// A new row is inflated on every call and the recycled view is ignored, so each row's
		// listeners capture only this position and category.
		final View row = inflater.inflate(R.layout.list_row_category,
												null, false);
        final Category category = ((Category) categories.get(position));

		ViewUtils.setViewText(row.findViewById(R.id.category_name), category.categoryName);

		// In management mode the check icon is cleared and hidden.
		if (card == null) {
			ViewUtils.resetIcon(row.findViewById(R.id.category_preselected));
			row.findViewById(R.id.category_preselected).setVisibility(View.GONE);
			row.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					DialogUtils.showConfirmDialog(row.getContext(), row.getContext().getString(R.string.delete_category),
							row.getContext().getString(R.string.delete_category_really),
							row.getContext().getString(R.string.yes), row.getContext().getString(R.string.no),
							new ConfirmCallback() {
								@Override
								public void onConfirm(boolean isConfirmed) {
									if (isConfirmed) {
										// The deletion is stored first, then the entry at the
										// position captured when the row was built is removed, and
										// the list is redrawn.
										CardDatabase.getInstance(row.getContext()).markCategoryDeleted(category.categoryId);
										categories.remove(position);
										notifyDataSetChanged();
									}
								}

							}
					);
					// Returning true consumes the long press, so the rename dialog of the click
					// listener below does not open as well.
					return true;
				}
			});

			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					View view = View.inflate(row.getContext(), R.layout.alertdialog_category, null);
					final EditText edt = (EditText) view.findViewById(R.id.categoryName);
					edt.setHint(row.getContext().getString(R.string.hint_name_of_folder));
					edt.setText(category.categoryName);

					AlertDialog.Builder alertdialogbuilder=new AlertDialog.Builder(row.getContext());
					alertdialogbuilder
							.setTitle(row.getContext().getString(R.string.rename_category))
							.setView(
									view
							)
							.setPositiveButton(row.getContext().getString(R.string.rename), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									ContentValues values = new ContentValues();
									values.put("categoryName", edt.getText().toString());
									// The new name is written to the database for this category id
									// and then copied into the in-memory entry, so the row shows
									// it without a reload.
									CardDatabase.getInstance(row.getContext()).updateCats(values, "categoryId="+ category.categoryId, null);
									((Category)categories.get(position)).categoryName = values.getAsString("categoryName");
									notifyDataSetChanged();
								}
							})
							.setNegativeButton(row.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});

					alertdialogbuilder.show();
					// Focus is requested after show, so the name field is active as soon as the
					// dialog opens.
					edt.requestFocus();
				}
			});
		}
		else {
		// The empty box is always set first, because the filled check is only drawn for
		// preselected categories.
		ViewUtils.setIcon(row.findViewById(R.id.category_preselected), getContext()
				.getString(R.string.icon_check_empty));

		if (category.preselected)
			ViewUtils.setIcon(row.findViewById(R.id.category_preselected), getContext()
					.getString(R.string.icon_check));

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the in-memory flag changes here; this adapter neither writes it to the
				// database nor redraws the icon, and both depend on what the callback does.
				category.preselected = !category.preselected;
				callback.onCategoryToggled(category, row);
			}
		});
		}

		return row;
	}
	
}
