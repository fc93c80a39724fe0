/*
 * Calls MediaSync.syncMedia(activity, false) on an AsyncTask background thread, keeping the media
 * sync off the main thread while the activity is held for the whole run.
 */
package tasks;

import android.app.Activity;
import android.os.AsyncTask;

import app.ui.MediaSync;

/**
 * Runs the image download of the media sync once the storage permission is granted.
 */
public class StoragePermissionTask extends AsyncTask<Void, Void, Void> {
    private final Activity activity;

    public StoragePermissionTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        MediaSync.syncMedia(activity, false);
        return null;
    }
}
