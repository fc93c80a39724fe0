/*
 * Runs a three-slide introduction on the AppIntro library and closes itself when the user finishes
 * or skips. All slides share the same background, title and text colors, and the bar and separator
 * use the same green. The done and skip callbacks both let the library act first and then finish
 * the activity, returning to whatever started it.
 */
package com.belvifen.cards.activity;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alpmann.cards.R;
import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroFragment;
import com.github.appintro.AppIntroPageTransformerType;

public class ActivityIntro extends AppIntro {

    @Override
      protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

          setDoneText(getString(R.string.app_intro_finish));

          setTitle(getString(R.string.app_name));

          // Background color transitions between slides are on; since every slide passes the same
          // background color, the screen looks the same throughout.
          setColorTransitionsEnabled(true);

          setTransformer(AppIntroPageTransformerType.Depth.INSTANCE);

          // The page indicator is turned off, while the skip button is on and uses the localized
          // skip text set below.
          setIndicatorEnabled(false);

          setSkipButtonEnabled(true);

          setSkipText(getString(R.string.app_intro_skip));


          // Slide 1

          setProgressBarVisibility(true);

          addSlide(AppIntroFragment.newInstance(

                 getString(R.string.app_intro_slide1_head),
                 getString(R.string.app_intro_slide1_text),
                 R.drawable.slide1,

                 ContextCompat.getColor(this, R.color.belvifen_background_lighter),
                 ContextCompat.getColor(this, R.color.belvifen_green),

                 ContextCompat.getColor(this, R.color.belvifen_font_gray_dark)));

          // Slide 2

          addSlide(AppIntroFragment.newInstance(

                 getString(R.string.app_intro_slide2_head),
                 getString(R.string.app_intro_slide2_text),
                 R.drawable.slide2,

                 ContextCompat.getColor(this, R.color.belvifen_background_lighter),
                 ContextCompat.getColor(this, R.color.belvifen_green),

                 ContextCompat.getColor(this, R.color.belvifen_font_gray_dark)));

          addSlide(AppIntroFragment.newInstance(

                 getString(R.string.app_intro_slide3_head),
                 getString(R.string.app_intro_slide3_text),
                 R.drawable.slide3,

                 ContextCompat.getColor(this, R.color.belvifen_background_lighter),
                 ContextCompat.getColor(this, R.color.belvifen_green),

                 ContextCompat.getColor(this, R.color.belvifen_font_gray_dark)));

         // Override bar/separator color.

         setBarColor(ContextCompat.getColor(this, R.color.belvifen_green));
         setSeparatorColor(ContextCompat.getColor(this, R.color.belvifen_green));

         showStatusBar(true);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        // Closes the intro once done is pressed; skip below does the same.
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        finish();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        // Only delegates to the library; nothing is done per slide.
        super.onSlideChanged(oldFragment, newFragment);
    }

}
