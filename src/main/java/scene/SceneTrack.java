/*
 * Tracks whether a direction vector and a height stay steady long enough to count as stable. Each
 * observe call first runs invalidate, which drops the stored reference when the input is not
 * finite or has drifted. It then starts or extends a run and sets stableTime once the run has
 * three hits that span the required window. Times use -1 for unset, and once stableTime is set
 * only invalidate can clear it.
 */
package scene;

import java.util.Arrays;

public final class SceneTrack {
    public float[] reference;
    public float referenceHeight;
    public long startTime;
    public long lastTime;
    public int hits;
    public long stableTime;
    public long window;

    public SceneTrack() {
        super();
        this.startTime = -1L;
        this.lastTime = -1L;
        this.stableTime = -1L;
        // -1 marks each time as unset, and window starts at 500, the lowest minDuration that
        // observe accepts.
        this.window = 500L;
    }

    // Drops the reference when the input is not finite or has drifted away from it.
    public final void invalidate(final float height, final float[] direction) {
        final float[] reference = this.reference;
        if (reference == null) {
            return;
        }
        // Math.abs(x) <= Float.MAX_VALUE is false for NaN and both infinities, so it works as the
        // test for a finite value.
        boolean finite = Math.abs(height) <= Float.MAX_VALUE;
        if (finite) {
            for (int length = direction.length, i = 0; i < length; ++i) {
                if (!(Math.abs(direction[i]) <= Float.MAX_VALUE)) {
                    finite = false;
                    break;
                }
            }
        }
        // direction needs at least three elements; the run is dropped when its dot product with
        // the reference falls below 0.996 or the height moves more than 0.08 from the reference
        // height.
        if (!finite || (reference[0] * direction[0] + reference[1] * direction[1] + reference[2] * direction[2] < 0.996f) || Math.abs(height - this.referenceHeight) > 0.08f) {
            this.stableTime = (this.startTime = (this.lastTime = -1L));
            this.hits = 0;
            this.reference = null;
        }
    }

    public final void observe(final long time, final float[] direction, final float height, final boolean visible, final long minDuration) {
        // minDuration must lie in 500..3000 inclusive, otherwise the final line throws
        // IllegalArgumentException.
        if (500L <= minDuration && minDuration < 3001L) {
            this.invalidate(height, direction);
            if (this.stableTime < 0L && visible) {
                final float[] reference = this.reference;
                // Continue the current run only for a recent sample that still matches the reference.
                boolean restart = true;
                if (this.startTime >= 0L) {
                    final long gap = time - this.lastTime;
                    // A repeated timestamp (gap 0) or a gap over 1000 also restarts the run.
                    if (1L <= gap && gap < 1001L) {
                        if (reference == null
                                || (!(reference[0] * direction[0] + reference[1] * direction[1] + reference[2] * direction[2] < 0.996f)
                                && !(Math.abs(height - this.referenceHeight) > 0.08f))) {
                            restart = false;
                        }
                    }
                }
                if (restart) {
                    this.startTime = time;
                    this.reference = Arrays.copyOf(direction, direction.length);
                    this.referenceHeight = height;
                    this.hits = 0;
                    this.window = 500L;
                }
                this.lastTime = time;
                ++this.hits;
                // window only grows within a run and goes back to 500 on restart; with minDuration
                // 800 and samples at 0, 400 and 800, the third hit comes at elapsed 800 and sets
                // stableTime to 800.
                final long required = this.window = Math.max(this.window, minDuration);
                if (this.hits >= 3 && time - this.startTime >= required) {
                    this.stableTime = time;
                }
            }
            return;
        }
        throw new IllegalArgumentException("Failed requirement.");
    }
}
