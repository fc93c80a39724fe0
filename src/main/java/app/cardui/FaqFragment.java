/*
 * Shows the FAQ by reusing the About layout and its WebView. It loads the FAQ HTML string resource
 * there, over an opaque theme background colour.
 */
package app.cardui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alpmann.cards.R;

import app.ui.TextHelper;
import app.base.BaseActivity;

public class FaqFragment extends Fragment {

    private LinearLayout layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = (LinearLayout) inflater.inflate(R.layout.fragment_about, container, false);
        // The instanceof check lets this fragment be hosted by activities that are not a
        // BaseActivity without a ClassCastException.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).onContentFragmentShown();
        }

        // Set background
        int backgroundColorResId = R.color.belvifen_background_even_lighter;
        int backgroundColor = ContextCompat.getColor(getActivity(), backgroundColorResId);
        // The alpha byte is masked off, so the parsed background colour is always opaque.
        String sBackgroundColorHex = String.format("#%06X", (0xFFFFFF & backgroundColor));

        WebView webView = layout.findViewById(R.id.textViewAbout);
        webView.setBackgroundColor(Color.parseColor(sBackgroundColorHex));
        TextHelper.loadHtml(getString(R.string.faq_content), webView, getActivity());

        return layout;
    }

}
