// Stand-in for AppIntro's AppIntro activity (library AppIntro, which is not served here): pages the added
// slides, with skip, next and done buttons that call the hooks a subclass overrides.
package com.github.appintro;

import android.animation.ArgbEvaluator;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, the system back key here leaves the activity at once instead of going back a
 * slide. The indicator is a "current / total" text rather than the library's page dots.
 */
public abstract class AppIntro extends AppCompatActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    private ViewPager pager;
    private View separator;
    private LinearLayout bar;
    private Button skipButton;
    private Button nextButton;
    private TextView indicator;
    private CharSequence doneText = "DONE";
    private boolean colorTransitionsEnabled;
    private boolean indicatorEnabled = true;
    private boolean skipButtonEnabled = true;
    private int currentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float density = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        separator = new View(this);
        separator.setBackgroundColor(0x33FFFFFF);
        bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFF222222);
        skipButton = new Button(this);
        skipButton.setText("SKIP");
        skipButton.setOnClickListener(v -> onSkipPressed(currentSlide()));
        indicator = new TextView(this);
        indicator.setGravity(Gravity.CENTER);
        // One text button serves as both next and done, changing its label on the last slide. The
        // library shows a separate next arrow and a separate done button.
        nextButton = new Button(this);
        nextButton.setOnClickListener(v -> {
            if (currentPosition == slides.size() - 1) {
                onDonePressed(currentSlide());
            } else {
                pager.setCurrentItem(currentPosition + 1);
            }
        });
        bar.addView(skipButton);
        bar.addView(indicator, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(nextButton);
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) Math.max(1, density)));
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (56 * density)));
        setContentView(root);

        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (colorTransitionsEnabled && position + 1 < slides.size()) {
                    blendBackgrounds(position, offset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                Fragment old = currentSlide();
                currentPosition = position;
                updateButtons();
                onSlideChanged(old, currentSlide());
            }
        });
    }

    private void blendBackgrounds(int position, float offset) {
        Fragment from = slides.get(position);
        Fragment to = slides.get(position + 1);
        if (from instanceof AppIntroFragment && to instanceof AppIntroFragment && from.getView() != null && to.getView() != null) {
            int color = (Integer) argbEvaluator.evaluate(offset, ((AppIntroFragment) from).getDefaultBackgroundColor(),
                    ((AppIntroFragment) to).getDefaultBackgroundColor());
            from.getView().setBackgroundColor(color);
            to.getView().setBackgroundColor(color);
        }
    }

    private Fragment currentSlide() {
        return slides.isEmpty() ? null : slides.get(currentPosition);
    }

    private void updateButtons() {
        boolean last = currentPosition == slides.size() - 1;
        nextButton.setText(last ? doneText : "NEXT");
        skipButton.setVisibility(skipButtonEnabled && !last ? View.VISIBLE : View.INVISIBLE);
        indicator.setText(indicatorEnabled ? (currentPosition + 1) + " / " + slides.size() : "");
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        pager.getAdapter().notifyDataSetChanged();
        updateButtons();
    }

    public void setDoneText(CharSequence text) {
        doneText = text;
        updateButtons();
    }

    public void setSkipText(CharSequence text) {
        skipButton.setText(text);
    }

    public void setColorTransitionsEnabled(boolean enabled) {
        colorTransitionsEnabled = enabled;
    }

    public void setTransformer(AppIntroPageTransformerType transformer) {
        pager.setPageTransformer(true, transformer);
    }

    public void setIndicatorEnabled(boolean enabled) {
        indicatorEnabled = enabled;
        updateButtons();
    }

    public void setSkipButtonEnabled(boolean enabled) {
        skipButtonEnabled = enabled;
        updateButtons();
    }

    public void setBarColor(int color) {
        bar.setBackgroundColor(color);
    }

    public void setSeparatorColor(int color) {
        separator.setBackgroundColor(color);
    }

    public void showStatusBar(boolean show) {
        if (show) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    protected void onDonePressed(Fragment currentFragment) {
    }

    protected void onSkipPressed(Fragment currentFragment) {
    }

    protected void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }
}
