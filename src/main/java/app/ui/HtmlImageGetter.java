/*
 * Lets Html.fromHtml show remote images. getDrawable returns an empty UrlDrawable at once and
 * starts an ImageDownloadTask for the source URL. The task fetches and decodes the image in the
 * background. Back on the UI thread, it sizes the placeholder, puts the image into it, and
 * invalidates the view so the text is redrawn with the picture.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import app.graphics.UrlDrawable;
import app.log.AppLog;

public class HtmlImageGetter implements Html.ImageGetter {
    Context context;
    View view;

    public HtmlImageGetter(View view, Context context) {
        this.context = context;
        this.view = view;
    }

    @Override
    public Drawable getDrawable(String source) {
        AppLog.debug("loading image: " + source);
        UrlDrawable placeholder = new UrlDrawable();
        // The placeholder has to be returned before the download ends, because fromHtml lays out
        // the text synchronously; the task fills it in later.
        new ImageDownloadTask(placeholder).execute(new String[]{source});
        return placeholder;
    }

    public class ImageDownloadTask extends AsyncTask {
        UrlDrawable placeholder;
        public ImageDownloadTask(UrlDrawable placeholder) {
            super();
            this.placeholder = placeholder;
        }

        private InputStream fetch(String urlString) throws IOException {
            HttpGet request = new HttpGet(urlString);
            HttpResponse response = new DefaultHttpClient().execute(request);
            return response.getEntity().getContent();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadImage((String[]) params);
        }

        public Drawable loadDrawable(String urlString) {
            // Any failure ends in the catch and returns null, which applyDrawable ignores, leaving
            // the placeholder empty. This includes a stream that cannot be decoded, where
            // createFromStream yields null and setBounds throws.
            try (InputStream is = fetch(urlString)) {
                Drawable drawable = Drawable.createFromStream(is, "src");
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                return drawable;
            } catch (Exception e) {
                return null;
            }
        }

        protected Drawable loadImage(String... urls) {
            // Only the first URL is used; getDrawable always starts the task with a single source.
            return loadDrawable(urls[0]);
        }


        protected void applyDrawable(Drawable image) {
            if (image != null && placeholder != null) {
                placeholder.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                placeholder.drawable = image;
                view.invalidate();
            }
        }

        @Override
        protected void onPostExecute(Object image) {
            applyDrawable((Drawable) image);
        }

    }

}
