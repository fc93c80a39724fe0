/*
 * Shows one card box on a screen with four tabs (cards, info, statistics, co-learners), an options
 * menu and a floating add button. onResume does all setup: it reads the "cardBox" extra, loads the
 * box from the local CardDatabase and restores the per-box order, filter and category from the
 * "reprefs" preferences. It then builds the spinners, the card list, the tabs, the views, the
 * count label and the guided showcase. A spinner change writes its value back to those preferences
 * and reloads the list on a background task. Sharing, deactivation, the co-learner lookup and card
 * creation use AuthStringRequest objects queued on RequestManager, and their results are handled
 * in callbacks.
 */
package com.belvifen.cards.activity;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.ContextCompat;

import com.alpmann.cards.R;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.belvifen.cards.fragments.FragmentStatistics;
import com.belvifen.cards.model.ApplyOption;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.CardBoxFilter;
import com.belvifen.cards.model.CardBoxOrder;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.CoLearners;
import com.belvifen.cards.model.CreateCardInfo;
import com.belvifen.cards.model.StudyMode;
import com.belvifen.cards.model.User;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.model.ViewOption;
import com.belvifen.cards.sync.CardSyncManager;
import com.belvifen.cards.sync.CardsContract;

import app.adapter.CardListAdapter;
import app.adapter.UserAdapter;
import app.base.BaseActivity;
import app.callback.ConfirmCallback;
import app.db.CardDatabase;
import app.log.AppLog;
import app.network.AuthStringRequest;
import app.prefs.AppSettings;
import app.prefs.AppUtils;
import app.prefs.BackgroundTask;
import app.request.RequestManager;
import app.ui.ActionBarUtils;
import ui.CardException;
import app.ui.DialogUtils;
import app.ui.TextHelper;
import app.ui.ThemeUtils;
import app.ui.ViewUtils;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Almost every member reads the cardBox field, which only onResume assigns, so any handler that
 * runs before a successful onResume has no box to work with.
 */
public class ActivityCardbox extends BaseActivity
{
	/**
	 * Box for the number in the launching intent, reloaded from the local database on every
	 * onResume.
	 */
	private CardBox cardBox;
	/**
	 * Result of the last background card query; it is written on the worker thread and read in
	 * onPostExecute.
	 */
	private Card[] cards;
	private CardListAdapter cardListAdapter;
	/**
	 * Current list order, filter and category; each mirrors a "reprefs" key of the form
	 * "cardbox_order_", "cardbox_filter_" or "cardbox_category_" followed by the box number.
	 */
	private CardBoxOrder order;
	private CardBoxFilter filter;
	private Category category;
	private View addCardButton;
	/**
	 * Number of cards in the last loaded list; showCards shows the create-cards hint while this is
	 * zero or less.
	 */
	private long cardCount = 0;
	private ListView cardListView;
	/**
	 * Ids produced by ActionBarUtils.generateId in initViews; setupShowcase looks them up with
	 * findViewById and skips a showcase step whenever the lookup returns null.
	 */
	private int shareButtonId, inviteButtonId, trashButtonId, editButtonId, searchButtonId, spareViewId;
	/**
	 * Grid and adapter are replaced each time the co-learner response holds at least one user.
	 */
	private GridView colearnersGridView;
	private UserAdapter colearnersAdapter;

	/**
	 * The shared text is the link-prefix string resource followed directly by the box number; for
	 * box "4711" it is the prefix followed by 4711. It is sent as plain text through the system
	 * chooser.
	 */
	private static void shareCardBoxLink(final Context context, final CardBox box)
	{
		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, context.getText(R.string.cardset_link_prefix) + box.cardBoxNbr);
		sharingIntent.setType("text/plain");
		context.startActivity(Intent.createChooser(sharingIntent, context.getText(R.string.send_to)));
	}

	/**
	 * Picks a sharing flow from three facts: whether the box was bought, the first character of
	 * viewOption and the first character of applyOption, plus whether the current user created the
	 * box. A bought box gets an explanation and then the plain link. A specific-viewers box or a
	 * friends box either asks the creator to choose between the access link and the plain link, or
	 * explains and then shares one of them. Any other view option shares the plain link at once
	 * with no dialog.
	 */
	public static void showShareOptions(final Context context, final CardBox box)
	{
		String explanation;
		DialogInterface.OnClickListener listener;

		if (box.bought)
		{
			explanation = context.getString(R.string.shareLinkExplanation_boughtCardset);
			listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					shareCardBoxLink(context, box);
				}
			};
		}
		else if (box.viewOption != null && box.viewOption.length() > 0 && box.viewOption.charAt(0) == ViewOption.ME_AND_SPECIFIC)
		{
			if (box.applyOption != null && box.applyOption.length() > 0 && box.applyOption.charAt(0) == ApplyOption.YES)
			{
				if (box.creatorId == AppSettings.getUserId(context))
				{
					explanation = context.getString(R.string.shareLinkExplanation_privateApplyCreator);

					// The creator of an apply-enabled private box chooses: the positive button
					// fetches the server access link and the negative one shares the plain box
					// link.
					DialogUtils.showConfirmDialog(context, context.getString(R.string.choose_kind_of_sharing_link), explanation, context.getString(R.string.direct),
							context.getString(R.string.apply), new ConfirmCallback()
					{
						@Override
						public void onConfirm(boolean positive)
						{
							if (positive)
								fetchAndShareAccessLink(context, box);
							else
								shareCardBoxLink(context, box);
						}
					});

					// This path returns without assigning listener; without the return, the
					// message dialog at the end would be reached with listener unassigned, which
					// Java's definite-assignment rule rejects.
					return;
				}
				else
				{
					explanation = context.getString(R.string.shareLinkExplanation_privateApplyNoCreator);

					listener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							shareCardBoxLink(context, box);
						}
					};
				}
			}
			else if (box.creatorId == AppSettings.getUserId(context))
			{
				// A private box without applying, opened by its creator, explains first and then
				// fetches the access link; other users only get the plain link.
				explanation = context.getString(R.string.shareLinkExplanation_privateNoApplyCreator);

				listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						fetchAndShareAccessLink(context, box);
					}
				};
			}
			else
			{
				explanation = context.getString(R.string.shareLinkExplanation_privateNoApplyNoCreator);

				listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						shareCardBoxLink(context, box);
					}
				};
			}
		}
		else if (box.viewOption == null || box.viewOption.length() == 0 || box.viewOption.charAt(0) == ViewOption.ME_AND_FRIENDS)
		{
			if (box.applyOption != null && box.applyOption.length() > 0 && box.applyOption.charAt(0) == ApplyOption.YES)
			{
				if (box.creatorId == AppSettings.getUserId(context))
				{
					explanation = context.getString(R.string.shareLinkExplanation_friendsApplyCreator);

					// Same choice as the private case, but the negative label joins the friends
					// and apply strings with "/".
					DialogUtils.showConfirmDialog(context, context.getString(R.string.choose_kind_of_sharing_link), explanation, context.getString(R.string.direct),
							context.getString(R.string.menu_friends) + "/" + context.getString(R.string.apply), new ConfirmCallback()
					{
						@Override
						public void onConfirm(boolean positive)
						{
							if (positive)
								fetchAndShareAccessLink(context, box);
							else
								shareCardBoxLink(context, box);
						}
					});

					return;
				}
				else
				{
					explanation = context.getString(R.string.shareLinkExplanation_friendsApplyNoCreator);

					listener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							shareCardBoxLink(context, box);
						}
					};
				}
			}
			else if (box.creatorId == AppSettings.getUserId(context))
			{
				explanation = context.getString(R.string.shareLinkExplanation_friendsNoApplyCreator);

				// For a friends box without applying, the creator chooses between the access link
				// (labelled everyone) and the plain link (labelled friends).
				DialogUtils.showConfirmDialog(context, context.getString(R.string.choose_kind_of_sharing_link), explanation, context.getString(R.string.everyone),
						context.getString(R.string.menu_friends), new ConfirmCallback()
				{
					@Override
					public void onConfirm(boolean positive)
					{
						if (positive)
							fetchAndShareAccessLink(context, box);
						else
							shareCardBoxLink(context, box);
					}
				});

				return;
			}
			else
			{
				explanation = context.getString(R.string.shareLinkExplanation_friendsNoApplyNoCreator);

				listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						shareCardBoxLink(context, box);
					}
				};
			}
		}
		else
		{
			// View options other than the two handled above need no explanation, so the link goes
			// out immediately.
			shareCardBoxLink(context, box);
			return;
		}

		// Every branch that gets here has set both explanation and listener; the listener runs the
		// share chosen for that branch.
		DialogUtils.showMessageDialog(context, explanation, listener);
	}

	/**
	 * Requests ACCESS_LINK_URL with the box number appended and shares the response body verbatim
	 * as plain text through the chooser. On a Volley error it logs the message and shows the
	 * connection-error toast instead.
	 */
	private static void fetchAndShareAccessLink(final Context context, final CardBox box)
	{
		AuthStringRequest accessLinkRequest = new AuthStringRequest(context, AppSettings.ACCESS_LINK_URL + box.cardBoxNbr, new Response.Listener<String>() {
			@Override
			public void onResponse(String response)
			{
				Intent sharingIntent = new Intent();
				sharingIntent.setAction(Intent.ACTION_SEND);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, response);
				sharingIntent.setType("text/plain");
				context.startActivity(Intent.createChooser(sharingIntent, context.getText(R.string.send_to)));
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				AppLog.debug(error.getMessage());
				TextHelper.showToast(context.getString(R.string.msg_connection_error_title), context);
			}
		});

		// The toast is shown before the request is queued, so the user gets feedback while the
		// network call is pending.
		TextHelper.showToast(context.getString(R.string.fetching_access_link), context);
		RequestManager.getInstance(context).add(accessLinkRequest);

	}

	/**
	 * Switches to the co-learners tab by hiding the other three containers, then fetches the
	 * co-learner list for this box. The grid is filled only when the parsed CoLearners object is
	 * non-null and its array is non-empty; otherwise the grid keeps whatever it showed before.
	 */
	protected void showColearners()
	{
		resetTabs();

		selectTab(R.id.btnColearners);

		findViewById(R.id.containerCardList).setVisibility(View.GONE);
		findViewById(R.id.containerInfo).setVisibility(View.GONE);
		findViewById(R.id.fragmentStats).setVisibility(View.GONE);
		findViewById(R.id.containerColearners).setVisibility(View.VISIBLE);

		AuthStringRequest request = new AuthStringRequest(this, AppSettings.COLEARNERS_URL + cardBox.cardBoxNbr, new Response.Listener<String>() {
			@Override
			public void onResponse(String response)
			{
				Gson gson = new GsonBuilder().create();
				// The response is parsed straight into CoLearners, whose colearners array is read
				// below.
				CoLearners coLearners = gson.fromJson(response, CoLearners.class);

				if (coLearners != null && coLearners.colearners.length > 0)
				{
					// The users are copied into an ArrayList because UserAdapter is built from a
					// List.
					ArrayList<User> list = new ArrayList<>();

					for (User user : coLearners.colearners)
					{
						list.add(user);
						AppLog.debug("Colearner: " + user.userName);
					}

					colearnersGridView = (GridView) findViewById(R.id.colearnersGridView);
					colearnersAdapter = new UserAdapter(ActivityCardbox.this, R.layout.fragment_friend, list);
					colearnersGridView.setAdapter(colearnersAdapter);

					// A tap opens the tapped user's profile, passing the numeric user id as a
					// string extra named "userId".
					colearnersGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id)
						{
							User user = (User) arg0.getItemAtPosition(pos);
							Intent intent = new Intent(ActivityCardbox.this, ActivityProfile.class);
							intent.putExtra("userId", String.valueOf(user.userId));
							startActivity(intent);
						}
					});
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error)
			{
				// recordException is wrapped so that a failure inside crash reporting is only
				// logged and does not escape the Volley error callback.
				try
				{
					FirebaseCrashlytics.getInstance().recordException(error);
				}
				catch (Exception e)
				{
					AppLog.error("Fabric was not yet initialized!");
				}
			}
		});

		RequestManager.getInstance(this).add(request);
	}

	/**
	 * The theme is applied before super.onCreate and setContentView so that it affects the
	 * inflated layout. All data setup lives in onResume, so it runs again each time the screen
	 * returns to the foreground.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ThemeUtils.applyThemeNoActionBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cardbox);
	}

	/**
	 * Inflates the box menu and hides items by rule. Invite is hidden when invites are
	 * unsupported, when the box was bought, or when invites are not allowed and the user is not
	 * the creator; so a creator of an unbought box still sees invite even with inviteAllowed
	 * false. Delete is shown only to the creator of an unbought box. Share is hidden when sharing
	 * is unsupported.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_cardbox, menu);

		if (!AppUtils.isInviteSupported()
				|| cardBox.bought
				|| (!cardBox.inviteAllowed && cardBox.creatorId != AppSettings.getUserId(this.getActivityContext())))
			menu.findItem(R.id.cardset_menu_invite).setVisible(false);

		if (cardBox.bought || cardBox.creatorId != AppSettings.getUserId(this.getActivityContext()))
			menu.findItem(R.id.cardset_menu_delete).setVisible(false);

		if (!AppUtils.isSharingSupported())
			menu.findItem(R.id.cardset_menu_share).setVisible(false);

		// Set the proper icons
		menu.findItem(R.id.cardset_menu_share).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_share_alt).actionBarSize().colorRes(
						R.color.belvifen_actionbar_control_element_text));
		menu.findItem(R.id.cardset_menu_invite).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_user_plus).actionBarSize().colorRes(
						R.color.belvifen_font_gray_medium));
		menu.findItem(R.id.cardset_menu_search).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_search).actionBarSize().colorRes(
						R.color.belvifen_font_gray_medium));
		menu.findItem(R.id.cardset_menu_edit).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_edit).actionBarSize().colorRes(
						R.color.belvifen_font_gray_medium));
		menu.findItem(R.id.cardset_menu_deactivate).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_ban).actionBarSize().colorRes(
						R.color.belvifen_font_gray_medium));
		menu.findItem(R.id.cardset_menu_delete).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_trash).actionBarSize().colorRes(
						R.color.belvifen_font_gray_medium));

		// The titles are tinted too, because items in the overflow list show their titles next to
		// their icons.
		tintMenuItem(menu.findItem(R.id.cardset_menu_share), R.color.belvifen_font_gray_medium);
		tintMenuItem(menu.findItem(R.id.cardset_menu_invite), R.color.belvifen_font_gray_medium);
		tintMenuItem(menu.findItem(R.id.cardset_menu_search), R.color.belvifen_font_gray_medium);
		tintMenuItem(menu.findItem(R.id.cardset_menu_edit), R.color.belvifen_font_gray_medium);
		tintMenuItem(menu.findItem(R.id.cardset_menu_deactivate), R.color.belvifen_font_gray_medium);
		tintMenuItem(menu.findItem(R.id.cardset_menu_delete), R.color.belvifen_font_gray_medium);

		// MenuBuilder is the AppCompat menu class; setOptionalIconsVisible makes icons appear in
		// the overflow list as well.
		if (menu instanceof MenuBuilder)
		{
			((MenuBuilder) menu).setOptionalIconsVisible(true);
		}

		return true;
	}

	/**
	 * Each known item id runs its action and consumes the event; any other id falls through to the
	 * base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.cardset_menu_invite:
				openInvite();
				return true;

			case R.id.cardset_menu_edit:
				openEditCardBox();
				return true;

			case R.id.cardset_menu_share:
				showShareOptions(getActivityContext(), cardBox);
				return true;

			case R.id.cardset_menu_search:
				openSearch();
				return true;

			case R.id.cardset_menu_deactivate:
				deactivateCardbox();
				return true;

			case R.id.cardset_menu_delete:
				deleteCardbox();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		AppLog.debug("***** ONRESUME!");
		super.onResume();

		// The box number comes from the "cardBox" string extra; the launching intent must carry
		// extras. Only boxes present in the local database are set up; otherwise the screen
		// closes.
		String cardBoxNbr = getIntent().getExtras().getString("cardBox");

		// The check comes before loadCardBox so that a box missing from the local database closes
		// the screen before any view is touched.
		if (CardDatabase.getInstance(this).cardBoxExists(cardBoxNbr) == false)
		{
			finish();
			return;
		}

		// Load box:
		cardBox = loadCardBox();

		// If cardbox could not be loaded -> finish activity and return
		if (cardBox == null)
		{
			super.finish();
			return;
		}

		// setupSpinners runs before the fields below are read, and it selects spinner positions
		// from the same preference keys.
		setupSpinners();

		// Load the last order from preferences.
		order = new CardBoxOrder(getSharedPreferences("reprefs", MODE_PRIVATE).getString("cardbox_order_" + cardBox.cardBoxNbr, CardBoxOrder.FIXED), this);

		// Filter defaults to ALL, and the category id defaults to "-1", the all-categories entry
		// that setupSpinners inserts at position 1.
		filter = new CardBoxFilter(getSharedPreferences("reprefs", MODE_PRIVATE).getString("cardbox_filter_" + cardBox.cardBoxNbr, CardBoxFilter.ALL), this);
		Category category = new Category();
		category.categoryId = getSharedPreferences("reprefs", MODE_PRIVATE).getString("cardbox_category_" + cardBox.cardBoxNbr, "-1");
		this.category = category;

		AppLog.debug("*** Order is: " + order.toString());
		AppLog.debug("*** Filter is: " + filter.toString());
		AppLog.debug("*** Category is: " + this.category.toString());

		// setupCardList reads the three preferences again and overwrites the fields just set, then
		// loads the cards on a background task.
		setupCardList();
		ViewUtils.setLabelText(findViewById(R.id.cardbox_txt_lernplan), cardBox.cardBoxName);

		setupTabs();
		initViews();

		// The study-mode setting is stored as a long under the box number followed by
		// "box_setting" and narrowed to int here; updateCardsCount uses it as an index into a
		// string array.
		updateCardsCount((int) AppSettings.getLongPref(this, cardBox.cardBoxNbr + "box_setting"));

		// When the app package name has the shown prefix and the box name starts with "TFA", the
		// empty-box hint is replaced by a special text.
		if( getActivityContext().getPackageName().startsWith("com.schluetersche.tfa.cards") )
		{
			if( cardBox.cardBoxName.startsWith("TFA") )
			{
				TextView createCardsHint = findViewById(R.id.cardbox_create_cards_hint);
				createCardsHint.setText(getResources().getText(R.string.cardbox_create_cards_hint_special));
			}
		}

		// The showcase comes last because it looks up the views and ids created by the calls
		// above.
		setupShowcase();
	}

	/**
	 * Shows how many cards the given study mode covers. Each case sets an icon text and fills the
	 * format at index setting of the lernsettings_short array, so setting must be a valid index
	 * into that array. SCHEDULE fills two numbers, the cards planned for today and the new cards
	 * for today; every other listed mode fills one count from getCardsCount. An unknown setting
	 * returns early and leaves the label unchanged.
	 */
	protected void updateCardsCount(int setting)
	{
		String cardBoxNbr = cardBox.cardBoxNbr;
		boolean keywordsOnly = AppSettings.readBooleanPrefOrFalse(this, cardBoxNbr + "box_keywordssetting");
		// The category filter and the keywords-only flag are built once and passed to every count
		// query below.
		String categoryFilter = CardDatabase.buildCategoryFilter(cardBox, this);
		CardDatabase cardDatabase = CardDatabase.getInstance(this);

		// The icon view is hidden before the switch, and the cases only change its text.
		findViewById(R.id.fragment_cardbox_cards_count_icon).setVisibility(View.GONE);
		View view;
		String text;
		
		switch (setting)
		{
			// Two counts feed one format string, so the SCHEDULE entry of the array must have two
			// placeholders.
			case StudyMode.SCHEDULE:
				ViewUtils.setIconText(findViewById(R.id.fragment_cardbox_cards_count_icon), getString(R.string.icon_calendar));

				view = findViewById(R.id.fragment_cardbox_cards_count);
				text = String.format(getResources().getStringArray(R.array.lernsettings_short)[setting], cardDatabase.getCardCountTodayOnlyLearnplan(keywordsOnly, 
						"0", cardBoxNbr, categoryFilter), cardDatabase.getCardCountTodayNew(keywordsOnly, "0", cardBoxNbr, categoryFilter));

				break;

			case StudyMode.ALL:
				ViewUtils.setIconText(findViewById(R.id.fragment_cardbox_cards_count_icon), getString(R.string.icon_list_alt));

				view = findViewById(R.id.fragment_cardbox_cards_count);
				text = String.format(getResources().getStringArray(R.array.lernsettings_short)[setting], cardDatabase.getCardsCount("0",
						cardBoxNbr, keywordsOnly, setting, categoryFilter));
				break;
				
			case StudyMode.FAVORITES:
				ViewUtils.setIconText(findViewById(R.id.fragment_cardbox_cards_count_icon), getString(R.string.icon_star));

				view = findViewById(R.id.fragment_cardbox_cards_count);
				text = String.format(getResources().getStringArray(R.array.lernsettings_short)[setting], cardDatabase.getCardsCount("0",
						cardBoxNbr, keywordsOnly, setting, categoryFilter));
				break;

			case StudyMode.NOT_YET_LEARNED:
				ViewUtils.setIconText(findViewById(R.id.fragment_cardbox_cards_count_icon), getString(R.string.icon_asterisk));

				view = findViewById(R.id.fragment_cardbox_cards_count);
				text = String.format(getResources().getStringArray(R.array.lernsettings_short)[setting], cardDatabase.getCardsCount("0",
						cardBoxNbr, keywordsOnly, setting, categoryFilter));
				break;

			case StudyMode.NOT_KNOWN:
				ViewUtils.setIconText(findViewById(R.id.fragment_cardbox_cards_count_icon), getString(R.string.icon_remove));

				view = findViewById(R.id.fragment_cardbox_cards_count);
				text = String.format(getResources().getStringArray(R.array.lernsettings_short)[setting], cardDatabase.getCardsCount("0",
						cardBoxNbr, keywordsOnly, setting, categoryFilter));
				break;

			case StudyMode.PARTIALLY_KNOWN:
				ViewUtils.setIconText(findViewById(R.id.fragment_cardbox_cards_count_icon), getString(R.string.icon_pie_chart));

				view = findViewById(R.id.fragment_cardbox_cards_count);
				text = String.format(getResources().getStringArray(R.array.lernsettings_short)[setting], cardDatabase.getCardsCount("0",
						cardBoxNbr, keywordsOnly, setting, categoryFilter));
				break;

			case StudyMode.STUDY_TARGET:
				ViewUtils.setIconText(findViewById(R.id.fragment_cardbox_cards_count_icon), getString(R.string.icon_asterisk));

				view = findViewById(R.id.fragment_cardbox_cards_count);
				text = String.format(getResources().getStringArray(R.array.lernsettings_short)[setting], cardDatabase.getCardsCount("0",
						cardBoxNbr, keywordsOnly, setting, categoryFilter));
				break;
				
			// No label update for modes outside this list; the early return also keeps view and
			// text from being used unassigned.
			default:
				return;
		}

		ViewUtils.setTextValue(view, text);
	}

	/**
	 * Reads the same "cardBox" extra as onResume, so getExtras must be non-null; onResume closes
	 * the screen if this returns null.
	 */
	private CardBox loadCardBox()
	{
		String cardBoxNbr = getIntent().getExtras().getString("cardBox");
		CardBox box = CardDatabase.getInstance(this).getCardBox(cardBoxNbr);

		return box;
	}

	/**
	 * Puts every tab back in the unselected style. Each child of containerTabs must contain a
	 * TextView tagged "cardboxTabText", otherwise the lookup or the cast fails.
	 */
	private void resetTabs()
	{
		ViewGroup container = (ViewGroup) findViewById(R.id.containerTabs);

		for (int i = 0; i < container.getChildCount(); i++)
		{
			View v = container.getChildAt(i);
			v.setSelected(false);
			v.setBackgroundColor(Color.parseColor("#edebed"));
			((TextView) v.findViewWithTag("cardboxTabText")).setTextColor(getResources().getColor(R.color.belvifen_font_gray_light));
		}
	}

	/**
	 * Called right after resetTabs, so only the tab with this id shows the bottom border and black
	 * text.
	 */
	private void selectTab(int id)
	{
		findViewById(id).setSelected(true);
		findViewById(id).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_border_bottom));
		((TextView) findViewById(id).findViewWithTag("cardboxTabText")).setTextColor(Color.BLACK);
	}

	/**
	 * A ForegroundColorSpan over the whole title recolors the text without changing it; the color
	 * argument is a color resource id, not a color value.
	 */
	private void tintMenuItem(MenuItem menuItem, int color)
	{
		SpannableString coloredTitle = new SpannableString(menuItem.getTitle().toString());
		coloredTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, color)), 0, coloredTitle.length(), 0);
		menuItem.setTitle(coloredTitle);
	}

	/**
	 * Shows the box info strip and wires the tab buttons and the study buttons. The exam button is
	 * wired only when the current layout contains it.
	 */
	private void setupTabs()
	{
		findViewById(R.id.containerBoxInfo).setVisibility(View.VISIBLE);

		findViewById(R.id.btnLernplanStatistics).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showStatistics();
			}
		});

		findViewById(R.id.btnColearners).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showColearners();
			}
		});

		// Toggle the visibility of the container:
		findViewById(R.id.btnCardboxInfo).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showInfo();
			}
		});

		// Toggle the visibility of the container:
		findViewById(R.id.btnCards).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCards();
			}
		});

		findViewById(R.id.btnLernplanStart).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Study configuration receives only the box number under "cardBox" and looks up
				// everything else itself.
				Intent intent = new Intent(ActivityCardbox.this, ActivityStudyConfig.class);
				intent.putExtra("cardBox", cardBox.cardBoxNbr);
				
				startActivity(intent);
			}
		});

		if( findViewById(R.id.btnLernplanExam) != null )
			findViewById(R.id.btnLernplanExam).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Same screen as the normal start button, with the "exam" flag set to true.
					Intent intent = new Intent(ActivityCardbox.this, ActivityStudyConfig.class);
					intent.putExtra("cardBox", cardBox.cardBoxNbr);
					intent.putExtra("exam", true);
					startActivity(intent);
				}
			});
	}

	/**
	 * Switches to the info tab and fills it from cardBox: creation date and creator, counts,
	 * permission flags and the HTML description.
	 */
	private void showInfo()
	{
		resetTabs();
		selectTab(R.id.btnCardboxInfo);

		findViewById(R.id.containerCardList).setVisibility(View.GONE);
		findViewById(R.id.fragmentStats).setVisibility(View.GONE);
		findViewById(R.id.containerColearners).setVisibility(View.GONE);
		findViewById(R.id.containerInfo).setVisibility(View.VISIBLE);

		Date cardbox_creation_date = new Date();
		// created holds Unix seconds and Date expects milliseconds. The cast to long happens
		// before the multiplication, so 1600000000 becomes 1600000000000 rather than overflowing
		// int arithmetic.
		cardbox_creation_date.setTime((long) cardBox.created * 1000L);

		AppLog.debug("DATE OF CARDBOX: " + cardbox_creation_date.toString());

		// The date uses the default locale's date-only format.
		DateFormat df = DateFormat.getDateInstance();
		String formattedDate = df.format(cardbox_creation_date);

		TextView createdLabel = findViewById(R.id.cardbox_created);
		createdLabel.setText(formattedDate + ", " + cardBox.creatorName);
		createdLabel.setTextColor(ContextCompat.getColor(this, R.color.belvifen_green));
		// The creator line is green and opens the creator's profile when tapped.
		createdLabel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(ActivityCardbox.this, ActivityProfile.class);
				intent.putExtra("userId", String.valueOf(cardBox.creatorId));
				startActivity(intent);
			}
		});

		((TextView) findViewById(R.id.cardbox_numOfCards)).setText(String.valueOf(cardBox.numOfCards));
		((TextView) findViewById(R.id.cardbox_numOfLearners)).setText(String.valueOf(cardBox.numOfLearners));
		((TextView) findViewById(R.id.cardbox_editAllowed)).setText((cardBox.editAllowed) ? getString(R.string.yes) : getString(R.string.no));
		((TextView) findViewById(R.id.cardbox_addAllowed)).setText((cardBox.addAllowed) ? getString(R.string.yes) : getString(R.string.no));
		((TextView) findViewById(R.id.cardbox_inviteAllowed)).setText((cardBox.inviteAllowed) ? getString(R.string.yes) : getString(R.string.no));

		// load and show content of cardBox
		WebView webView = (WebView) findViewById(R.id.txtInfoTxt);
		// The mobile description is wrapped in the app's HTML styling and loaded into the WebView
		// on a white background.
		webView.setBackgroundColor(Color.WHITE);
		String content = cardBox.cardBoxDescriptionMobile;

		String styled = TextHelper.buildStyledHtml(content, this);
		TextHelper.loadHtml(styled, webView, this);
	}

	/**
	 * Switches to the cards tab. The create-cards hint depends on cardCount, which is set only
	 * after a list load, so it shows while the box has no cards.
	 */
	private void showCards()
	{
		AppLog.debug("***** SHOW THE CARDS!");
		
		if (cardCount <= 0)
			findViewById(R.id.cardbox_create_cards_hint).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.cardbox_create_cards_hint).setVisibility(View.GONE);
		
		resetTabs();
		selectTab(R.id.btnCards);

		findViewById(R.id.fragmentStats).setVisibility(View.GONE);
		findViewById(R.id.containerInfo).setVisibility(View.GONE);
		findViewById(R.id.containerColearners).setVisibility(View.GONE);
		findViewById(R.id.containerCardList).setVisibility(View.VISIBLE);
	}

	/**
	 * Switches to the statistics tab. The fragment with id fragmentStats must be a
	 * FragmentStatistics; it is refreshed for this box each time the tab opens.
	 */
	protected void showStatistics()
	{
		resetTabs();
		selectTab(R.id.btnLernplanStatistics);

		findViewById(R.id.containerCardList).setVisibility(View.GONE);
		findViewById(R.id.containerInfo).setVisibility(View.GONE);
		findViewById(R.id.containerColearners).setVisibility(View.GONE);
		findViewById(R.id.fragmentStats).setVisibility(View.VISIBLE);

		FragmentStatistics fragStats = (FragmentStatistics) getSupportFragmentManager().findFragmentById(R.id.fragmentStats);
		fragStats.refreshStatistics(cardBox.cardBoxNbr);
	}

	/**
	 * Reloads the card list. The order, filter and category are read back from preferences, the
	 * database query runs off the UI thread, and onPostExecute builds a fresh adapter, updates the
	 * count label, switches to the cards tab and restores the scroll position. Every spinner
	 * change calls this, so each change also returns the user to the cards tab.
	 */
	private void setupCardList()
	{
		AppLog.debug("***** SETUP CARD LIST");
		this.order = new CardBoxOrder(getSharedPreferences("reprefs", MODE_PRIVATE).getString("cardbox_order_" + cardBox.cardBoxNbr, CardBoxOrder.FIXED), this);
		this.filter = new CardBoxFilter(getSharedPreferences("reprefs", MODE_PRIVATE).getString("cardbox_filter_" + cardBox.cardBoxNbr, CardBoxFilter.ALL), this);
		Category category = new Category();
		category.categoryId = getSharedPreferences("reprefs", MODE_PRIVATE).getString("cardbox_category_" + cardBox.cardBoxNbr, "-1");
		this.category = category;

		cardListView = (ListView) findViewById(R.id.listOfCards);
		cardListView.setDivider(null);
		cardListView.setDividerHeight(0);

		new BackgroundTask()
		{

			@Override
			public void doInBackground()
			{
				// Runs on a worker thread of the thread-pool executor and writes both fields that
				// onPostExecute reads.
				cards = CardDatabase.getInstance(ActivityCardbox.this).getCards(cardBox, order, filter, category);
				cardCount = cards.length;
			}

			@Override
			public void onPostExecute()
			{
				// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before
				// it goes to the adapter.
				cardListAdapter = new CardListAdapter(ActivityCardbox.this, new ArrayList<>(Arrays.asList(cards)));

				cardListAdapter.setListView(cardListView);
				cardListAdapter.setSortOrder(order);
				cardListAdapter.setFilter(filter);
				cardListAdapter.setCategory(category);

				// The count tab label is the list icon followed by the count in parentheses, for
				// example the icon then " (12)".
				TextView txtCardsCount = (TextView) findViewById(R.id.TextView06);
				txtCardsCount.setText(getString(R.string.icon_list_alt) + " (" + cardCount + ")");

				cardListView.setAdapter(cardListAdapter);

				ActivityCardbox.this.showCards();

				// scroll to last position:
				int position = getSharedPreferences("reprefs", MODE_PRIVATE).getInt("list_position_" + cardBox.cardBoxNbr, 0);
				AppLog.debug("Restoring position " + position + " for cardbox " + cardBox.cardBoxNbr);
				// The saved index under "list_position_" plus the box number, or 0 when none is
				// stored, is scrolled to the top edge.
				cardListView.setSelectionFromTop(position, 0);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Builds the order, filter and category spinners. Each has a disabled hint entry at position
	 * 0, restores its selection from preferences and, when changed, stores the new value and
	 * reloads the list. Orders hold 7 entries and filters hold 9; categories hold the hint with id
	 * "-2", the all-categories entry with id "-1", then the box's own categories.
	 */
	private void setupSpinners()
	{
		Spinner spinnerOrder = (Spinner) findViewById(R.id.cardsOrderBy);
		Spinner spinnerFilter = (Spinner) findViewById(R.id.cardsFilter);
		Spinner spinnerCategory = (Spinner) findViewById(R.id.cardsCategories);

		CardBoxOrder[] orders = new CardBoxOrder[] { new CardBoxOrder("", this), new CardBoxOrder(CardBoxOrder.FIXED, this), new CardBoxOrder(CardBoxOrder.UPDATED, this),
				new CardBoxOrder(CardBoxOrder.NEW, this), new CardBoxOrder(CardBoxOrder.LASTTIMEPLAYED, this), new CardBoxOrder(CardBoxOrder.DIFFICULTY, this), new CardBoxOrder(CardBoxOrder.ALPHABET, this) };

		CardBoxFilter[] filters = new CardBoxFilter[] { new CardBoxFilter("", this), new CardBoxFilter(CardBoxFilter.ALL, this),
				new CardBoxFilter(CardBoxFilter.ACTIVE, this), new CardBoxFilter(CardBoxFilter.NOT_ACTIVE, this), new CardBoxFilter(CardBoxFilter.FAVORITES, this),
				new CardBoxFilter(CardBoxFilter.KNOWN, this), new CardBoxFilter(CardBoxFilter.NOT_KNOWN, this), new CardBoxFilter(CardBoxFilter.PARTIALLY_KNOWN, this),
				new CardBoxFilter(CardBoxFilter.NOT_YET_PLAYED, this) };

		Category hintCategory = new Category();
		hintCategory.categoryId = "-2";
		hintCategory.categoryName = getString(R.string.cardbox_category);

		Category categoryAll = new Category();
		categoryAll.categoryId = "-1";
		categoryAll.categoryName = getString(R.string.cardbox_category_all);

		CardDatabase cardDatabase = CardDatabase.getInstance(getActivityContext());
		List<Category> catlist = cardDatabase.getCategoriesForBox(cardBox.cardBoxNbr);
		// Inserting at 0 and 1 pushes the database categories to positions 2 and up; the list
		// returned by getCategoriesForBox must allow add.
		catlist.add(0, hintCategory);
		catlist.add(1, categoryAll);
		// Arrays.copyOf with Category[].class turns the Object[] from toArray into a typed array
		// the adapter can use.
		Category[] categories = Arrays.copyOf(catlist.toArray(), catlist.toArray().length, Category[].class);

		// Category names may contain HTML; fromHtml reduces them to plain text by changing the
		// category objects in place.
		for (int i = 0; i < categories.length; i++)
		{
			categories[i].categoryName = TextHelper.fromHtml(categories[i].categoryName).toString();
		}

		// Position 0 holds the hint: it is drawn gray in the drop-down and isEnabled returns false
		// so it cannot be picked, while all real entries are black and enabled.
		ArrayAdapter<CardBoxOrder> adapterOrder = new ArrayAdapter<CardBoxOrder>(this, android.R.layout.simple_spinner_item, orders)
		{
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getDropDownView(position, convertView, parent);
				TextView tv = (TextView) view;
				if (position == 0)
				{
					// Set the hint text color gray
					tv.setTextColor(Color.GRAY);
				}
				else
				{
					tv.setTextColor(Color.BLACK);
				}
				return view;
			}

			@Override
			public boolean isEnabled(int position)
			{
				if (position == 0)
				{
					// Disable the first item from Spinner
					// First item will be use for hint
					return false;
				}
				else
				{
					return true;
				}
			}
		};
		adapterOrder.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerOrder.setAdapter(adapterOrder);

		String orderValue = getSharedPreferences("reprefs", MODE_PRIVATE).getString("cardbox_order_" + cardBox.cardBoxNbr, CardBoxOrder.FIXED);
		int position = 0;

		// The bound 7 equals orders.length. A stored FIXED value selects position 1; an unmatched
		// value leaves the gray hint at 0 selected.
		for (int i = 0; i < 7; i++)
		{
			if (orders[i].getValue().equals(orderValue))
			{
				position = i;
				break;
			}
		}

		spinnerOrder.setSelection(position);

		ArrayAdapter<CardBoxFilter> adapterFilter = new ArrayAdapter<CardBoxFilter>(this, android.R.layout.simple_spinner_item, filters)
		{
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getDropDownView(position, convertView, parent);
				TextView tv = (TextView) view;
				if (position == 0)
				{
					// Set the hint text color gray
					tv.setTextColor(Color.GRAY);
				}
				else
				{
					tv.setTextColor(Color.BLACK);
				}
				return view;
			}

			@Override
			public boolean isEnabled(int position)
			{
				if (position == 0)
				{
					// Disable the first item from Spinner
					// First item will be use for hint
					return false;
				}
				else
				{
					return true;
				}
			}
		};
		adapterFilter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerFilter.setAdapter(adapterFilter);
		// The stored filter string is wrapped in a CardBoxFilter and compared through getValue,
		// the same accessor used for the array entries.
		CardBoxFilter currentFilter = new CardBoxFilter(getSharedPreferences("reprefs", MODE_PRIVATE).getString("cardbox_filter_" + cardBox.cardBoxNbr, CardBoxFilter.ALL),
				this);

		position = 0;

		// The bound 9 equals filters.length and must change with that array. An unmatched stored
		// value leaves the disabled hint at position 0 selected.
		for (int i = 0; i < 9; i++)
		{
			if (filters[i].getValue().equals(currentFilter.getValue()))
			{
				position = i;
				break;
			}
		}

		AppLog.debug("*** We set the position of the filter spinner to: " + position);

		spinnerFilter.setSelection(position);

		ArrayAdapter<Category> adapterCategory = new ArrayAdapter<Category>(this, android.R.layout.simple_spinner_item, categories)
		{
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getDropDownView(position, convertView, parent);
				TextView tv = (TextView) view;
				if (position == 0)
				{
					// Set the hint text color gray
					tv.setTextColor(Color.GRAY);
				}
				else
				{
					tv.setTextColor(Color.BLACK);
				}
				return view;
			}

			@Override
			public boolean isEnabled(int position)
			{
				if (position == 0)
				{
					// Disable the first item from Spinner
					// First item will be use for hint
					return false;
				}
				else
				{
					return true;
				}
			}
		};
		adapterCategory.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCategory.setAdapter(adapterCategory);
		// With no stored category the value is "-1", which matches the all-categories entry, so
		// position 1 is selected.
		String categoryValue = getSharedPreferences("reprefs", MODE_PRIVATE).getString("cardbox_category_" + cardBox.cardBoxNbr, "-1");

		position = 0;

		for (int i = 0; i < categories.length; i++)
		{
			if (categories[i].categoryId.equals(categoryValue))
			{
				position = i;
				break;
			}
		}

		spinnerCategory.setSelection(position);

		// The listeners are attached after the initial setSelection calls.
		spinnerOrder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id)
			{
				CardBoxOrder order = (CardBoxOrder) arg0.getItemAtPosition(pos);

				ActivityCardbox.this.order = order;
				// The preference write must come before setupCardList, because that method reloads
				// order, filter and category from preferences rather than keeping the field just
				// set.
				getSharedPreferences("reprefs", MODE_PRIVATE).edit().putString("cardbox_order_" + cardBox.cardBoxNbr, order.getValue()).commit();
				setupCardList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		spinnerFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id)
			{
				CardBoxFilter filter = (CardBoxFilter) arg0.getItemAtPosition(pos);

				ActivityCardbox.this.filter = filter;
				// Same pattern as the order spinner: store the filter value for this box, then
				// reload the list.
				getSharedPreferences("reprefs", MODE_PRIVATE).edit().putString("cardbox_filter_" + cardBox.cardBoxNbr, filter.getValue()).commit();
				setupCardList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id)
			{
				Category category = (Category) arg0.getItemAtPosition(pos);

				ActivityCardbox.this.category = category;
				// Picking "all categories" stores "-1", the same value used as the default when
				// nothing is stored.
				getSharedPreferences("reprefs", MODE_PRIVATE).edit().putString("cardbox_category_" + cardBox.cardBoxNbr, category.categoryId).commit();
				setupCardList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		if (null != this.filter)
			for (int i = 0; i < filters.length; i++)
			{
				if (filters[i].getValue().equals(this.filter.getValue()))
					break;
			}

		if (null != this.order)
			for (int i = 0; i < orders.length; i++)
			{
				if (orders[i].getValue().equals(this.order.getValue()))
					break;
			}

		if (null != this.category)
			for (int i = 0; i < categories.length; i++)
			{
				if (categories[i].categoryId.equals(this.category.categoryId))
					break;
			}
	}
	
	/**
	 * The search screen receives the box number under the extra "cardBoxNbr", not "cardBox" as the
	 * other screens do.
	 */
	private void openSearch()
	{
		Intent intent = new Intent(this, ActivitySearch.class);
		intent.putExtra("cardBoxNbr", this.cardBox.cardBoxNbr);
		startActivity(intent);
	}

	/**
	 * The whole CardBox object is passed as an extra, so the edit screen gets the loaded fields
	 * rather than just the number.
	 */
	private void openEditCardBox()
	{
		Intent intent = new Intent(this, ActivityEditCardBox.class);
		intent.putExtra("cardBox", this.cardBox);
		startActivity(intent);
	}

	/**
	 * The invite screen takes the box number under the extra "boxId".
	 */
	private void openInvite()
	{
		Intent intent = new Intent(this, ActivityInvite.class);
		intent.putExtra("boxId", this.cardBox.cardBoxNbr);
		startActivity(intent);
	}

	/**
	 * Show a dialog asking, if the cardbox really should be marked delete.
	 */
	private void deleteCardbox()
	{
		DialogUtils.showConfirmDialog(this, getString(R.string.delete_cardbox), getString(R.string.delete_cardbox_really), getString(R.string.delete),
				getString(R.string.cancel), new ConfirmCallback()
				{
					@Override
					public void onConfirm(boolean positive)
					{
						if (positive)
						{
							AppLog.debug("Box will be deleted");
							// The box is only marked as deleted in the local database, with no
							// network call here; the screen then closes.
							CardDatabase.getInstance(ActivityCardbox.this).markCardBoxDeleted(cardBox.cardBoxNbr);
							finish();
						}
						else
						{
							AppLog.debug("Box will NOT be deleted");
						}
					}
				});
	}

	/**
	 * After the user confirms, requests DEACTIVATE_BOX_URL for this box. The response must be a
	 * JSON object with a boolean "success" member; true shows a success toast, requests a sync and
	 * closes the screen, while false only shows the failure toast.
	 */
	private void deactivateCardbox()
	{
		DialogUtils.showConfirmDialog(ActivityCardbox.this, getString(R.string.activeBox), getString(R.string.deactivateCardboxQuestion),
				getString(R.string.yes), getString(R.string.no), new ConfirmCallback()
				{
					@Override
					public void onConfirm(boolean positive)
					{
						if (positive)
						{
							TextHelper.showToast(getString(R.string.deactivatingCardbox), ActivityCardbox.this);

							AuthStringRequest request = new AuthStringRequest(ActivityCardbox.this, AppSettings.DEACTIVATE_BOX_URL + cardBox.cardBoxNbr,
									new Response.Listener<String>() {
								@Override
								public void onResponse(String response)
								{
									boolean success;
									Gson gson = new Gson();
									JsonObject responseObject = gson.fromJson(response, JsonObject.class);

									success = responseObject.get("success").getAsBoolean();

									if (success)
									{
										TextHelper.showToast(getActivityContext().getString(R.string.deactivatingCardboxSucceeded), getActivityContext());
										// A sync is requested before finishing so the local data
										// follows the server-side deactivation.
										CardSyncManager.getInstance().requestSync(getActivityContext(), true);
										finish();
									}
									else
									{
										TextHelper.showToast(getActivityContext().getString(R.string.deactivatingCardboxFailed), getActivityContext());
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error)
								{
								}
							});
							RequestManager.getInstance(getActivityContext()).add(request);
						}
					}
				});
	}

	/**
	 * Remove click listeners from the add button, disabling it
	 */
	private void disableAddButton()
	{
		// The view is looked up again by id; clearing its listener makes taps do nothing until
		// enableAddButton or initViews sets a new one.
		findViewById(R.id.floating_add_card_button).setOnClickListener(null);
	}

	/**
	 * Enable the add button by setting the onclicklistener
	 */
	private void enableAddButton()
	{
		// The new listener checks addAllowed and removes itself before createCard. Unlike the
		// listener set in initViews, it does not check whether a sync is running.
		findViewById(R.id.floating_add_card_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (cardBox.addAllowed)
				{
					findViewById(R.id.floating_add_card_button).setOnClickListener(null);
					createCard();
				}
				else
				{
					TextHelper.showToast(getString(R.string.card_add_not_allowed), ActivityCardbox.this);
				}
			}
		});
	}

	/**
	 * Create a new card by retrieving a cardnumber from server. Open
	 * ActivityEditCard for the newly created card.
	 */
	private void createCard()
	{
		// The button stays inert until one of the failure paths below calls enableAddButton.
		disableAddButton();

		AppSettings.loadProfile(getActivityContext());

		try
		{
			// try to get a cardnumber
			int myCardNbr = TextHelper.currentUnixTime();
			AuthStringRequest request = new AuthStringRequest(this, AppSettings.CREATE_CARD_URL + cardBox.cardBoxNbr + "/" + String.valueOf(myCardNbr), new Response.Listener<String>() {
				@Override
				public void onResponse(String response)
				{
					try
					{
						Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

						CreateCardInfo cardInfo = gson.fromJson(response, CreateCardInfo.class);
						UserProfile myProfile = AppSettings.loadProfile(getActivityContext());

						// On success the server's first card id becomes the card number; an id
						// below 1 raises CardException, which re-enables the button and shows the
						// message.
						if (cardInfo.success)
						{
							int myCardNbr = cardInfo.cardIds[0];

							if (myCardNbr < 1)
								throw new CardException("Invalid cardId");

							// Package the information in a ContentValues
							// object and save card to the database.
							int lastOrderIndex = CardDatabase.getInstance(getActivityContext()).getMaxOrderIndexOfBox(cardBox.cardBoxNbr);

							// A fresh card starts with zeroed counters, empty question and answer,
							// daystowait -1, a zero last-played time and string, selected for
							// learning and not multiple choice.
							ContentValues values = new ContentValues();
							values.put("cardBoxNbr", cardBox.cardBoxNbr);
							values.put("cardNbr", myCardNbr);
							values.put("deleted", 0);
							values.put("created", Integer.valueOf(TextHelper.currentUnixTime()));
							values.put("copyOf", 0);
							values.put("orderIndex", lastOrderIndex + 1);
							values.put("selectedForLearning", true);
							values.put("multipleChoice", false);
							values.put("knownInPlannedRow", 0);
							values.put("knownInRow", 0);
							values.put("timesKnown", 0);
							values.put("timesNotKnown", 0);
							values.put("daystowait", -1);
							values.put("lastPlannedPlayedTs", 0);
							values.put("lastPlannedPlayed", "0000-00-00 00:00:00");
							values.put("delay", 0);
							values.put("favorite", 0);
							values.put("answer", "");
							values.put("answerPureText", "");
							values.put("question", "");
							values.put("questionPureText", "");

							long insertId = CardDatabase.getInstance(getActivityContext()).insertCard(values);

							// An insert id of 0 or less means the row was not stored, so the
							// editor is not opened.
							if (insertId <= 0)
								throw new CardException("Saving new card failed");

							// Things worked out fine so load the newly created
							// card from the database
							Card card = CardDatabase.getInstance(getActivityContext()).getCard(String.valueOf(myCardNbr));

							// Create a new intent for activity edit card with
							// cardBox, card and mode sent as parameters
							Intent intent = new Intent(ActivityCardbox.this, ActivityEditCard.class);
							intent.putExtra("cardBox", cardBox);
							intent.putExtra("card", card);
							intent.putExtra("mode", "creating");

							// The success path does not re-enable the add button; it gets a
							// listener again when onResume calls initViews after the editor
							// returns.
							startActivity(intent);
						}
						else
						{
							// When the server refuses, pro users get the box-limit toast and other
							// users get a dialog that opens the pro purchase on yes or the main
							// screen on no.
							if (myProfile.pro_user)
							{
								TextHelper.showToast(getString(R.string.maximum_cards_per_box_reached), getActivityContext());
							}
							else
							{
								new AlertDialog.Builder(getActivityContext()).setTitle(R.string.popup_become_pro_user)
										.setMessage(R.string.popup_become_pro_user_cards_msg).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										openProPurchase();
									}
								}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										openActivity(ActivityMain.class);
									}
								}).setIcon(android.R.drawable.ic_dialog_alert).show();
							}

							enableAddButton();
						}
					}
					catch (CardException e)
					{
						enableAddButton();
						TextHelper.showToast(e.getMessage(), getActivityContext());
					}
				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					// Any network error re-enables the button and tells the user that creating a
					// card needs a connection.
					enableAddButton();
					TextHelper.showToast(getString(R.string.online_required_create_card), getActivityContext());
				}
			});

			TextHelper.showToastWithDuration(getString(R.string.checking_cards_restnum), getActivityContext(), Toast.LENGTH_SHORT);
			RequestManager.getInstance(this).add(request);
		}
		catch (NumberFormatException nfe)
		{
			enableAddButton();
			TextHelper.showToast(getString(R.string.cardset_not_yet_online), getActivityContext());
		}
	}

	private void initViews()
	{
		setupToolbar();

		// The six generated ids are kept in fields so that setupShowcase can look them up later.
		shareButtonId = ActionBarUtils.generateId(this);
		inviteButtonId = ActionBarUtils.generateId(this);
		trashButtonId = ActionBarUtils.generateId(this);
		editButtonId = ActionBarUtils.generateId(this);
		searchButtonId = ActionBarUtils.generateId(this);
		spareViewId = ActionBarUtils.generateId(this);
		
		// The add button is shown only when adding is allowed; the listener checks addAllowed
		// again at tap time.
		if (cardBox.addAllowed)
		{
			addCardButton = findViewById(R.id.floating_add_card_button);
			addCardButton.setVisibility(View.VISIBLE);
			addCardButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (cardBox.addAllowed)
					{
						// If synchronization is active, complain instead of
						// trying to get a card.
						Account syncAccount = AppSettings.findSyncAccount(ActivityCardbox.this);
						// While the sync adapter for the cards authority is running on the sync
						// account, a tap only shows a wait toast and no card is requested.
						boolean syncActive = ContentResolver.isSyncActive(syncAccount, CardsContract.AUTHORITY);

						if (!syncActive)
						{
							disableAddButton();
							createCard();
						}
						else
						{
							TextHelper.showToast(getString(R.string.sync_please_wait), ActivityCardbox.this);
						}

					}
					else
					{
						TextHelper.showToast(getString(R.string.card_add_not_allowed), ActivityCardbox.this);
					}
				}

			});
		}
		else
		{
			findViewById(R.id.floating_add_card_button).setVisibility(View.GONE);
		}

		// Statistics start hidden; showStatistics makes them visible on demand.
		findViewById(R.id.fragmentStats).setVisibility(View.GONE);
		
		// These labels render icon glyphs, so they need the icon font applied.
		ViewUtils.applyIconFont(findViewById(R.id.cardbox_icon_lernplan));
		ViewUtils.applyIconFont(findViewById(R.id.lernplan_ico_repeat));
		ViewUtils.applyIconFont(findViewById(R.id.btnLernplanStatisticsIco));

		ViewUtils.styleAsLabel(findViewById(R.id.fragment_cardbox_cards_count));
		ViewUtils.applyIconFont(findViewById(R.id.fragment_cardbox_cards_count_icon));

		ViewUtils.applyIconFont(findViewById(R.id.TextView01));
		ViewUtils.applyIconFont(findViewById(R.id.btnColearnersIco));
		ViewUtils.applyIconFont(findViewById(R.id.TextView06));
	}

	/**
	 * Builds the one-time tutorial over the screen's controls. The views are looked up now, and
	 * the sequence is built in a Runnable posted to the root container, so it runs on the UI
	 * thread after onResume returns. Steps follow a fixed order (share, invite, trash, edit,
	 * search, the three spinners, add), and each step is added only when its target exists and,
	 * where checked, is visible.
	 */
	private void setupShowcase()
	{
		final Spinner spinnerOrder = (Spinner) findViewById(R.id.cardsOrderBy);
		final Spinner spinnerFilter = (Spinner) findViewById(R.id.cardsFilter);
		final Spinner spinnerCategory = (Spinner) findViewById(R.id.cardsCategories);

		final View shareView = findViewById(shareButtonId);
		final View inviteView = findViewById(inviteButtonId);
		final View trashView = findViewById(trashButtonId);
		final View editView = findViewById(editButtonId);
		final View addView = findViewById(R.id.floating_add_card_button);
		final View searchView = findViewById(searchButtonId);

		findViewById(R.id.container_cardbox).post(new Runnable() {
			@Override
			public void run()
			{
				ShowcaseConfig showcaseConfig = new ShowcaseConfig();
				// Each step waits 300 milliseconds before it appears.
				showcaseConfig.setDelay(300L);

				// The sequence and each item carry their own key, which the showcase library uses
				// to show them only once.
				MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(ActivityCardbox.this, "cardsetExplanation");

				sequence.setConfig(showcaseConfig);

				if (shareView != null)
				{
					sequence.addSequenceItem(new MaterialShowcaseView.Builder(ActivityCardbox.this).setTarget(shareView).withRectangleShape()
							.setContentText(getString(R.string.shareButtonExplanation))
							.setDismissOnTouch(true)
							.singleUse("shareButton")
							.setDismissText(getString(R.string.understoodButton))
							.setSkipText(getString(R.string.skipButton))
							.build());
				}

				if (AppUtils.isInviteSupported() && inviteView != null)
				{
					sequence.addSequenceItem(new MaterialShowcaseView.Builder(ActivityCardbox.this).setTarget(inviteView).withRectangleShape()
							.setContentText( getString(R.string.inviteButtonExplanation))
							.setDismissOnTouch(true)
							.singleUse( "inviteButton")
							.setDismissText( getString(R.string.understoodButton))
							.setSkipText( getString(R.string.skipButton))
							.build());
				}

				// Trash is also skipped for bought boxes, matching the menu, where only the
				// creator of an unbought box sees delete.
				if (!cardBox.bought && trashView != null && trashView.getVisibility() == View.VISIBLE)
				{
					sequence.addSequenceItem(new MaterialShowcaseView.Builder(ActivityCardbox.this).setTarget(trashView).withRectangleShape()
							.setContentText( getString(R.string.trashButtonExplanation))
							.setDismissOnTouch(true)
							.singleUse( "trashButton")
							.setDismissText( getString(R.string.understoodButton))
							.setSkipText( getString(R.string.skipButton))
							.build());
				}

				if (editView != null && editView.getVisibility() == View.VISIBLE)
				{
					sequence.addSequenceItem(new MaterialShowcaseView.Builder(ActivityCardbox.this).setTarget(editView).withRectangleShape()
							.setContentText( getString(R.string.editButtonExplanation))
							.setDismissOnTouch(true)
							.singleUse( "editButton")
							.setDismissText( getString(R.string.understoodButton))
							.setSkipText( getString(R.string.skipButton))
							.build());
				}

				if (searchView != null && searchView.getVisibility() == View.VISIBLE)
				{
					sequence.addSequenceItem(new MaterialShowcaseView.Builder(ActivityCardbox.this).setTarget(searchView).withRectangleShape()
						.setContentText(getString(R.string.searchButtonExplanation))
						.setDismissOnTouch(true)
						.singleUse("searchButton")
						.setDismissText(getString(R.string.understoodButton))
						.setSkipText(getString(R.string.skipButton))
						.build());
				}

				if (spinnerOrder != null)
				{
					sequence.addSequenceItem(new MaterialShowcaseView.Builder(ActivityCardbox.this).setTarget(spinnerOrder).withRectangleShape()
							.setContentText(getString(R.string.cardBoxSpinnerOrderExplanation))
							.setDismissOnTouch(true)
							.singleUse("orderSpinner")
							.setDismissText(getString(R.string.understoodButton))
							.setSkipText(getString(R.string.skipButton))
							.build());
				}

				if (spinnerFilter != null)
				{
					sequence.addSequenceItem(new MaterialShowcaseView.Builder(ActivityCardbox.this).setTarget(spinnerFilter).withRectangleShape()
							.setContentText(getString(R.string.cardBoxSpinnerFilterExplanation))
							.setDismissOnTouch(true)
							.singleUse("filterSpinner")
							.setDismissText(getString(R.string.understoodButton))
							.setSkipText(getString(R.string.skipButton))
							.build());
				}

				if (spinnerCategory != null)
				{
					sequence.addSequenceItem(new MaterialShowcaseView.Builder(ActivityCardbox.this).setTarget(spinnerCategory).withRectangleShape()
							.setContentText(getString(R.string.cardBoxSpinnerCategoryExplanation))
							.setDismissOnTouch(true)
							.singleUse("categorySpinner")
							.setDismissText(getString(R.string.understoodButton))
							.setSkipText(getString(R.string.skipButton))
							.build());
				}

				// The add step needs the button to be visible, which initViews allows only when
				// cards may be added.
				if (addView != null && addView.getVisibility() == View.VISIBLE)
				{
					sequence.addSequenceItem(new MaterialShowcaseView.Builder(ActivityCardbox.this).setTarget(addView).withRectangleShape()
							.setContentText(getString(R.string.addButtonExplanation))
							.setDismissOnTouch(true)
							.singleUse("addButton")
							.setDismissText(getString(R.string.understoodButton))
							.setSkipText(getString(R.string.skipButton))
							.build());
				}

				// Starts the sequence; steps already shown under their keys are not shown again.
				sequence.start();
			}
		});
	}
}
