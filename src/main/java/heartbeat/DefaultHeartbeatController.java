/*
 * Records and reports heartbeats as a Firebase component. The factory builds the controller with a
 * store provider keyed by the app's persistence key. registerHeartBeat stores a timestamp and user
 * agent on the background executor. getHeartbeatsTask drains all stored records into a gzipped,
 * URL-safe Base64 JSON payload. getHeartBeatCode decides whether a global heartbeat is due and
 * marks it sent. Every store access is synchronized on this controller, and both tasks resolve
 * immediately without touching the store while the device user is locked.
 */
package heartbeat;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import com.google.firebase.inject.Provider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.heartbeatinfo.HeartBeatResult;
import com.google.firebase.platforminfo.UserAgentPublisher;

public class DefaultHeartbeatController implements HeartbeatTaskProvider, HeartBeatInfo {

    private final Provider store;
    private final Set<HeartBeatConsumer> consumers;
    private final Executor executor;
    private final Provider publisherProvider;
    private final Context context;

    private DefaultHeartbeatController(Context context, String persistenceKey, Set<HeartBeatConsumer> consumers, Provider publisherProvider, Executor executor) {
        // This lambda builds a new HeartbeatStore for the same context and key on every get call.
        this(() -> {
            return createStore(context, persistenceKey);
        }, consumers, executor, publisherProvider, context);
    }

    public static Component component() {
        Qualified backgroundExecutor = Qualified.qualified(Background.class, Executor.class);
        // The controller is registered under three types; its executor must be the one qualified
        // with Background.
        return Component.builder(DefaultHeartbeatController.class, HeartbeatTaskProvider.class, HeartBeatInfo.class).add(Dependency.required(Context.class)).add(Dependency.required(FirebaseApp.class)).add(Dependency.setOf(HeartBeatConsumer.class)).add(Dependency.requiredProvider(UserAgentPublisher.class)).add(Dependency.required(backgroundExecutor)).factory((container) -> create(backgroundExecutor, container)).build();
    }

    private static DefaultHeartbeatController create(Qualified backgroundExecutor, ComponentContainer container) {
        return new DefaultHeartbeatController(container.get(Context.class), container.get(FirebaseApp.class).getPersistenceKey(), container.setOf(HeartBeatConsumer.class), container.getProvider(UserAgentPublisher.class), (Executor) container.get(backgroundExecutor));
    }

    @Override
    public Task getHeartbeatsTask() {
        Task task;
        // While the user is locked, the task resolves to an empty string and the store is not
        // read.
        if (!UserManagerCompat.isUserUnlocked(this.context)) {
            task = Tasks.forResult("");
        } else {
            task = Tasks.call(this.executor, this::createHeartbeatPayload);
        }

        return task;
    }

    @Override
    public synchronized HeartBeatInfo.HeartBeat getHeartBeatCode(String heartBeatTag) {
        long now = System.currentTimeMillis();
        HeartbeatStore heartbeatStore = (HeartbeatStore) this.store.get();
        if (heartbeatStore.shouldSendHeartbeat(now)) {
            heartbeatStore.markSent();
            return HeartBeatInfo.HeartBeat.GLOBAL;
        } else {
            return HeartBeatInfo.HeartBeat.NONE;
        }
    }

    public Task registerHeartBeat() {
        Task task;
        // With no heartbeat consumers registered, nothing is ever stored.
        if (this.consumers.size() <= 0) {
            task = Tasks.forResult(null);
        } else if (!UserManagerCompat.isUserUnlocked(this.context)) {
            task = Tasks.forResult(null);
        } else {
            task = Tasks.call(this.executor, this::storeHeartbeat);
        }

        return task;
    }

    /**
     * Takes the store provider directly, so any Provider can be supplied in place of the
     * persistence-key lambda.
     */
    DefaultHeartbeatController(Provider store, Set<HeartBeatConsumer> consumers, Executor executor, Provider publisherProvider, Context context) {
        this.store = store;
        this.consumers = consumers;
        this.executor = executor;
        this.publisherProvider = publisherProvider;
        this.context = context;
    }

    private static HeartbeatStore createStore(Context context, String persistenceKey) {
        return new HeartbeatStore(context, persistenceKey);
    }

    private String createHeartbeatPayload() throws IOException, JSONException {
        synchronized (this) {
            HeartbeatStore heartbeatStore = (HeartbeatStore) this.store.get();
            List<HeartBeatResult> recordList = heartbeatStore.getAllRecords();
            // Records are cleared as soon as they are read, so each stored record appears in at
            // most one payload.
            heartbeatStore.clearRecords();
            JSONArray heartbeatsInfo = new JSONArray();

            for (int i = 0; i < recordList.size(); ++i) {
                HeartBeatResult record = recordList.get(i);
                JSONObject heartbeat = new JSONObject();
                heartbeat.put("agent", record.getUserAgent());
                // Each record becomes an object with its user agent and an array of its used
                // dates.
                heartbeat.put("dates", new JSONArray(record.getUsedDates()));
                heartbeatsInfo.put(heartbeat);
            }

            JSONObject payload = new JSONObject();
            payload.put("heartbeats", heartbeatsInfo);
            payload.put("version", "2");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // Gzipped JSON, encoded as URL-safe Base64 without padding or line wraps
            try (Base64OutputStream base64Stream = new Base64OutputStream(stream, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)) {
                // Gzip output feeds the Base64 encoder, which feeds the byte buffer. Closing the
                // inner stream first writes the gzip trailer, and closing the outer one flushes
                // the final Base64 characters before the buffer is read.
                try (OutputStream gzipStream = new GZIPOutputStream(base64Stream)) {
                    gzipStream.write(payload.toString().getBytes("UTF-8"));
                }
            }

            // Base64 output is plain ASCII, so decoding it as UTF-8 reproduces it exactly.
            return stream.toString("UTF-8");
        }
    }

    private Void storeHeartbeat() {
        synchronized (this) {
            ((HeartbeatStore) this.store.get()).addHeartbeat(System.currentTimeMillis(), ((UserAgentPublisher) this.publisherProvider.get()).getUserAgent());
            return null;
        }
    }

}
