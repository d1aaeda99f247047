/*
 * Immutable pose array stamped with a time; StaleEntryFilter ages prior entries by this time.
 */
package scene;

import java.util.Arrays;
import kotlin.jvm.internal.Intrinsics;

public final class ScenePrior {
    public final float[] pose;
    public final long time;

    public ScenePrior(final float[] pose, final long time) {
        super();
        this.pose = pose;
        this.time = time;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScenePrior)) {
            return false;
        }
        final ScenePrior scenePrior = (ScenePrior)o;
        return Intrinsics.areEqual(this.pose, scenePrior.pose) && this.time == scenePrior.time;
    }

    @Override
    public int hashCode() {
        // Gives 31*Arrays.hashCode(pose)+Long.hashCode(time); a null pose counts as 0, so a null
        // pose at time 7 hashes to 7.
        return Long.hashCode(this.time) + Arrays.hashCode(this.pose) * 31;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Prior(pose=");
        sb.append(Arrays.toString(this.pose)).append(", time=");
        return sb.append(this.time).append(')').toString();
    }
}
