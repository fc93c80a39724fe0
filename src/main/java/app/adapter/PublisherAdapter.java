/*
 * Fills a grid with one cell per Publisher: its logo, loaded by URL through RequestManager, its
 * name as title and its description. Each call inflates a new cell and ignores convertView, and
 * item ids are simply positions.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alpmann.cards.R;
import com.belvifen.cards.model.Publisher;

import app.request.RequestManager;
import app.ui.ViewUtils;

import java.util.ArrayList;

public class PublisherAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Every getter reads from this list by position; the adapter keeps the caller's list and never
	 * changes it.
	 */
	private ArrayList publishers;

	public PublisherAdapter(Context context, ArrayList publishers) {
		this.context = context;
		this.publishers = publishers;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return publishers.size();
	}

	public Object getItem(int position) {
		return publishers.get(position);
	}

	/**
	 * Ids equal positions, so they shift if the list changes.
	 */
	public long getItemId(int position) {
		return (long) position;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View gridView;

		gridView = inflater.inflate(R.layout.grid_item_publisher, null);

		// The logo is requested again on each bind, with publisherLogoFile passed as is.
		RequestManager.getInstance(context).loadImage(
				((Publisher) publishers.get(position)).publisherLogoFile,
				gridView.findViewById(R.id.imageView1));
		ViewUtils.setTitleText(
				gridView.findViewById(R.id.shopItemName),
				((Publisher) publishers.get(position)).publisherName);
		ViewUtils
				.setText(gridView
						.findViewById(R.id.shopItemSmallDescription),
						((Publisher) publishers.get(position)).publisherDescription);

		return gridView;

	}
}
