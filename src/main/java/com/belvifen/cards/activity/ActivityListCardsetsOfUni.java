/*
 * Lists the card boxes of one university, passed in the intent as a serialized Uni under the key
 * "uni", with the university name shown as a bold, centred header row above the boxes.
 */
package com.belvifen.cards.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import com.alpmann.cards.R;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Uni;

import app.adapter.CardBoxAdapter;
import app.ui.TextHelper;

import app.base.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.log.AppLog;

public class ActivityListCardsetsOfUni extends BaseActivity {

    private Uni uni;

    /**
     * Overridden method, that is called once this activity is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set the layout from the recourses
        setContentView(R.layout.activity_list_cardsets_of_uni);

        // The intent must carry extras holding a Uni under "uni"; its name and the number of card
        // boxes are logged before the list is built.
        uni = (Uni) getIntent().getExtras().getSerializable("uni");
        AppLog.info("*** Name of Uni: " + uni.uniName);
        AppLog.info("*** Number of cardsets: " + uni.cardboxes.length);

        setupToolbar();

        ListView lv = (ListView)findViewById(R.id.list_of_cardboxes);
        lv.setDividerHeight(0);

        // Arrays.asList returns a fixed-size view of the array, so it is copied into an ArrayList
        // before being handed to the adapter.
        List<CardBox> cardBoxes = Arrays.asList(uni.cardboxes);
        CardBoxAdapter adapter = new CardBoxAdapter (this, new ArrayList<CardBox>(cardBoxes));

        // Add a header

        TextView firstRow = new TextView(this);

        firstRow.setPadding(80, 80, 80, 80);
        firstRow.setGravity(Gravity.CENTER);
        firstRow.setTypeface(firstRow.getTypeface(), Typeface.BOLD);
        firstRow.setTextSize(20);
        firstRow.setWidth(-1);
        firstRow.setText(TextHelper.fromHtml(uni.uniName));
        // The header is added before setAdapter, and ListView counts it in its positions, so box i
        // appears at list position i + 1.
        lv.addHeaderView(firstRow);

        lv.setAdapter(adapter);


    }


}
