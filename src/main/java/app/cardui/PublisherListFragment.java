/*
 * Downloads the shop's publisher list and shows it as a list whose rows open a publisher's boxes
 * through ActivityMain. onCreateView inflates the layout and starts loadPublisherList, and the
 * Volley listeners later fill the list through the stored rootLayout. Callers can set a pending
 * publisher index or box id before the answer arrives, and that target is opened as soon as the
 * list is built. A pending index wins over a pending box id, and each is reset to -1 once it has
 * been handled. On failure the error is recorded, the spinner is hidden, and the user gets either
 * the login dialog or a retry prompt.
 */
package app.cardui;

import com.android.volley.Response;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alpmann.cards.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.model.Publisher;
import com.belvifen.cards.model.PublisherList;
import com.belvifen.cards.model.ShopItem;

import app.adapter.PublisherAdapter;
import app.base.BaseActivity;
import app.callback.ConfirmCallback;
import app.log.AppLog;
import app.network.AuthStringRequest;
import app.prefs.AppSettings;
import app.request.RequestManager;
import app.ui.DialogUtils;
import app.ui.ViewUtils;
import com.android.volley.VolleyError;

public class PublisherListFragment extends Fragment {
    /**
     * Root view for current activity.
     */
    private RelativeLayout rootLayout;

    /**
     * Box id to open once the list arrives; -1 means none, and it is only checked when
     * pendingPublisherIndex is -1.
     */
    private Integer pendingBoxId=-1;

    /**
     * Zero-based position in the downloaded publisher list to open once it arrives; -1 means none.
     */
    private Integer pendingPublisherIndex=-1;

    /**
     * Loads the publisher list.
     */
    private void loadPublisherList() {

        // Made visible here and hidden again at the end of both the answer and the error listener.
        this.rootLayout.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);

        AuthStringRequest reqStore=new AuthStringRequest(this.getActivity(),
                AppSettings.SHOP_CONTENT_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Gson gson=new GsonBuilder().create();

                        // The null checks below cover the case where the parse gives no object or
                        // the object has no publishers list.
                        final PublisherList pubs=gson.fromJson(response, PublisherList.class);

                        if(pubs!=null && pubs.publishers!=null) {
                            if(pubs.publishers.size()>0) {
                                // The answer can arrive after the fragment has left its activity;
                                // the list is then not built, but the spinner is still hidden
                                // below.
                                if(PublisherListFragment.this.isAdded()) {
                                    ListView shopGrid=PublisherListFragment.this.rootLayout.findViewById(R.id.shopgrid);
                                    shopGrid.setDividerHeight(0);
                                    shopGrid.setDivider(null);

                                    PublisherAdapter shopGridAdapter = new PublisherAdapter(
                                            getActivity(),
                                            pubs.publishers);
                                    shopGrid.setAdapter(shopGridAdapter);

                                    // The list has no header view, so the clicked position indexes
                                    // pubs.publishers directly.
                                    shopGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            ((ActivityMain) getActivity()).showPublisherBoxes(pubs.publishers.get(position));
                                        }
                                    });

                                    // Example: with pendingPublisherIndex 2, the third publisher's
                                    // boxes open at once, with no tap needed.
                                    if(pendingPublisherIndex!=-1) {
                                        ((ActivityMain)getActivity()).showPublisherBoxes(pubs.publishers.get(pendingPublisherIndex));
                                        pendingPublisherIndex=-1;
                                    }
                                    else if(pendingBoxId!=-1) {
                                        boolean found=false;
                                        // The label lets the break leave both loops at the first
                                        // box whose id matches, so a duplicate id in a later
                                        // publisher is never reached.
                                        search:
                                        for(Publisher publisher: pubs.publishers) {
                                            for(ShopItem box: publisher.cardboxes) {
                                                if(box.boxId==pendingBoxId) {
                                                    ((ActivityMain)getActivity()).showShopBoxDetails(box);
                                                    found=true;
                                                    break search;
                                                }
                                            }
                                        }

                                        // When no publisher offers the box, the message has the
                                        // server root URL appended after a space.
                                        if(!found) {
                                            DialogUtils.showMessageDialog(getActivity(),
                                              getString(R.string.boxNotAvailableInShop)+
                                              " "+ AppSettings.getServerRootUrl());
                                        }

                                        // Reset after use, so a later reload of the list does not
                                        // open the box again.
                                        pendingBoxId=-1;
                                    }
                                }
                            }
                        }

                        // Runs whether or not the list was built, including for an empty publisher
                        // list.
                        PublisherListFragment.this.rootLayout.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                // Fabric might not be initialized
                try {
                    FirebaseCrashlytics.getInstance().recordException(error);
                } catch (Exception ex) {
                    AppLog.logError("Fabric was not yet initialized!");
                }

                PublisherListFragment.this.rootLayout.findViewById(R.id.progressBar1).setVisibility(View.GONE);

                // Like the answer, the error is not shown once the fragment has left its activity.
                if(!PublisherListFragment.this.isAdded()) {
                    return;
                }

                // A value of 401 in error.networkResponse.statusCode opens the login dialog instead of the retry prompt.
                if(error!=null && error.networkResponse!=null && error.networkResponse.statusCode==401) {
                    new LoginDialog().show(PublisherListFragment.this.getParentFragmentManager(), "auth");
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
                                    // Retrying reruns the whole load, and any pending index or box
                                    // id is still kept.
                                    loadPublisherList();
                                } else {
                                    AppLog.logInfo("Gehe ins Hauptmen\u00fc!");
                                    // Declining opens ActivityMain with a new intent instead of
                                    // staying on the empty shop screen.
                                    Intent intent=new Intent(getActivity(), ActivityMain.class);
                                    getActivity().startActivity(intent);
                                }
                            }
                        }
                    );
                }
            }
        });

        // Only queues the request; both listeners run later, once the answer or the error arrives.
        RequestManager.getInstance(getActivity()).add(reqStore);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Inflated without attaching to the container; the fragment manager adds the returned
        // view.
        rootLayout=(RelativeLayout)inflater.inflate(R.layout.fragment_shop, container, false);

        ViewUtils.styleHeader(rootLayout.findViewById(R.id.lblShopHeader));
        ViewUtils.styleShopHeaderIcon(rootLayout.findViewById(R.id.icShopHeader));

        // Loading starts before the view is returned, which works because the listeners reach
        // their views through rootLayout rather than the fragment's attached view.
        loadPublisherList();

        ((BaseActivity) getActivity()).onContentFragmentShown();

        return rootLayout;
    }

    /**
     * Takes effect only if it is called before the list answer is handled, because the value is
     * read just once in onResponse.
     */
    public void setPendingBoxId(int pendingBoxId) {
        this.pendingBoxId = pendingBoxId;
    }

    /**
     * Same timing as setPendingBoxId; the index is not range-checked against the downloaded list.
     */
    public void setPendingPublisherIndex(int pendingPublisherIndex) {
        this.pendingPublisherIndex = pendingPublisherIndex;
    }
}
