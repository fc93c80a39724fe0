/*
 * Builds the About screen by inflating the about layout and telling the hosting activity that a
 * content fragment is shown. It joins two string resources into one HTML text, logs it, and
 * renders it in a WebView. The WebView background is set from a theme colour.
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
import app.log.AppLog;
import app.base.BaseActivity;

public class AboutFragment extends Fragment {

    private LinearLayout layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = (LinearLayout) inflater.inflate(R.layout.fragment_about, container, false);
        ((BaseActivity)getActivity()).onContentFragmentShown();

        String sAbout = getString(R.string.about_content_individual) + getString(R.string.about_content_all);
        AppLog.debug("The ABOUT content is: " + sAbout);

        // Set background
        int backgroundColorResId = R.color.belvifen_background_even_lighter;
        int backgroundColor = ContextCompat.getColor(getActivity(), backgroundColorResId);
        // Masking with 0xFFFFFF drops the alpha byte, so a colour such as 0xFF123456 formats as
        // "#123456", and parseColor then yields it fully opaque.
        String sBackgroundColorHex = String.format("#%06X", (0xFFFFFF & backgroundColor));

        WebView webView = layout.findViewById(R.id.textViewAbout);
        webView.setBackgroundColor(Color.parseColor(sBackgroundColorHex));

        TextHelper.loadHtml(sAbout, webView, getActivity());

        return layout;
    }

}
