/*
 * Shows the FAQ screen by turning an HTML string resource into styled text in a text view.
 */
package com.belvifen.cards.activity;

import android.os.Bundle;
import android.widget.TextView;

import app.base.BaseActivity;

import com.alpmann.cards.R;

import app.ui.TextHelper;

public class ActivityFaq extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //noinspection ConstantConditions
        getSupportActionBar().setTitle(getString(R.string.menu_faq));

        setContentView(R.layout.activity_faq);

        TextView content = (TextView)findViewById(R.id.splashFaq);
        // fromHtml turns the markup in the resource into styled text.
        content.setText(TextHelper.fromHtml(getString(R.string.faq_content_splash)));
    }
}
