/*
 * Shows server notifications as rows with text, the other user's avatar and up to two option
 * buttons whose labels and actions depend on the notification's eventId. Most buttons go through
 * setClickAction to dismissNotification. That method sends an authenticated request to a URL built
 * from an AppSettings base plus ids and, on a response, removes the notification from the shared
 * list and refreshes. Some buttons do more: they set the needs-refresh flag, open a card box or
 * open the main screen. Tapping the avatar opens that user's profile.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alpmann.cards.R;
import com.belvifen.cards.activity.ActivityCardbox;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.ActivityProfile;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Notification;
import com.belvifen.cards.sync.CardSyncManager;
import com.belvifen.cards.util.CircleImageView;

import app.db.CardDatabase;
import app.network.AuthStringRequest;
import app.network.BitmapCacheManager;
import app.prefs.AppSettings;
import app.request.RequestManager;
import app.ui.TextHelper;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotificationAdapter extends ArrayAdapter {

	/**
	 * The empty initial list is replaced in the constructor by the caller's list, and
	 * dismissNotification removes entries from it.
	 */
	private List notifications = new ArrayList();
	/**
	 * Must be an Activity, because getView casts it to get the layout inflater; it is also used to
	 * start activities.
	 */
	private Context context;
	private int layoutResId;

	/**
	 * Caches the row's views in the row tag so a recycled row skips findViewById for text and
	 * avatar.
	 */
	static class NotificationViewHolder {
		TextView text;
		CircleImageView avatar;
		TextView yesOption;
		TextView noOption;
	}

	public NotificationAdapter(Context context, int layoutResourceId,
			List notifications) {
		super(context, layoutResourceId, notifications);
		this.context = context;
		this.layoutResId = layoutResourceId;
		this.notifications = notifications;
	}

	/**
	 * Binds a tap on targetView to dismissNotification with url; most yes and no options use it,
	 * so on a server response the row's notification is removed.
	 */
	private void setClickAction(View targetView, final int position,
			final Context context, final String url) {
		targetView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissNotification(context, url, position);
			}
		});
	}

	/**
	 * Requests urlWrite. On a response, any non-blank text is shown as a toast and the
	 * notification that stood at position when tapped is dropped. The other callback toasts
	 * error.getLocalizedMessage() and leaves the list as is.
	 */
	private void dismissNotification(final Context context,
			final String urlWrite, final int position) {
		// The row's notification, as the list may change before the server answers.
		final Object notification = notifications.get(position);
		AuthStringRequest request = new AuthStringRequest(context, urlWrite,
				new Response.Listener() {

					public void onResponse(Object response) {
						handleResponse((String) response);
					}

					public void handleResponse(String json) {
						// The response is read as HTML, without empty brackets, and trimmed, so a
						// response of only whitespace or "[]" shows no toast.
						String text = TextHelper.fromHtml(json).toString()
								.replace("[]", "").trim();
						if (!text.equals("")) {
							TextHelper.showToast(text, context);
						}
						notifications.remove(notification);
						NotificationAdapter.this.notifyDataSetChanged();
					}
				}, new Response.ErrorListener() {

					public void onErrorResponse(VolleyError error) {
						TextHelper.showToast(error.getLocalizedMessage(),
								context);
					}
				});
		RequestManager.getInstance(context).add(request);
	}

	/**
	 * Turns the no option into an OK button that dismisses the notification with the given id. For
	 * example, id 31 requests DISMISS_NOTIFICATION_URL + "31".
	 */
	private void showDismissButton(View convertView, int position,
			String notificationId) {
		((TextView) convertView.findViewById(R.id.notificationNoOption))
				.setText(R.string.ok);
		setClickAction(convertView.findViewById(R.id.notificationNoOption), position, context, AppSettings.DISMISS_NOTIFICATION_URL
				+ notificationId);
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		NotificationViewHolder holder;
		// Recycled rows arrive with their holder in the tag; new rows are inflated and tagged
		// once.
		if (convertView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(layoutResId, parent, false);
			holder = new NotificationViewHolder();
			holder.text = (TextView) convertView
					.findViewById(R.id.notificationText);
			holder.avatar = (CircleImageView) convertView
					.findViewById(R.id.userPicture);
			holder.yesOption = (TextView) convertView
					.findViewById(R.id.notificationYesOption);
			holder.noOption = (TextView) convertView
					.findViewById(R.id.notificationNoOption);
			convertView.setTag(holder);
		} else {
			holder = (NotificationViewHolder) convertView.getTag();
		}

		Notification notification = (Notification) notifications.get(position);
		holder.text.setText(TextHelper.fromHtml(notification.textNoLinks));
		ImageLoader imageLoader = BitmapCacheManager.getInstance(
				context.getApplicationContext()).getImageLoader();
		// The image listener shows one system drawable while loading and another on failure;
		// setImageUrl then binds the same URL to the avatar view.
		imageLoader.get(notification.avatarUrl,
				ImageLoader.getImageListener(holder.avatar,
						android.R.drawable.arrow_up_float,
						android.R.drawable.ic_menu_gallery));
		holder.avatar.setImageUrl(notification.avatarUrl, imageLoader);

		// Copied to a final local so the click listener can use it.
		final int userId = notification.otherUserId;
		holder.avatar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				Intent intent = new Intent(context, ActivityProfile.class);
				intent.putExtra("userId", String.valueOf(userId));
				context.startActivity(intent);
			}
		});

		// Reset to visible because a recycled row may have had its yes option hidden by an earlier
		// case. Every branch below also sets the no option's text and action, so nothing from the
		// previous notification stays on it.
		convertView.findViewById(R.id.notificationYesOption).setVisibility(
				View.VISIBLE);
		TextView yesOption = (TextView) convertView
				.findViewById(R.id.notificationYesOption);
		TextView noOption = (TextView) convertView
				.findViewById(R.id.notificationNoOption);
		// eventId picks the buttons; an id without a case gets the default, with yes hidden and no
		// turned into an OK that dismisses by notification id.
		switch (notification.eventId) {
		case 2:
			yesOption.setText(context.getString(R.string.accept));
			// The URL ends in the id it acts on; otherUserId 7 gives ACCEPT_FRIENDSHIP_URL + "7".
			setClickAction(yesOption, position, context, AppSettings.ACCEPT_FRIENDSHIP_URL
					+ notification.otherUserId);
			noOption.setText(context.getString(R.string.deny));
			setClickAction(noOption, position, context, AppSettings.DENY_FRIENDSHIP_URL
					+ notification.otherUserId);
			break;
		// Accepting a shared card box also sets the needs-refresh flag, as soon as the button is
		// tapped and before the server answers.
		case 4:
			yesOption.setText(context.getString(R.string.accept));
			yesOption.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissNotification(context, AppSettings.ACCEPT_SHARED_CARDBOX_URL
							+ notification.boxId, position);
					AppSettings.setNeedsRefresh(context, true);
				}
			});

			noOption.setText(context.getString(R.string.deny));
			setClickAction(noOption, position, context, AppSettings.DENY_SHARED_CARDBOX_URL
					+ notification.boxId);
			break;
		case 23:
			yesOption.setText(context.getString(R.string.grant));
			// Box and user ids are joined with a slash: boxId 15 and otherUserId 7 give
			// GRANT_COURSE_APPLICATION_URL + "15/7".
			setClickAction(yesOption, position, context, AppSettings.GRANT_COURSE_APPLICATION_URL
					+ notification.boxId + "/" + notification.otherUserId);
			// Denying a course application only dismisses the notification by its id; no deny URL
			// is requested.
			noOption.setText(context.getString(R.string.deny));
			setClickAction(noOption, position, context, AppSettings.DISMISS_NOTIFICATION_URL
					+ String.valueOf(notification.id));
			break;
		// Both ids show only an OK button; the extend label is set, but the yes option is then
		// hidden.
		case 18:
		case 19:
			yesOption.setText(context.getString(R.string.extend));
			yesOption.setVisibility(View.GONE);
			showDismissButton(convertView, position,
					String.valueOf(notification.id));
			break;
		// For card box use, grant and deny both send boxId/otherUserId: boxId 15 and user 7 give
		// "15/7" after the base URL.
		case 11:
			yesOption.setText(context.getString(R.string.grant));
			setClickAction(yesOption, position, context, AppSettings.ALLOW_CARDBOX_USE_URL
					+ notification.boxId + "/" + notification.otherUserId);
			noOption.setText(context.getString(R.string.deny));
			setClickAction(noOption, position, context, AppSettings.DENY_CARDBOX_USE_URL
					+ notification.boxId + "/" + notification.otherUserId);
			break;
		// A sync is requested each time this row is bound, not only on tap, so scrolling the row
		// back into view asks again.
		case 12:
			CardSyncManager.getInstance().requestSync(context, false);
			yesOption.setVisibility(View.GONE);
			noOption.setText(R.string.ok);
			noOption.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					dismissNotification(context, AppSettings.DISMISS_NOTIFICATION_URL
							+ String.valueOf(notification.id), position);
					CardDatabase cardDatabase = CardDatabase
							.getInstance(context);
					// Searches all stored boxes for one whose cardBoxNbr equals boxId as text
					// (boxId 15 matches "15") and opens it; every match starts an activity, and
					// with no match none opens.
					ArrayList allBoxes = cardDatabase.listBoxesSmall(null);
					for (Iterator iterator = allBoxes.iterator(); iterator
							.hasNext();) {
						CardBox cardBox = (CardBox) iterator.next();
						if (cardBox.cardBoxNbr.equals(String
								.valueOf(notification.boxId))) {
							Intent intent = new Intent(context,
									ActivityCardbox.class);
							intent.putExtra("cardBox", cardBox.cardBoxNbr);
							context.startActivity(intent);
						}
					}
					AppSettings.setNeedsRefresh(context, true);
				}

			});
			break;
		// Joining a course puts boxId in the URL and sets the refresh flag on tap; deny only
		// dismisses by notification id.
		case 20:
			yesOption.setText(context.getString(R.string.accept));
			yesOption.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissNotification(context, AppSettings.JOIN_COURSE_URL
							+ notification.boxId, position);
					AppSettings.setNeedsRefresh(context, true);
				}
			});

			noOption.setText(context.getString(R.string.deny));
			setClickAction(noOption, position, context, AppSettings.DISMISS_NOTIFICATION_URL
					+ String.valueOf(notification.id));
			break;
		// Extend opens the main screen with gotoShopMerchant set to 0 and leaves the notification
		// in place; the OK button dismisses it.
		case 6:
		case 7:
			yesOption.setText(context.getString(R.string.extend));
			yesOption.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context, ActivityMain.class);
					intent.putExtra("gotoShopMerchant", 0);
					context.startActivity(intent);
				}
			});
			showDismissButton(convertView, position,
					String.valueOf(notification.id));
			break;
		// Gives the same result as the default branch.
		case 26:
			yesOption.setVisibility(View.GONE);
			showDismissButton(convertView, position,
					String.valueOf(notification.id));
			break;
		default:
			yesOption.setVisibility(View.GONE);
			showDismissButton(convertView, position,
					String.valueOf(notification.id));
		}

		return convertView;
	}
}
