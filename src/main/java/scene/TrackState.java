/*
 * Mutable fields for SceneTracker's debounced switch; times of -1 mean unset.
 */
package scene;

public final class TrackState {
    public boolean candidateActive;
    public long enteredAt;
    public long exitedAt;
    public int candidateCount;
    public long candidateStart;
    public long candidateLast;
}
