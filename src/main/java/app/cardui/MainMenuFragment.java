/*
 * Builds the main menu: onCreateView inflates a root with a top and a bottom container, then fills
 * both with rows. Each row shows an icon and a label. A click passes the row's label string
 * resource id to the menu listener, which therefore tells items apart by their R.string.menu_*
 * ids. The package name selects one of two fixed menu sets. setMenuListener must be called before
 * any row is clicked.
 */
package app.cardui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alpmann.cards.R;
import com.belvifen.cards.model.UserProfile;

import app.prefs.AppSettings;
import app.prefs.AppUtils;
import app.ui.ViewUtils;

/**
 * Main menu fragment with a top and a bottom menu container.
 */
public class MainMenuFragment extends Fragment {

    /**
     * Receives the label resource id of the clicked row; it is dereferenced on every click.
     */
    private IntCallback menuListener;
    private LinearLayout rootView;
    private LinearLayout topMenuContainer;
    private LinearLayout bottomMenuContainer;


    /**
     * The bottom flag picks the row layout. Inflating with a null parent returns a detached row,
     * so the container's default layout params apply when it is added.
     */
    private View createMenuRow(int iconId, final int labelId, boolean bottom) {
        int layoutId = bottom ? R.layout.row_main_menu_bottom : R.layout.row_main_menu;
        View row = LayoutInflater.from(getActivity()).inflate(layoutId, null);
        ViewUtils.setIconText(row.findViewById(R.id.menu_item_icon), getString(iconId));
        ViewUtils.setText(row.findViewById(R.id.menu_item_label), getString(labelId));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // labelId is final so each anonymous listener captures its own row's id.
                menuListener.onSelected(labelId);
            }
        });
        return row;
    }

    private void populateMenus() {
        final UserProfile profile = AppSettings.loadProfile(getActivity());
        // This package prefix gets a reduced menu: no upgrade, friends or university rows, and the
        // bottom list starts with FAQ instead of settings.
        if (getActivity().getPackageName().startsWith("com.schluetersche.tfa.cards")) {
            topMenuContainer.addView(createMenuRow(R.string.icon_home, R.string.menu_home, false));
            topMenuContainer.addView(createMenuRow(R.string.icon_bar_chart, R.string.menu_statistics, false));

            // With no stored profile (null), the shop row is still shown; only a loaded profile
            // with shopVisible false hides it.
            if (profile == null || profile.shopVisible) {
                topMenuContainer.addView(createMenuRow(R.string.icon_shopping_cart, R.string.menu_shop, false));
            }

            bottomMenuContainer.addView(createMenuRow(R.string.icon_question_sign, R.string.menu_faq, true));
            bottomMenuContainer.addView(createMenuRow(R.string.icon_exclamation_sign, R.string.menu_feedback, true));
            bottomMenuContainer.addView(createMenuRow(R.string.icon_cog, R.string.menu_settings, true));
            bottomMenuContainer.addView(createMenuRow(R.string.icon_info, R.string.menu_about, true));
            bottomMenuContainer.addView(createMenuRow(R.string.icon_signout, R.string.menu_logout, true));

        } else {
            // Default menu build up
            // Show Pro version button at the top
            if (!AppSettings.isProActive(getActivity())) {
                View proVersionButton = createMenuRow(R.string.icon_star, R.string.menu_upgrade, false);
                TextView iconView = proVersionButton.findViewById(R.id.menu_item_icon);
                // The literal is an ARGB value with alpha FF, so the highlight colour is fully
                // opaque; the icon and label both get it.
                iconView.setTextColor(0xFFFFFF00);
                TextView labelView = proVersionButton.findViewById(R.id.menu_item_label);
                labelView.setTextColor(0xFFFFFF00);
                topMenuContainer.addView(proVersionButton);
            }

            topMenuContainer.addView(createMenuRow(R.string.icon_home, R.string.menu_home, false));
            topMenuContainer.addView(createMenuRow(R.string.icon_bar_chart, R.string.menu_statistics, false));

            // The friends row depends on a global feature flag, not on the profile.
            if (AppUtils.isFriendsEnabled()) {
                topMenuContainer.addView(createMenuRow(R.string.icon_smile, R.string.menu_friends, false));
            }
            topMenuContainer.addView(createMenuRow(R.string.icon_graduation_cap, R.string.menu_university, false));

            if (profile == null || profile.shopVisible) {
                topMenuContainer.addView(createMenuRow(R.string.icon_shopping_cart, R.string.menu_shop, false));
            }

            bottomMenuContainer.addView(createMenuRow(R.string.icon_cog, R.string.menu_settings, true));
            bottomMenuContainer.addView(createMenuRow(R.string.icon_question_sign, R.string.menu_faq, true));
            bottomMenuContainer.addView(createMenuRow(R.string.icon_exclamation_sign, R.string.menu_feedback, true));
            bottomMenuContainer.addView(createMenuRow(R.string.icon_info, R.string.menu_about, true));
            bottomMenuContainer.addView(createMenuRow(R.string.icon_signout, R.string.menu_logout, true));

        }
    }

    public void setMenuListener(IntCallback listener) {
        menuListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the fragment
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_menu, container, false);
        topMenuContainer = rootView.findViewById(R.id.menuContainerTop);
        bottomMenuContainer = rootView.findViewById(R.id.menuContainerBottom);
        // Rows are added to the freshly inflated containers each time the view is created, so
        // recreating the view does not duplicate entries.
        populateMenus();
        return rootView;
    }

}
