/*
 * Renders a shop grid from a mixed list: TextHolder entries become section headers, and all others
 * are cast to ShopItem and shown as tiles with name, price and card count. A new view is inflated
 * on each call, so each branch sets every field it shows.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alpmann.cards.R;
import com.belvifen.cards.model.ShopItem;

import app.cardui.TextHolder;
import app.ui.ViewUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ShopGridAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ArrayList items;

	public ShopGridAdapter(Context context, ArrayList items) {
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return (long) position;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View gridView;

		// Any entry that is not a TextHolder must be a ShopItem, or the cast below fails.
		if (items.get(position) instanceof TextHolder) {
			gridView = inflater.inflate(R.layout.grid_item_separator,
					null);
			// Header text is upper-cased with the default locale.
			String catName = ((TextHolder) items.get(position)).getText()
					.toUpperCase();
			ViewUtils.setTitleText(
					gridView.findViewById(R.id.gridItemSeparatorText), catName);

		} else {
			gridView = inflater.inflate(R.layout.grid_item_publication,
					null);

			final ShopItem cardItem = (ShopItem) items.get(position);
			ViewUtils.setTitleText(
					gridView.findViewById(R.id.shopItemName),
					cardItem.boxName);

			// Prices are stored in cents, and "#0.00" keeps one integer digit and two decimals:
			// 1999 becomes "19.99" and 5 becomes "0.05", followed by a space and the currency
			// symbol.
			final DecimalFormat decimalFormat = new DecimalFormat("#0.00");
			// A price of zero or less gives an empty description, so free items show no price.
			if (cardItem.boxPriceInEurocent > 0) {
				ViewUtils.setText(gridView
						.findViewById(R.id.shopItemSmallDescription),
						decimalFormat
								.format(cardItem.boxPriceInEurocent / 100.0)
								+ " " + cardItem.currencySymbol);
			} else {
				ViewUtils.setText(gridView
						.findViewById(R.id.shopItemSmallDescription), "");
			}

			// The buy button shows the card count, such as 40 followed by the cards string; a
			// count of zero or less leaves it blank.
			if (cardItem.boxNumOfCards > 0)
				ViewUtils
						.setText(gridView
								.findViewById(R.id.shopItemBuyButton),
								cardItem.boxNumOfCards + " "
										+ context.getString(R.string.cards));
			else
				ViewUtils.setText(gridView
						.findViewById(R.id.shopItemBuyButton), "");
		}

		return gridView;
	}

}
