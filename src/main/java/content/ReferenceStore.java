package content;

import java.util.LinkedHashMap;

import kotlin.collections.CollectionsKt;
import scene.ScenePrior;
import scene.StaleEntryFilter;

/**
 * The last pose estimated for each saved-scene reference, used as the prior of the next estimate.
 * Entries that StaleEntryFilter(now, kind) calls stale (kind 1: older than 2.5 s, or from the
 * future) are dropped on every lookup. Thread-safe.
 */
public final class ReferenceStore {
    public final int kind;
    public final LinkedHashMap<String, ScenePrior> entries = new LinkedHashMap<>();

    public ReferenceStore(int kind) {
        this.kind = kind;
    }

    /** The recent pose for ref, or null. */
    public synchronized float[] lookup(long now, String ref) {
        CollectionsKt.removeAll(entries.entrySet(), new StaleEntryFilter(now, kind));
        ScenePrior prior = entries.get(ref);
        return prior == null ? null : prior.pose.clone();
    }

    public synchronized void put(String ref, float[] pose, long time) {
        entries.put(ref, new ScenePrior(pose.clone(), time));
    }
}
