/*
 * Gives every caller the same lazily created instance. It forwards requests to the shared Volley
 * queue of BitmapCacheManager and loads images into views through that manager's image loader.
 */
package app.request;

import android.content.Context;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader;

import app.network.BitmapCacheManager;

/**
 * Holds the app's one Volley request queue (the one BitmapCacheManager keeps for the images too).
 */
public class RequestManager {
    private static RequestManager instance;
    private final BitmapCacheManager cacheManager;

    private RequestManager(Context context) {
        // The application context is kept, because the instance lives for the whole process.
        cacheManager = BitmapCacheManager.getInstance(context.getApplicationContext());
    }

    /**
     * synchronized keeps two threads from creating two instances on first use.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public void add(Request<?> request) {
        cacheManager.getRequestQueue().add(request);
    }

    public void loadImage(String url, ImageView view) {
        // 0 is passed for both the default and the error image resources.
        cacheManager.getImageLoader().get(url, ImageLoader.getImageListener(view, 0, 0));
    }
}
