/*
 * Runs the app's main screen: a content frame whose fragment is swapped by the show methods, a
 * left drawer menu and a right drawer newsfeed, with menu taps routed through onSelected. onCreate
 * builds the views, puts the home overview in place and then either jumps into the shop, when the
 * intent carries a shop or card set extra, or starts authentication, profile sync and card sync.
 * In-app purchases follow one path through the shared billingClient field. startBillingFlow or
 * startLeasePurchase connects the client, and buyProduct queries the product and launches the
 * purchase. The library then calls onPurchasesUpdated, whose handlePurchase consumes or
 * acknowledges each purchase before verifyAndSendPurchase records the order and posts it to the
 * server.
 */
package com.belvifen.cards.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.cardui.AboutFragment;
import app.cardui.AnalyticsConsentDialog;
import app.cardui.FaqFragment;
import app.cardui.FragmentOverview;
import app.cardui.IntCallback;
import app.cardui.LoginDialog;
import app.cardui.MainMenuFragment;
import app.cardui.NewsfeedFragment;
import app.cardui.PublisherListFragment;
import app.cardui.PublisherShopFragment;
import app.cardui.SettingsFragment;
import app.cardui.ShopCardboxDetailsFragment;
import app.db.CardDatabase;
import app.network.AuthStringRequest;
import app.network.SyncRequest;
import app.prefs.AppSettings;
import app.ui.AuthHelper;
import app.ui.DialogUtils;
import app.ui.TextHelper;

import com.alpmann.cards.R;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.belvifen.cards.fragments.FragmentStatistics;
import com.belvifen.cards.model.Publisher;
import com.belvifen.cards.model.ShopItem;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.sync.CardSyncManager;

import app.log.AppLog;

import app.base.BaseActivity;

import java.util.List;

import app.request.RequestManager;

import tasks.StoragePermissionTask;

import app.callback.ConfirmCallback;

/**
 * This is the main activity and the central part of the app. The main activity
 * is always shown if the app is opened according to the Android lifecycle.
 */
public class ActivityMain extends BaseActivity implements IntCallback, PurchasesUpdatedListener {
    /**
     * Holds both drawers; onSelected closes both of them and toggleRightDrawer opens or closes the
     * right one.
     */
    private DrawerLayout drawerLayout;
    /**
     * Assigned only in showHome, so it refers to the last home overview created; other screens
     * replace the frame without changing it. syncWithServer uses it to refresh the notification
     * icon.
     */
    public FragmentOverview contentFragment;
    private MainMenuFragment leftDrawerFragment;
    private LinearLayout leftDrawer;
    private LinearLayout rightDrawer;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Rebuilt by every call to startBillingFlow or startLeasePurchase; buyProduct and
     * handlePurchase use whichever client was built last.
     */
    private BillingClient billingClient;
    /**
     * Assigned in onCreate only when AppSettings reports analytics as enabled.
     */
    private FirebaseAnalytics firebaseAnalytics;

    private void openUniversityChooser() {
        Intent myIntent = new Intent(this, ActivityChooseUni.class);
        startActivity(myIntent);
    }

    /**
     * Opens the search screen with the literal keyword ":favorites" under the "keyword" extra.
     */
    private void openFriendsFavorites() {
        Intent myIntent = new Intent(this, ActivitySearch.class);
        myIntent.putExtra("keyword", ":favorites");
        startActivity(myIntent);
    }

    /**
     * The toggle gets a new Toolbar that is never added to the layout, and it switches the action
     * bar title as a drawer settles. It must exist before initViews registers it as drawer
     * listener, and onPostCreate and onConfigurationChanged depend on it.
     */
    private void setupDrawerToggle() {
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, new Toolbar(this), R.string.drawer_open,
                R.string.drawer_close) {
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getSupportActionBar().setTitle(R.string.app_name);
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle(R.string.menu_title);
                // The listener fires for whichever drawer opens, so opening the right drawer also
                // rebuilds the left menu fragment.
                showLeftDrawer();
            }
        };

        drawerToggle.setDrawerIndicatorEnabled(true);

        DrawerArrowDrawable drawerArrow = drawerToggle.getDrawerArrowDrawable();
        // Tints the drawer arrow icon with the action bar control colour.
        drawerArrow.setColor(getResources().getColor(R.color.belvifen_actionbar_control_element_text));
    }

    /**
     * Like the other secondary screens, it replaces the content frame and records a named back
     * stack entry, so Back returns to the previous screen.
     */
    private void showAbout() {
        Fragment newContent = new AboutFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack("about");
        transaction.replace(R.id.content_frame, newContent);
        transaction.commit();
    }

    /**
     * Uses the same overview fragment as home but with the header hidden, adds it to the back
     * stack and does not store it in contentFragment.
     */
    private void showCardboxList() {
        Fragment newContent = new FragmentOverview();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putBoolean("showHeader", false);

        newContent.setArguments(bundle);

        transaction.addToBackStack("boxeslist");
        transaction.replace(R.id.content_frame, newContent);
        transaction.commit();
    }

    private void showFaq() {
        Fragment newContent = new FaqFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack("faq");
        transaction.replace(R.id.content_frame, newContent);
        transaction.commit();
    }

    private void openFriends() {
        Intent myIntent = new Intent(this, ActivityFriends.class);
        startActivity(myIntent);
    }

    /**
     * Creates a new menu fragment on each call and registers this activity as its listener, so
     * taps arrive in onSelected. It is called from onCreate, onResume and onDrawerOpened, without
     * a back stack entry.
     */
    private void showLeftDrawer() {
        leftDrawerFragment = new MainMenuFragment();
        Bundle args = new Bundle();
        leftDrawerFragment.setArguments(args);
        leftDrawerFragment.setMenuListener(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.left_drawer, leftDrawerFragment).commit();
    }

    /**
     * Creates a new newsfeed fragment on each call; toggleRightDrawer calls it before every
     * opening.
     */
    private void showRightDrawer() {
        Fragment newContent = new NewsfeedFragment();
        Bundle args = new Bundle();
        newContent.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.right_drawer, newContent).commit();
    }

    /**
     * Makes home the root screen. All back stack entries are popped, home is put in their place
     * and home itself is not put on the stack. With the stack at [settings, about], both entries
     * are popped, and Back from home then leaves the activity.
     */
    private void showHome() {
        Fragment newContent = new FragmentOverview();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        contentFragment = (FragmentOverview) newContent;
        Bundle bundle = new Bundle();
        bundle.putBoolean("showHeader", true);
        contentFragment.setArguments(bundle);

        // A null name with the inclusive flag pops every entry. The pop is queued before the
        // replace below is committed, so the replace lands on an empty stack.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        transaction.replace(R.id.content_frame, newContent);
        transaction.commit();

    }

    private void openRanking() {
        Intent myIntent = new Intent(this, ActivityRanking.class);
        startActivity(myIntent);
    }

    private void openInvite() {
        Intent myIntent = new Intent(this, ActivityInvite.class);
        startActivity(myIntent);
    }

    /**
     * Needs setContentView to have run, and it needs a support action bar provided by the theme,
     * because getSupportActionBar is dereferenced without a check.
     */
    private void initViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = (LinearLayout) findViewById(R.id.left_drawer);
        rightDrawer = (LinearLayout) findViewById(R.id.right_drawer);

        // The toggle must be built before the next line registers it as drawer listener.
        setupDrawerToggle();

        drawerLayout.addDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_USE_LOGO);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
    }

    private void initEmptyHook() {
    }


    private void confirmLogout() {
        String message = getString(R.string.logout_really);


        // When local data has not been synced yet, the plain logout question is replaced by a
        // warning text.
        if (CardDatabase.getInstance(getAppContext()).hasUnsyncedData()) {
            // we need to warn of potential unsynchronized data
            message = getString(R.string.logout_really_unsynced_content);
        }

        DialogUtils.showConfirmDialog(ActivityMain.this, getString(R.string.menu_logout), message,
                getString(R.string.menu_logout), getString(R.string.cancel), new ConfirmCallback() {
                    @Override
                    public void onConfirm(boolean logout) {
                        if (logout) {
                            // Logout happens only on confirmation; cancelling leaves the session
                            // as it is.
                            AppSettings.logout(ActivityMain.this);
                        }
                    }
                });
    }

    /**
     * Builds a mailto intent to the feedback address. The subject carries the version and build,
     * and the body carries the login and device details. If the package lookup fails, the defaults
     * stay, so the subject ends in " v Build 0".
     */
    private void sendFeedback() {
        Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO);
        feedbackIntent.setData(Uri.parse("mailto:" + this.getString(R.string.feedback_mail)));
        String versionName = "";
        int versionCode = 0;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            AppLog.info(e1.getStackTrace().toString());
        }

        String subject = this.getString(R.string.feedback_subject) + " v" + versionName + " Build " + versionCode;
        feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        String deviceInfo = this.getString(R.string.feedback_vendor) + ": " + Build.MANUFACTURER + "\n"

                + this.getString(R.string.feedback_model) + ": " + Build.MODEL + "\n"

                + this.getString(R.string.feedback_android_version) + ": " + Build.VERSION.RELEASE + "\n"

                + this.getString(R.string.feedback_sdk_version) + ": " + Build.VERSION.SDK_INT;

        // The feedback_text resource is formatted with two arguments: the stored login, then the
        // device info block.
        feedbackIntent.putExtra(
                Intent.EXTRA_TEXT,
                this.getString(R.string.feedback_text,
                        AppSettings.getLogin(this),
                        deviceInfo));
        // Without an app that handles mailto, startActivity throws; this is caught and only a
        // toast is shown.
        try {
            startActivity(feedbackIntent);
        } catch (Exception e) {
            TextHelper.showToast("Could not launch mail app.", this);
        }
    }

    /**
     * s is the purchase's original JSON. It is wrapped with the signature as {"purchaseData":
     * {...}, "purchaseSignature": "..."}, stored locally as an order and then posted to the order
     * endpoint. A failed local insert is recorded and logged but does not stop the server request.
     */
    private void verifyAndSendPurchase(String s, String signature) {

        AppLog.info("*** Sending buy success: " + s);

        final JsonObject json2 = new JsonObject();

        Gson gson = new Gson();
        // A string that is not a JSON object throws here, before anything is stored or sent.
        JsonObject j2 = gson.fromJson(s, JsonElement.class).getAsJsonObject();

        json2.add("purchaseData", j2);
        json2.add("purchaseSignature", new JsonPrimitive(signature));


        try {
            // The order row keeps orderId, productId, the raw JSON and the signature.
            CardDatabase.getInstance(this).insertOrder(j2.get("orderId").getAsString(),
                    j2.get("productId").getAsString(), s, signature);

        } catch (Exception ee) {
            try {
                FirebaseCrashlytics.getInstance().recordException(ee);
            } catch (Exception e) {
                AppLog.warn("Fabric was not yet initialized!");
            }
            AppLog.error(ee);
        }

        // Held in a final local so the response listener can use it for the analytics event.
        final String productId = j2.get("productId").getAsString();
        SyncRequest request = new SyncRequest(this, json2, AppSettings.ORDER_FROM_PLAY_STORE_URL,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The purchase event is logged only if the stored profile has analytics
                        // enabled; exceptions from the call are caught and only logged.
                        UserProfile us = AppSettings.loadProfile(ActivityMain.this);
                        if (us != null && us.enableGoogleAnalytics) {
                            try {
                                Bundle params = new Bundle();
                                params.putString(FirebaseAnalytics.Param.ITEM_ID, productId);
                                params.putBoolean(FirebaseAnalytics.Param.SUCCESS, true);
                                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, params);
                            } catch (Exception e) {
                                AppLog.warn("Fabric was not yet initialized!");
                            }
                        }

                        // The needs-refresh flag is set only after the server accepted the order.
                        AppSettings.setNeedsRefresh(getApplicationContext(), true);

                        DialogUtils.showMessage(ActivityMain.this, getString(R.string.purchase_successful));
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppLog.info("Error in answer from orderFromPlayStore.");
                        AppLog.info(error.getMessage());
                        // On error the user sees purchase_not_checkable, while the local order row
                        // written above stays in place.
                        DialogUtils.showMessage(ActivityMain.this, getString(R.string.purchase_not_checkable));
                    }
                });

        RequestManager.getInstance(this).add(request);
    }

    /**
     * The billing client must already be connected; startBillingFlow and buyLeaseVariant call this
     * only after setup. It queries one INAPP product by sku and launches the purchase screen with
     * the first result. The outcome arrives later in onPurchasesUpdated, because this activity is
     * the client's listener.
     */
    public void buyProduct(String sku) {
        AppLog.info("*** Buying product: " + sku);
        try {
            ImmutableList prod =   ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(prod)
                            .build();


            ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List list) {
                    // Only the list's emptiness decides the outcome; the billing result code is
                    // not read.
                    if (!list.isEmpty()) {
                        // fetch the first and only product detail from list
                        ProductDetails productDetails = (ProductDetails)list.get(0);

                        ImmutableList productDetailsParamsList =
                                ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails)
                                                .build()
                                );
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
                                .build();
                        // Starts the purchase UI; what the user chooses is reported through
                        // onPurchasesUpdated, not here.
                        billingClient.launchBillingFlow(ActivityMain.this, billingFlowParams);
                    }
                    else{
                        AppLog.info("*** Product detail list is empty.");
                        // runOnUiThread makes sure the toast is shown from the main thread,
                        // whichever thread delivers the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextHelper.showToast("Product detail list is empty.", ActivityMain.this);
                            }
                        });

                    }
                }
            };
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
                        } catch (Exception e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ef) {
                AppLog.warn("Fabric was not yet initialized!");
            }
            AppLog.error(e);
        }
    }

    /**
     * Sends an authenticated request to COPY_BOX_URL followed by copyUrl. The reply must be JSON
     * with a boolean "success". When it is true, a success toast is shown and a card sync is
     * requested; otherwise a failure toast is shown.
     */
    public void activateCardbox(String copyUrl) {

        AuthStringRequest copyRequest = new AuthStringRequest(getAppContext(),
                AppSettings.COPY_BOX_URL + copyUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = new Gson();
                        JsonObject json0 = gson.fromJson(response, JsonObject.class);
                        boolean succ = json0.get("success").getAsBoolean();

                        if (succ) {
                            TextHelper.showToast(getAppContext().getString(
                                    R.string.activatingCardboxSucceeded), getAppContext());


                            CardSyncManager.getInstance().requestSync(getAppContext(), false);

                        } else {
                            TextHelper.showToast(getAppContext().getString(
                                    R.string.activatingCardboxFailed), getAppContext());
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                               }
        });
        RequestManager.getInstance(getAppContext()).add(copyRequest);
    }


    /**
     * Fetches the profile from GET_PROFILE_URL and hides the progress bar when any answer arrives.
     * On success the profile is saved; on error a 401 opens the login dialog and anything else
     * offers a retry. Each accepted retry calls this method again and queues a new request, with
     * no limit.
     */
    public void syncWithServer() {
        AuthStringRequest request = new AuthStringRequest(this, AppSettings.GET_PROFILE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            View prog = findViewById(R.id.progressBar1);
                            if (prog != null) {
                                prog.setVisibility(View.GONE);
                            }

                        } catch (NullPointerException e) {
                            // nichts
                        }

                        // A false result means the response could not be saved as a profile. It is
                        // treated as a failed login: the login container is shown and a message
                        // appears.
                        boolean saveProfile = AppSettings.saveProfile(getAppContext(), response);

                        if (saveProfile) {
                            if (contentFragment != null)
                                contentFragment.updateNotificationIcon();
                        }
                        else {
                            if (findViewById(R.id.containerLogin) != null) {
                                findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
                            }
                            DialogUtils.showMessage(getAppContext(), R.string.dialog_login_failed);
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            View prog = findViewById(R.id.progressBar1);
                            if (prog != null) {
                                prog.setVisibility(View.GONE);
                            }

                        } catch (NullPointerException e) {
                            // nichts
                        }
                        try {
                            FirebaseCrashlytics.getInstance().recordException(error);
                        } catch (Exception e) {
                            AppLog.warn("Fabric was not yet initialized!");
                        }
                        AppLog.error(error);

                        // Without a network response the status counts as 0. So a 401 opens the
                        // login dialog, while a 500 or a timeout both lead to the connection error
                        // dialog.
                        if ((error.networkResponse != null ? error.networkResponse.statusCode : 0) == 401) {
                            // 401 error: wrong credentials
                            new LoginDialog().show(
                                    getSupportFragmentManager(), "auth");

                        } else {
							/* something else went wrong */
                            DialogUtils.showConfirmDialog(getAppContext(), getString(R.string.msg_connection_error_title),
                                    getString(R.string.msg_connection_error_msg),
                                    getString(R.string.yes),
                                    getString(R.string.no),
                                    new ConfirmCallback() {
                                        @Override
                                        public void onConfirm(boolean confirm) {
                                            if (confirm) {
                                                // Retrying restarts the whole exchange, including
                                                // this error handling if it fails again.
                                                syncWithServer();
                                                AppLog.info("Ja gewaehlt");
                                            } else {
                                                AppLog.info("Nein gewaehlt");
                                            }

                                        }
                                    });
                        }
                    }
                });
        RequestManager.getInstance(this).add(request);
    }

    /**
     * Only the first SKU decides the handling. SKUs starting with "pro" or containing "_lease_"
     * are consumed, which lets them be bought again, and then verified. All other purchases must
     * be PURCHASED and are acknowledged and verified once. For example, "box7_lease_3m" is
     * consumed, while "box7" is acknowledged.
     */
    void handlePurchase(final Purchase purchase) {

        if (purchase.getSkus().get(0).startsWith("pro") || purchase.getSkus().get(0).contains("_lease_")) {
            final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(final BillingResult responseCode, String outToken) {
                    // The server is told about the purchase only after a successful consume; a
                    // failed consume leaves it unconsumed and shows no message.
                    if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // handle the success of the consume operation.
                        verifyAndSendPurchase(purchase.getOriginalJson(), purchase.getSignature());

                    }
                }
            };

            billingClient.consumeAsync(consumeParams, listener);
            // Consumable SKUs end here and never reach the state or acknowledgement checks below.
            return;
        }

        // Purchases in any state other than PURCHASED, such as pending ones, are neither
        // acknowledged nor reported.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        // Purchases that are already acknowledged are skipped, so verifyAndSendPurchase is not
        // repeated for them.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseResponseListener ackPurchaseResponseListener = new
                    AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            int responseCode = billingResult.getResponseCode();
                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                verifyAndSendPurchase(purchase.getOriginalJson(), purchase.getSignature());
                            }
                        }
                    };

            AcknowledgePurchaseParams ackPurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(ackPurchaseParams,ackPurchaseResponseListener);
        }
    }

    /**
     * The billing library calls this because both client builders set this activity as listener.
     * With OK and a list, each purchase goes to handlePurchase; a cancellation is only logged. Any
     * other code shows a message with the numeric response code appended.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {

        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Object purchase : purchases) {
                handlePurchase((Purchase) purchase);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            AppLog.info("*** IAP failed: User canceled purchase.");
        } else {
            DialogUtils.showMessage(this,
                    getString(R.string.purchase_not_successful) + " " + getString(R.string.error) + ": " + responseCode);
            AppLog.info("*** IAP failed - response code: " + responseCode);
        }
    }

    public void showSettings() {
        Fragment newContent = new SettingsFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.addToBackStack("settings");
        // The "settings" tag lets the fragment be found by tag in the fragment manager.
        transaction.replace(R.id.content_frame, newContent, "settings");
        transaction.commit();
    }

    /**
     * Receives the menu fragment's selection; ids are the string resource ids of the menu labels.
     * Both drawers close first, so an id that matches no branch only closes the drawers.
     */
    @Override
    public void onSelected(int id) {

        drawerLayout.closeDrawer(leftDrawer);
        drawerLayout.closeDrawer(rightDrawer);

        if (id == R.string.menu_cardsets) {
            showCardboxList();
        } else if (id == R.string.menu_home) {
            showHome();
        } else if (id == R.string.menu_logout) {
            confirmLogout();
        } else if (id == R.string.menu_statistics) {
            showStatistics();
        } else if (id == R.string.cardbox_filter_favorite) {
            openFriendsFavorites();
        } else if (id == R.string.menu_shop) {
            // -1 fails the publisher test in showShop, so the publisher list opens.
            showShop(-1);
        } else if (id == R.string.menu_about) {
            showAbout();
        } else if (id == R.string.menu_faq) {
            showFaq();
        } else if (id == R.string.menu_settings) {
            showSettings();
        } else if (id == R.string.menu_feedback) {
            sendFeedback();
        } else if (id == R.string.menu_friends) {
            openFriends();
        } else if (id == R.string.menu_ranking) {
            openRanking();
        } else if (id == R.string.menu_upgrade || id == R.string.club_upgrade || id == R.string.pro_functions) {
            // 0 passes the above -1 test in showShop, so the boxes of publisher 0 open directly.
            showShop(0);
        } else if (id == R.string.menu_invite) {
            openInvite();
        } else if (id == R.string.menu_university) {
            openUniversityChooser();
        }
    }

    /**
     * Any value above -1 is a publisher ID and opens its boxes directly. In the else branch
     * publisherId is at most -1.
     */
    public void showShop(int publisherId) {

        if (publisherId > -1) {
            showShopBoxes(publisherId);
        } else {
            // The pending index passed here is always at most -1, because higher values took the
            // branch above.
            Fragment newContent = new PublisherListFragment();
            ((PublisherListFragment) newContent).setPendingPublisherIndex(publisherId);

            Bundle args = new Bundle();
            newContent.setArguments(args);


            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.addToBackStack("shop");
            transaction.replace(R.id.content_frame, newContent, "shop");
            transaction.commit();
        }
    }


    /**
     * Opens the publisher list with a box id left pending in the fragment; onCreate uses this for
     * the "gotoCardset" extra.
     */
    public void showShopItem(int gotoBoxId) {
        Fragment newContent = new PublisherListFragment();

        ((PublisherListFragment) newContent).setPendingBoxId(gotoBoxId);

        Bundle args = new Bundle();
        newContent.setArguments(args);


        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack("shopItem");
        transaction.replace(R.id.content_frame, newContent);
        transaction.commit();
    }

    public void showShopBoxDetails(ShopItem selectedShopItem) {
        Fragment newContent = new ShopCardboxDetailsFragment();
        Bundle args = new Bundle();
        // The selected item travels to the details fragment as a Serializable under "shopItem".
        args.putSerializable("shopItem", selectedShopItem);

        newContent.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack("shopboxdetails");
        transaction.replace(R.id.content_frame, newContent, "shopboxdetails");
        transaction.commit();
    }

    /**
     * Passes only the publisher number under "publisherNumber"; showPublisherBoxes opens the same
     * fragment with the whole Publisher under "publisher" instead.
     */
    public void showShopBoxes(int publisherId) {
        Fragment newContent = new PublisherShopFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("publisherNumber", publisherId);
        newContent.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack("shopboxes");
        transaction.replace(R.id.content_frame, newContent, "shopboxes");
        transaction.commit();
    }

    public void showPublisherBoxes(Publisher publisher) {
        Fragment newContent = new PublisherShopFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("publisher", publisher);
        newContent.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack("shopboxes");
        transaction.replace(R.id.content_frame, newContent);
        transaction.commit();
    }

    /**
     * Same pattern as the other screens: a new statistics fragment replaces the content frame,
     * with a back stack entry.
     */
    public void showStatistics() {
        Fragment newContent = new FragmentStatistics();
        Bundle args = new Bundle();
        newContent.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack("stats");
        transaction.replace(R.id.content_frame, newContent);
        transaction.commit();
    }

    /**
     * Builds a new client, connects, and buys sku once setup reports OK; any other setup result
     * shows a toast. A disconnect triggers a reconnect with the same listener. Consecutive
     * disconnects without a completed setup give counts 1, 2, 3 with a reconnect each time, then 4
     * with no further attempt.
     */
    public void startBillingFlow(final String sku) {
        AppLog.info("*** Initializing billing and buying " + sku);

        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this).enablePendingPurchases().build();

        billingClient.startConnection(new BillingClientStateListener() {
            private int retryCount = 0;

            @Override
            public void onBillingSetupFinished(final BillingResult responseCode) {
                AppLog.info("*** Billing setup finished and resultcode is: " + responseCode.getResponseCode());

                // Any finished setup, successful or not, resets the counter, so the limit counts
                // only consecutive disconnects.
                retryCount = 0;

                if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    buyProduct(sku);
                } else {
                    // failed buy attempt
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextHelper.showToast("Billing setup could not be finished. Result code is: "
                                    + responseCode.getResponseCode(), ActivityMain.this);

                        }
                    });
                    AppLog.info("*** Cannot buy product: " + sku);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                retryCount++;

                if (retryCount <= 3) {
                    // Passing this listener instance again keeps retryCount across attempts.
                    billingClient.startConnection(this);
                }
            }
        });
    }

    /**
     * Same connection as startBillingFlow, but on OK it buys a lease variant. A failed setup is
     * ignored without a message. A disconnect clears the field and no reconnection is attempted.
     */
    public void startLeasePurchase(final String sku, final int months) {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult responseCode) {
                if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    buyLeaseVariant(sku, months);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingClient = null;
            }
        });
    }

    /**
     * Appends a suffix chosen by months: 1 gives "_lease_1m", 3 gives "_lease_3m", 12 gives
     * "_lease_1y", and any other value appends nothing, so the plain sku is bought. For example,
     * "box7" with 3 becomes "box7_lease_3m", which handlePurchase then consumes.
     */
    public void buyLeaseVariant(String sku, int months) {
        try {
            String variant = "";

            switch (months) {
                case 1:
                    variant = "_lease_1m";
                    break;

                case 3:
                    variant = "_lease_3m";
                    break;

                case 12:
                    variant = "_lease_1y";
                    break;
            }

            String toBuy = sku + variant;
            AppLog.info("### Intending to buy: " + toBuy);
            buyProduct(toBuy);



        } catch (Exception e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ef) {
                AppLog.warn("Fabric was not yet initialized!");
            }
            AppLog.error(e);
        }
    }



    /**
     * The newsfeed is rebuilt before each opening, so its fragment is new every time the drawer
     * opens.
     */
    public void toggleRightDrawer() {
        if (drawerLayout.isDrawerOpen(rightDrawer)) {
            drawerLayout.closeDrawer(rightDrawer);
        } else {
            showRightDrawer();
            drawerLayout.openDrawer(rightDrawer);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle needs the new configuration to keep its indicator in step with the drawer.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * initViews needs the layout set first. Home is shown before the intent is checked, so the
     * shop screens opened for "gotoShopMerchant" or "gotoCardset" sit above home on the back
     * stack, and Back returns to home. Only without those extras does the authenticated profile
     * and card sync run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.info("Creating Main.");
        super.onCreate(savedInstanceState);

        if (AppSettings.isGoogleAnalyticsEnabled(this)) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }

        setContentView(R.layout.activity_main);

        initViews();
        showHome();
        showLeftDrawer();
        showRightDrawer();

        initEmptyHook();
        AppSettings.findSyncAccount(this);

        if (getIntent().hasExtra("gotoShopMerchant")) {
            int gotoPublisher = -1;

            if (getIntent().hasExtra("gotoShopMerchant"))
                gotoPublisher = (int) getIntent().getExtras().get("gotoShopMerchant");

            // The extra's value goes to showShop: above -1 opens that publisher's boxes, -1 or
            // lower opens the publisher list.
            showShop(gotoPublisher);
        } else if (getIntent().hasExtra("gotoCardset")) {

            int gotoBoxId = -1;

            if (getIntent().hasExtra("gotoCardset"))
                gotoBoxId = (int) getIntent().getExtras().get("gotoCardset");

            showShopItem(gotoBoxId);
        } else {
            AuthHelper.init(this);
            syncWithServer();
            // Starts card sync with this activity passed as both of the first two arguments.
            CardSyncManager.getInstance().startSync(this, this, "0");
        }

        // The consent dialog appears on every creation until the preference has been set,
        // whichever start branch ran.
        if (!AppSettings.isGoogleAnalyticsSet(getAppContext())) {
            AnalyticsConsentDialog dialog = new AnalyticsConsentDialog();
            dialog.show(
                    getSupportFragmentManager(), "auth");
        }


        // Fetches the push token on every creation and saves it; a failed task is only logged.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            String errorMessage = "getInstanceId failed" + task.getException().getMessage();
                            AppLog.info(errorMessage);
                            return;
                        }

                        String token = task.getResult();

                        String msg = "***** New firebase token: " + token;
                        AppSettings.saveFirebaseToken(token, ActivityMain.this);

                        AppLog.info(msg);
                    }
                });



        // The notification permission is requested at most once: the flag is set right after
        // launching the request, whatever the user answers, and the result callback does nothing.
        // The request is registered during onCreate, which the activity result API requires.
        if (!getAppContext().getSharedPreferences("reprefs", 0).getBoolean("hasAskedForPostNotificationPermission", false)) {
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {})
                    .launch(Manifest.permission.POST_NOTIFICATIONS);
            // commit writes synchronously, so the flag is stored before onCreate returns.
            getAppContext().getSharedPreferences("reprefs", 0).edit().putBoolean("hasAskedForPostNotificationPermission", true).commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The drawer toggle gets the item first, so the home icon opens or closes the drawer instead
     * of acting as Up.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    /**
     * Only request code 112 is handled. A grant starts StoragePermissionTask. A denial, which
     * includes a cancelled request with empty result arrays, hides the sync progress views and
     * shows a storage message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // storage permission request
            case 112: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    new StoragePermissionTask(this).execute();

                } else {
                    // permission denied
                    // stop progress bar

                    if (findViewById(R.id.overview_progress_cardboxes) != null) {
                        // The three views are hidden only when the progress view exists; a failure
                        // while hiding them is recorded and logged rather than thrown.
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
                                    findViewById(R.id.txtSyncText).setVisibility(View.GONE);
                                    findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);
                                } catch (Exception e) {
                                    try {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    } catch (Exception ex) {
                                        AppLog.warn("Fabric was not yet initialized!");
                                    }
                                    AppLog.error(e);
                                }
                               }
                        });
                    }

                    // show error
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The message dialog's button has nothing to do beyond closing the
                            // dialog.
                            final DialogInterface.OnClickListener noop = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {


                                }
                            };

                                     DialogUtils.showMessageDialog(ActivityMain.this, getString(R.string.storage_writing_denied),
                                    noop);
                        }
                    });


                }
                return;
            }

        }
    }

    @Override
    protected void onResume() {
        // The menu is rebuilt on every resume, in addition to the builds in onCreate and on each
        // drawer opening.
        showLeftDrawer();
        super.onResume();

    }
}
