/*
 * Drives the app on the JVM under Robolectric as a user would, starting from the manifest's launch
 * intent, and saves every screen it reaches as a PNG along with its visible text. start() opens
 * the launcher through open(), and openStarted() then drains the activities the app queued on the
 * shadow application and opens each explicit one. open() runs every sync the new activity
 * requested before show() idles the main looper, draws the decor view into a bitmap and writes the
 * file. The screens counter is the only shared state; it numbers the files in the order the
 * screens were shown.
 */
package com.belvifen.cards;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alpmann.cards.R;

import java.io.File;
import java.io.FileOutputStream;

import localserver.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on its host (not a test of its own): the local server, the app's launcher
 * activity from the manifest, each screen it opens and the syncs it requests. Each screen reached
 * is saved to target/screens/ and its visible texts are printed. With -Dstartapp.user and
 * -Dstartapp.password it logs in through the login screen (the account is registered on the
 * local server first if it has none by that name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Its shadow records every activity the app starts, and openStarted() consumes those records
     * one by one.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * show() pre-increments this counter, so the first file is numbered 1 and the file names sort
     * in visit order.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        LocalServer server = Host.server();
        System.out.println("Local server: " + server.apiUrl());
        // Both values come from -D options; without a user the run ends after the launcher and
        // whatever it opened by itself.
        String user = System.getProperty("startapp.user");
        String password = System.getProperty("startapp.password");

        // The launcher class is taken from the manifest through the package manager, so the run
        // follows whichever activity is marked as launcher.
        Activity launcher = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Opens the screens the launcher started during its own setup, before any login.
        openStarted();
        if (user == null) {
            return;
        }
        // Registers only when the name is unknown, so repeated runs reuse the same account.
        if (!server.hasAccount(user)) {
            Host.register(user, password);
        }
        ((TextView) launcher.findViewById(R.id.txtLogin)).setText(user);
        ((TextView) launcher.findViewById(R.id.txtPassword)).setText(password);
        // The click's outcome shows up as newly started activities, which the next line polls for.
        launcher.findViewById(R.id.btnLogin).performClick();
        // Each poll drains and opens everything queued so far; the wait ends once a poll opened at
        // least one screen.
        Host.waitFor(() -> openStarted() > 0);
        // The launcher is captured again after the login attempt, whatever the wait returned.
        show(launcher);
    }

    /** Opens the activities the app has started since the last call; returns how many. */
    private int openStarted() {
        int opened = 0;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // An intent without a component names no class to build, such as a chooser or a URL;
            // it is only printed.
            if (next.getComponent() == null) {
                System.out.println("(the app asks the system: " + next + ")");
                continue;
            }
            // Opening a screen can queue further activities, so the loop keeps going until the
            // queue is empty and chains of screens get followed.
            open(next);
            opened++;
        }
        return opened;
    }

    private Activity open(Intent intent) {
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() carries the activity through create, start, resume and visible, so its views
            // are attached before anything is drawn.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Each pass runs one requested sync; looping until none is left lets a sync that
            // requests another finish before the screenshot.
            while (Host.runRequestedSync(activity)) {
                System.out.println("(sync ran through the app's sync adapter)");
            }
            show(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void show(Activity activity) {
        // Runs the pending main-looper work, such as posted layouts and callbacks, so the bitmap
        // shows the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing yields real pixels only because the class declares native graphics mode.
        root.draw(new Canvas(bitmap));
        // For example, the third screen shown, if it is ActivityMain, becomes
        // target/screens/3-ActivityMain.png, relative to the working directory.
        File file = new File("target/screens", ++screens + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("== " + file + " ==\n" + Host.visibleText(activity));
    }
}
