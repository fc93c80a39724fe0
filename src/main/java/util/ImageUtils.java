/*
 * Sets a drawable resource on a view that must be an ImageView.
 */
package util;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class ImageUtils {

    /**
     * Shows the drawable resource imageRes in the ImageView; 0 keeps the image the layout sets.
     */
    public static void loadImage(Context context, View view, int imageRes) {
        // A view that is not an ImageView throws ClassCastException, unless imageRes is 0.
        if (imageRes != 0) {
            ((ImageView) view).setImageResource(imageRes);
        }
    }
}
