// Stand-in for MaterialShowcaseView (library MaterialShowcaseView, which is not served here):
// dims the screen except its target and shows the text with a dismiss and a skip button.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private static final String PREFS_NAME = "material_showcaseview_prefs";

    private View target;
    private boolean rectangleShape;
    private boolean dismissOnTouch;
    private String singleUseId;
    private long delay;
    private final TextView contentView;
    private final Button dismissButton;
    private final Button skipButton;
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    MaterialShowcaseSequence sequence;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        dimPaint.setColor(0xDD000000);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        contentView = new TextView(context);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(16);
        dismissButton = new Button(context);
        skipButton = new Button(context);
        dismissButton.setOnClickListener(v -> remove(false));
        skipButton.setOnClickListener(v -> remove(true));
        LinearLayout buttons = new LinearLayout(context);
        // Both buttons always show, even when no text was set; the library hides the dismiss and
        // skip buttons while their text is empty.
        buttons.addView(dismissButton);
        buttons.addView(skipButton);
        content.addView(contentView);
        content.addView(buttons);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(v -> {
            if (dismissOnTouch) {
                remove(false);
            }
        });
    }

    static boolean hasFired(Context context, String id) {
        return id != null && context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("status_" + id, 0) == -1;
    }

    static void setFired(Context context, String id) {
        if (id != null) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("status_" + id, -1).apply();
        }
    }

    void setConfig(ShowcaseConfig config) {
        // Only the delay is taken from the config, while the library also applies its colours,
        // shape and fade time.
        delay = config.getDelay();
    }

    /** Shows this view over the activity after the configured delay; false if its single-use id has already fired. */
    public boolean show(final Activity activity) {
        if (hasFired(activity, singleUseId)) {
            return false;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            int[] place = targetBounds();
            View content = getChildAt(0);
            LayoutParams params = (LayoutParams) content.getLayoutParams();
            // the text goes below a target in the upper half of the screen, above one in the lower half
            if (place[1] + place[3] < decor.getHeight()) {
                params.gravity = Gravity.TOP;
                params.topMargin = place[3];
            } else {
                params.gravity = Gravity.BOTTOM;
                params.bottomMargin = decor.getHeight() - place[1];
            }
            // The overlay appears at once, without the fade-in the library plays by default.
            decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }, delay);
        return true;
    }

    /** left, top, right, bottom of the target in window coordinates */
    private int[] targetBounds() {
        int[] location = new int[2];
        target.getLocationInWindow(location);
        return new int[] {location[0], location[1], location[0] + target.getWidth(), location[1] + target.getHeight()};
    }

    private void remove(boolean skipped) {
        ((ViewGroup) getParent()).removeView(this);
        setFired(getContext(), singleUseId);
        if (sequence != null) {
            sequence.onItemRemoved(skipped);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] own = new int[2];
        getLocationInWindow(own);
        int[] b = targetBounds();
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        float left = b[0] - own[0], top = b[1] - own[1], right = b[2] - own[0], bottom = b[3] - own[1];
        if (rectangleShape) {
            path.addRect(left, top, right, bottom, Path.Direction.CW);
        } else {
            path.addCircle((left + right) / 2, (top + bottom) / 2, Math.max(right - left, bottom - top) / 2f, Path.Direction.CW);
        }
        canvas.drawPath(path, dimPaint);
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder withRectangleShape() {
            view.rectangleShape = true;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentView.setText(text);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder singleUse(String showcaseID) {
            view.singleUseId = showcaseID;
            return this;
        }

        public Builder setDismissText(CharSequence dismissText) {
            view.dismissButton.setText(dismissText);
            return this;
        }

        public Builder setSkipText(CharSequence skipText) {
            view.skipButton.setText(skipText);
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
