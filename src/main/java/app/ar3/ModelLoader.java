package app.ar3;

import android.os.Handler;
import android.os.Looper;
import app.qr.NamedThreadFactory;
import app.viewer.SheetDragListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineScopeKt;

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
    public static final boolean isCurrent(ModelLoader loader, PlacementRequest request) {
        PlacementRequest current = (PlacementRequest) loader.pendingRequest.get();
        return !Thread.currentThread().isInterrupted() && current != null && current.equals(request);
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
        // One worker pass: builds the section mesh of the pending request (ModelUtils.buildMesh)
        // until the result matches the newest request, then ends the run and asks the owner to
        // redraw on the main thread. A request replaced during a build is built again; a request
        // cleared meanwhile drops the result.
        this.executor.execute(() -> {
            try {
                PlacementRequest request;
                while ((request = (PlacementRequest) this.pendingRequest.get()) != null && !Thread.currentThread().isInterrupted()) {
                    MeshResult loaded = this.result;
                    if (loaded != null && request.equals(loaded.request)) {
                        break;
                    }
                    PlanSectionMesh mesh;
                    try {
                        mesh = ModelUtils.buildMesh(request.geometry, request.ceiling, request.mode, request.geometry.faces, request.axis,
                                new BooleanTask(CoroutineScopeKt.CoroutineScope(EmptyCoroutineContext.INSTANCE), 1));
                    } catch (CancellationException e) {
                        throw e;
                    } catch (RuntimeException e) {
                        // A failed build shows no section for this request instead of retrying.
                        mesh = null;
                    }
                    if (this.pendingRequest.get() != null) {
                        this.result = new MeshResult(request, mesh);
                        this.postToMain.invoke(this.task);
                    }
                }
            } catch (CancellationException e) {
                // the executor was shut down while building
            } finally {
                this.running.set(false);
                // A request posted while this run was ending was refused by the running flag.
                PlacementRequest newest = (PlacementRequest) this.pendingRequest.get();
                MeshResult loaded = this.result;
                if (newest != null && (loaded == null || !newest.equals(loaded.request)) && !this.executor.isShutdown()) {
                    scheduleLoad();
                }
                this.postToMain.invoke(this.task);
            }
        });
    }
}
