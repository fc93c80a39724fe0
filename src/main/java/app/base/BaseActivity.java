/*
 * Gives every screen a shared action bar, context getters, navigation helpers and an online check.
 * setupToolbar installs a right-aligned LinearLayout as the action bar's custom view.
 * addActionButton appends icon buttons to that row, calling setupToolbar first when no row exists
 * yet, and onContentFragmentShown empties the row but keeps it in place for later buttons. The
 * home button is routed to onBackPressed, and every pro-upgrade entry point opens the main screen
 * with the shop extra.
 */
package app.base;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.alpmann.cards.R;
import com.belvifen.cards.activity.ActivityMain;

import app.ui.ViewUtils;

/**
 * Base of the app's screens. The theme comes from the manifest, or from ThemeUtils in the screens
 * that call it before onCreate. The action bar is the window's, or the layout's Toolbar
 * (R.id.toolbar) in the NoActionBar screens; its buttons live in a row set as its custom view.
 * Home/up goes back. Several members keep the names the screens call them by.
 */
public class BaseActivity extends AppCompatActivity {

    /** The screens build dialogs on these contexts, so they are the activity itself. */
    public Context getActivityContext() { return this; }

    public Context getAppContext() { return this; }

    public Context appContext() { return this; }

    public Context context() { return this; }

    public Context getContext() { return this; }

    public Context getRequestContext() { return this; }

    /** The layout's Toolbar (if any) becomes the action bar, with the up button and an empty button row. */
    public void setupToolbar() {
        // R.id.toolbar is absent in screens that have a window action bar; getSupportActionBar
        // below then returns that bar. The screen must have one of the two, because the bar is
        // used without a null check.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowCustomEnabled(true);
        // The row is WRAP_CONTENT wide, full height and pinned to the end, so buttons added later
        // line up at the right edge in the order they are added.
        bar.setCustomView(new LinearLayout(this), new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    /**
     * Adds an icon button (R.string.icon_*) with the given view id to the action bar: an ImageView
     * R.id.abMenuButtonImage as background under a TextView R.id.abMenuButtonIcon with the glyph.
     */
    public void addActionButton(int iconRes, View.OnClickListener listener, int viewId) {
        // The first button of a screen creates the row and later calls reuse it. Calling
        // setupToolbar again would replace the row and drop the earlier buttons.
        if (getSupportActionBar().getCustomView() == null) {
            setupToolbar();
        }
        // 48 dp in pixels, used for both layers; for example, density 2.0 gives a 96 px square.
        int size = Math.round(48 * getResources().getDisplayMetrics().density);
        FrameLayout button = new FrameLayout(this);
        button.setId(viewId);
        button.setOnClickListener(listener);
        ImageView image = new ImageView(this);
        image.setId(R.id.abMenuButtonImage);
        // The colour resource fills the square as the button's background. The glyph TextView
        // added after it is drawn on top, because FrameLayout stacks later children above earlier
        // ones.
        image.setImageResource(R.color.button_background_overflow);
        button.addView(image, new FrameLayout.LayoutParams(size, size));
        TextView icon = new TextView(this);
        icon.setId(R.id.abMenuButtonIcon);
        icon.setGravity(Gravity.CENTER);
        icon.setTextSize(20);
        icon.setTextColor(ContextCompat.getColor(this, R.color.belvifen_actionbar_control_element_text));
        // getString resolves the icon resource and setIcon applies the icon font, so iconRes must
        // name a glyph string.
        ViewUtils.setIcon(icon, getString(iconRes));
        button.addView(icon, new FrameLayout.LayoutParams(size, size));
        ((ViewGroup) getSupportActionBar().getCustomView()).addView(button);
    }

    /** A content fragment replaced the overview: the overview's action-bar buttons go. */
    public void onContentFragmentShown() {
        ActionBar bar = getSupportActionBar();
        // Only the row's children are removed; the custom view itself stays, so addActionButton
        // can add to it again without a new setupToolbar.
        if (bar != null && bar.getCustomView() != null) {
            ((ViewGroup) bar.getCustomView()).removeAllViews();
        }
    }

    /** The exam countdown ("hh:mm:ss", or "" for none) as the action bar's subtitle. */
    public void setTimerText(String text) {
        getSupportActionBar().setSubtitle(text);
    }

    public void hideProgress() {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves exactly like the system back key, so the back stack decides where it
            // leads.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Opens the screen and leaves this one. */
    public void openActivity(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
        // finish removes this screen from the back stack, so pressing back on the new screen does
        // not return here.
        finish();
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no network, which counts as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The pro offer is in the shop of publisher 0: the main screen opens it for the extra
     * "gotoShopMerchant", as the notice of an ending pro account does.
     */
    public void showProUpgrade() {
        Intent intent = new Intent(this, ActivityMain.class);
        // The current screen is not finished, so pressing back from the shop returns here.
        intent.putExtra("gotoShopMerchant", 0);
        startActivity(intent);
    }

    /**
     * This alias and showProUpgradeDialog lead to the same shop intent.
     */
    public void openProPurchase() { showProUpgrade(); }

    public void showProUpgradeDialog() { showProUpgrade(); }

    public boolean shouldShowProPrompt() {
        // Always true, so every caller that asks shows its pro prompt.
        return true;
    }
}
