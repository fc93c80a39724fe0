// Stand-in for AppIntro's AppIntroPageTransformerType (library AppIntro, which is not served here).
package com.github.appintro;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Only Depth exists here; the library also offers Fade, Flow, Zoom, SlideOver and Parallax.
 */
public abstract class AppIntroPageTransformerType implements ViewPager.PageTransformer {

    /** The page leaving to the left fades and shrinks behind the next one. */
    public static final class Depth extends AppIntroPageTransformerType {
        public static final Depth INSTANCE = new Depth();

        private Depth() {
        }

        @Override
        public void transformPage(View page, float position) {
            boolean leaving = position > 0 && position < 1;
            float scale = leaving ? 0.75f + 0.25f * (1 - position) : 1;
            page.setAlpha(leaving ? 1 - position : 1);
            page.setTranslationX(leaving ? page.getWidth() * -position : 0);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
