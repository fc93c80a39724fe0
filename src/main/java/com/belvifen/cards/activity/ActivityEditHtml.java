/*
 * Edits a piece of card HTML as raw text and returns it to the caller. Each insert button copies
 * the current text with a marker spliced in at the cursor and sends it to ActivityUploadImage. The
 * HTML that screen returns replaces the editor's whole text. Save sends back the edited HTML
 * together with the CONTEXT extra exactly as it came in.
 */
package com.belvifen.cards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alpmann.cards.R;

import app.base.BaseActivity;

/**
 * The HTML editor of a question, an answer or a choice: the HTML in a text field, inserts of an
 * image, a drawing or a sound (through ActivityUploadImage, at the cursor), save and back.
 * Extras CONTENT (the HTML) and CONTEXT (what is edited) come in and go back on save.
 */
public class ActivityEditHtml extends BaseActivity {
    private EditText editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_html);
        editor = (EditText) findViewById(R.id.editHtml);
        // On recreation the EditText restores its own text; reading the extra again would
        // overwrite the user's edits with the original.
        if (savedInstanceState == null) {
            editor.setText(getIntent().getStringExtra("CONTENT"));
        }
        findViewById(R.id.btnInsertImage).setOnClickListener(insert("image", "<!-- ### NEW IMAGE ### -->"));
        // Drawings use the image marker too, so only kindOfUpload tells the upload screen which
        // kind is wanted.
        findViewById(R.id.btnInsertDrawing).setOnClickListener(insert("drawing", "<!-- ### NEW IMAGE ### -->"));
        findViewById(R.id.btnInsertSound).setOnClickListener(insert("sound", "<!-- ### NEW SOUND ### -->"));
        findViewById(R.id.btnSaveHtml).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("CONTENT", editor.getText().toString());
                result.putExtra("CONTEXT", getIntent().getStringExtra("CONTEXT"));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /** Puts the marker at the cursor and lets the upload screen replace it. */
    private View.OnClickListener insert(final String kind, final String marker) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSelectionStart is -1 when there is no selection, and the max then puts the
                // marker at the start. Example: text "ab" with the cursor at 1 gives "a" + marker
                // + "b".
                int at = Math.max(editor.getSelectionStart(), 0);
                String html = editor.getText().toString();
                Intent upload = new Intent(ActivityEditHtml.this, ActivityUploadImage.class);
                upload.putExtra("kindOfUpload", kind);
                upload.putExtra("CONTENT", html.substring(0, at) + marker + html.substring(at));
                // The editor itself is not changed yet, so a cancelled upload leaves no marker
                // behind.
                startActivityForResult(upload, 0);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            // Any OK result replaces the full text, including whatever the upload screen did with
            // the marker.
            editor.setText(data.getStringExtra("CONTENT"));
        }
    }
}
