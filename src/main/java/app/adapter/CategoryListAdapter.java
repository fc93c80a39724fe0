/*
 * Lists the categories of one card box, loaded from the database when the adapter is built. A tap
 * flips a category's preselected flag, stores it and redraws that row's check icon in place. A
 * long press on any category except id "0" opens an options menu. Index 0 renames the category and
 * marks it updated, and index 1 marks it deleted. Both rewrite the database row and then reload
 * the whole list from the database before redrawing.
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
import com.belvifen.cards.model.Category;

import app.log.AppLog;
import app.db.CardDatabase;
import app.ui.ViewUtils;

import java.util.ArrayList;

public class CategoryListAdapter extends ArrayAdapter {
    
	private LayoutInflater inflater;
	private String boxNbr;
	/**
	 * Public and replaced wholesale after each rename or delete; getCount and getView read it, not
	 * ArrayAdapter's own empty storage.
	 */
	public ArrayList<Category> categories;

	public CategoryListAdapter(Context ctx, String cardBoxNbr) {
		super(ctx, R.layout.fragment_cardbox);
		boxNbr = cardBoxNbr;
		categories = CardDatabase.getInstance(getContext()).getCategoriesForBox(boxNbr);
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {

		// A new row is inflated for every position, so the listeners below always capture this
		// row's category.
		final View itemView = inflater.inflate(R.layout.list_row_category,
												null, false);
        final Category category = categories.get(position);
        
        // The category with id "0" gets no long-press menu, so it cannot be renamed or deleted
        // here.
        if (!category.categoryId.equals("0")) {
        	itemView.setOnLongClickListener(new View.OnLongClickListener() {
			
				@Override
				public boolean onLongClick(View v) {
					AlertDialog.Builder alertdialogbuilder=new AlertDialog.Builder(getContext());
					alertdialogbuilder.setTitle("Option").setItems(R.array.cat_option_array 
						, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
		        			AppLog.log("selected: "+which);
		        			// set rename
							if(which == 0){
								final EditText edt = new EditText(getContext());
								edt.setText(category.categoryName);
								edt.setHint(getContext().getResources().getString(R.string.hint_name_of_category)); 
								AlertDialog.Builder alertdialogbuilder=new AlertDialog.Builder(getContext());
								alertdialogbuilder.setTitle(getContext().getResources().getString(R.string.category_edit)).setMessage(getContext().getResources().getString(R.string.category_name)).setView(edt)
								.setPositiveButton(getContext().getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String newName = edt.getText().toString();

										ContentValues updateValues = new ContentValues();
										// The row is flagged as updated together with the new
										// name.
										updateValues.put("updated", Integer.valueOf(1));
										updateValues.put("categoryName", newName);

										CardDatabase.getInstance(getContext()).updateCats(updateValues, "categoryId='"+category.categoryId+"'", null);
										// The list is reloaded rather than edited in memory, so it
										// holds whatever getCategoriesForBox now returns.
										categories = CardDatabase.getInstance(getContext()).getCategoriesForBox(boxNbr);
										notifyDataSetChanged();
									}
								    }).setNegativeButton(getContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// cancel it
									}
								}).show();
							// set deleted
							}else if(which == 1){
								ContentValues deleteValues = new ContentValues();
								// Deletion only sets the deleted column; the row stays in the
								// table.
								deleteValues.put("deleted", Integer.valueOf(1));
								AppLog.log("deleting: "+category.categoryId);
								CardDatabase.getInstance(getContext()).updateCats(deleteValues, "categoryId='"+category.categoryId+"'", null);
								categories = CardDatabase.getInstance(getContext()).getCategoriesForBox(boxNbr);
								notifyDataSetChanged();
							}
						}
					});
					AlertDialog optionsDialog=alertdialogbuilder.create();
		        	optionsDialog.show();
					return true;
				}
			});
        }
        
		ViewUtils.setViewText(itemView.findViewById(R.id.category_name), category.categoryName);
		
		ViewUtils.setIcon(itemView.findViewById(R.id.category_preselected), getContext()
				.getString(R.string.icon_check_empty));

		if (category.preselected)
			ViewUtils.setIcon(itemView.findViewById(R.id.category_preselected), getContext()
					.getString(R.string.icon_check));

		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is flipped in memory, stored, and the icon is redrawn on this row view
				// without notifyDataSetChanged.
				category.preselected = !category.preselected;
				CardDatabase.getInstance(getContext()).setCategoryPreselected(category.categoryId, category.preselected);
				
				// The empty box is drawn first and replaced with the check only when the new state
				// is preselected.
				ViewUtils.setIcon(itemView.findViewById(R.id.category_preselected), getContext()
						.getString(R.string.icon_check_empty));

				if (category.preselected)
					ViewUtils.setIcon(itemView.findViewById(R.id.category_preselected), getContext()
							.getString(R.string.icon_check));
			}
		});
		
		return itemView;
	}
	
}
