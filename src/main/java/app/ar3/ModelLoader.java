package app.ar3;

import android.os.Handler;
import android.os.Looper;
import app.qr.NamedThreadFactory;
import app.viewer.SwitchTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs loads on one background thread. The running flag keeps at most one run queued at a time.
 */
public final class ModelLoader {
    public final AtomicReference pendingRequest = new AtomicReference();
    public final d6.l_2 postToMain;
    /**
     * Volatile so that values written by the worker thread are visible to other threads.
     */
    public volatile MeshResult result;
    public volatile LoadState state;
    public final SwitchTask task;
    public final AtomicBoolean running;
    public ExecutorService executor;

    public ModelLoader(SwitchTask switchTask) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Wraps a Handler on the main looper.
        this.postToMain = new q5.a_2(5, handler);
        this.task = switchTask;
        this.running = new AtomicBoolean(false);
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(12));
    }

    // True while the worker is not interrupted and the pending request still matches the given one
    public static final boolean isCurrent(ModelLoader loader, LoadRequest request) {
        LoadRequest current = (LoadRequest) loader.pendingRequest.get();
        return !Thread.currentThread().isInterrupted() && current != null && current.sourceId == request.sourceId && current.mode == request.mode && current.revision == request.revision;
    }

    public final void scheduleLoad() {
        // A shut-down executor rejects tasks, so a fresh one is created first.
        if (this.executor.isShutdown()) {
            this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(11));
        }
        // A call while a run is already flagged returns without queuing another.
        if (!this.running.compareAndSet(false, true)) {
            return;
        }
        this.executor.execute(new androidx.lifecycle.c0_2(16, this));
    }
}
