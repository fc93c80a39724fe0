/*
 * Adapts AsyncTask to hooks without arguments: execute runs doInBackground() on a worker thread
 * and then onPostExecute() on the main thread. No progress or result passes between the two.
 */
package app.prefs;

import android.os.AsyncTask;

/**
 * An AsyncTask whose subclasses override hooks without arguments.
 */
public abstract class BackgroundTask extends AsyncTask<Void, Void, Void> {

    public abstract void doInBackground();

    public abstract void onPostExecute();

    @Override
    protected Void doInBackground(Void... params) {
        doInBackground();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        onPostExecute();
    }
}
