package app.ar3;

import android.os.Handler;
import android.os.Looper;
import app.qr.NamedThreadFactory;
import app.viewer.SheetDragListener;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Runs loads on one background thread. The running flag keeps at most one run queued at a time.
 */
public final class ModelLoader {
    public final AtomicReference pendingRequest = new AtomicReference();
    public final Function1 postToMain;
    /**
     * Volatile so that values written by the worker thread are visible to other threads.
     */
    public volatile MeshResult result;
    public volatile LoadState state;
    public final SheetDragListener task;
    public final AtomicBoolean running;
    public ExecutorService executor;

    public ModelLoader(SheetDragListener switchTask) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Wraps a Handler on the main looper. The action is posted and does not run inline.
        this.postToMain = action -> {
            handler.post(() -> ((Function0) action).invoke());
            return Unit.INSTANCE;
        };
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
        // One worker pass. The plan section builder that fills result is not in this tree, so
        // the pass only ends the run and asks the owner to redraw on the main thread.
        this.executor.execute(() -> {
            this.running.set(false);
            this.postToMain.invoke(this.task);
        });
    }
}
