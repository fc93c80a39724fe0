/*
 * Checks that the manifest and resources load in Robolectric: the launcher entry is the login
 * screen, the app name resolves, and the file provider maps the external files folder. No server
 * is started, but tearDown still calls Host.endProcess after the test.
 */
package com.belvifen.cards;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.alpmann.cards.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @After
    public void tearDown() throws Exception {
        Host.endProcess(RuntimeEnvironment.getApplication());
    }

    @Test
    public void manifestAndResourcesLoad() {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Takes the first launcher match within this package; the login screen must be it.
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0);
        assertEquals("com.belvifen.cards.activity.ActivityLogin", launcher.activityInfo.name);
        assertEquals("Karteikarten", context.getString(R.string.app_name));
        // the authority the camera and the image viewer use, covering the card images' folder
        File image = new File(context.getExternalFilesDir(null), "belvifen-images/a.jpg");
        // The provider maps the external files directory to the path files, so the image's
        // relative path follows it unchanged.
        Uri uri = FileProvider.getUriForFile(context, "com.alpmann.cards.util.provider", image);
        assertEquals("content://com.alpmann.cards.util.provider/files/belvifen-images/a.jpg", uri.toString());
    }
}
