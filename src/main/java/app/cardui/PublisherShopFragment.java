/*
 * Shows the card boxes of one publisher as a list grouped into category sections, with the
 * publisher's long description as a WebView header row. The publisher comes from the fragment
 * arguments: either a serialized Publisher, which is shown at once, or a publisherNumber, in which
 * case the full shop content is downloaded and the entry at that position is taken. showCardboxes
 * flattens the boxes into one mixed list of TextHolder divider rows and ShopItem rows for
 * ShopGridAdapter. Tapping a box row passes it to ActivityMain to show its details. Load errors
 * record the exception and offer login on a 401, or a retry prompt otherwise.
 */
package app.cardui;

import com.android.volley.Response;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alpmann.cards.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.model.Publisher;
import com.belvifen.cards.model.PublisherList;
import com.belvifen.cards.model.ShopItem;

import java.util.ArrayList;

import app.adapter.ShopGridAdapter;
import app.callback.ConfirmCallback;
import app.log.AppLog;
import app.network.AuthStringRequest;
import app.prefs.AppSettings;
import app.request.RequestManager;
import app.ui.DialogUtils;
import app.ui.TextHelper;
import app.ui.ViewUtils;
import com.android.volley.VolleyError;

/**
 * Shop content view
 */
public class PublisherShopFragment extends Fragment {

    /**
     * The view to hold all the content.
     */
    private RelativeLayout rootLayout;

    /**
     * Set either from the "publisher" argument or from the downloaded list; showCardboxes reads it
     * and does nothing while it is null.
     */
    private Publisher publisher;

    /**
     * Zero-based index into the downloaded publisher list, taken from the "publisherNumber"
     * argument.
     */
    private int publisherNumber;

    /**
     * Loads the shop content.
     */
    private void loadPublisher() {
        // The same shop content request as the publisher list, from which only one entry is kept.
        AuthStringRequest reqStore=new AuthStringRequest(this.getActivity(),
                AppSettings.SHOP_CONTENT_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Gson gson=new GsonBuilder().create();

                        PublisherList pubs=gson.fromJson(response, PublisherList.class);

                        if(pubs!=null && pubs.publishers!=null) {
                            if(pubs.publishers.size()>0) {
                                if(PublisherShopFragment.this.isAdded()) {
                                    // Example: publisherNumber 0 selects the first publisher in
                                    // the answer.
                                    publisher=pubs.publishers.get(publisherNumber);
                                    ViewUtils.setViewTextSafe(rootLayout.findViewById(R.id.lblShopHeader), publisher.publisherName);
                                    // Builds the list right away, inside the answer callback, now
                                    // that publisher is set.
                                    showCardboxes();
                                }
                            }
                        }

                        // Runs whether or not a publisher was found in the answer.
                        PublisherShopFragment.this.rootLayout.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Fabric might not be initialized
                        try {
                            FirebaseCrashlytics.getInstance().recordException(error);
                        } catch (Exception ex) {
                            AppLog.logError("Fabric was not yet initialized!");
                        }

                        PublisherShopFragment.this.rootLayout.findViewById(R.id.progressBar1).setVisibility(View.GONE);

                        // Like the answer, the error is not shown once the fragment has left its
                        // activity.
                        if(!PublisherShopFragment.this.isAdded()) {
                            return;
                        }

                        // A value of 401 in error.networkResponse.statusCode opens the login dialog instead of the retry
                        // prompt.
                        if(error!=null && error.networkResponse!=null && error.networkResponse.statusCode==401) {
                            new LoginDialog().show(PublisherShopFragment.this.getParentFragmentManager(), "auth");
                        }
                        else {
                            DialogUtils.showConfirmDialog(getActivity(),
                                getString(R.string.msg_connection_error_title),
                                getString(R.string.msg_connection_error_msg),
                                getString(R.string.yes),
                                getString(R.string.no),
                                new ConfirmCallback() {
                                    @Override
                                    public void onConfirm(boolean yes) {
                                        if(yes) {
                                            AppLog.logInfo("Lade den Shop!");
                                            // Retrying repeats the download with the same
                                            // publisherNumber.
                                            loadPublisher();
                                        } else {
                                            AppLog.logInfo("Gehe ins Hauptmen\u00fc!");
                                            // Declining opens ActivityMain with a new intent.
                                            Intent intent=new Intent(getActivity(), ActivityMain.class);
                                            getActivity().startActivity(intent);
                                        }
                                    }
                                }
                            );
                        }
                    }
                });

        RequestManager.getInstance(getActivity()).add(reqStore);
    }

    /**
     * Shows all cardboxes for a publisher.
     */
    private void showCardboxes() {
        // Shown and hidden again within this same synchronous call.
        this.rootLayout.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);

        // A publisher with a null or empty cardboxes list leaves the list view untouched.
        if(this.publisher!=null && this.publisher.cardboxes!=null && this.publisher.cardboxes.size()>0) {
            final ArrayList<Object> items = new ArrayList<Object>();
            // Starts empty, so the first box that has a non-empty category always gets a divider.
            String currentCategoryName="";

            for (ShopItem shopItem : this.publisher.cardboxes) {

                // A divider is added only when the category differs from the previous one, and the
                // boxes are not sorted first. For categories A, A, B, A this gives dividers A, B
                // and A again. A box with a null or empty category keeps the current name, so it
                // appears under the section above it.
                if(shopItem.categoryNamePureText!=null &&
                        !shopItem.categoryNamePureText.equals("") &&
                        !shopItem.categoryNamePureText.equals(currentCategoryName)) {
                    // Divider rows are TextHolder objects mixed into the same list as the ShopItem
                    // rows.
                    TextHolder section_divider = new TextHolder();
                    section_divider.setText(shopItem.categoryNamePureText);

                    items.add(section_divider);
                    currentCategoryName=shopItem.categoryNamePureText;
                    AppLog.logInfo(PublisherShopFragment.class.toString(), "*** Adding section: " + shopItem.categoryNamePureText);
                }

                AppLog.logInfo(PublisherShopFragment.class.toString(), "*** Adding box " + shopItem.boxName + " with category: " + shopItem.categoryNamePureText);

                // Every box is added in its original order, after any divider it caused.
                items.add(shopItem);

            }

            ListView shopGrid=this.rootLayout.findViewById(R.id.shopgrid);
            shopGrid.setDividerHeight(0);
            shopGrid.setDivider(null);

            ShopGridAdapter shopGridAdapter=new ShopGridAdapter(this.getActivity(), items);
            shopGrid.setAdapter(shopGridAdapter);

            // The WebView is built here in code and added as a header, which moves every list row
            // down one position.
            WebView descriptionText=new WebView(this.getActivity());
            descriptionText.setBackgroundColor(
                    ContextCompat.getColor(this.getActivity(), R.color.belvifen_background_lighter));
            TextHelper.loadHtml(this.publisher.publisherLongDescription, descriptionText, this.getActivity());
            shopGrid.addHeaderView(descriptionText);

            shopGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the description header, so position - 1 indexes items; for
                    // example, position 3 reads items.get(2). Divider rows and out-of-range
                    // positions are ignored.
                    if (position-1 >= 0 && position-1 < items.size() && items.get(position-1) instanceof ShopItem) {

                        ShopItem box=(ShopItem)items.get(position-1);
                        ((ActivityMain)getActivity()).showShopBoxDetails(box);

                    }
                }
            });
        }

        this.rootLayout.findViewById(R.id.progressBar1).setVisibility(View.GONE);
    }

    /**
     * Called as soon as the fragment is used and the view is created.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_shop, container, false);

        ViewUtils.styleShopHeaderIcon(rootLayout.findViewById(R.id.icShopHeader));

        // Expects arguments to be present; "publisher" wins over "publisherNumber", and when
        // neither key is there nothing is loaded.
        if(getArguments().containsKey("publisher")) {
            publisher=(Publisher)getArguments().getSerializable("publisher");
            AppLog.logInfo("showing publisher: "+publisher.publisherName);
            ViewUtils.setViewTextSafe(rootLayout.findViewById(R.id.lblShopHeader), publisher.publisherName);
            // A passed-in Publisher is shown with no network request.
            showCardboxes();
        }
        else if(getArguments().containsKey("publisherNumber")) {
            publisherNumber=getArguments().getInt("publisherNumber");

            // The header text is set only once the answer arrives.
            loadPublisher();
        }

        return rootLayout;
    }

}
