/*
 * Keeps one process-wide Volley RequestQueue with a 10 MiB disk cache and an ImageLoader backed by
 * an in-memory LRU of decoded bitmaps. The first getInstance call creates both and stores its
 * context statically for the cache directory. Contexts passed to later calls are ignored.
 */
package app.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;

import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.BasicNetwork;

public class BitmapCacheManager {
    private ImageLoader imageLoader;
    private RequestQueue requestQueue;
    private static BitmapCacheManager instance;
    private static Context appContext;

    private BitmapCacheManager(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();

        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {

            // sizeOf is not overridden, so LruCache counts entries: at most 20 bitmaps are kept,
            // whatever their byte size.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }
        });
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized BitmapCacheManager getInstance(Context context) {
        if (null == instance)
            instance = new BitmapCacheManager(context);
        return instance;
    }

    public RequestQueue getRequestQueue() {
        // Created once, lazily; start() launches Volley's cache and network dispatcher threads, so
        // requests added afterwards are processed.
        if (requestQueue == null) {
            // 10 * 1024 * 1024 = 10,485,760 bytes of disk cache in the app cache directory.
            DiskBasedCache cache = new DiskBasedCache(appContext.getCacheDir(), 10 * 1024 * 1024);
            HurlStack stack = new HurlStack();
            BasicNetwork network = new BasicNetwork(stack);
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
        }
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
