/*
 * Turns each Keyword chosen from the completion list into a small token view that shows its
 * keywordText. The constructors only pass through to TokenCompleteTextView.
 */
package com.belvifen.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alpmann.cards.R;
import com.belvifen.cards.model.Keyword;
import com.tokenautocomplete.TokenCompleteTextView;

/**
 * The keyword field of the study settings: each chosen keyword is a token drawn with the
 * keyword_token layout. Only keywords from the adapter become tokens.
 */
public class KeywordCompletionView extends TokenCompleteTextView<Keyword> {

    public KeywordCompletionView(Context context) {
        super(context);
    }

    public KeywordCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeywordCompletionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View getViewForObject(Keyword keyword) {
        // Inflated with no parent because the token view is not attached to a layout here, so the
        // XML root's layout parameters are not applied.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.keyword_token, null);
        ((TextView) view.findViewById(R.id.keywordToken)).setText(keyword.keywordText);
        return view;
    }

    @Override
    protected Keyword defaultObject(String completionText) {
        // completionText is ignored: typed text always yields null here, never a new Keyword.
        return null;
    }
}
