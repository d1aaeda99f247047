/*
 * Debounces tracking state frame by frame, keeping its timing in three fields between calls.
 */
package app.qr;

public final class StabilityGate {
    public long lastNanos;
    public long startNanos;
    public boolean stable;

    /** Requires uninterrupted tracking for 250 ms before reporting stable. */
    public final boolean updateStable(long frameNanos, boolean isTracking, boolean isLocalized) {
        // An equal timestamp passes, while a backward one resets the gate as lost tracking does.
        if (!isTracking || !isLocalized || frameNanos <= 0L || frameNanos < lastNanos) {
            startNanos = 0L;
            lastNanos = 0L;
            stable = false;
            return false;
        }
        // Before the gate is stable, a gap over 500,000,000 ns restarts the window: frames at 100
        // ms and then 700 ms restart timing at 700 ms.
        if (startNanos == 0L || (!stable && frameNanos - lastNanos > 500_000_000L)) {
            startNanos = frameNanos;
        }
        lastNanos = frameNanos;
        // Once stable, the gate stays stable until a reset; frames at 100 ms and 350 ms make it
        // stable.
        boolean s = stable || frameNanos - startNanos >= 250_000_000L;
        stable = s;
        return s;
    }
}
