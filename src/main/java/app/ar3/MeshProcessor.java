/*
 * Holds a mesh list together with a single background executor, loading flags and a shared state
 * set that close resets. After close, the executor accepts no further tasks, so an instance cannot
 * be reused.
 */
package app.ar3;

import app.qr.NamedThreadFactory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

public final class MeshProcessor implements AutoCloseable {
    public volatile boolean closed;
    public long lastUpdate;
    public ArrayList pendingMeshes;
    public HashSet loadedIds;
    public volatile boolean loading;
    public float[] transform;
    public final List meshes;
    /**
     * A single thread runs submitted tasks one at a time, in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(5));
    public final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * volatile so the state written on the worker thread is visible to readers on other threads.
     * It starts as an empty set.
     */
    public volatile Object state = SetsKt.emptySet();

    public MeshProcessor(List list) {
        Intrinsics.checkNotNullParameter(list, "meshes");
        this.meshes = list;
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        this.closed = true;
        // shutdownNow interrupts the running task and drops any queued ones.
        this.executor.shutdownNow();
        this.state = SetsKt.emptySet();
    }
}
