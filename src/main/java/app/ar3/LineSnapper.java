/*
 * Runs a two-slot snap state machine for line drawing: activeSnap is the point or segment the
 * touch is stuck to, and pendingSnap is a snap just released and kept so the touch does not jump
 * straight back to it. snapTo decides whether a new candidate may take hold. trackSnap follows the
 * finger, slides along an active segment and moves snaps into pendingSnap when the touch leaves
 * them. Both methods take xOf and yOf to project a 3D point to screen coordinates and multiply
 * every pixel threshold by scale, so with scale 10 a point captures within 40 and releases beyond
 * 70.
 */
package app.ar3;

import java.util.Arrays;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

/**
 * Tracks snapping to points and segments while the user taps or drags a line.
 */
public final class LineSnapper {
    /**
     * Segments are six floats, start xyz then end xyz. A null segment means a point snap.
     */
    public HitResult2 activeSnap;
    public HitResult2 pendingSnap;
    /**
     * Screen position, taken from first2DX/first2DY, where the current point snap took hold.
     * trackSnap releases that snap once the current position is snapDistance away from it.
     */
    public float anchorX;
    public float anchorY;
    public final float snapDistance;

    public LineSnapper(float snapDistance) {
        this.snapDistance = snapDistance;
    }

    public final HitResult2 snapTo(HitResult2 candidate, float screenX, float screenY, float scale,
                                   Function1 xOf, Function1 yOf,
                                   float first2DX, float first2DY) {
        HitResult2 active = this.activeSnap;
        // An existing snap is kept, except that an active segment snap yields to a snapped point
        // candidate within 4 * scale of the touch.
        if (active != null) {
            if (active.segment == null || candidate == null || !candidate.snapped) {
                return active;
            }
            float[] candidateSegment = candidate.segment;
            float[] candidatePoint = candidate.point;
            if (candidateSegment != null || !((float) Math.hypot(screenX - ((Number) xOf.invoke(candidatePoint)).floatValue(),
                    screenY - ((Number) yOf.invoke(candidatePoint)).floatValue()) <= scale * 4.0F)) {
                return active;
            }
            this.activeSnap = null;
        }
        HitResult2 pending = this.pendingSnap;
        float[] pendingSegment;
        if (pending != null) {
            pendingSegment = pending.segment;
        } else {
            pendingSegment = null;
        }
        float[] candidateSegment;
        if (candidate != null) {
            candidateSegment = candidate.segment;
        } else {
            candidateSegment = null;
        }
        if (pendingSegment != null && candidateSegment != null) {
            if (Arrays.equals(pendingSegment, candidateSegment)) {
                return null;
            }
            // The same segment with its endpoints swapped.
            boolean reversed = true;
            // Pending start is compared with candidate end and the reverse: {0,0,0,1,0,0} and
            // {1,0,0,0,0,0} match, so the segment just left is not re-snapped.
            for (int i = 0; i <= 5; i++) {
                if (pendingSegment[i] != candidateSegment[(i + 3) % 6]) {
                    reversed = false;
                    break;
                }
            }
            if (reversed) {
                return null;
            }
        }
        HitResult2 pendingPoint = this.pendingSnap;
        // A released point snap blocks nearby candidates. A segment passing within 0.5 * scale of
        // it is recorded as pending instead, and a point within 7 * scale of it is refused.
        if (pendingPoint != null) {
            if (pendingPoint.segment != null) {
                pendingPoint = null;
            }
            if (pendingPoint != null) {
                float[] point = pendingPoint.point;
                if (candidateSegment != null) {
                    float[] start = ArraysKt.copyOfRange(candidateSegment, 0, 3);
                    float[] end = ArraysKt.copyOfRange(candidateSegment, 3, 6);
                    float dx = ((Number) xOf.invoke(end)).floatValue() - ((Number) xOf.invoke(start)).floatValue();
                    float dy = ((Number) yOf.invoke(end)).floatValue() - ((Number) yOf.invoke(start)).floatValue();
                    float lenSq = dy * dy + dx * dx;
                    // Clamped projection: t = ((p - start)·d) / |d|², limited to [0, 1]. For start
                    // (0,0), end (10,0) and point (4,3), t = 0.4 and the distance is 3. A
                    // zero-length segment keeps t at 0, so the distance is measured to its start.
                    float t = 0.0F;
                    if (lenSq > 0.0F) {
                        float alongX = (((Number) xOf.invoke(point)).floatValue() - ((Number) xOf.invoke(start)).floatValue()) * dx;
                        t = RangesKt.coerceIn(((((Number) yOf.invoke(point)).floatValue() - ((Number) yOf.invoke(start)).floatValue()) * dy + alongX)
                                / lenSq, 0.0F, 1.0F);
                    }
                    if ((float) Math.hypot(((Number) xOf.invoke(point)).floatValue() - ((Number) xOf.invoke(start)).floatValue() - dx * t,
                            ((Number) yOf.invoke(point)).floatValue() - ((Number) yOf.invoke(start)).floatValue() - t * dy) < 0.5F * scale) {
                        float[] pointCopy = Arrays.copyOf(point, point.length);
                        float[] segmentCopy = Arrays.copyOf(candidateSegment, candidateSegment.length);
                        // The pending snap keeps the released point but takes the candidate's
                        // segment, so that segment is then refused by the same-segment check
                        // above.
                        this.pendingSnap = HitResult2.copy(candidate, pointCopy, segmentCopy, 54);
                        return null;
                    }
                }
                if (candidate != null) {
                    float[] candidatePoint = candidate.point;
                    if ((float) Math.hypot(((Number) xOf.invoke(candidatePoint)).floatValue() - ((Number) xOf.invoke(point)).floatValue(),
                            ((Number) yOf.invoke(candidatePoint)).floatValue() - ((Number) yOf.invoke(point)).floatValue()) < 7.0F * scale) {
                        return null;
                    }
                }
            }
        }
        // A new snap takes hold only when the touch lies within 4 * scale of the candidate's
        // point. Otherwise this returns null, because activeSnap was either already null or was
        // cleared above.
        if (candidate != null && candidate.snapped) {
            float[] candidatePoint = candidate.point;
            if ((float) Math.hypot(screenX - ((Number) xOf.invoke(candidatePoint)).floatValue(),
                    screenY - ((Number) yOf.invoke(candidatePoint)).floatValue()) <= scale * 4.0F) {
                float[] pointCopy = Arrays.copyOf(candidatePoint, candidatePoint.length);
                float[] segment = candidate.segment;
                float[] segmentCopy;
                if (segment != null) {
                    segmentCopy = Arrays.copyOf(segment, segment.length);
                } else {
                    segmentCopy = null;
                }
                this.activeSnap = HitResult2.copy(candidate, pointCopy, segmentCopy, 54);
                this.anchorX = first2DX;
                this.anchorY = first2DY;
            }
        }
        return this.activeSnap;
    }

    public final HitResult2 trackSnap(float screenX, float screenY, float scale,
                                      Function1 xOf, Function1 yOf,
                                      float currentX, float currentY) {
        // A pending snap becomes available again once the touch leaves it. For a pending segment
        // that means beyond 4 * scale; for a pending point it means either beyond 14 * scale or
        // back within 2 * scale.
        HitResult2 pending = this.pendingSnap;
        float t = 0.0F;
        if (pending != null) {
            float[] end = pending.point;
            float[] segment = pending.segment;
            float[] start;
            if (segment != null) {
                start = ArraysKt.copyOfRange(segment, 0, 3);
            } else {
                // For a point, start and end are the same, so lenSq is 0 and dist is simply the
                // distance to the point.
                start = end;
            }
            if (segment != null) {
                end = ArraysKt.copyOfRange(segment, 3, 6);
            }
            float dx = ((Number) xOf.invoke(end)).floatValue() - ((Number) xOf.invoke(start)).floatValue();
            float dy = ((Number) yOf.invoke(end)).floatValue() - ((Number) yOf.invoke(start)).floatValue();
            float lenSq = dy * dy + dx * dx;
            float along;
            if (lenSq > 0.0F) {
                float alongX = (screenX - ((Number) xOf.invoke(start)).floatValue()) * dx;
                along = RangesKt.coerceIn(((screenY - ((Number) yOf.invoke(start)).floatValue()) * dy + alongX) / lenSq, 0.0F, 1.0F);
            } else {
                along = 0.0F;
            }
            float dist = (float) Math.hypot(screenX - ((Number) xOf.invoke(start)).floatValue() - dx * along,
                    screenY - ((Number) yOf.invoke(start)).floatValue() - along * dy);
            if (segment != null) {
                if (dist > scale * 4.0F) {
                    this.pendingSnap = null;
                }
            } else if (dist > 14.0F * scale || dist < 2.0F * scale) {
                this.pendingSnap = null;
            }
        }

        HitResult2 active = this.activeSnap;
        if (active == null) {
            return null;
        }
        float[] point = active.point;
        float[] segment = active.segment;
        // A point snap is released when the position passed as currentX/currentY moves
        // snapDistance away from the anchor, not when the touch position does.
        if (segment == null && (float) Math.hypot(currentX - this.anchorX, currentY - this.anchorY) >= snapDistance) {
            this.pendingSnap = active;
            this.activeSnap = null;
            return null;
        }
        if (segment != null) {
            float[] start = ArraysKt.copyOfRange(segment, 0, 3);
            float[] end = ArraysKt.copyOfRange(segment, 3, 6);
            float dx = ((Number) xOf.invoke(end)).floatValue() - ((Number) xOf.invoke(start)).floatValue();
            float dy = ((Number) yOf.invoke(end)).floatValue() - ((Number) yOf.invoke(start)).floatValue();
            float lenSq = dy * dy + dx * dx;
            if (lenSq > 0.0F) {
                float alongX = (screenX - ((Number) xOf.invoke(start)).floatValue()) * dx;
                t = RangesKt.coerceIn(((screenY - ((Number) yOf.invoke(start)).floatValue()) * dy + alongX) / lenSq, 0.0F, 1.0F);
            }
            // Leaving the segment by more than 4 * scale moves the snap to pending. Otherwise the
            // snap slides to the touch's projection, computed from the clamped t so it stays
            // between the endpoints.
            if ((float) Math.hypot(screenX - ((Number) xOf.invoke(start)).floatValue() - dx * t,
                    screenY - ((Number) yOf.invoke(start)).floatValue() - dy * t) > scale * 4.0F) {
                this.pendingSnap = active;
                this.activeSnap = null;
            } else {
                // Project the touch onto the segment.
                float[] snapped = new float[3];
                for (int i = 0; i < 3; i++) {
                    float from = start[i];
                    snapped[i] = (end[i] - from) * t + from;
                }
                this.activeSnap = HitResult2.copy(active, snapped, null, 62);
            }
            return this.activeSnap;
        }
        // A point snap is also released when the touch is more than 7 * scale from the point's
        // screen position.
        if ((float) Math.hypot(screenX - ((Number) xOf.invoke(point)).floatValue(),
                screenY - ((Number) yOf.invoke(point)).floatValue()) > 7.0F * scale) {
            this.pendingSnap = active;
            this.activeSnap = null;
        }
        return this.activeSnap;
    }
}
