/*
 * Immutable record of a PoseTracker blend start: the local transform the blend starts from and the
 * frame time in nanoseconds when the blend began.
 */
package app.qr;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class Transition {
    /**
     * A 16-float matrix; blendTransform reads its heading from elements 8 and 10 and its
     * translation from elements 12 to 14.
     */
    public final float[] fromLocal;
    public final long started;

    public Transition(float[] fromLocal, long started) {
        this.fromLocal = fromLocal;
        this.started = started;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Transition)) {
            return false;
        }
        Transition other = (Transition) o;
        if (!Intrinsics.areEqual(fromLocal, other.fromLocal)) {
            return false;
        }
        return started == other.started;
    }

    @Override
    public final int hashCode() {
        // Arrays.hashCode(fromLocal) times 31, plus the hash of started.
        int result = Arrays.hashCode(fromLocal) * 31;
        return Long.hashCode(started) + result;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("Transition(fromLocal=");
        builder.append(Arrays.toString(fromLocal)).append(", started=");
        return builder.append(started).append(')').toString();
    }
}
