/*
 * Shows the media player layout and reads the card box number from the "cardBoxNbr" intent extra
 * into a field.
 */
package com.belvifen.cards.activity;

import android.content.Intent;
import android.os.Bundle;

import com.alpmann.cards.R;

import app.base.BaseActivity;

public class ActivityMediaPlayer extends BaseActivity {
	int position = 0;


	private String cardBoxNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_media_player);
		Intent sender = getIntent();
		cardBoxNumber = sender.getExtras().getString("cardBoxNbr");
	}


}
