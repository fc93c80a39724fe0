/*
 * Shows one card image full screen in a zoomable view, loading it from the URL in the "cardImage"
 * extra.
 */
package com.belvifen.cards.activity;

import android.os.Bundle;

import app.base.BaseActivity;

import com.alpmann.cards.R;
import com.belvifen.views.TouchImageView;

import app.request.RequestManager;

import app.ui.ThemeUtils;

public class ActivityFullScreenImage extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so it affects the window
		// and views created next.
		ThemeUtils.applyThemeNoActionBar(this);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreenimage);
		
		TouchImageView imgDisplay = (TouchImageView) findViewById(R.id.touchImage);

		String imageUrl = getIntent().getExtras().getString("cardImage");

		RequestManager.getInstance(this).loadImage(imageUrl, imgDisplay);		
	}

}
