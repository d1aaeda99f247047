/*
 * Keeps a model pose stable across several ARCore anchors. Every AnchorEntry in the PoseTracker
 * history stores the model pose in its anchor's frame, so any tracked anchor can reproduce that
 * pose as anchorPose times local. setReference seeds the history from a gravity-aligned copy of
 * the camera pose. update takes one Frame per call: it hands the reference over to the nearest
 * tracked anchor when the current one falls far behind, and it captures owned anchors as the
 * camera moves away from all of them. Dropped anchors go to the tracker's sink, and describe
 * formats the tracker's counters as text.
 */
package app.ar3;

import android.os.SystemClock;

import com.google.ar.core.Anchor;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import app.util.AppHelpers;
import app.viewer.DialogCallbackAction;
import app.qr.AnchorEntry;
import app.qr.PoseTracker;
import app.qr.Transition;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;

public final class AnchorTracker {
    /**
     * Running total of the milliseconds spent detaching dropped anchors, summed by the detach
     * callback in the constructor and zeroed by reset.
     */
    public long lastPruneMillis;
    public long lastEvictMillis;
    /** Milliseconds the last anchor creation took (written by the capture callback). */
    public long lastCreateMillis;
    /**
     * Identity-keyed, so anchors match by reference. It is cleared by reset and setReference, and
     * an anchor's entry is removed when the detach callback runs for it.
     */
    public final IdentityHashMap poseCache;
    /**
     * Holds the reference history, the current reference (lastId), the target anchor, the handover
     * candidate and the counters that update and describe work on.
     */
    public final PoseTracker tracker;

    public AnchorTracker() {
        this.poseCache = new IdentityHashMap();
        // The pose provider is an AnchorTransformFunction bound to this instance under the name
        // trackedPose. update and setReference call it through tracker.session and get a 16-float
        // matrix, or null, which they treat as not tracked.
        this.tracker = new PoseTracker(new AnchorTransformFunction(1, this, AnchorTracker.class, "trackedPose", "trackedPose(Lcom/google/ar/core/Anchor;)[F", 0, 0, 1), anchor -> {
            // Detaches an anchor the tracker drops. Cache removal and the time total run even if
            // detach throws; the elapsed time is added to the running total.
            long startTime = SystemClock.elapsedRealtime();
            try {
                ((Anchor) anchor).detach();
            } finally {
                this.poseCache.remove(anchor);
                this.lastPruneMillis = SystemClock.elapsedRealtime() - startTime + this.lastPruneMillis;
            }
            return Unit.INSTANCE;
        });
    }

    public final long getLastCreateMillis() {
        return this.lastCreateMillis;
    }

    public final long getLastPruneMillis() {
        return this.lastPruneMillis;
    }

    public final long getLastEvictMillis() {
        return this.lastEvictMillis;
    }

    /**
     * Delegates to PoseTracker.poseFor; a null result means no pose is available.
     */
    public final float[] trackedPose(Anchor anchor) {
        return this.tracker.poseFor(anchor);
    }

    /**
     * Returns the model pose through the tracked reference anchors, or null when none of them is
     * tracking.
     */
    public final float[] findTracked(Anchor anchor) {
        // A null anchor would reset the tracker (setTarget), so it is answered here.
        return anchor == null ? null : trackedPose(anchor);
    }

    /**
     * True exactly when findTracked yields a pose, so a null anchor is never tracked.
     */
    public final boolean isTracked(Anchor anchor) {
        return findTracked(anchor) != null;
    }

    /**
     * Reseeds the tracker with anchor as both the target and the current reference. The stored
     * local is inverse(anchorPose) times the horizontal camera pose, so anchorPose times local
     * gives that pose back as the anchor drifts. Returns false and leaves the tracker unchanged
     * when the provider has no pose for the anchor; the pose cache is cleared in either case.
     */
    public final boolean setReference(Anchor anchor, Pose cameraPose) {
        this.poseCache.clear();
        float[] cameraMatrix = new float[16];
        cameraPose.toMatrix(cameraMatrix, 0);
        // Yaw of the camera's z axis about world Y, taken from its x and z components in
        // column-major order (elements 8 and 10). Example: a z axis along world +X gives m[8]=1
        // and m[10]=0, so yaw = pi/2.
        float yaw = (float) Math.atan2(cameraMatrix[8], cameraMatrix[10]);
        float cos = (float) Math.cos((double) yaw);
        float sin = (float) Math.sin((double) yaw);
        // Column-major rotation about Y by yaw, with the camera's translation: the camera pose
        // with pitch and roll removed. With yaw = pi/2, cos=0 and sin=1, so the third column is
        // (1, 0, 0), which matches the example above.
        float[] horizontalReference = new float[]{cos, 0.0F, -sin, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, sin, 0.0F, cos, 0.0F, cameraMatrix[12], cameraMatrix[13], cameraMatrix[14], 1.0F};
        PoseTracker tracker = this.tracker;
        float[] pose = (float[]) tracker.session.invoke(anchor);
        if (pose == null) {
            return false;
        } else {
            // reset runs first. The seed entry is added unowned (false), so the eight-anchor cap
            // in update never counts or evicts it.
            tracker.reset();
            tracker.target = anchor;
            tracker.lastId = anchor;
            tracker.history.add(new AnchorEntry(anchor, AppHelpers.multiplyMatrices(AppHelpers.invertTransform(pose), horizontalReference), false));
            return true;
        }
    }

    /**
     * Zeroes only the timing totals and the pose cache. The tracker's history, reference and
     * counters are untouched; setReference is what reseeds them.
     */
    public final void reset() {
        this.lastCreateMillis = 0L;
        this.lastPruneMillis = 0L;
        this.lastEvictMillis = 0L;
        this.poseCache.clear();
    }

    /**
     * Frame timestamps are nanoseconds, so 300000000 is 0.3 s and 2000000000 is 2 s. Handover and
     * capture run only while trackingGuided is set, the camera is TRACKING, activeAnchor is
     * non-null and the timestamp is positive. Otherwise the handover candidate and the pending
     * transition are cleared.
     */
    public final void update(Session session, Frame frame, Anchor activeAnchor, boolean trackingGuided) {
        Pose pose = frame.getCamera().getPose();
        long now = frame.getTimestamp();
        boolean tracking = trackingGuided && frame.getCamera().getTrackingState() == TrackingState.TRACKING;
        float tx = pose.tx();
        float ty = pose.ty();
        float tz = pose.tz();
        // Not run yet. It is invoked only when a capture is due, and its result is treated as the
        // newly created anchor, or null when none was made.
        DialogCallbackAction captureAnchor = new DialogCallbackAction(session, pose, this, 3);
        PoseTracker tracker = this.tracker;
        Function1 onReslotAborted = tracker.sink;
        AnchorTransformFunction poseProvider = tracker.session;
        ArrayList entries = tracker.history;
        // setTarget runs on every call, including the path that skips tracking.
        tracker.setTarget(activeAnchor);
        if (tracking && activeAnchor != null && now > 0L) {
            // A timestamp older than the last one voids the candidate, the pending transition and
            // the capture stamp, and restores the capture interval to 2 s.
            if (now < tracker.frameTime) {
                tracker.anchor = null;
                tracker.transition = null;
                tracker.anchorStamp = 0L;
                tracker.timeoutNanos = 2000000000L;
            }

            tracker.frameTime = now;
            Iterator it = entries.iterator();
            // Stays infinite when the current reference has no pose this frame, which forces an
            // immediate handover below.
            float currentDistanceSq = Float.POSITIVE_INFINITY;
            float closestDistanceSq = Float.POSITIVE_INFINITY;
            Object closest = null;

            // Find the tracked anchor nearest to the camera.
            while (it.hasNext()) {
                Object anchorCandidate = ((AnchorEntry) it.next()).anchor;
                float[] candidatePose = (float[]) poseProvider.invoke(anchorCandidate);
                if (candidatePose == null) {
                    continue;
                }

                // Elements 12, 13 and 14 are the translation of the column-major matrix, so this
                // measures camera to anchor origin. Entries without a pose were skipped above.
                float dx = candidatePose[12] - tx;
                float dy = candidatePose[13] - ty;
                float dz = candidatePose[14] - tz;
                float distanceSq = dx * dx + dy * dy + dz * dz;
                if (anchorCandidate == tracker.lastId) {
                    currentDistanceSq = distanceSq;
                }

                if (distanceSq < closestDistanceSq) {
                    closest = anchorCandidate;
                    closestDistanceSq = distanceSq;
                }
            }

            // Hand over only when the current reference is at least 3 m away (9 = 3 squared) and
            // at least 0.5 m farther than the closest anchor. Example: current at 4 m and closest
            // at 3.4 m differ by 0.6 m and qualify, while current at 2.9 m (8.41) never does. An
            // untracked current reference is infinitely far and always qualifies.
            if (closest != null && closest != tracker.lastId && currentDistanceSq >= 9.0F && (float) Math.sqrt((double) currentDistanceSq) - (float) Math.sqrt((double) closestDistanceSq) >= 0.5F) {
                // A new candidate restarts the debounce clock.
                if (tracker.anchor != closest) {
                    tracker.anchor = closest;
                    tracker.lastFrame = tracker.frameTime;
                }

                // Switches at once when the current distance is infinite (not tracked). Otherwise
                // it switches only after the same candidate has stayed closest for 0.3 s.
                if ((!(Math.abs(currentDistanceSq) <= Float.MAX_VALUE) || tracker.frameTime - tracker.lastFrame >= 300000000L) && tracker.lastId != closest) {
                    AnchorEntry currentAnchotEntry = null;
                    int size = entries.size();
                    for (int index = 0; index < size; index++) {
                        AnchorEntry entry = (AnchorEntry) entries.get(index);
                        if (entry.anchor == tracker.lastId) {
                            currentAnchotEntry = entry;
                            break;
                        }
                    }

                    float[] currentPoseNow;
                    float[] currentLocalToWorld;
                    // Model pose as the current reference sees it, through the tracker's
                    // blendTransform of its entry. It is null when the entry is gone or its anchor
                    // has no pose.
                    if (currentAnchotEntry != null && (currentPoseNow = (float[]) poseProvider.invoke(currentAnchotEntry.anchor)) != null) {
                        currentLocalToWorld = AppHelpers.multiplyMatrices(currentPoseNow, tracker.blendTransform(currentAnchotEntry));
                    } else {
                        currentLocalToWorld = null;
                    }

                    float[] nextAnchorPose = (float[]) poseProvider.invoke(closest);
                    AnchorEntry nextEntry = null;
                    int size1 = entries.size();
                    for (int index = 0; index < size1; index++) {
                        AnchorEntry entry = (AnchorEntry) entries.get(index);
                        if (entry.anchor == closest) {
                            nextEntry = entry;
                            break;
                        }
                    }

                    float[] nextMapToLocalTransform;
                    if (nextEntry != null && nextAnchorPose != null) {
                        // The same model pose as the closest anchor sees it.
                        nextMapToLocalTransform = AppHelpers.multiplyMatrices(nextAnchorPose, nextEntry.local);
                    } else {
                        nextMapToLocalTransform = null;
                    }

                    // Handover error, kept for describe. smoothing is the distance between the two
                    // translations (IntRange 12..14 is inclusive). rate is the absolute yaw
                    // difference in degrees, wrapped through atan2(sin, cos) into 0 to 180.
                    // Example: yaws of 170 and -170 degrees differ by -340, which wraps to 20.
                    if (currentLocalToWorld != null && nextMapToLocalTransform != null) {
                        IntIterator indices = new IntRange(12, 14).iterator();
                        double handoverDistanceSq = 0.0;
                        while (indices.hasNext()) {
                            int index = indices.nextInt();
                            double delta = currentLocalToWorld[index] - nextMapToLocalTransform[index];
                            handoverDistanceSq = delta * delta + handoverDistanceSq;
                        }

                        tracker.smoothing = (float) Math.sqrt(handoverDistanceSq);
                        float currentYaw = (float) Math.atan2(currentLocalToWorld[8], currentLocalToWorld[10]);
                        double yawDelta = (float) Math.atan2(nextMapToLocalTransform[8], nextMapToLocalTransform[10]) - currentYaw;
                        tracker.rate = (float) Math.toDegrees(Math.abs((float) Math.atan2((float) Math.sin(yawDelta), (float) Math.cos(yawDelta))));
                    }

                    // The old model pose in the new anchor's frame, stamped with the frame time.
                    // It is null when either pose is missing or no time is known.
                    tracker.transition = currentLocalToWorld != null && nextAnchorPose != null && tracker.frameTime > 0L
                            ? new Transition(AppHelpers.multiplyMatrices(AppHelpers.invertTransform(nextAnchorPose), currentLocalToWorld), tracker.frameTime)
                            : null;
                    // The candidate is consumed and the switch counted whether or not both poses
                    // were available.
                    tracker.lastId = closest;
                    tracker.anchor = null;
                    ++tracker.switchCount;
                }
            } else {
                // Any frame that fails the handover test drops the candidate, so the 0.3 s must be
                // continuous.
                tracker.anchor = null;
            }

            // With no model pose through the tracker there is nothing to place a capture against,
            // so the frame ends here.
            float[] activePose = tracker.poseFor(activeAnchor);
            if (activePose != null) {
                // Owned anchors allow a wider spacing before a new anchor is captured.
                float captureRadius = 1.0F;
                int size = entries.size();
                for (int index = 0; index < size; index++) {
                    if (((AnchorEntry) entries.get(index)).owned) {
                        captureRadius = 3.0F;
                        break;
                    }
                }

                // Capture only when no tracked anchor lies within the radius; an empty or
                // untracked history leaves closestDistanceSq infinite and qualifies. Example: with
                // an owned entry the radius is 3 m, so a closest anchor at 2.5 m (6.25 < 9) blocks
                // capture.
                if (!(closestDistanceSq < captureRadius * captureRadius)) {
                    long timeoutNanos = tracker.timeoutNanos;
                    // From 6 m out (36 = 6 squared) the wait is capped at 5 s. Nearer than that,
                    // the tracker's timeoutNanos applies unchanged.
                    long interval = closestDistanceSq >= 36.0F ? Math.min(timeoutNanos, 5000000000L) : timeoutNanos;
                    long anchorStamp = tracker.anchorStamp;
                    // Capture on the first try, after a backwards clock, or once the interval has
                    // passed since the last try.
                    if (anchorStamp == 0L || now < anchorStamp || now - anchorStamp >= interval) {
                        // Stamped before the call, so a capture that returns null still waits a
                        // full interval.
                        tracker.anchorStamp = now;
                        Object captured = captureAnchor.invoke();
                        if (captured != null) {
                            // The captured anchor is handed to the sink in three cases: it is
                            // already an entry, the target or the captured anchor has no pose, or
                            // there is no target.
                            if (tracker.target != null) {
                                int entryCount = entries.size();
                                for (int index = 0; index < entryCount; index++) {
                                    if (((AnchorEntry) entries.get(index)).anchor == captured) {
                                        onReslotAborted.invoke(captured);
                                        return;
                                    }
                                }

                                if (tracker.poseFor(tracker.target) != null) {
                                    float[] currentTargetPose = (float[]) poseProvider.invoke(captured);
                                    if (currentTargetPose != null) {
                                        // local = inverse(capturedPose) times the current model
                                        // pose, so the new owned anchor reproduces this frame's
                                        // model pose. It becomes the current reference at once,
                                        // with no transition.
                                        entries.add(new AnchorEntry(captured, AppHelpers.multiplyMatrices(AppHelpers.invertTransform(currentTargetPose), activePose), true));
                                        ++tracker.frameCount;
                                        tracker.lastId = captured;
                                        tracker.transition = null;
                                        tracker.anchor = null;
                                        ++tracker.switchCount;

                                        // Keep at most eight owned anchors, dropping the oldest first.
                                        while (true) {
                                            // Uses the Kotlin count idiom, which throws on int
                                            // overflow.
                                            int ownedCount = 0;
                                            int count = entries.size();
                                            for (int index = 0; index < count; index++) {
                                                if (((AnchorEntry) entries.get(index)).owned && ++ownedCount < 0) {
                                                    CollectionsKt.throwCountOverflow();
                                                }
                                            }

                                            // At most eight owned entries remain; the unowned seed
                                            // entry is not counted.
                                            if (ownedCount <= 8) {
                                                return;
                                            }

                                            // Entries are appended, so the first owned entry in
                                            // list order is the oldest.
                                            AnchorEntry oldest = null;
                                            int remaining = entries.size();
                                            for (int index = 0; index < remaining; index++) {
                                                AnchorEntry entry = (AnchorEntry) entries.get(index);
                                                if (entry.owned) {
                                                    oldest = entry;
                                                    break;
                                                }
                                            }

                                            if (oldest == null) {
                                                throw new NoSuchElementException("Collection contains no element matching the predicate.");
                                            }

                                            entries.remove(oldest);
                                            // The evicted anchor goes to the sink after it is
                                            // removed from the history.
                                            onReslotAborted.invoke(oldest.anchor);
                                        }
                                    }
                                }
                            }

                            onReslotAborted.invoke(captured);
                            return;
                        }
                    }
                }
            }
            return;
        }

        // Reached only when the tracking condition fails, so neither the debounce candidate nor
        // the transition survives a lapse in tracking.
        tracker.anchor = null;
        tracker.transition = null;
    }

    /**
     * reference is primary when the current reference is the target anchor, route when it is
     * another entry's anchor, and none when unset. captures counts the owned anchors added by
     * update. handoverM and handoverDeg are the last handover's distance and yaw error.
     */
    public final String describe() {
        StringBuilder builder = (new StringBuilder()).append("reference=");
        PoseTracker tracker = this.tracker;
        Object current = tracker.lastId;
        return builder.append(current == null ? "none" : (current == tracker.target ? "primary" : "route")).append(" anchors=").append(tracker.history.size()).append(" switches=").append(tracker.switchCount).append(" captures=").append(tracker.frameCount).append(" handoverM=").append(tracker.smoothing).append(" handoverDeg=").append(tracker.rate).toString();
    }
}
