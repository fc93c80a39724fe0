/*
 * Shows the user's card sets as a list whose header, when the "showHeader" argument is true, also
 * holds a study plan with today, yesterday and tomorrow counts, a progress pie and a profile tile,
 * and otherwise an active/inactive toggle. onViewCreated builds the header and the action bar,
 * then loads the active sets from the local CardDatabase in a background task; onResume checks
 * again whether any sets exist and refreshes the plan unless a sync is running. Inactive sets come
 * from a server request instead, and the activeMode flag decides which source a folder change
 * reloads from. The selected folder key lives both in currentFolderKey and in the "currentFolder"
 * preference, where "0" means all folders and "-1" is the edit-folders entry. Background tasks
 * write the shared cardboxes list and hand it to the CardBoxAdapter when they finish.
 */
package app.cardui;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alpmann.cards.R;
import com.echo.holographlibrary.PieGraph;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belvifen.cards.activity.ActivityEditCardBox;
import com.belvifen.cards.activity.ActivityFolders;
import com.belvifen.cards.activity.ActivityFriends;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.ActivityNotifications;
import com.belvifen.cards.activity.ActivitySearch;
import com.belvifen.cards.activity.ActivityStudyConfig;
import com.belvifen.cards.fragments.FragmentStatistics;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Folder;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.sync.CardSyncManager;
import com.belvifen.cards.sync.CardsContract;
import com.belvifen.cards.util.CircleImageView;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;

import app.base.BaseActivity;
import app.adapter.CardBoxAdapter;
import app.db.CardDatabase;
import app.log.AppLog;
import app.network.AuthStringRequest;
import app.network.BitmapCacheManager;
import app.prefs.AppSettings;
import app.prefs.BackgroundTask;
import app.prefs.ProgressCalculator;
import app.request.RequestManager;
import app.ui.ActionBarUtils;
import app.ui.AuthHelper;
import app.ui.TextHelper;
import app.ui.ViewUtils;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * The fragment must be created with an arguments bundle, because several methods call
 * getArguments().getBoolean("showHeader") without checking for null, so a missing bundle throws.
 */
public class FragmentOverview extends Fragment {

	/**
	 * Ids for the action-bar buttons, generated in setupActionBar; showIntroShowcase and
	 * updateNotificationIcon find the buttons again by these values. addCardsetButtonId is the one
	 * exception, since it takes a layout id instead of a generated one.
	 */
	private int searchButtonId;
	private int notificationsButtonId;
	private int addCardsetButtonId;
	private int activityBarButtonId;
	private int syncButtonId;
	/**
	 * Inflated in onCreateView and used by nearly every method; checkCardboxesAvailable is the
	 * only method that tests it for null before use.
	 */
	public View rootView;
	/**
	 * Set by whichever onAttach overload the platform calls; loadLernplan reads it for the profile
	 * and for the progress queries.
	 */
	private Context context;
	/**
	 * Replaced by a new instance in onViewCreated and on each folder selection, but reused through
	 * setCardBoxes in checkCardboxesAvailable, loadCardboxes, reloadCardboxes and the inactive
	 * toggle, which all expect it to exist already.
	 */
	private CardBoxAdapter cardboxAdapter;
	private View cardboxProgressContainer;
	private ListView cardboxList;
	private RelativeLayout overviewLayout;
	private LayoutInflater inflater;
	private Timer timer;
	/**
	 * True while the list shows active sets from the local database, false after loadCardboxes has
	 * switched to the server's inactive sets. checkCardboxesAvailable only reloads the list in
	 * active mode, and a folder selection reloads from the database or from the server depending
	 * on this flag.
	 */
	private boolean activeMode = true;
	/**
	 * "0" selects all folders and "-1" is the edit-folders spinner entry. When the header has a
	 * spinner, setupFolderSpinner overwrites this value from the "currentFolder" preference before
	 * the first load at the end of onViewCreated reads it.
	 */
	private String currentFolderKey = "0";

    /**
     * Study-plan rows of the header, assigned in setupOverview only when the header is shown.
     * styleLernplan and loadLernplan dereference them, which is why loadLernplan returns early
     * without the header.
     */
    private View todayContainer;
    private View yesterdayContainer;
    private View tomorrowContainer;
    private ProgressBar progressBar;
    /**
     * Written in doInBackground of the refresh tasks and in the loadCardboxes response, then read
     * when the adapter is built or updated; it holds CardBox items, as loadCardboxes shows.
     */
    ArrayList cardboxes = new ArrayList();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		AppLog.log("Recreating FragmentOverview");
		rootView = inflater.inflate(R.layout.fragment_overview, container, false);
		// Kept for onViewCreated, which inflates the list header with it.
		this.inflater = inflater;
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        AppLog.log("Executing onViewCreated in fragmentOverview - which will probably affect folderKey.");

		// When loadProfile returns no profile, reading userName throws; the catch skips making the
		// user salutation visible while the rest of the view is still built.
		try {
			String userName = AppSettings.loadProfile(getContext()).userName;
			TextView user_salutation_view = rootView.findViewById(R.id.user_salutation);
            user_salutation_view.setText(String.format(getContext().getString(R.string.user_salutation), userName));
			rootView.findViewById(R.id.user_salutation).setVisibility(View.VISIBLE);
		} catch (Exception e) {
            // do nothing
		}
		TextView main_salutation_view = rootView.findViewById(R.id.main_salutation);
        main_salutation_view.setText(String.format(getContext().getString(R.string.main_salutation), getContext().getString(R.string.app_name)));


        cardboxList = rootView.findViewById(R.id.overview_container_cardboxes);
        overviewLayout = rootView.findViewById(R.id.overviewLayout);

		// Order matters here: setupActionBar and the button setups need the header's views,
		// setupFolderSpinner sets currentFolderKey before the load task at the end of this method
		// uses it, and the header is added to the list before any adapter is set.
		View header = inflater.inflate(R.layout.list_header_overview, null);
		setupActionBar(header);
		
		setupInactiveButton(header);
		setupActiveButton(header);
		setupFolderSpinner(header);
		onHeaderCreated(header);     		
		cardboxList.addHeaderView(header);
		// With showHeader true, the main-page header with study plan, progress and profile is
		// shown; otherwise that part is hidden and the active/inactive toggle is shown instead.
		if (getArguments().getBoolean("showHeader")) {
			View mainPageHeader = header.findViewById(R.id.mainPageHeader);
			if (mainPageHeader != null) {
            	mainPageHeader.setVisibility(View.VISIBLE);
			}
            // Both the determinate and the indeterminate drawable get the same colour filter, so
            // the bar looks the same in either mode.
            progressBar = header.findViewById(R.id.overview_progress_cardboxes);
            progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.progressbar), PorterDuff.Mode.SRC_IN);
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.progressbar), PorterDuff.Mode.SRC_IN);
			// Must come before any loadLernplan call, since it assigns the study-plan containers
			// that loadLernplan writes into.
			setupOverview(header);
            // For one application package a footer image is appended below the list; tapping it
            // asks the hosting ActivityMain to show the shop, passing -1.
            if (getContext().getPackageName().startsWith("com.example.tfa.cards")) {
                ImageView imageView = new ImageView(getContext());
                imageView.setImageResource(R.drawable.add_cardsets_german);
                imageView.setPadding(0, 0, 0, 0);
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ActivityMain) getContext()).showShop(-1);
                    }
                });
                cardboxList.addFooterView(imageView);
            }
            // For another application package a banner that opens a web page is shown, but only
            // when a stored profile exists and it is not a pro profile; with no profile there is
            // no banner.
            if (getContext().getPackageName().startsWith("com.example.club.cards") && AppSettings.loadProfile(getContext()) != null
                    && !AppSettings.loadProfile(getContext()).pro_user) {
                rootView.findViewById(R.id.overviewBannerContainer).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.overviewBanner).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://club.example/club/clubmitgliedschaft-verlaengern"));
                        startActivity(browserIntent);
                    }
                });
            }
		} else {
			// Without the header, the list is made visible and the no-sets message hidden right
			// away, before any data has loaded.
			header.findViewById(R.id.mainPageHeader).setVisibility(View.GONE);
			rootView.findViewById(R.id.activateDeactivateButtons).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);
            rootView.findViewById(R.id.overview_container_cardboxes).setVisibility(View.VISIBLE);

            final Button activeButton = rootView.findViewById(R.id.btnActiveCardsets);
			final Button inactiveButton = rootView.findViewById(R.id.btnInActiveCardsets);

			// Showcase of the active/inactive buttons
			if (rootView.findViewById(R.id.list_header_overview) != null) {

				// Posting defers the tour until after the view has been laid out, so the targets
				// have positions; each tip is marked single-use under its own key and so is shown
				// only once.
				rootView.post(new Runnable() {
					@Override
					public void run() {
						final ShowcaseConfig config = new ShowcaseConfig();
						config.setDelay(300);

						final MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(), "FragmentOverview1");
						sequence.setConfig(config);

						// Hidden buttons are skipped, so the sequence may hold zero, one or two
						// items.
						if (activeButton != null && activeButton.getVisibility() == View.VISIBLE) {
							sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity())
									.setTarget(activeButton)
									.withRectangleShape()
									.setContentText(getString(R.string.activeCardsetsExplanation))
									.setDismissOnTouch(true)
									.singleUse("activeCardsets")
									.setDismissText(getString(R.string.understoodButton))
									.setSkipText(getString(R.string.skipButton))
									.build());
						}
						if (inactiveButton != null && inactiveButton.getVisibility() == View.VISIBLE) {
							sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity())
									.setTarget(inactiveButton)
									.withRectangleShape()
									.setContentText(getString(R.string.inActiveCardsetsExplanation))
									.setDismissOnTouch(true)
									.singleUse("inActiveCardsets")
									.setDismissText(getString(R.string.understoodButton))
									.setSkipText(getString(R.string.skipButton))
									.build());
						}
						sequence.start();
					}
				});
			}
		}

        // First load of the list: the database query for currentFolderKey runs in doInBackground
        // and the adapter is built in onPostExecute. A failure there is reported to Crashlytics,
        // and a failure to report is only logged.
        BackgroundTask refreshCardboxesTask = new BackgroundTask() {
			@Override
			public void doInBackground() {
                cardboxes = CardDatabase.getInstance(getActivity()).listBoxesSmall(currentFolderKey);
			}

			@Override
			public void onPostExecute() {
				try {
                    cardboxAdapter = new CardBoxAdapter(getActivity(), cardboxes);
                    cardboxAdapter.setReloadCallback(FragmentOverview.this);
                    cardboxList.setAdapter(cardboxAdapter);
				} catch (Exception ex) {
					try {
						FirebaseCrashlytics.getInstance().recordException(ex);
					} catch (Exception e) {
						AppLog.warn("Fabric was not yet initialized!");
					}
				}
			}
		};
        // THREAD_POOL_EXECUTOR lets this task run alongside the other tasks this fragment starts
        // instead of queuing behind them serially.
        refreshCardboxesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


    /**
     * Does nothing here. It is invoked with the inflated header from onViewCreated and again from
     * onResume with the view found by list_header_overview, so an override receives both calls,
     * and the onResume argument is null when that id is not in the tree.
     */
    public void onHeaderCreated(View header) {
    }

	/**
	 * Returns the currently selected folder key.
	 */
    public String getCurrentFolderKey() {
        // Set from the "currentFolder" preference by setupFolderSpinner and by each spinner
        // selection, including "-1" after the edit-folders entry was picked.
        return currentFolderKey;
    }

    /**
     * Both overloads store the context, so the field is set whichever one the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onResume() {

        // Hide the no-cardboxes-message
        rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);
        rootView
                .findViewById(R.id.overview_container_cardboxes)
                .setVisibility(View.VISIBLE);
        // The study plan is reloaded only when no sync is active for the sync account; when there
        // is no sync account at all, syncInProgress stays false and the plan always loads.
        boolean syncInProgress = false;
        Account account = AppSettings.findSyncAccount(getActivity());
        if (account != null) {
            if (ContentResolver.isSyncActive(account, CardsContract.AUTHORITY)) {
                syncInProgress = true;
            }
        }

        if (!syncInProgress) {
            loadLernplan();
        }

        rootView.findViewById(R.id.btnCreateCardset).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Checked at click time instead of reusing syncInProgress, so a sync that
                        // started after onResume still blocks creating a set and shows a
                        // please-wait toast.
                        if (ContentResolver.isSyncActive(AppSettings.findSyncAccount(getActivity()),
                                CardsContract.AUTHORITY)) {
                            TextHelper.showToast(
                                    getActivity().getString(R.string.sync_please_wait),
                                    getActivity());
                        } else {
                            createCardbox();
                        }
                    }
                });

        rootView.findViewById(R.id.btnAddFriends).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent actFriends = new Intent(getActivity(),
                                ActivityFriends.class);
                        startActivity(actFriends);
                    }
                });

            // The buy button is kept only when the configuration locale's ISO 639-2 language code
            // is "deu" (German); otherwise it and the "or" separator are hidden. The log line
            // prints the default locale, which can differ from the configuration locale used for
            // the decision.
            Locale currentLocale = getResources().getConfiguration().locale;
            AppLog.log("***** Current locale: " + Locale.getDefault().toString());
            if (!currentLocale.getISO3Language().equals("deu")) {
                rootView.findViewById(R.id.btnBuyCardset).setVisibility(View.GONE);
                rootView
                        .findViewById(R.id.containerNoCardsetsOr)
                        .setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.btnBuyCardset).setOnClickListener(
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ((ActivityMain) getActivity()).onSelected(R.string.menu_shop);
                            }
                        });
            }

        // When the settings report that a refresh is needed, a sync of the current folder starts;
        // the hosting activity must be an ActivityMain, as the cast requires.
        if (AppSettings.isRefreshNeeded(getActivity())) {
            CardSyncManager.getInstance().startSync(getActivity(),
                    (ActivityMain) getActivity(), currentFolderKey);
        }

        // Passes false for syncInProgress and true for reload, so from here the empty screen never
        // shows the synchronising state, and in active mode the folder spinner is rebuilt once the
        // list has loaded.
        checkCardboxesAvailable(false, getActivity(), true);

        // The argument is looked up by id each time, so it is null when the layout has no view
        // with list_header_overview.
        onHeaderCreated(rootView.findViewById(R.id.list_header_overview));

        // Reads the unseen-notification count from the stored profile again on every resume.
        updateNotificationIcon();

        super.onResume();
    }

	@Override
	public void onPause() {
		super.onPause();

		cancelTimer();
	}
	
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}

	private void createCardbox() {
		// Asks the server how many more sets the user may create, then either opens
		// ActivityEditCardBox or explains the limit. A checking toast appears first and the
		// request is queued afterwards; everything else happens in the callbacks.
		AuthStringRequest authreq = new AuthStringRequest(
				getActivity(), AppSettings.CREATE_BOX_LIMIT_URL,
				new Response.Listener() {
					// The listener is raw, so Volley calls this Object overload; it casts the
					// response and hands it to the String overload below.
					@Override
					public void onResponse(Object response) {
						onResponse((String) response);
					}

					public void onResponse(String response) {
						UserProfile profil = AppSettings.loadProfile(getActivity());
						Gson gson = new Gson();
						// The response must be a JSON object with integer fields
						// numOfCreatedCardboxes, boxesLeftToCreate and maxBoxesFree; a missing
						// field makes get return null and the getAsInt call throws.
						JsonObject jsonobject = (JsonObject) gson.fromJson(response, JsonObject.class);
						Integer numOfBoxes = jsonobject.get("numOfCreatedCardboxes").getAsInt();
						int boxesLeftToCreate = jsonobject.get("boxesLeftToCreate").getAsInt();
						int maxBoxesFree = jsonobject.get("maxBoxesFree").getAsInt();

						// Creation goes ahead with remaining quota or a pro profile. With no
						// stored profile the first branch is also taken, but the inner null check
						// means nothing opens, so the else branch always has a non-null profile.
						// Example: boxesLeftToCreate 0 and pro_user false lead to the upgrade
						// dialog and the failure toast.
						if (profil == null || boxesLeftToCreate > 0 || profil.pro_user) {
							if (null != profil) {
								String message = "";
								AppLog.log("Number of created cardboxes: " + numOfBoxes);
								if (!profil.pro_user) {

									// Only remaining counts of 1 and 2 select a hint text before
									// the editor opens.
									if (boxesLeftToCreate == 1) {
										message = getString(R.string.free_max_one_cardset);
									} else if (boxesLeftToCreate == 2) {
										message = getString(R.string.free_max_two_cardsets);
									}
									TextHelper.showToast(message, getActivity());
								}
								Intent addBox = new Intent(getActivity(),
										ActivityEditCardBox.class);
								startActivity(addBox);
							}
						} else {
							AppLog.log("num of created cardboxes: " + numOfBoxes);
							AppLog.log("PRO-User: " + profil.pro_user);
							// Reaching the else branch already means no quota left and no pro
							// flag, so the dialog opens here each time: Yes calls showProUpgrade
							// on the hosting BaseActivity, and No only closes it.
							if (boxesLeftToCreate < 1 && !profil.pro_user) {
								new AlertDialog.Builder(getActivity())
										.setTitle(R.string.popup_become_pro_user)
										.setMessage(
                                                R.string.popup_become_pro_user_cardboxes_msg
                                        )
										.setPositiveButton(
												android.R.string.yes,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog,
																		int which) {
														((BaseActivity) getActivity())
																.showProUpgrade();
													}
												})
										.setNegativeButton(android.R.string.no,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										}).setIcon(
										android.R.drawable.ic_dialog_alert).show();
							}
							// The dialog does not block, so this toast appears at once, together
							// with the dialog.
							TextHelper.showToast(getString(R.string.box_could_not_be_created), getActivity());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// No error object or no HTTP response, for example without a connection,
						// is treated as being offline; a 401 asks the user to log in again; other
						// status codes show nothing.
						if (error == null || error.networkResponse == null) {
							TextHelper.showToast(getString(R.string.online_required_create_cardbox), getActivity());
							return;
						}
						if (error.networkResponse.statusCode == 401) {
							new LoginDialog().show(getParentFragmentManager(), "auth");
						}
					}
				});
        // The hint toast goes up before the request is queued, so it is visible while the server
        // answers.
        TextHelper.showToastWithDuration(getString(R.string.checking_cardbox_restnum), getActivity(), 0);
		RequestManager.getInstance(getActivity()).add(authreq);
	}

	/**
	 * Chooses between the no-sets message, the synchronising indicator and the list, and in active
	 * mode reloads the list from the database for the folder stored in the "currentFolder"
	 * preference, default "0". syncInProgress only matters when there are no sets, and reload
	 * rebuilds the folder spinner after loading. Preferences and the query use appContext, while
	 * the box count uses getActivity().
	 */
	public void checkCardboxesAvailable(boolean syncInProgress, final Context appContext, final boolean reload) {
        AppLog.log("***** checkIfCardboxesAvailable STARTED");
        final String folderKey = AppSettings.readStringPref(appContext, "currentFolder", "0");

        if (rootView != null) {

            rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);

            Account account = AppSettings.findSyncAccount(appContext);
            // Without a sync account nothing else runs: the no-sets message stays hidden and the
            // list keeps its current state.
            if (account == null) {
                AppLog.log("no account found");
                return;
            }

            final boolean syncActive = ContentResolver.isSyncActive(account, CardsContract.AUTHORITY);
            Integer inactiveCardboxes = AppSettings.readIntegerPref(appContext, "numOfInactiveCardboxes", 0);
            AppLog.log("***** Number of inactive cardsets IS: " + inactiveCardboxes);
            // Sets count as absent only when the local database has none and the stored inactive
            // count is 0; for example, 0 local boxes but 3 inactive ones still take the list
            // branch.
            if (CardDatabase.getInstance(getActivity()).getBoxCount() <= 0 && inactiveCardboxes == 0) {
                AppLog.log("***** checkIfCardboxesAvailable: got no cardboxes");
                if (syncInProgress) {
                    rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);
                    rootView.findViewById(R.id.containerSynchronizing).setVisibility(View.VISIBLE);
                } else {
                    // Show the no-cardboxes-message

                    rootView.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);

                    // With the header, the empty screen gets its three call-to-action buttons,
                    // each labelled with an icon glyph plus text, and the list is hidden; without
                    // the header the list, and with it the header holding the toggle, stays
                    // visible.
                    if (getArguments().getBoolean("showHeader")) {
                        rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.VISIBLE);
                        ViewUtils.setButtonText(rootView
                                .findViewById(R.id.containerNoCardsets)
                                .findViewById(R.id.btnBuyCardset), getString(R.string.icon_shopping_cart) + " " + getString(R.string.buy_cardset_now));
                        ViewUtils.setButtonText(rootView
                                .findViewById(R.id.containerNoCardsets)
                                .findViewById(R.id.btnCreateCardset), getString(R.string.icon_plus) + " " + getString(R.string.create_cardset_now));
                        ViewUtils.setButtonText(rootView
                                .findViewById(R.id.containerNoCardsets)
                                .findViewById(R.id.btnAddFriends), getString(R.string.icon_user_plus) + " " + getString(R.string.add_friends_now));

                        AppLog.logTagged(CardSyncManager.class.toString(), "*** Setting visibility of overview_container_content to GONE (#4)");
                        rootView.findViewById(R.id.overview_container_cardboxes).setVisibility(View.GONE);
                    } else {
                        AppLog.logTagged(CardSyncManager.class.toString(), "*** Setting visibility of overview_container_content to GONE (#4)");
                        rootView.findViewById(R.id.overview_container_cardboxes).setVisibility(View.VISIBLE);
                    }

                }
            } else {
                AppLog.log("***** checkIfCardboxesAvailable: got cardboxes");

                // Yes, we have cardboxes: Hide the "no cardboxes" container!
                rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);
                AppLog.logTagged(FragmentOverview.class.toString(), "*** Setting visibility of overview_container_content to VISIBLE (#3)");
                rootView.findViewById(R.id.overview_container_cardboxes).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);

                AppLog.log("***** Starting cardbox loading task! ...");

                // Only active mode reloads here; in inactive mode the server-loaded list is left
                // as it is.
                if (activeMode) {
                    BackgroundTask refreshCardboxesTask = new BackgroundTask() {
                        @Override
                        public void doInBackground() {
                            AppLog.log("***** checkIfCardboxesAvailable - loading cardboxes");

                            if (appContext != null) {
                                    cardboxes = CardDatabase.getInstance(appContext).listBoxesSmall(folderKey);
                            }
                            AppLog.log("***** checkIfCardboxesAvailable - cardboxes ARE loaded");
                        }

                        @Override
                        public void onPostExecute() {
                            AppLog.log("##### checkIfCardboxesAvailable - loaded cardboxes");
                            if (appContext != null) {

                                try {
                                    // The adapter is created only the first time; later calls pass
                                    // the new list to it through setCardBoxes.
                                    if (cardboxAdapter == null) {
                                        cardboxAdapter = new CardBoxAdapter(
                                                appContext, cardboxes);
                                        cardboxAdapter.setReloadCallback(FragmentOverview.this);
                                        cardboxList.setAdapter(cardboxAdapter);
                                    } else {
                                        cardboxAdapter.setCardBoxes(cardboxes);
                                    }
                                    rootView.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);
                                    rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);
                                    rootView.findViewById(R.id.overview_container_cardboxes).setVisibility(View.VISIBLE);

                                    // syncActive was read before the task started, so a sync that
                                    // begins meanwhile does not stop this plan reload.
                                    if (!syncActive) {
                                        loadLernplan();
                                    }
                                    if (reload) {
                                        // Rebuilds the spinner from rootView, which picks up the
                                        // current folders from the database and reads the stored
                                        // folder key again.
                                        setupFolderSpinner(rootView);
                                    }
                                } catch (Exception ex) {
                                    try {
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                    } catch (Exception e) {
                                        AppLog.warn("Fabric was not yet initialized!");
                                    }
                                }
                            }
                            AppLog.log("***** checkIfCardboxesAvailable - loaded cardboxes and updated screen");
                        }
                    };
                    refreshCardboxesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            }
        }
    }


	/**
	 * Switches to inactive mode and fetches the inactive sets from the server, keeping those in
	 * folderKey, or all of them for "0". The response replaces the shared list and the current
	 * adapter's content, so an adapter must already exist when it arrives.
	 */
	public void loadCardboxes(final String folderKey) {
		activeMode = false;
        AppLog.log("Getting boxes of folder: " + folderKey);
		AuthStringRequest req = new AuthStringRequest(
				getActivity(), AppSettings.INACTIVE_CARDBOXES_URL,
				new Response.Listener() {
					@Override
					public void onResponse(Object response) {
						onResponse((String) response);
					}

					public void onResponse(String response) {
						Gson gson = new Gson();
						JsonObject jsonobject = gson.fromJson(response,
								JsonObject.class);
						ArrayList cardboxes = new ArrayList();
						// The response must hold a "cardboxes" array; each element's fields are
						// copied one to one, and some JSON names differ from the model: new goes
						// to stepNotLearned, wrong to stepZero, fivePlus to stepFive and vendorKey
						// to merchantKey.
						Iterator<JsonElement> iter = jsonobject.getAsJsonArray("cardboxes").iterator();
						while (iter.hasNext()) {
							JsonElement element = iter.next();
							CardBox cardBox = new CardBox();
							cardBox.cardBoxNbr = element.getAsJsonObject().get("cardBoxNbr").getAsString();
							cardBox.cardBoxName = element.getAsJsonObject().get("cardBoxName").getAsString();
							cardBox.creatorId = element.getAsJsonObject().get("creatorId").getAsInt();
							cardBox.cardBoxDescriptionMobile = element.getAsJsonObject().get("cardBoxDescriptionMobile").getAsString();
							cardBox.folderKey = element.getAsJsonObject().get("folderKey").getAsInt();
							cardBox.numOfCards = element.getAsJsonObject().get("numOfCards").getAsInt();
                            cardBox.stepNotLearned = element.getAsJsonObject().get("new").getAsInt();
                            cardBox.stepZero = element.getAsJsonObject().get("wrong").getAsInt();
                            cardBox.stepOne = element.getAsJsonObject().get("one").getAsInt();
                            cardBox.stepTwo = element.getAsJsonObject().get("two").getAsInt();
                            cardBox.stepThree = element.getAsJsonObject().get("three").getAsInt();
                            cardBox.stepFour = element.getAsJsonObject().get("four").getAsInt();
                            cardBox.stepFive = element.getAsJsonObject().get("fivePlus").getAsInt();
                            cardBox.bought = element.getAsJsonObject().get("bought").getAsBoolean();
                            cardBox.merchantKey = element.getAsJsonObject().get("vendorKey").getAsInt();
							// Each set from this request is marked inactive.
							cardBox.active = false;
                            // If folderKey==="0" then we show all. If a certain folderKey is provided, then only those
							if (folderKey.equals("0") || String.valueOf(cardBox.folderKey).equals(folderKey)) {
								cardboxes.add(cardBox);
							}
						}
						// A local list is filled first and only then assigned, so the shared field
						// never holds a half-built list.
						FragmentOverview.this.cardboxes = cardboxes;

						cardboxAdapter.setCardBoxes(
								FragmentOverview.this.cardboxes);
                        rootView.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);
                        AppLog.log("*** Setting visibility of overview_container_content to VISIBLE (#1)");
                        rootView.findViewById(R.id.overview_container_cardboxes).setVisibility(View.VISIBLE);
						rootView.findViewById(R.id.containerNoCardsets).setVisibility(View.GONE);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
                        // On failure the progress indicator is hidden and the toggle is styled
                        // with Active green on the left and Inactive grey on the right.
                        rootView.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);

						Button inactiveButton = rootView
								.findViewById(R.id.btnInActiveCardsets);
                        inactiveButton.setBackgroundResource(R.drawable.shape_button_rounded_grey_right);
						inactiveButton.setTextColor(Color.BLACK);
						Button activeButton = rootView
								.findViewById(R.id.btnActiveCardsets);
                        activeButton.setBackgroundResource(R.drawable.shape_button_rounded_green_left);
                        activeButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.belvifen_control_element_text));

						// A 401 opens the login dialog and skips the error toast; every other
						// failure, including one without a response, ends with the generic error
						// toast.
						if (error != null && error.networkResponse != null) {
							if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
								new LoginDialog().show(getParentFragmentManager(), "auth");
								return;
							}
						}
						TextHelper.showToast(getActivity().getString(R.string.error),
								getActivity());
					}
				});
		RequestManager.getInstance(getActivity()).add(req);
	}

	/**
	 * Fills the folder spinner from the database with an all-folders entry first and an
	 * edit-folders entry last, selects the folder stored in "currentFolder", and reloads the list
	 * when the user picks a folder. A view without a spinner is left untouched, and
	 * currentFolderKey then keeps its value.
	 */
	public void setupFolderSpinner(final View header) {
        Spinner folderSpinner = header.findViewById(R.id.folderSpinner);
        if (folderSpinner != null) {
            ArrayList<Folder> folders = CardDatabase.getInstance(getActivity()).getFolders();

            folderSpinner.setVisibility(View.VISIBLE);
            Folder allEntry = new Folder();
            allEntry.folderKey = "0";
            allEntry.folderName = getString(R.string.allFolders);
            // Example: database folders A with key "5" and B with key "7" give the list All "0",
            // A, B, Edit "-1", and a stored key of "7" selects position 2.
            folders.add(0, allEntry);
            Folder editEntry = new Folder();
            editEntry.folderKey = "-1";
            editEntry.folderName = getString(R.string.edit_folders);
            folders.add(editEntry);

            currentFolderKey = AppSettings.readStringPref(getActivity().getApplicationContext(), "currentFolder", "0");
            AppLog.log("Stored folderKey was: " + currentFolderKey);
            ArrayAdapter<Folder> foldersAdapter = new ArrayAdapter<Folder>(
                    getActivity(),
                    android.R.layout.simple_spinner_item, folders);
            // Specify the layout to use when the list of choices appears
            foldersAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            folderSpinner.setAdapter(foldersAdapter);

            int folderIndex = 0;
            boolean folderFound = false;
            // folderIndex is the index in folders, which is also the adapter position because both use the
            // same list.
            for (Folder aFolder : folders) {
                if (aFolder.folderKey.equals(currentFolderKey)) {
                    folderSpinner.setSelection(folderIndex);
                    folderFound = true;
                    break;
                }
                folderIndex++;
            }
            // A stored key that is not in the list falls back to "0" only in memory; the
            // preference keeps its value and the spinner stays on its default first position, the
            // all-folders entry.
            if (!folderFound) {
                // Folder could not be set, so we better choose All cardboxes
                currentFolderKey = "0";
                AppLog.log("We have the folderKey 0 because nothing found!");
            }
            AppLog.log("##### Setting up Folder Spinner - folderKey is: " + currentFolderKey + " #####");
            folderSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

                @Override
                public void onItemSelected(
                        AdapterView<?> parent, View view,
                        int position, long id) {
                    Folder selectedFolder = (Folder) parent
                            .getItemAtPosition(position);
                    currentFolderKey = selectedFolder.folderKey;
                    if (currentFolderKey.equals("-1")) {
                        // Edit folders was chosen. We will show editing here.
                        Intent actFolders = new Intent(getActivity(), ActivityFolders.class);
                        // The edit entry opens ActivityFolders without saving "-1" to the
                        // preference, although currentFolderKey holds "-1" afterwards.
                        startActivity(actFolders);
                    } else {
                        BackgroundTask refreshCardboxesTask = new BackgroundTask() {
                            @Override
                            public void doInBackground() {

                                // In inactive mode the folder change is answered by the server:
                                // the progress indicator is shown through runOnUiThread, the key
                                // is saved, and loadCardboxes queues the request. In active mode
                                // the key is saved and the database is queried right here.
                                if (!activeMode) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Show the progress indicator for loading cardboxes
                                            View progressContainer = header.findViewById(R.id.containerSynchronizing);
                                            if (progressContainer != null)
                                            {
                                                progressContainer.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });

                                    AppSettings.saveStringPref(getActivity().getApplicationContext(), "currentFolder", currentFolderKey);
                                    AppLog.log("Saving folderKey currentFolder #1: " + currentFolderKey);

                                    loadCardboxes(currentFolderKey);
                                } else {
                                    AppSettings.saveStringPref(getActivity().getApplicationContext(), "currentFolder", currentFolderKey);
                                    AppLog.log("Saving folderKey currentFolder #2: " + currentFolderKey);

                                    cardboxes = CardDatabase.getInstance(getActivity()).listBoxesSmall(currentFolderKey);

                                }
                            }

                            @Override
                            public void onPostExecute() {
                                // A new adapter is built each time from the shared list. In
                                // inactive mode that list is still the previous one until the
                                // loadCardboxes response hands its result to whichever adapter is
                                // current at that point.
                                try {
                                    cardboxAdapter = new CardBoxAdapter(
                                            getActivity(), cardboxes);
                                    cardboxAdapter.setReloadCallback(FragmentOverview.this);
                                    cardboxList.setAdapter(cardboxAdapter);
                                } catch (Exception ex) {
                                    try {
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                    } catch (Exception e) {
                                        AppLog.warn("Fabric was not yet initialized!");
                                    }
                                }
                            }
                        };
                        refreshCardboxesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }

                @Override
                public void onNothingSelected(
                        AdapterView<?> parent) {
                }
            });
        }
    }


    /**
     * Goes back to active mode: queries the database again on the calling thread for the stored
     * folder, gives the result to the existing adapter, and styles the toggle with Active green
     * and Inactive grey. The view passed in must contain both toggle buttons, and the adapter must
     * already exist.
     */
    public void reloadCardboxes(View header) {
        String folderKey = AppSettings.readStringPref(getActivity().getApplicationContext(), "currentFolder", "0");

        activeMode = true;
        cardboxes = CardDatabase.getInstance(getActivity()).listBoxesSmall(folderKey);
        cardboxAdapter.setCardBoxes(cardboxes);

        Button inactiveButton = header.findViewById(R.id.btnInActiveCardsets);
        inactiveButton.setBackgroundResource(R.drawable.shape_button_rounded_grey_right);
        inactiveButton.setTextColor(Color.BLACK);
        Button activeButton = header.findViewById(R.id.btnActiveCardsets);
        activeButton.setBackgroundResource(R.drawable.shape_button_rounded_green_left);
        activeButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.belvifen_control_element_text));
    }

	/**
	 * Generates ids for the action buttons, sets up the floating add button, adds refresh (only
	 * with the header), search, notifications and activity-bar buttons to the toolbar in that
	 * order, and then starts the intro tour. The hosting activity must be a BaseActivity, and
	 * several click handlers cast it to ActivityMain.
	 */
	private void setupActionBar(final View header) {
		searchButtonId = ActionBarUtils.generateViewId(getActivity());
		notificationsButtonId = ActionBarUtils.generateViewId(getActivity());
		addCardsetButtonId = R.id.floating_add_cardset_button;
		syncButtonId = ActionBarUtils.generateViewId(getActivity());
		activityBarButtonId = ActionBarUtils.generateViewId(getActivity());

		((BaseActivity) getActivity()).setupToolbar();

        // Demo accounts get no floating add button; all other accounts get one that refuses to
        // create a set while a sync is running.
        boolean isDemoAccount = AppSettings.readBooleanPref(getActivity(), "is_demo_account", Boolean.FALSE);
        if (!isDemoAccount) {
            rootView.findViewById(R.id.floating_add_cardset_button).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.floating_add_cardset_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ContentResolver.isSyncActive(AppSettings.findSyncAccount(getActivity()),
                            CardsContract.AUTHORITY)) {
                        TextHelper.showToast(
                                getActivity().getString(R.string.sync_please_wait),
                                getActivity());
                    } else {
                        createCardbox();
                    }
                }
            });
        } else {
            rootView.findViewById(R.id.floating_add_cardset_button).setVisibility(View.GONE);
        }

        OnClickListener refreshClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh is refused only when the device is off Wi-Fi and the Wi-Fi-only setting
                // is on; for example, on mobile data with the setting off it goes ahead.
                if (!AppSettings.isOnWifi(getActivity()) && AppSettings
                        .isSyncWifiOnly(getActivity())) {
                    TextHelper.showToast(
                            getActivity().getString(R.string.synchronizing_not_allowed_no_wlan),
                            getActivity());
                } else {
                    // The list is first reloaded from the database in active mode, and then the
                    // activity's server sync, an authorization refresh and a folder sync start, in
                    // that order.
                    reloadCardboxes(header);
                    ((ActivityMain) getActivity()).syncWithServer();
                    AuthHelper.refreshAuthorization(getActivity());
                    CardSyncManager.getInstance().startSync(
                            getActivity(), (ActivityMain) getActivity(), currentFolderKey);
                }
            }
        };
        if (getArguments().getBoolean("showHeader")) {
            ((BaseActivity) getActivity())
                    .addActionButton(R.string.icon_refresh, refreshClickListener, syncButtonId);
		}

		((BaseActivity) getActivity()).addActionButton(R.string.icon_search,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent actSearch = new Intent(getActivity(),
								ActivitySearch.class);
						startActivity(actSearch);
					}
				}, this.searchButtonId);

        ((BaseActivity) getActivity()).addActionButton(R.string.icon_bell,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening notifications resets the bell to its normal colours before the
                        // activity starts; v is the action button that holds the image and icon
                        // views.
                        ImageView imageObject = v.findViewById(R.id.abMenuButtonImage);
                        imageObject.setImageResource(R.color.button_background_overflow);
                        TextView textObject = v.findViewById(R.id.abMenuButtonIcon);
                        textObject.setTextColor(ContextCompat.getColor(getActivity(), R.color.belvifen_actionbar_control_element_text));

                        Intent actNotifications = new Intent(getActivity(), ActivityNotifications.class);
                        startActivity(actNotifications);
                    }
        }, this.notificationsButtonId);

        // Runs after the bell has been added; updateNotificationIcon does nothing while the
        // activity has no view with that id.
        updateNotificationIcon();

		((BaseActivity) getActivity()).addActionButton(R.string.icon_bullhorn,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						((ActivityMain) getActivity()).toggleRightDrawer();
					}
				}, this.activityBarButtonId);

		showIntroShowcase();

	}

    /**
     * After layout, builds a one-time tour of whichever controls exist, in this order: sync,
     * search, notifications, activity bar, the active and inactive toggles when visible, and the
     * floating add button. The action-bar buttons are looked up by their generated ids in the
     * support action bar's custom view.
     */
    private void showIntroShowcase() {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                final BaseActivity activity = (BaseActivity) getActivity();
                // getActivity() returns null once the fragment is detached, and the posted
                // runnable may run after that; the check skips the tour then.
                if (activity != null) {
                    final ShowcaseConfig config = new ShowcaseConfig();
                    config.setDelay(300);
                    final MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(), "mainExplanation_dev1");
                    sequence.setConfig(config);

                    AppLog.log("*** Looking for addCardsetButtonId: " + addCardsetButtonId);
                    View addCardsetButton = rootView.findViewById(addCardsetButtonId);
                    View syncButton = activity.getSupportActionBar().getCustomView().findViewById(syncButtonId);
                    // The sync button is only added when the header is shown.
                    if (syncButton != null) {
                        sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity())
                                        .setTarget(syncButton)
                                        .withRectangleShape()
                                        .setContentText(getString(R.string.syncButtonExplanation))
                                        .setDismissOnTouch(true)
                                        .singleUse("syncButton")
                                        .setDismissText(getString(R.string.understoodButton))
                                        .setSkipText(getString(R.string.skipButton))
                                        .build());
                    }
                    View searchButton = activity.getSupportActionBar().getCustomView().findViewById(searchButtonId);
                    if (searchButton != null) {
                        sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity())
                                        .setTarget(searchButton)
                                        .withRectangleShape()
                                        .setContentText(getString(R.string.globalSearchButtonExplanation))
                                        .setDismissOnTouch(true)
                                        .singleUse("globalSearchButton")
                                        .setDismissText(getString(R.string.understoodButton))
                                        .setSkipText(getString(R.string.skipButton))
                                        .build());
                    }
                    View notificationsButton = activity.getSupportActionBar().getCustomView().findViewById(notificationsButtonId);
                    if (notificationsButton != null) {
                        sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity())
                                        .setTarget(notificationsButton)
                                        .withRectangleShape()
                                        .setContentText(getString(R.string.notificationsButtonExplanation))
                                        .setDismissOnTouch(true)
                                        .singleUse("notificationsButton")
                                        .setDismissText(getString(R.string.understoodButton))
                                        .setSkipText(getString(R.string.skipButton))
                                        .build());
                    }
                    View activityBarButton = activity.getSupportActionBar().getCustomView().findViewById(activityBarButtonId);
                    if (activityBarButton != null) {
                        sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity())
                                        .setTarget(activityBarButton)
                                        .withRectangleShape()
                                        .setContentText(getString(R.string.activityBarButtonExplanation))
                                        .setDismissOnTouch(true)
                                        .singleUse("activityBarButton")
                                        .setDismissText(getString(R.string.understoodButton))
                                        .setSkipText(getString(R.string.skipButton))
                                        .build());
                    }

                    final Button activeButton = rootView.findViewById(R.id.btnActiveCardsets);
                    final Button inactiveButton = rootView.findViewById(R.id.btnInActiveCardsets);

                    if (activeButton != null && activeButton.getVisibility() == View.VISIBLE) {
                        sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity())
                                .setTarget(activeButton)
                                .withRectangleShape()
                                .setContentText(getString(R.string.activeCardsetsExplanation))
                                .setDismissOnTouch(true)
                                .singleUse("activeCardsets")
                                .setDismissText(getString(R.string.understoodButton))
                                .setSkipText(getString(R.string.skipButton))
                                .build());
                    }
                    if (inactiveButton != null && inactiveButton.getVisibility() == View.VISIBLE) {
                        sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity())
                                .setTarget(inactiveButton)
                                .withRectangleShape()
                                .setContentText(getString(R.string.inActiveCardsetsExplanation))
                                .setDismissOnTouch(true)
                                .singleUse("inActiveCardsets")
                                .setDismissText(getString(R.string.understoodButton))
                                .setSkipText(getString(R.string.skipButton))
                                .build());
                    }

                    if (addCardsetButton != null) {
                        sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity())
                                        .setTarget(addCardsetButton)
                                        .withRectangleShape()
                                        .setContentText(getString(R.string.addCardsetButtonExplanation))
                                        .setDismissOnTouch(true)
                                        .singleUse("addCardsetButton")
                                        .setDismissText(getString(R.string.understoodButton))
                                        .setSkipText(getString(R.string.skipButton))
                                        .build());
                    }

                    sequence.start();
                }
            }
        });
    }

	/**
	 * Called only when the header is shown. It stores the three study-plan rows and hides the
	 * progress bar and the sync text, then wires the statistics tile, hides the study points,
	 * fills the profile tile and applies the plan styling; styleLernplan needs the rows to be
	 * assigned first.
	 */
	private void setupOverview(View header) {

		todayContainer = header.findViewById(R.id.overview_container_today);
		yesterdayContainer = header.findViewById(R.id.overview_container_yesterday);
		tomorrowContainer = header.findViewById(R.id.overview_container_tomorrow);
		cardboxProgressContainer = header.findViewById(R.id.overview_progress_cardboxes);
        cardboxProgressContainer.setVisibility(View.GONE);

		header.findViewById(R.id.txtSyncText).setVisibility(View.GONE);

		setupStatistics(header);
		hideStudyPoints(header);
		setupProfile(header);
		styleLernplan();
	}


	/**
	 * Counts start as empty strings and are filled later by loadLernplan; the day labels and icons
	 * are set once here.
	 */
	private void styleLernplan() {
		ViewUtils.initStyle(getActivity());

        ViewUtils.styleIcon(rootView.findViewById(R.id.overview_icon_lernplan));
        ViewUtils.styleTitle(rootView.findViewById(R.id.overview_txt_lernplan));

		// Cards today
		ViewUtils.setTextValue(todayContainer.findViewById(R.id.fragment_lernplan_txt_count),"");
		ViewUtils.hide(rootView.findViewById(R.id.txtSyncText));
		ViewUtils.setTextValue(todayContainer.findViewById(R.id.fragment_lernplan_txt_day), getString(R.string.lernplan_today));
        ViewUtils.setTextColor(todayContainer.findViewById(R.id.fragment_lernplan_txt_day), Color.BLACK);
        ViewUtils.styleIcon(todayContainer.findViewById(R.id.lernplan_ico_repeat));

		// Cards yesterday
		ViewUtils.setTextValue(yesterdayContainer.findViewById(R.id.fragment_lernplan_txt_count),"");
		ViewUtils.setTextValue(yesterdayContainer.findViewById(R.id.fragment_lernplan_txt_day), getString(R.string.lernplan_yesterday));
        ViewUtils.styleIcon(yesterdayContainer.findViewById(R.id.lernplan_ico_checkmark));

		// Cards tomorrow
		ViewUtils.setTextValue(tomorrowContainer.findViewById(R.id.fragment_lernplan_txt_count),"");
		ViewUtils.setTextValue(tomorrowContainer.findViewById(R.id.fragment_lernplan_txt_day), getString(R.string.lernplan_tomorrow));
        ViewUtils.styleIcon(tomorrowContainer.findViewById(R.id.lernplan_ico_checkmark));
        // INVISIBLE instead of GONE keeps the checkmark's space in the tomorrow row while hiding
        // it.
        tomorrowContainer.findViewById(R.id.lernplan_ico_checkmark).setVisibility(View.INVISIBLE);

        ViewUtils.styleIcon(rootView.findViewById(R.id.overview_icon_cardsets));
        ViewUtils.styleTitle(rootView.findViewById(R.id.overview_txt_cardsets));

	}

	/**
	 * Hides the study-points block for every header that setupOverview sets up.
	 */
	private void hideStudyPoints(View header) {
		header.findViewById(R.id.overview_container_studyPoints).setVisibility(View.GONE);
	}

	/**
	 * Only when the header has the statistics tile: tapping it opens statistics through
	 * ActivityMain, and its title is set.
	 */
	private void setupStatistics(View header) {
		if (header.findViewById(R.id.fragmentStatisticsOverview) != null) {
			header.findViewById(R.id.fragmentStatisticsOverview).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((ActivityMain) getActivity()).showStatistics();
				}
			});
			TextView progressTitle = header.findViewById(R.id.dashboardProgressTitle);
			ViewUtils.setTextValue(progressTitle, getString(R.string.whole_progress));
		}
	}


	/**
	 * Tapping the profile tile opens settings. With a stored profile and a picture view, the user
	 * name is shown with its HTML markup converted to plain text, and the avatar URL goes both to
	 * the ImageLoader, with a listener that shows placeholder and error drawables, and to the
	 * NetworkImageView's own URL binding.
	 */
	private void setupProfile(View header) {
		if (header.findViewById(R.id.dashboardProfile) != null) {
			header.findViewById(R.id.dashboardProfile).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					((ActivityMain) getActivity()).showSettings();
				}
			});

			ImageLoader imageLoader = BitmapCacheManager.getInstance(getActivity()).getImageLoader();
			// The cast requires the picture view to be a CircleImageView, which is then used as a
			// NetworkImageView.
			NetworkImageView profilePicture = (CircleImageView) header.findViewById(R.id.profile_userPicture);
			UserProfile myProfile = AppSettings.loadProfile(getActivity());
			if (myProfile != null && profilePicture != null) {
				TextView txtUsername = header.findViewById(R.id.dashboardProfileUsername);
				ViewUtils.setTextValue(txtUsername, TextHelper.fromHtml(myProfile.userName).toString());

				imageLoader.get(
						myProfile.avatar,
						ImageLoader.getImageListener(profilePicture, android.R.drawable.arrow_up_float, android.R.drawable.ic_menu_gallery)
				);
				profilePicture.setImageUrl(myProfile.avatar, imageLoader);
			}
		}
	}

	/**
	 * Fills the today, yesterday and tomorrow counts and, when the compact progress view exists,
	 * the overall percentage and the pie graph. The three counts are read in doInBackground, while
	 * the progress counts are queried in onPostExecute. Without the header the row containers are
	 * never set, so the method returns at once.
	 */
	public void loadLernplan() {
        if (!getArguments().getBoolean("showHeader")) {
            return;
        }

        try {
            AppLog.log("updating lernplan");
            BackgroundTask refreshLernplanTask = new BackgroundTask() {
                // Each count starts at 0 and stays there if an exception comes first: with no
                // stored profile the very first read throws, so all three rows show 0.
                long todayCount = 0;
                long yesterdayCount = 0;
                long tomorrowCount = 0;

                @Override
                public void doInBackground() {
                    AppLog.log("loading lernplan");
                    try {
                        String pauseDays = AppSettings.loadProfile(context).schedulePauseDays;
                        todayCount = CardDatabase.getTodayCardCount(getActivity());
                        yesterdayCount = CardDatabase.getCardsYesterday(getActivity());
                        tomorrowCount = CardDatabase.getTomorrowCardCount(getActivity());
                    } catch( Exception ex) {
                        try {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        } catch (Exception e) {
                            AppLog.warn("Fabric was not yet initialized!");
                        }
                    }
                }

                @Override
                public void onPostExecute() {
                    AppLog.log("loading lernplan...DONE");
                    try {

                        // A missing view throws a NullPointerException, which the catch at the end
                        // turns into a log warning, so the button handlers below are attached only
                        // if the counts could be written.
                        TextHelper.setTextOnView(todayContainer
                                .findViewById(R.id.fragment_lernplan_txt_count), "" + todayCount);
                        ViewUtils.setTextColor(todayContainer
                                .findViewById(R.id.fragment_lernplan_txt_count), Color.BLACK);
                        TextHelper.setTextOnView(yesterdayContainer
                                .findViewById(R.id.fragment_lernplan_txt_count), "" + yesterdayCount);
                        TextHelper.setTextOnView(tomorrowContainer
                                .findViewById(R.id.fragment_lernplan_txt_count), "" + tomorrowCount);

                        AppLog.log("Study schedule should now be visible.");
                        // The repeat button opens ActivityStudyConfig plainly; the optional exam
                        // button opens it with the extra "exam" set to true.
                        todayContainer.findViewById(R.id.lernplan_button_repeat)
                                .setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent actRepeatConfig = new Intent(
                                                getActivity(), ActivityStudyConfig.class);
                                        startActivity(actRepeatConfig);
                                    }
                                });

                        if (todayContainer
                                .findViewById(R.id.lernplan_button_exam) != null) {
                            todayContainer
                                    .findViewById(R.id.lernplan_button_exam)
                                    .setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent actExamConfig = new Intent(
                                                    getActivity(),
                                                    ActivityStudyConfig.class);
                                            actExamConfig.putExtra("exam", true);
                                            startActivity(actExamConfig);
                                        }
                                    });
                        }

                        // This block runs only when the layout holds the compact progress view.
                        if (rootView.findViewById(R.id.txtTotalProgressCountCompactMain) != null) {

                            // Slots 0 to 5 hold the planned-row counts for second argument 0 to 5
                            // with the flag false. Slot 6 holds the single query with the flag
                            // true. setupPieGraph receives the array in this order, so the slot
                            // order must not change.
                            int[] knownTimesPlusActive = new int[7];
                            knownTimesPlusActive[0] = (int)CardDatabase.getInstance(context).getKnownInPlannedRowCount(false, 0, null);
                            knownTimesPlusActive[1] = (int)CardDatabase.getInstance(context).getKnownInPlannedRowCount(false, 1, null);
                            knownTimesPlusActive[2] = (int)CardDatabase.getInstance(context).getKnownInPlannedRowCount(false, 2, null);
                            knownTimesPlusActive[3] = (int)CardDatabase.getInstance(context).getKnownInPlannedRowCount(false, 3, null);
                            knownTimesPlusActive[4] = (int)CardDatabase.getInstance(context).getKnownInPlannedRowCount(false, 4, null);
                            knownTimesPlusActive[5] = (int)CardDatabase.getInstance(context).getKnownInPlannedRowCount(false, 5, null);
                            knownTimesPlusActive[6] = (int)CardDatabase.getInstance(context).getKnownInPlannedRowCount(true, 0, null);

                            AppLog.log("*** knownTimes: " + knownTimesPlusActive.toString());

                            // allCards is the sum of all seven slots; for example, slots holding
                            // 10, 5, 4, 3, 2, 1 and 5 give 30.
                            int allCards = knownTimesPlusActive[0] + knownTimesPlusActive[1] + knownTimesPlusActive[2] + knownTimesPlusActive[3] + knownTimesPlusActive[4] + knownTimesPlusActive[5] + knownTimesPlusActive[6];

                            AppLog.log("*** Werte zur Berechnung des Gesamtstatus: ");
                            AppLog.log(String.valueOf("0: " + knownTimesPlusActive[0]));
                            AppLog.log(String.valueOf("1: " + knownTimesPlusActive[1]));
                            AppLog.log(String.valueOf("2: " + knownTimesPlusActive[2]));
                            AppLog.log(String.valueOf("3: " + knownTimesPlusActive[3]));
                            AppLog.log(String.valueOf("4: " + knownTimesPlusActive[4]));
                            AppLog.log(String.valueOf("5: " + knownTimesPlusActive[5]));
                            AppLog.log(String.valueOf("6: " + knownTimesPlusActive[6]));
                            AppLog.log(String.valueOf("ALL: " + allCards));

                            // ProgressCalculator receives slots 5 down to 1 and the total, so
                            // slots 0 and 6 enter only through allCards.
                            double totalProgress = ProgressCalculator.calculateProgress(knownTimesPlusActive[5], knownTimesPlusActive[4], knownTimesPlusActive[3], knownTimesPlusActive[2], knownTimesPlusActive[1], allCards);
                            // The pattern "#" prints no decimals, so 42.4 becomes "42"; values of
                            // 0 or below, and NaN, which fails the greater-than test, print as
                            // "0".
                            NumberFormat percentFormat = new DecimalFormat("#");
                            String strTotalProgress;
                            if (totalProgress > 0) {
                                strTotalProgress = percentFormat.format(totalProgress);
                            } else {
                                strTotalProgress = "0";
                            }
                            TextView txtTotalProgressCountCompactMain = rootView.findViewById(R.id.txtTotalProgressCountCompactMain);
                            ViewUtils.setTextValue(txtTotalProgressCountCompactMain, strTotalProgress + "%");

                            FragmentStatistics.setupPieGraph(getActivity(), rootView, knownTimesPlusActive, 24);

                            // Both the percentage text and any pie slice open the statistics
                            // screen through ActivityMain.
                            rootView.findViewById(R.id.txtTotalProgressCountCompactMain).setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((ActivityMain) getActivity()).showStatistics();
                                }
                            });
                            // The layout must contain a PieGraph with the id graph whenever the
                            // compact progress view is present; otherwise the NullPointerException
                            // catch ends the update here.
                            PieGraph graph = rootView.findViewById(R.id.graph);
                            graph.setOnSliceClickedListener(new PieGraph.OnSliceClickedListener() {
                                @Override
                                public void onClick(int index) {
                                    ((ActivityMain) getActivity()).showStatistics();
                                }
                            });
                        }
                     } catch (NullPointerException npe) {
                        AppLog.warn("Did not find elements of the study schedule.");
                    }
                }
            };
            // The outer catch only covers creating and starting the task; errors inside the task
            // are handled by the task's own catches.
            refreshLernplanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            AppLog.warn("An error happened while writing the study schedule: " + ex.getMessage());
            try {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } catch (Exception e) {
                AppLog.warn("Fabric was not yet initialized!");
            }
        }
	}

    /**
     * Colours the bell red with a yellow glyph when the stored profile has at least one unseen
     * notification; with 0 or no profile it shows the normal colours. Nothing happens while there
     * is no activity or the bell is not in its view tree.
     */
    public void updateNotificationIcon() {
        Activity activity = getActivity();
        if (activity != null && activity.findViewById(notificationsButtonId) != null) {

            if (AppSettings.loadProfile(activity) != null && AppSettings.loadProfile(activity).numOfUnseenNotifications > 0) {
                AppLog.log("*** There IS at least one new notification.");
                ImageView imageObject = activity.findViewById(notificationsButtonId).findViewById(R.id.abMenuButtonImage);
                imageObject.setImageResource(R.color.button_background_overflow_red);
                TextView textObject = activity.findViewById(notificationsButtonId).findViewById(R.id.abMenuButtonIcon);
                textObject.setTextColor(Color.YELLOW);
            } else {
                AppLog.log("*** There is NO new notification.");
                ImageView imageObject = activity.findViewById(notificationsButtonId).findViewById(R.id.abMenuButtonImage);
                imageObject.setImageResource(R.color.button_background_overflow);
                TextView textObject = activity.findViewById(notificationsButtonId).findViewById(R.id.abMenuButtonIcon);
                textObject.setTextColor(ContextCompat.getColor(activity, R.color.belvifen_actionbar_control_element_text));
            }
        }
    }

    /**
     * Labels the toggle and switches back to the local active sets on tap; reloadCardboxes also
     * sets activeMode and restyles both buttons.
     */
    public void setupActiveButton(final View header) {
        Button btnActiveCardsets = header.findViewById(R.id.btnActiveCardsets);
        btnActiveCardsets.setText(R.string.activeCardboxes);
        header.findViewById(R.id.btnActiveCardsets).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activeMode = true;
                reloadCardboxes(header);
            }
        });
    }

	/**
	 * A tap shows the progress indicator, requests the inactive sets of the spinner's selected
	 * folder from the server, and styles the toggle with Inactive green and Active grey. It needs
	 * the folder spinner to have a selected Folder and an adapter to exist at click time; the list
	 * itself only changes when the server answers.
	 */
	public void setupInactiveButton(final View header) {
		Button btnInactiveCardsets = header.findViewById(R.id.btnInActiveCardsets);
        btnInactiveCardsets.setText(R.string.inactiveCardboxes);
		header.findViewById(R.id.btnInActiveCardsets).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						activeMode = false;

                        Spinner folderSpinner = header.findViewById(R.id.folderSpinner);

                        // Show the progress indicator for loading cardboxes
                        rootView.findViewById(R.id.containerSynchronizing).setVisibility(View.VISIBLE);

                        // The key comes from the spinner's current item, not from currentFolderKey
                        // or the preference.
                        Folder selectedFolder = (Folder) folderSpinner.getSelectedItem();

                        loadCardboxes(selectedFolder.folderKey);
                        cardboxAdapter.setReloadCallback(FragmentOverview.this);

						Button inactiveButton = header.findViewById(R.id.btnInActiveCardsets);
                        inactiveButton.setBackgroundResource(R.drawable.shape_button_rounded_green_right);
                        inactiveButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.belvifen_control_element_text));
						Button activeButton = header.findViewById(R.id.btnActiveCardsets);
                        activeButton.setBackgroundResource(R.drawable.shape_button_rounded_grey_left);
                        activeButton.setTextColor(Color.BLACK);
					}
				});
	}

}
