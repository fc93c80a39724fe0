/*
 * Shows users as rows with a name and a round avatar, reusing recycled rows through a holder kept
 * in the view tag. The name is decoded from HTML and gets a bracketed suffix for each of the
 * banned, invited and leader flags that is set.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alpmann.cards.R;
import com.belvifen.cards.model.User;
import com.belvifen.cards.util.CircleImageView;

import app.network.BitmapCacheManager;
import app.ui.TextHelper;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UserAdapter extends ArrayAdapter {

	private List users = new ArrayList();
	/**
	 * Must be an Activity, because getView casts it to get the layout inflater.
	 */
	private Context context;
	/**
	 * listLayout for the listItem fields, that has to be used.
	 */
	private int layoutResId;

	/**
	 * Held in the row's tag so a recycled row skips the findViewById lookups.
	 */
	static class UserViewHolder {
		TextView nameView;
		CircleImageView pictureView;
	}

	public UserAdapter(Context context, int layoutResourceId, List users) {
		super(context, layoutResourceId, users);
		this.context = context;
		this.layoutResId = layoutResourceId;
		this.users = users;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		UserViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(layoutResId, parent, false);
			holder = new UserViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.userName);
			holder.pictureView = (CircleImageView) convertView
					.findViewById(R.id.userPicture);
			convertView.setTag(holder);
		} else {
			holder = (UserViewHolder) convertView.getTag();
		}

		User user = (User) users.get(position);
		String userName = TextHelper.fromHtml(user.userName).toString();
		// Suffixes are added in this fixed order and can combine: a banned leader reads "name
		// (banned text) (leader text)", with both texts taken from string resources.
		if (user.banned) {
			userName += " (" + context.getString(R.string.user_banned) + ")";
		}
		if (user.invited) {
			userName += " (" + context.getString(R.string.user_invited) + ")";
		}
		if (user.leader) {
			userName += " (" + context.getString(R.string.user_leader) + ")";
		}
		holder.nameView.setText(userName);
		ImageLoader imageLoader = BitmapCacheManager.getInstance(
				context.getApplicationContext()).getImageLoader();
		// While the image loads, the view shows one system drawable, and on failure another;
		// setImageUrl below then binds the same URL to the view.
		imageLoader
				.get(user.avatarUrl, ImageLoader.getImageListener(holder.pictureView,
						android.R.drawable.arrow_up_float,
						android.R.drawable.ic_menu_gallery));
		holder.pictureView.setImageUrl(user.avatarUrl, imageLoader);

		return convertView;
	}
}
