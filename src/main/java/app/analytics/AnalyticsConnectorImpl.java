/*
 * Builds one process-wide connector that forwards user properties, events and listener
 * registrations to an AppMeasurementSdk obtained through zzef.zzg(...).zzd(). getInstance creates
 * that object once under a class lock. For the default app, it also subscribes to
 * DataCollectionDefaultChange, so each later change is pushed to the SDK through measurement.zza.
 * Every public call first checks the origin with zzc.zzd and silently drops the call when that
 * check fails. registerListener keeps at most one receiver per origin in the shared listeners map.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzef;
import com.google.firebase.analytics.connector.internal.zzc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
    
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile AnalyticsConnector instance;

    private final AppMeasurementSdk measurement;

    // Registered receivers per origin; may be accessed from several threads.
    final Map listeners;

    private AnalyticsConnectorImpl(AppMeasurementSdk measurement) {
        Preconditions.checkNotNull(measurement);
        
        this.measurement = measurement;
        
        this.listeners = new ConcurrentHashMap();
    }

    /**
     * Returns the shared instance of {@link AnalyticsConnector}, creating it on first use.
     *
     * @param firebaseApp A {@link FirebaseApp} instance
     * @param context     {@link Context}
     * @param subscriber  {@link Subscriber} instance
     */
    public static AnalyticsConnector getInstance(
            FirebaseApp firebaseApp,
            Context context,
            Subscriber subscriber) {

        Preconditions.checkNotNull(firebaseApp);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(context.getApplicationContext());

        // The unlocked check avoids taking the lock on every call after creation. The second check
        // inside the lock stops two threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    // Capacity 1 matches the single key this bundle may receive; for a non-default
                    // app it stays empty.
                    Bundle bundle = new Bundle(1);
                    
                    if (firebaseApp.isDefaultApp()) {
                        // The handler reads instance when an event arrives, not at subscription
                        // time, and it runs on the publishing thread because the executor is
                        // Runnable::run.
                        subscriber.subscribe(DataCollectionDefaultChange.class
                                , Runnable::run
                                , event -> ((AnalyticsConnectorImpl) instance).measurement.zza(event.getPayload().enabled));
                        
                        bundle.putBoolean("dataCollectionDefaultEnabled",  firebaseApp.isDataCollectionDefaultEnabled());
                    }

                    instance = new AnalyticsConnectorImpl(zzef.zzg(context,  null,  null,  null, bundle).zzd());
                }
            }
        }

        return instance;
    }

    private boolean hasListener(String origin) {
        // False for an empty origin, and for an origin whose map entry is absent or null.
        return !origin.isEmpty() && listeners.containsKey(origin) && listeners.get(origin) != null;
    }

    @Override
    public void setUserProperty(
            String origin, String name, Object value) {
        // Both checks must pass; otherwise the property is dropped with nothing reported to the
        // caller.
        if (!zzc.zzd(origin)) return;

        if (!zzc.zze(origin, name)) return;

        measurement.setUserProperty(origin, name, value);
    }

    @Override
    public AnalyticsConnector.Handle registerListener(
            String origin, AnalyticsConnector.Listener listener) {
        Preconditions.checkNotNull(listener);

        if (!zzc.zzd(origin)) {
            // Don't register the listener if not a valid origin.
            return null;
        }

        if (hasListener(origin)) {
            // Don't register twice for the same origin.
            return null;
        }

        // Only the origins "fiam" and "clx" get a receiver. Any other origin that passed zzc.zzd
        // leaves receiver null, so nothing is stored and null is returned.
        Object receiver;
        if ("fiam".equals(origin)) {
            receiver = new com.google.firebase.analytics.connector.internal.zze(measurement, listener);
        } else if ("clx".equals(origin)) {
            receiver = new com.google.firebase.analytics.connector.internal.zzg(measurement, listener);
        } else {
            receiver = null;
        }

        if (receiver != null) {
            // Storing the receiver is what makes hasListener true, so a second call for the same
            // origin returns null.
            listeners.put(origin, receiver);

            return new AnalyticsConnector.Handle() {};
        }

        return null;
    }

    @Override
    public void logEvent(
            String origin, String name, Bundle params) {
        // A null params is replaced by an empty Bundle, so the zzc checks and the SDK always
        // receive a Bundle.
        if (params == null) {
            params = new Bundle();
        }
        if (!zzc.zzd(origin)) return;
        if (!zzc.zzb(name, params)) return;
        if (!zzc.zza(origin, name, params)) return;

        // Runs after validation, so the added long _r = 1 on clx "_ae" events is never seen by the
        // zzc checks.
        if ("clx".equals(origin) && "_ae".equals(name)) params.putLong("_r", 1);

        measurement.logEvent(origin, name, params);
    }
}
