/*
 * Declares the analytics calls the app makes, each tagged with an origin string. Listener is the
 * Firebase connector listener type, and registerListener returns an opaque Handle.
 */
package app.analytics;

import android.os.Bundle;

/**
 * The connector calls AnalyticsConnectorImpl offers; a listener is the library's connector listener.
 */
public interface AnalyticsConnector {
    void setUserProperty(String origin, String name, Object value);

    Handle registerListener(String origin, Listener listener);

    void logEvent(String origin, String name, Bundle params);

    interface Handle {
    }

    interface Listener extends com.google.firebase.analytics.connector.AnalyticsConnector.AnalyticsConnectorListener {
    }
}
