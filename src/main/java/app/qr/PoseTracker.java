/*
 * Produces a world pose for a tracked location by combining an anchor's pose, looked up through
 * the session function, with that anchor entry's local transform. poseFor calls setTarget first,
 * and any change of target clears all history. It prefers the anchor it followed last and blends
 * toward that entry's local transform while a Transition is set. When that anchor has no pose, it
 * switches to the newest entry that has one.
 */
package app.qr;

import app.ar3.AnchorTransformFunction;
import kotlin.jvm.functions.Function1;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import app.util.AppHelpers;

import java.util.ArrayList;
import java.util.Iterator;

public final class PoseTracker {
    /**
     * Called with an anchor object; it returns the anchor's current pose as a float array, or null
     * when the anchor has none.
     */
    public final AnchorTransformFunction session;
    /**
     * Receives each owned anchor that reset releases.
     */
    public final Function1 sink;
    // Anchor entries in insertion order; the newest one that still has a pose is the fallback.
    public final ArrayList history = new ArrayList();
    /**
     * Compared by reference in setTarget, so an equal but distinct location object still counts as
     * a new target.
     */
    public Object target;
    public long anchorStamp;
    public long timeoutNanos = 2_000_000_000L;
    public int frameCount;
    public float smoothing;
    public float rate;
    public long frameTime;
    public Object anchor;
    public long lastFrame;
    public Transition transition;
    public int switchCount;
    /**
     * Anchor that poseFor tries first; setTarget sets it to the new target, and a fallback switch
     * sets it to the chosen anchor.
     */
    public Object lastId;

    public PoseTracker(
        AnchorTransformFunction session,
        Function1 createAnchor
    ) {
        this.session = session;
        this.sink = createAnchor;
    }

    /**
     * Inputs of 50 or less restore the 2,000,000,000 default. Larger inputs are capped at 300 and
     * multiplied by 100,000,000: 60 gives 6,000,000,000 and 1,000 gives 30,000,000,000.
     */
    public final void setTimeoutNanos(long millis) {
        timeoutNanos = millis <= 50L
            ? 2_000_000_000L
            : Math.max(2_000_000_000L, Math.min(millis, 300L) * 100_000_000L);
    }

    /**
     * Collects the owned entries first and only then invokes the sink, then returns every field,
     * timeout included, to its starting value.
     */
    public final void reset() {
        // Only entries owned by this tracker are released.
        ArrayList stale = new ArrayList();
        for (Object item : history) {
            if (((AnchorEntry) item).owned) {
                stale.add(item);
            }
        }
        for (Object item : stale) {
            sink.invoke(((AnchorEntry) item).anchor);
        }
        history.clear();
        target = null;
        lastId = null;
        anchorStamp = 0L;
        timeoutNanos = 2_000_000_000L;
        frameCount = 0;
        smoothing = 0f;
        rate = 0f;
        frameTime = 0L;
        anchor = null;
        lastFrame = 0L;
        transition = null;
        switchCount = 0;
    }

    /**
     * If the entry for lastId has a pose, returns it combined with the blended local transform.
     * Otherwise a reversed walk picks the newest entry whose anchor has a pose, and returns null
     * if none has one.
     */
    public final float[] poseFor(Object location) {
        setTarget(location);
        for (Object item : history) {
            AnchorEntry record = (AnchorEntry) item;
            if (record.anchor == lastId) {
                float[] pose = (float[]) session.invoke(record.anchor);
                if (pose != null) {
                    return AppHelpers.multiplyMatrices(pose, blendTransform(record));
                }
                // The followed anchor has no pose now, so the search stops and the fallback takes
                // over.
                break;
            }
        }
        // Fall back to the newest entry whose anchor still has a pose.
        Iterator iterator = CollectionsKt.asReversed(history).iterator();
        while (true) {
            if (!iterator.hasNext()) {
                return null;
            }
            Object next = iterator.next();
            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            AnchorEntry record = (AnchorEntry) next;
            Object candidate = record.anchor;
            float[] pose = (float[]) session.invoke(candidate);
            if (pose != null) {
                // Switching anchors drops any running blend, so the new anchor's local transform
                // is used unblended.
                lastId = candidate;
                transition = null;
                anchor = null;
                switchCount++;
                return AppHelpers.multiplyMatrices(pose, record.local);
            }
        }
    }

    // Smoothstep blend from the previous transform over 0.5 s, keeping only yaw and translation.
    public final float[] blendTransform(AnchorEntry record) {
        float[] incoming = record.local;
        Transition active = transition;
        if (active == null) {
            return incoming;
        }
        // Nanoseconds since the blend began, measured against frameTime; 250,000,000 elapsed gives
        // progress 0.5.
        double elapsed = frameTime - active.started;
        float progress = (float) RangesKt.coerceIn(
            elapsed / 500_000_000.0,
            0.0,
            1.0
        );
        if (progress >= 1f) {
            transition = null;
            return incoming;
        }
        // Smoothstep 3p^2 - 2p^3: progress 0.25 gives 0.15625 and 0.5 gives 0.5, with zero slope
        // at both ends.
        float eased = progress * progress * (3f - (2f * progress));
        // With translation at elements 12 to 14, elements 8 and 10 are the x and z of the third
        // column, so atan2 gives the heading about the y axis.
        float fromAngle = (float) Math.atan2(
            active.fromLocal[8],
            active.fromLocal[10]
        );
        float toAngle = (float) Math.atan2(incoming[8], incoming[10]);
        double delta = toAngle - fromAngle;
        // Wraps the difference into the range minus pi to pi so the turn takes the short way: from
        // 170 to -170 degrees it turns 20 degrees, not -340.
        float difference = (float) Math.atan2(
            (float) Math.sin(delta),
            (float) Math.cos(delta)
        );
        float angle = fromAngle + (difference * eased);
        float cs = (float) Math.cos(angle);
        float sn = (float) Math.sin(angle);
        float tx = (incoming[12] - active.fromLocal[12]) * eased + active.fromLocal[12];
        float ty = (incoming[13] - active.fromLocal[13]) * eased + active.fromLocal[13];
        float tz = (incoming[14] - active.fromLocal[14]) * eased + active.fromLocal[14];
        // A pure y rotation plus the blended translation, so any pitch or roll in the incoming
        // transform is dropped until the blend completes.
        return new float[]{cs, 0f, -sn, 0f, 0f, 1f, 0f, 0f, sn, 0f, cs, 0f, tx, ty, tz, 1f};
    }

    /**
     * Does nothing for the same location object. Otherwise it resets, and for a non-null location
     * it adds an unowned identity-matrix entry, which reset never passes to the sink, and follows
     * it.
     */
    public final void setTarget(Object location) {
        if (target == location) {
            return;
        }
        reset();
        target = location;
        if (location == null) {
            return;
        }
        history.add(new AnchorEntry(
            location,
            new float[]{1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f},
            false
        ));
        lastId = location;
    }
}
