/*
 * Holds shared Android time interpolators and small helpers that blend two values by a fraction.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

public abstract class Interpolators {
    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
    public static final TimeInterpolator accelerateInterpolator = new AccelerateInterpolator();
    public static final TimeInterpolator anticipateInterpolator = new AnticipateInterpolator();
    public static final TimeInterpolator overshootInterpolator = new OvershootInterpolator();
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    public static float lerp(float startValue, float endValue, float amount) {
        // No clamping: amount 0 gives startValue, 1 gives endValue, and amounts outside 0..1
        // extrapolate. For example, lerp(10, 20, 0.25) = 10 + 0.25 * 10 = 12.5.
        return startValue + amount * (endValue - startValue);
    }

    public static int lerpInt(int startValue, int endValue, float amount) {
        // Only the offset is rounded, so lerpInt(0, 10, 0.25) = 0 + round(2.5) = 3.
        return startValue + Math.round(amount * (endValue - startValue));
    }

    // Interpolates between startValue and endValue while fraction moves from startFraction
    // to endFraction; outside that range the nearer end value is returned.
    public static float mapRangeClamped(float startValue, float endValue, float startFraction, float endFraction, float fraction) {
        if (fraction <= startFraction)
            return startValue;
        if (fraction >= endFraction)
            return endValue;

        // The early returns guarantee endFraction > startFraction here, so the divisor is never
        // zero. For example, fraction 0.5 in the range 0.25..0.75 gives t = 0.25 / 0.5 = 0.5.
        float t = (fraction - startFraction) / (endFraction - startFraction);

        return lerp(startValue, endValue, t);
    }

}
