package com.belvifen.cards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.alpmann.cards.R;

import app.network.AuthStringRequest;
import app.prefs.AppSettings;
import app.ui.TextHelper;

import app.base.BaseActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.request.RequestManager;

/**
 * Loads a page from the legalis endpoint, addressed by reference parts passed as intent extras,
 * and renders it in the WebView.
 */
public class ActivityLegalis extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_legalis);


        // Get the URL from parameters
        final Intent myIntent = getIntent(); // gets the previously created intent
        String parprefix = myIntent.getStringExtra("parprefix");
        String artref = myIntent.getStringExtra("artref");
        String parref = myIntent.getStringExtra("parref");
        String pktref = myIntent.getStringExtra("pktref");
        String abrev = myIntent.getStringExtra("abrev");


        final WebView viewHTML = (WebView)findViewById(R.id.legalisWebView);


        // Extras are appended without URL encoding, so callers must pass values that are already
        // URL-safe.
        StringBuffer url = new StringBuffer (AppSettings.legalisUrl());
        // parref and pktref are left out only when both are empty or absent. If either is set, both
        // are sent, and an empty one goes as an empty parameter.
        if (TextUtils.isEmpty(parref) && TextUtils.isEmpty(pktref)){
            url.append("?parprefix=");
            url.append(parprefix);
            url.append("&abrev=");
            url.append(abrev);
            url.append("&artref=");
            url.append(artref);
        } else {
            url.append("?parprefix=");
            url.append(parprefix);
            url.append("&abrev=");
            url.append(abrev);
            url.append("&artref=");
            url.append(artref);
            url.append("&parref=");
            url.append(parref);
            url.append("&pktref=");
            url.append(pktref);
        }

        AuthStringRequest stringRequest = new AuthStringRequest(this, url.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Rendering errors are swallowed, so a bad response leaves the view as
                            // laid out.
                            TextHelper.loadHtml(response, viewHTML, ActivityLegalis.this);
                        } catch (Exception e){
                            // Catch silently!
                        }
                    }
                }, new Response.ErrorListener() {
            // A network error is told; the page stays empty.
            @Override
            public void onErrorResponse(VolleyError error) {
                TextHelper.showToast(getString(R.string.msg_connection_error_title), ActivityLegalis.this);
            }
        });

        // Adding request to request queue
        RequestManager.getInstance(this).add(stringRequest);
    }
}
