/*
 * Plays the host side of the app for Robolectric tests. It starts one local HTTP server per JVM
 * and puts its URLs in system properties, and it idles the main looper until the app's AsyncTask
 * pool and Volley requests go quiet. It can swap the app's request queue for one that holds back a
 * single canned answer, run a requested sync through the app's adapter on a worker thread, and
 * null the app's singleton fields between tests. call() and register() reach the server through
 * server(), so they start it lazily. AnalyticsEvents and visibleText let tests read logged events
 * and on-screen text.
 */
package com.belvifen.cards;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvifen.cards.sync.CardSyncService;
import com.belvifen.cards.sync.CardsContract;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.network.BitmapCacheManager;
import app.prefs.AppSettings;
import localserver.LocalServer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part that Android and a device would do for the app: the local server on 127.0.0.1
 * with the app's URL settings pointing at it, the sync manager running the syncs the app
 * requests through the app's own sync adapter, and a fresh process for every test.
 */
public final class Host {
    /**
     * The one server for the JVM, guarded by the class lock of server(); endProcess never clears
     * it, so it outlives every test.
     */
    private static LocalServer server;

    private Host() {
    }

    /** Starts the local server once per JVM and points the app's URL settings at it. */
    public static synchronized LocalServer server() {
        if (server == null) {
            try {
                // The port comes from the localserver.port system property, or 0 when that is
                // unset, which lets the OS choose a free port; the URLs are known only after
                // start.
                server = LocalServer.start(Integer.getInteger("localserver.port", 0));
            } catch (java.io.IOException e) {
                // Wrapped unchecked so callers need not declare it; server stays null, so a later
                // call tries again.
                throw new IllegalStateException(e);
            }
            // Set only on the first start, once the server's real URLs are known.
            System.setProperty("cards.api.url", server.apiUrl());
            System.setProperty("cards.legalis.url", server.legalisUrl());
        }
        return server;
    }

    /**
     * Calls the local server as a person's other device would (Basic credentials), e.g. to
     * register an account; returns the answer's body.
     */
    public static String call(String method, String endpoint, String json, String login, String password)
            throws java.io.IOException {
        // The endpoint is appended to apiUrl() as is, so it is a relative path such as "register".
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL(server().apiUrl() + endpoint).openConnection();
        c.setRequestMethod(method);
        // With a null login no Authorization header is sent; otherwise login and password are
        // joined by a colon and Base64 encoded, e.g. "ann" and "pw" give Basic over "ann:pw".
        if (login != null) {
            c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
                    (login + ":" + password).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        }
        // setDoOutput must come before getOutputStream, and a body is written only when json is
        // given.
        if (json != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws IOException here for an error status, so only bodies of
        // successful answers are returned.
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Registers an account on the local server. */
    public static void register(String login, String password) throws java.io.IOException {
        // Sent without credentials; the email is the login with a fixed domain added.
        call("POST", "register", "{\"userdata\":[{\"username\":\"" + login + "\",\"email\":\"" + login
                + "@example.org\",\"password\":\"" + password + "\"}]}", null, null);
    }

    /** Idles the main looper (where Volley delivers) until the condition holds; false on time-out. */
    public static boolean waitFor(BooleanSupplier condition) {
        // The 20-second budget is wall-clock time, while each step below advances the looper by 20
        // ms of its own time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The condition is checked before each step, so a condition already true returns at
            // once without idling.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        return true;
    }

    /** Whether the app's background tasks (AsyncTask's pool) have all ended. */
    static boolean tasksDone() {
        // Both counts must be zero: a task still waiting in the queue is not counted as active.
        java.util.concurrent.ThreadPoolExecutor tasks =
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
    }

    /** The requests of the app's queue that are not answered yet. */
    @SuppressWarnings("unchecked")
    private static Set<Request<?>> requests(Context context) throws Exception {
        // Volley's private set of requests added but not yet finished; the live set is returned,
        // so later changes show through it.
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        // Read from the manager's current queue, so a queue swapped in later by nextAnswer is not
        // seen through this set.
        return (Set<Request<?>>) current.get(BitmapCacheManager.getInstance(context).getRequestQueue());
    }

    /** Waits until the app's background tasks have ended and its server requests are answered. */
    public static boolean settle(Context context) throws Exception {
        Set<Request<?>> requests = requests(context);
        // Counts quiet checks in a row and resets to 0 whenever work reappears, since a delivered
        // answer can start new tasks or requests; eleven quiet checks, about ten 20 ms steps, are
        // needed to pass.
        int[] quiet = {0};
        return waitFor(() -> (quiet[0] = tasksDone() && requests.isEmpty() ? quiet[0] + 1 : 0) > 10);
    }

    /**
     * Waits, delivering nothing, until the answers to the app's requests now in flight are posted
     * to the main looper: they wait there, as on a device whose main thread is busy.
     */
    public static boolean answersPosted(Context context) throws Exception {
        Set<Request<?>> requests = requests(context);
        List<Request<?>> sent;
        // Volley adds and removes under this set's own monitor from other threads, so the copy is
        // taken under it.
        synchronized (requests) {
            sent = new ArrayList<>(requests);
        }
        long end = System.currentTimeMillis() + 20000;
        // Requests added after the snapshot are not waited for; cancelled ones are skipped because
        // they never get a delivery.
        while (sent.stream().anyMatch(r -> !r.isCanceled() && !r.hasHadResponseDelivered())) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // A plain sleep rather than idling the looper, so posted answers stay queued on the
            // main thread.
            Thread.sleep(5);
        }
        return true;
    }

    /**
     * Makes the app's request queue give this answer, as a faulty server would, to its next request
     * whose address contains the part, once the test counts the latch returned down. Status 0 gives
     * no answer at all, as without a connection.
     */
    public static CountDownLatch nextAnswer(Context c, String part, int status, String body) throws Exception {
        Field field = BitmapCacheManager.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        BitmapCacheManager manager = BitmapCacheManager.getInstance(c);
        ((RequestQueue) field.get(manager)).stop();
        CountDownLatch release = new CountDownLatch(1);
        // Only the first matching request gets the canned answer; compareAndSet because several
        // network dispatcher threads run executeRequest at once.
        AtomicBoolean given = new AtomicBoolean();
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack() {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers)
                    throws java.io.IOException, AuthFailureError {
                // Requests that do not match, and later matching ones, go through the real
                // HurlStack to the local server.
                if (!request.getUrl().contains(part) || !given.compareAndSet(false, true)) {
                    return super.executeRequest(request, headers);
                }
                try {
                    // Blocks this network thread until the test counts down; after 20 seconds
                    // await returns false and the answer is given anyway.
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Turned into an IOException because executeRequest may only throw IOException
                    // or AuthFailureError.
                    throw new java.io.InterruptedIOException();
                }
                if (status == 0) {
                    throw new java.net.ConnectException("no connection");
                }
                // No headers; body must be non-null for any nonzero status.
                return new HttpResponse(status, Collections.emptyList(), body.getBytes(StandardCharsets.UTF_8));
            }
        }));
        // Started before it is stored, so requests made through the manager from now on are
        // dispatched at once.
        queue.start();
        field.set(manager, queue);
        return release;
    }

    /**
     * Runs a sync the app has requested through its own sync adapter, on a worker thread as
     * Android would, while the main looper delivers. Returns whether one was requested.
     */
    public static boolean runRequestedSync(Context context) {
        // getStatus returns null when nothing was ever recorded for this account and authority.
        final Account account = AppSettings.findSyncAccount(context);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, CardsContract.AUTHORITY);
        if (status == null || status.syncRequests == 0) {
            return false;
        }
        // Syncs requested without extras get an empty Bundle.
        final Bundle extras = status.syncExtras == null ? new Bundle() : status.syncExtras;
        final Context appContext = context.getApplicationContext();
        // The adapter gets the application context and a null provider client, and runs on a plain
        // thread.
        Thread sync = new Thread(() -> new CardSyncService.CardSyncAdapter(appContext)
                .onPerformSync(account, extras, CardsContract.AUTHORITY, null, new SyncResult()));
        sync.start();
        // Idling the main looper meanwhile lets work that the sync posts to the main thread run;
        // after the 20-second time-out this goes on even if the thread is still alive.
        waitFor(() -> !sync.isAlive());
        // Robolectric counts a requested sync as running until told otherwise.
        status.syncRequests = 0;
        // Runs whatever the sync left posted on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /**
     * Starts a test in a fresh process: Robolectric ends the last test's application (onTerminate)
     * after its @After, and that reopens the database with the old application.
     */
    public static void startProcess(Context context) throws Exception {
        // Drops the singletons bound to the previous test's application first, so getInstance
        // builds a database on this context.
        endProcess(context);
        app.db.CardDatabase.getInstance(context).resetJournalMode();
    }

    /** Ends the app's process-wide state, as a new process would start without it. */
    public static void endProcess(Context context) throws Exception {
        // background work still running would reach for the app's state after it is gone
        waitFor(Host::tasksDone);
        // Stopped before its owner is cleared, so its dispatcher threads end.
        BitmapCacheManager.getInstance(context).getRequestQueue().stop();
        // Looked up by name, so a renamed class or a missing static field named instance throws
        // here and the test fails.
        for (String name : new String[]{"app.db.CardDatabase", "com.belvifen.cards.sync.CardSyncManager",
                "app.request.RequestManager", "app.network.BitmapCacheManager", "util.SyncUtils"}) {
            Field instance = Class.forName(name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // the file provider's roots lie in the ended process's folders
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // FileProvider's static sCache map is emptied so roots are resolved anew.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Robolectric shadow (named in robolectric.properties) that keeps each event the app logs to
     * Firebase Analytics, as its debug view shows them, and hands it on to the library.
     */
    @Implements(FirebaseAnalytics.class)
    public static class AnalyticsEvents {
        /**
         * Static and never cleared here, so tests clear it themselves; copy-on-write lets events
         * logged on other threads be added while a test iterates.
         */
        public static final List<Pair<String, Bundle>> LOGGED = new CopyOnWriteArrayList<>();
        /**
         * Robolectric injects the real FirebaseAnalytics instance being shadowed.
         */
        @RealObject
        private FirebaseAnalytics analytics;

        @Implementation
        protected void logEvent(String name, Bundle params) {
            LOGGED.add(Pair.create(name, params));
            // The @Direct reflector call runs the library's original logEvent instead of this
            // shadow, so the library still receives the event.
            reflector(Library.class, analytics).logEvent(name, params);
        }

        /**
         * Describes the real method so the reflector can reach it.
         */
        @ForType(FirebaseAnalytics.class)
        interface Library {
            @Direct
            void logEvent(String name, Bundle params);
        }
    }

    /**
     * Starts at the decor view, so the whole activity window is searched, not just the content
     * view.
     */
    public static String visibleText(Activity activity) {
        return visibleText(activity.getWindow().getDecorView());
    }

    /**
     * One line per visible TextView, in depth-first order.
     */
    public static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A hidden or gone view is skipped with its whole subtree; the root's ancestors are not
        // checked.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields extend TextView, so their text is collected too.
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
