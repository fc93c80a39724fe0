/*
 * Helpers for reacting to a ListenableFuture's completion. addCallback registers a CallbackTask as
 * a listener run on the given executor. When run, the task reads the result through getDone and
 * routes either the value or the failure to the callback. getDone requires a completed future and
 * never waits on interruption.
 */
package futures;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public abstract class Futures extends AbstractFutureBase {

    public static void addCallback(final ListenableFuture future, final FutureCallback callback, Executor executor) {
        // A null callback fails at registration instead of later on the executor thread.
        Preconditions.checkNotNull(callback);
        future.addListener(new CallbackTask(future, callback), executor);
    }

    public static Object getDone(Future future) throws ExecutionException {
        // A future that is not done throws IllegalStateException; since completion is checked, the
        // uninterruptible get does not block.
        Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }

    private static final class CallbackTask implements Runnable {
        final Future future;
        final FutureCallback callback;

        CallbackTask(Future future, FutureCallback callback) {
            this.future = future;
            this.callback = callback;
        }

        @Override
        public void run() {
            Object result;
            try {
                result = getDone(this.future);
            } catch (ExecutionException e) {
                // The ExecutionException is unwrapped so the callback sees the exception the
                // computation actually threw.
                this.callback.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                // Covers cancellation too, since CancellationException is a RuntimeException.
                this.callback.onFailure(e);
                return;
            }

            // Kept outside the try, so an exception thrown by onSuccess is not passed to
            // onFailure.
            this.callback.onSuccess(result);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).addValue(this.callback).toString();
        }
    }

}
