/*
 * Combines a stability track with a two-way switch driven by the level input. update feeds
 * landmarkTrack and debounces moves between the entered and exited states held in TrackState.
 * confidence multiplies a stability ramp by a fade tied to those moves. The time passed to update
 * must increase between calls, or the gap checks fail and counting restarts.
 */
package scene;

import kotlin.ranges.RangesKt;

public final class SceneTracker {
    public final SceneTrack sceneTrack = new SceneTrack();
    public final SceneTrack landmarkTrack;
    public final TrackState state;

    public SceneTracker() {
        super();
        this.landmarkTrack = new SceneTrack();
        final TrackState trackState = new TrackState();
        trackState.exitedAt = -1L;
        trackState.candidateStart = -1L;
        trackState.candidateLast = -1L;
        trackState.enteredAt = -1L;
        this.state = trackState;
    }

    public final float confidence(final long now) {
        final long stableTime = this.landmarkTrack.stableTime;
        float coerceFloat;
        if (stableTime < 0L) {
            coerceFloat = 0.0f;
        }
        else {
            // The stability factor climbs linearly from 0 to 1 over 400 after stableTime; with
            // stableTime 1000 and now 1200 it is 0.5.
            coerceFloat = RangesKt.coerceIn((now - stableTime) / 400.0f, 0.0f, 1.0f);
        }
        final TrackState state = this.state;
        float coerceFloat2;
        if (state.enteredAt >= 0L) {
            // After entering, the factor falls from 1 to 0 over 500; after exiting it rises from 0
            // to 1 over 500; with neither set it stays 1. Entered at 1100 with now 1200 gives 0.8,
            // so with the ramp above the confidence is 0.4.
            coerceFloat2 = RangesKt.coerceIn(1.0f - (now - state.enteredAt) / 500.0f, 0.0f, 1.0f);
        }
        else if (state.exitedAt >= 0L) {
            coerceFloat2 = RangesKt.coerceIn((now - state.exitedAt) / 500.0f, 0.0f, 1.0f);
        }
        else {
            coerceFloat2 = 1.0f;
        }
        return coerceFloat2 * coerceFloat;
    }

    public final void update(final long now, final float[] direction, final float height, final int level, final boolean trigger) {
        final boolean observed = level > 0;
        // Level 2 needs 800 of steady input and any other level needs 1600; a level of 0 or below
        // marks the sample as not visible.
        final long minDuration = (level == 2) ? 800L : 1600L;
        this.landmarkTrack.observe(now, direction, height, observed, minDuration);
        final boolean active = level > 0;
        final TrackState state = this.state;
        final boolean exiting = state.enteredAt >= 0L && active;
        // A candidate builds toward exiting while entered with a positive level, or toward
        // entering while not entered, with trigger set and a level that is not positive.
        if (exiting || (state.enteredAt < 0L && trigger && !active)) {
            final long candidateStart = state.candidateStart;
            // The candidate goes on only if the last update came 1 to 750 earlier and points the
            // same way; otherwise counting starts again from this update.
            if (candidateStart >= 0L && 1L <= now - state.candidateLast && now - state.candidateLast < 751L) {
                if (state.candidateActive != exiting) {
                    state.candidateStart = now;
                    state.candidateCount = 0;
                    state.candidateActive = exiting;
                }
            }
            else {
                state.candidateStart = now;
                state.candidateCount = 0;
                state.candidateActive = exiting;
            }
            state.candidateLast = now;
            // The switch needs at least four updates spread over a second.
            ++state.candidateCount;
            if (state.candidateCount >= 4 && now - state.candidateStart >= 1000L) {
                // Updates at 0, 300, 600, 900 and 1200 reach a count of 4 at 900 but span only
                // 900, so the switch happens at 1200.
                if (exiting) {
                    state.enteredAt = -1L;
                    state.exitedAt = now;
                }
                else {
                    state.enteredAt = now;
                    state.exitedAt = -1L;
                }
                state.candidateStart = -1L;
                state.candidateCount = 0;
            }
        }
        else {
            // Any update that meets neither condition discards the pending candidate.
            this.state.candidateStart = -1L;
            this.state.candidateCount = 0;
        }
    }
}
