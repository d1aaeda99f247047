/*
 * Queues timestamped text lines on one daemon thread named ARTrackingLog, handing each line
 * together with this log to a DispatchRunnable of kind 10. logFile is ar-tracking.txt in the app's
 * external files directory, or in the internal one when there is no external one.
 */
package app.qr;

import android.content.Context;
import android.os.SystemClock;

import app.dispatch.DispatchRunnable;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

public final class TrackingLog implements AutoCloseable {
    public final File logFile;

    public final ThreadPoolExecutor executor;

    public TrackingLog(final Context context) {
        File logDirectory = context
            .getExternalFilesDir(null);
        this.logFile = new File(
            (logDirectory == null
                ? context.getFilesDir()
                : logDirectory
            ), "ar-tracking.txt"
        );
        // DiscardPolicy silently drops a line when 16 lines are already waiting, and also after
        // shutdown, so log never throws for a full queue or a closed log.
        this.executor = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue(16),
            new NamedThreadFactory(0),
            new ThreadPoolExecutor.DiscardPolicy()
        );
        log("session started");
    }

    public final void log(String message) {
        Intrinsics.checkNotNullParameter(
            message, "message"
        );
        // Each line holds wall-clock milliseconds, then milliseconds since boot from
        // elapsedRealtime, then the message, separated by spaces.
        String string = System.currentTimeMillis() + " " + SystemClock.elapsedRealtime()
                + " " + message + "\n";
        this.executor.execute(
            new DispatchRunnable(this, 10, string)
        );
    }

    @Override
    public final void close() {
        // Logged before shutdown so the closing line is already queued, and shutdown still runs
        // queued tasks.
        log("session closed");
        this.executor.shutdown();
    }
}
