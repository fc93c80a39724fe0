/*
 * Draws the drawable stored in its public field, so a loader can fill that field in after the
 * placeholder is already shown.
 */
package app.graphics;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Placeholder returned for an image that is still loading; it draws the loaded drawable once set.
 */
public class UrlDrawable extends BitmapDrawable {

    public Drawable drawable;

    @Override
    public void draw(Canvas canvas) {
        // Until the field is set, nothing is drawn.
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }
}
