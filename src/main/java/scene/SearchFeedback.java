/*
 * Immutable hint about the search state for one frame, tagged with the session generation and the
 * frame time. SceneProcessor posts it to pendingFeedback only when the chosen hint differs from
 * LOOK_AROUND.
 */
package scene;

import kotlin.jvm.internal.Intrinsics;

public final class SearchFeedback {
    public final int generation;
    public final long time;
    public final PlacementMode hint;

    public SearchFeedback(int generation, long time, PlacementMode hint) {
        // hint must be non-null, since hashCode calls it without a check.
        Intrinsics.checkNotNullParameter(hint, "hint");
        this.generation = generation;
        this.time = time;
        this.hint = hint;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SearchFeedback)) {
            return false;
        }
        SearchFeedback feedback = (SearchFeedback) other;
        if (generation != feedback.generation) {
            return false;
        }
        if (time != feedback.time) {
            return false;
        }
        return hint == feedback.hint;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(generation) * 31;
        result = (result + Long.hashCode(time)) * 31;
        return hint.hashCode() + result;
    }

    @Override
    public String toString() {
        return "SearchFeedback(generation=" + generation + ", time=" + time + ", hint=" + hint + ")";
    }
}
