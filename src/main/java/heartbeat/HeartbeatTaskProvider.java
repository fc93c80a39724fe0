/*
 * Supplies heartbeat data asynchronously as a Task for its callers.
 */
package heartbeat;

import com.google.android.gms.tasks.Task;

public interface HeartbeatTaskProvider {
    Task getHeartbeatsTask();

}
