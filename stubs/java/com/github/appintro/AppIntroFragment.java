// Stand-in for AppIntro's AppIntroFragment (library AppIntro, which is not served here): one slide with
// title, image and description.
package com.github.appintro;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AppIntroFragment extends Fragment {

    public static AppIntroFragment newInstance(CharSequence title, CharSequence description, int imageDrawable,
                                               int backgroundColor, int titleColor, int descriptionColor) {
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("description", description);
        args.putInt("image", imageDrawable);
        args.putInt("background", backgroundColor);
        args.putInt("titleColor", titleColor);
        args.putInt("descriptionColor", descriptionColor);
        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    int getDefaultBackgroundColor() {
        return requireArguments().getInt("background");
    }

    /**
     * Builds the slide in code, with fixed 32 dp padding, 24 sp centred title, image stretched
     * over the remaining height and 16 sp centred description, where the library inflates its own
     * slide layout resource.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        Context context = inflater.getContext();
        int pad = (int) (32 * context.getResources().getDisplayMetrics().density);
        LinearLayout slide = new LinearLayout(context);
        slide.setOrientation(LinearLayout.VERTICAL);
        slide.setPadding(pad, pad, pad, pad);
        slide.setBackgroundColor(args.getInt("background"));
        TextView title = new TextView(context);
        title.setText(args.getCharSequence("title"));
        title.setTextColor(args.getInt("titleColor"));
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        ImageView image = new ImageView(context);
        if (args.getInt("image") != 0) {
            image.setImageResource(args.getInt("image"));
        }
        TextView description = new TextView(context);
        description.setText(args.getCharSequence("description"));
        description.setTextColor(args.getInt("descriptionColor"));
        description.setTextSize(16);
        description.setGravity(Gravity.CENTER);
        slide.addView(title);
        slide.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        slide.addView(description);
        return slide;
    }
}
