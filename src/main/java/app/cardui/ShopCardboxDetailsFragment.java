/*
 * Shows the details of one ShopItem passed in the "shopItem" argument, and wires its buy and rent
 * options to ActivityMain. The buy block is active for a one-off price, or for a box with no
 * prices at all, which is activated for free. The rent block shows a one-month, three-month and
 * one-year option, each only when its price is above zero. A priced purchase logs a begin_checkout
 * analytics event, when the profile allows it, before startBillingFlow is called. All prices are
 * in cents and are shown with two decimals and the item's currency symbol.
 */
package app.cardui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alpmann.cards.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.model.ShopItem;
import com.belvifen.cards.model.UserProfile;

import java.text.DecimalFormat;

import app.log.AppLog;
import app.prefs.AppSettings;
import app.ui.TextHelper;
import app.ui.ViewUtils;

public class ShopCardboxDetailsFragment extends Fragment {
    private LinearLayout rootView;
    private ShopItem shopItem;

    /**
     * Stays null unless a profile was loaded in onCreate with analytics enabled.
     */
    private FirebaseAnalytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once when the fragment is created; the buy click reads the profile again.
        UserProfile userProfile = AppSettings.loadProfile(this.getActivity());
        if(userProfile!=null) {
            if(userProfile.enableGoogleAnalytics) {
                analytics = FirebaseAnalytics.getInstance(this.getActivity());
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_shop_cardbox_details, container, false);

        // Required argument; the whole view is built from this item.
        shopItem=(ShopItem)getArguments().getSerializable("shopItem");

        ViewUtils.setViewText(rootView.findViewById(R.id.shopItemName), shopItem.boxName);

        // The card count line stays blank when the box reports zero cards.
        ViewUtils.setViewTextSafe(rootView.findViewById(R.id.shopItemSmallDescription), (shopItem.boxNumOfCards>0)?shopItem.boxNumOfCards + " " + getString(R.string.cards):"");

        // Always two decimals and at least one integer digit: 1999 cents becomes "19.99" and 50
        // becomes "0.50".
        DecimalFormat format = new DecimalFormat("#0.00");

        // The buy button is wired for a one-off price or for a fully free box; a rent-only box
        // skips this block, and its buy block is hidden further down.
        if (shopItem.boxPriceInEurocent>0 || (shopItem.priceOneMonth==0 && shopItem.priceThreeMonths==0 && shopItem.priceOneYear==0)) {
            // A free box leaves the price field as it is in the layout.
            if (shopItem.boxPriceInEurocent>0 ) {
                ViewUtils.setViewText(rootView.findViewById(R.id.shopItemPrice), format.format(shopItem.boxPriceInEurocent / 100d) + " " + shopItem.currencySymbol);
            }
            rootView.findViewById(R.id.shopItemBuyButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // All four prices zero means a free box, activated by its id as a string
                    // rather than through billing.
                    if(shopItem.boxPriceInEurocent==0 && shopItem.priceOneMonth==0 && shopItem.priceThreeMonths==0 && shopItem.priceOneYear==0) {
                        ((ActivityMain) getActivity()).activateCardbox(String.valueOf(shopItem.boxId));
                    } else {
                        AppLog.logInfo(ShopCardboxDetailsFragment.class.toString(), "*** Attempting to buy: " + shopItem.sku);

                        // analytics stuff
                        UserProfile userProfile = AppSettings.loadProfile(getActivity());
                        if(userProfile!=null) {
                            if(userProfile.enableGoogleAnalytics) {
                                try {
                                    Bundle bundle = new Bundle();
                                    // Price in currency units as a float; 1999 cents gives 19.99.
                                    bundle.putFloat("price", shopItem.boxPriceInEurocent / 100f);
                                    bundle.putString("item_name", shopItem.boxName);
                                    bundle.putString("currency", shopItem.currency);
                                    bundle.putString("item_id", shopItem.sku);
                                    analytics.logEvent("begin_checkout", bundle);
                                } catch (Exception e) {
                                    AppLog.logError("Firebase Analytics was not yet initialized!");
                                }
                            }
                        }

                        ((ActivityMain) getActivity()).startBillingFlow(shopItem.sku);
                    }
                }
            });
        }

        // Rent options appear when at least one lease price is above zero.
        if (shopItem.priceOneMonth>0 || shopItem.priceThreeMonths>0 || shopItem.priceOneYear>0) {
            // Rent-only box: the buy block is hidden, leaving only the lease options.
            if (shopItem.boxPriceInEurocent==0) {
                rootView.findViewById(R.id.shopItemBuyBlock).setVisibility(View.GONE);
            }
            // The one-month option passes 1 as the lease length in months.
            if (shopItem.priceOneMonth>0) {
                ViewUtils.setViewText(rootView.findViewById(R.id.shopItemRentOneMonthPrice), format.format(shopItem.priceOneMonth/100d)+" "+shopItem.currencySymbol);
                rootView.findViewById(R.id.shopItemRentOneMonthButton).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((ActivityMain)getActivity()).startLeasePurchase(shopItem.sku, 1);
                            }
                        }
                );
            } else {
                rootView.findViewById(R.id.shopItemRentOneMonthBlock).setVisibility(View.GONE);
            }
            // The three-month option passes 3.
            if (shopItem.priceThreeMonths>0) {
                ViewUtils.setViewText(rootView.findViewById(R.id.shopItemRentThreeMonthsPrice), format.format(shopItem.priceThreeMonths/100d)+" "+shopItem.currencySymbol);
                rootView.findViewById(R.id.shopItemRentThreeMonthsButton).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((ActivityMain)getActivity()).startLeasePurchase(shopItem.sku, 3);
                            }
                        }
                );
            } else {
                rootView.findViewById(R.id.shopItemRentThreeMonthsBlock).setVisibility(View.GONE);
            }
            // The one-year option passes 12, counted in months like the other two.
            if (shopItem.priceOneYear>0) {
                ViewUtils.setViewText(rootView.findViewById(R.id.shopItemRentOneYearPrice), format.format(shopItem.priceOneYear/100d)+" "+shopItem.currencySymbol);
                rootView.findViewById(R.id.shopItemRentOneYearButton).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((ActivityMain)getActivity()).startLeasePurchase(shopItem.sku, 12);
                            }
                        }
                );
            } else {
                rootView.findViewById(R.id.shopItemRentOneYearBlock).setVisibility(View.GONE);
            }
        } else {
            // With no lease prices the whole rent block is hidden.
            rootView.findViewById(R.id.shopItemRentBlock).setVisibility(View.GONE);
        }

        String backgroundColor = String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(getActivity(), R.color.belvifen_background_even_lighter)));
        WebView webView=rootView.findViewById(R.id.txtPubDetails);
        // The raw description is first wrapped into styled HTML, then loaded into the layout's
        // WebView.
        String description=TextHelper.buildStyledHtml(shopItem.boxDescription, getActivity());
        TextHelper.loadHtml(description, webView, getActivity());

        // Set in all cases, even when the buy block was hidden above.
        ViewUtils.setButtonText(rootView.findViewById(R.id.shopItemBuyButton), getString(R.string.icon_shopping_cart) + " " + getString(R.string.buy));
        return rootView;
    }

}
