/*
 * Runs ValueProvider tasks one at a time on a single daemon worker thread named DepthCapture, with
 * at most eight tasks waiting. submit wraps each task in a DispatchRunnable of kind 11 that also
 * receives this capture, and it reports a rejected task as false instead of throwing. close shuts
 * the executor down.
 */
package app.qr;

import android.content.Context;

import capture.CaptureRequest;
import app.dispatch.DispatchRunnable;
import app.depth.ValueProvider;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DepthCapture implements AutoCloseable {
    public final ThreadPoolExecutor executor;

    public final void noteEvent(final String message) {
    }

    /** Queues the task; returns false when the backlog is full. */
    public final boolean submit(final ValueProvider runnable) {
        try {
            executor.execute(new DispatchRunnable(runnable, 11, this));
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    public DepthCapture(final Context context) {
        File root = context
            .getExternalFilesDir(null);
        new File(
            ((root == null) ? context
                .getFilesDir() : root), "depth-capture.request"
        );
        // One core thread and one maximum thread. No handler is given, so the default abort policy
        // throws RejectedExecutionException once eight tasks are waiting, and submit catches that.
        this.executor = new ThreadPoolExecutor(
            1, 1, 0,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue(8),
            new NamedThreadFactory(1)
        );
        new AtomicBoolean(false);
    }

    // Always fails with a NullPointerException.
    public final void requestCapture(final CaptureRequest mode) {
        throw null;
    }

    @Override
    public final void close() {
        noteEvent("closed");
        // shutdown lets tasks already queued finish; any submit after this returns false because
        // the executor rejects new work.
        executor.shutdown();
    }
}
