/*
 * Checks the app's own copies of library code, AnalyticsConnectorImpl, DefaultHeartbeatController,
 * Futures and Interpolators, against the real Firebase, Guava and JDK types they meet. Each test
 * builds its collaborators by hand: a Subscriber that captures handlers, a ComponentRuntime with
 * direct executors, and a CompletableFuture that is also a ListenableFuture. Calls therefore
 * finish on the test thread and can be asserted right after. After each test, Host.endProcess
 * clears the app's singletons.
 */
package com.belvifen.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.google.common.util.concurrent.FutureCallback;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.Qualified;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Subscriber;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.platforminfo.UserAgentPublisher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.zip.GZIPInputStream;

import app.analytics.AnalyticsConnector;
import app.analytics.AnalyticsConnectorImpl;
import app.animation.Interpolators;
import futures.Futures;
import futures.ListenableFuture;
import heartbeat.DefaultHeartbeatController;

/** J45: the copies of library parts work against the real libraries. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCopiesTest {

    @After
    public void tearDown() throws Exception {
        Host.endProcess(RuntimeEnvironment.getApplication());
    }

    @Test
    public void analyticsConnector() {
        Context context = RuntimeEnvironment.getApplication();
        // Collects the handlers the connector subscribes with an executor; the other two overloads
        // ignore their calls.
        List<EventHandler<DataCollectionDefaultChange>> handlers = new java.util.ArrayList<>();
        Subscriber subscriber = new Subscriber() {
            public <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
                // The cast is unchecked: every handler is stored, and the test then assumes the
                // first is for DataCollectionDefaultChange.
                handlers.add((EventHandler<DataCollectionDefaultChange>) handler);
            }

            public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
            }

            public <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
            }
        };
        AnalyticsConnector connector = AnalyticsConnectorImpl.getInstance(FirebaseApp.getInstance(), context, subscriber);
        assertSame(connector, AnalyticsConnectorImpl.getInstance(FirebaseApp.getInstance(), context, subscriber));
        // get(0) throws if the connector never subscribed, so this also checks that it did; the
        // event is handled directly on the test thread.
        handlers.get(0).handle(new Event<>(DataCollectionDefaultChange.class, new DataCollectionDefaultChange(false)));

        AnalyticsConnector.Listener listener = (id, extras) -> { };
        assertNotNull(connector.registerListener("fiam", listener));
        assertNull(connector.registerListener("fiam", listener)); // one listener an origin
        assertNull(connector.registerListener("app", listener));
        // Logging with null params and setting a user property pass if they throw nothing.
        connector.logEvent("app", "select_content", null);
        connector.setUserProperty("app", "level", "3");
    }

    @Test
    public void heartbeatController() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A separately named app, built from the default app's options, so the default app is not
        // touched.
        FirebaseApp app = FirebaseApp.initializeApp(context, FirebaseApp.getInstance().getOptions(), "copies");
        // Runnable::run executors make component setup and background work run synchronously on
        // the test thread, so the tasks below are already complete.
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(context, Context.class), Component.of(app, FirebaseApp.class),
                Component.of((Executor) Runnable::run, Qualified.qualified(Background.class, Executor.class)),
                Component.of((UserAgentPublisher) () -> "cards/1", UserAgentPublisher.class),
                Component.intoSet(new HeartBeatConsumer() { }, HeartBeatConsumer.class),
                DefaultHeartbeatController.component());
        DefaultHeartbeatController controller = runtime.get(DefaultHeartbeatController.class);

        // Task.getResult throws if the task is not complete, so this also proves the registration
        // finished synchronously.
        assertNull(controller.registerHeartBeat().getResult());
        assertEquals(HeartBeatInfo.HeartBeat.GLOBAL, controller.getHeartBeatCode("cards"));
        assertEquals(HeartBeatInfo.HeartBeat.NONE, controller.getHeartBeatCode("cards")); // once a day
        // The heartbeats payload is URL-safe Base64 over gzipped JSON, so it is decoded and then
        // gunzipped.
        byte[] zipped = Base64.decode((String) controller.getHeartbeatsTask().getResult(), Base64.URL_SAFE);
        String json = new String(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), "UTF-8");
        assertEquals("{\"heartbeats\":[],\"version\":\"2\"}", json); // today's beat goes out from tomorrow
    }

    /** A future that runs its listeners once it is completed. */
    static class Done extends CompletableFuture implements ListenableFuture {
        public void addListener(Runnable listener, Executor executor) {
            whenComplete((result, error) -> executor.execute(listener));
        }
    }

    @Test
    public void futures() throws Exception {
        // Slot 0 takes a success result, slot 1 a failure.
        Object[] got = new Object[2];
        FutureCallback<Object> callback = new FutureCallback<Object>() {
            public void onSuccess(Object result) {
                got[0] = result;
            }

            public void onFailure(Throwable t) {
                got[1] = t;
            }
        };
        Done ok = new Done(), failed = new Done();
        // With Runnable::run the callbacks fire inside complete() on this thread, so the
        // assertions right after see both results.
        Futures.addCallback(ok, callback, Runnable::run);
        Futures.addCallback(failed, callback, Runnable::run);
        ok.complete("value");
        failed.completeExceptionally(new IOException("offline"));
        assertEquals("value", got[0]);
        assertEquals("offline", ((IOException) got[1]).getMessage());
        assertEquals("value", Futures.getDone(ok));
        try {
            // A future that is not done must throw IllegalStateException; if it returns, the
            // AssertionError fails the test.
            Futures.getDone(new Done());
            throw new AssertionError("not done");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void interpolators() {
        // 10 + (20 − 10) × 0.25 = 12.5.
        assertEquals(12.5f, Interpolators.lerp(10, 20, 0.25f), 0);
        // 0.25 of 10 is 2.5 and 3 is expected, so the result is rounded, not truncated.
        assertEquals(3, Interpolators.lerpInt(0, 10, 0.25f));
        // 0.4 lies halfway between 0.2 and 0.6, giving 50; below 0.2 clamps to 0 and above 0.6 to
        // 100.
        assertEquals(50f, Interpolators.mapRangeClamped(0, 100, 0.2f, 0.6f, 0.4f), 0.001f);
        assertEquals(0f, Interpolators.mapRangeClamped(0, 100, 0.2f, 0.6f, 0.1f), 0);
        assertEquals(100f, Interpolators.mapRangeClamped(0, 100, 0.2f, 0.6f, 0.9f), 0);
        assertEquals(0.3f, Interpolators.linearInterpolator.getInterpolation(0.3f), 0.0001f);
        // The overshoot curve passes 1 near the end and the anticipate curve dips below 0 near the
        // start.
        assertTrue(Interpolators.overshootInterpolator.getInterpolation(0.8f) > 1f);
        assertTrue(Interpolators.anticipateInterpolator.getInterpolation(0.1f) < 0f);
    }
}
