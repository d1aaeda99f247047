package app.qr;

import app.ar3.ArPlacementCallback;
import com.google.ar.core.Anchor;
import com.google.ar.core.DepthPoint;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Turns decoded QR frames into AR anchors. A code must hit the same surface on three frames in a
 * row, close in time and position, before an anchor is created. reset() and close() are
 * synchronized; trackQrCode is not.
 */
public final class QrAnchorTracker implements AutoCloseable {
    public final ArPlacementCallback log;
    public final ExecutorService executor;
    public final AtomicBoolean running;
    public final AtomicInteger generation;
    public final AtomicReference pending;
    public volatile boolean closed;
    public long startTime;
    public long lastSeenTime;
    public String lastContent;
    public Trackable lastTrackable;
    public int consecutiveCount;
    public float[] averagePosition;
    public long lastFrameTime;

    public QrAnchorTracker(ArPlacementCallback log) {
        this.log = log;
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
        this.running = new AtomicBoolean(false);
        this.generation = new AtomicInteger(0);
        this.pending = new AtomicReference<>(null);
        this.averagePosition = new float[3];
    }

    // Poses jugées identiques : moins de 5 cm d'écart et orientations quasi identiques
    public static boolean isSamePose(Pose poseA, Pose poseB) {
        float[] aPos = poseA.getTranslation();
        float[] bPos = poseB.getTranslation();

        double distanceSquared = 0.0;
        for (int i = 0; i < aPos.length; i++) {
            float diff = aPos[i] - bPos[i];
            distanceSquared += (double) (diff * diff);
        }
        // 0.0025 is 0.05 squared, so the squared distance is compared directly and no square root
        // is taken.
        if (distanceSquared > 0.0025000000000000005) {
            return false;
        }
        float[] aRot = poseA.getRotationQuaternion();
        float[] bRot = poseB.getRotationQuaternion();

        double dot = 0.0;
        for (int i = 0; i < aRot.length; i++) {
            dot += (double) (aRot[i] * bRot[i]);
        }

        // q and -q give the same rotation, hence the absolute value. |dot| > 0.9994 allows roughly
        // 4 degrees of rotation between the poses.
        return Math.abs(dot) > 0.9994d;
    }

    /**
     * Decodes one QR code and attaches a Measurement only when the geometry allows it. A code with
     * unusable geometry is still returned, only without the measurement.
     */
    public static r4.k_2 decodeQrCode(byte[] frameData, int frameWidth, int frameHeight) throws r4.e_2, r4.g_2 {
        r4.h_2 source = new r4.h_2(frameData, frameWidth, frameHeight, frameWidth, frameHeight);
        Map hints = q5.v_2.q0(new p5.b_2(r4.c_2.TRY_HARDER, Boolean.TRUE));
        l2.e_2 result = new n3.l_2(1, new l2.r_2(new v4.f_2(source)).c()).l(hints);
        r4.m_2[] points = (r4.m_2[]) result.c;
        v4.b_2 bits = (v4.b_2) result.b;
        v4.d_2 decoderResult = new c5.b_2(1).c(bits, hints);

        if (decoderResult.g instanceof m5.g_2 && points.length >= 3) {
            r4.m_2 temp = points[0];
            points[0] = points[2];
            points[2] = temp;
        }

        r4.k_2 scanResult = new r4.k_2(decoderResult.b, decoderResult.a, points, r4.a_2.QR_CODE);
        Measurement measurement = null;

        int dimension = bits.b;

        // 21 to 177 modules are the sizes of QR versions 1 to 40 (17 + 4 × version).
        boolean isValidQr = dimension >= 21
                && dimension < 178
                && points.length >= 3;

        if (isValidQr) {

            for (r4.m_2 point : points) {
                // This form also rejects NaN, because NaN fails every comparison.
                if (!(Math.abs(point.a) <= Float.MAX_VALUE) || !(Math.abs(point.b) <= Float.MAX_VALUE)) {
                    return scanResult;
                }
            }
            // Points presque alignés : pas de mesure fiable
            if (Math.abs(((points[0].b - points[1].b) * (points[2].a - points[1].a))
                    - ((points[0].a - points[1].a) * (points[2].b - points[1].b))) < 100.0f) {
                return scanResult;
            }

            // Finder centres lie 3.5 modules in from the grid edges. A measured fourth point is
            // matched 6.5 modules in from the far edges. For 21 modules these give 17.5 and 14.5.
            float moduleSize = 3.5f;
            float targetSize = (float) dimension;
            float initialAlignmentX = targetSize - moduleSize;
            float topRightAlignmentX = points.length >= 4
                    ? targetSize - 6.5f
                    : initialAlignmentX;

            r4.m_2 alignmentEstimate = 3 < points.length ? points[3] : null;
            // Si le 4ème point manque, on le déduit par parallélogramme
            r4.m_2 topRightPoint = alignmentEstimate != null ? alignmentEstimate
                    : new r4.m_2(points[2].a + points[0].a - points[1].a,
                    points[2].b + points[0].b - points[1].b);
            // Transforme les 4 points idéaux de la grille du code
            // vers les 4 points mesurés sur l'image
            v4.g_2 correspondence = v4.g_2.a(
                    moduleSize, moduleSize,
                    initialAlignmentX, moduleSize,
                    topRightAlignmentX, topRightAlignmentX,
                    moduleSize, initialAlignmentX,
                    points[1].a, points[1].b,
                    points[2].a, points[2].b,
                    topRightPoint.a, topRightPoint.b,
                    points[0].a, points[0].b
            );

            // Grid centre in modules, e.g. (10.5, 10.5) for a 21-module code, projected in place
            // into image coordinates.
            float[] samples = new float[]{0.5f * targetSize, 0.5f * targetSize};
            correspondence.c(samples);

            for (int i = 0; i < 2; i++) {
                if (!(Math.abs(samples[i]) <= Float.MAX_VALUE)) {
                    return scanResult;
                }
            }

            // Le centre projeté doit rester dans la boîte englobante des points détectés
            if (points.length == 0) {
                throw new NoSuchElementException();
            }
            float minFinder = points[0].a;
            for (int i = 1; i < points.length; i++) {
                minFinder = Math.min(minFinder, points[i].a);
            }
            if (points.length == 0) {
                throw new NoSuchElementException();
            }
            float maxFinder = points[0].a;
            for (int i = 1; i < points.length; i++) {
                maxFinder = Math.max(maxFinder, points[i].a);
            }
            if (samples[0] < minFinder || samples[0] > maxFinder) {
                return scanResult;
            }

            if (points.length == 0) {
                throw new NoSuchElementException();
            }
            float minFinderY = points[0].b;
            for (int i = 1; i < points.length; i++) {
                minFinderY = Math.min(minFinderY, points[i].b);
            }
            if (points.length == 0) {
                throw new NoSuchElementException();
            }
            float maxFinderY = points[0].b;
            for (int i = 1; i < points.length; i++) {
                maxFinderY = Math.max(maxFinderY, points[i].b);
            }
            if (samples[1] < minFinderY || samples[1] > maxFinderY) {
                return scanResult;
            }

            // Outline corners sit 4 modules outside the grid, the QR quiet zone. For 21 modules
            // they run from -4 to 25 before projection.
            float margin = -4.0f;
            float farBound = targetSize + 4.0f;
            float[] outline = new float[]{margin, margin,
                    farBound, margin, farBound, farBound, margin, farBound};
            correspondence.c(outline);

            for (int i = 0; i < 8; i++) {
                if (!(Math.abs(outline[i]) <= Float.MAX_VALUE)) {
                    return scanResult;
                }
            }

            // Corrected perspective is claimed only when a measured fourth point fed the
            // transform.
            measurement = new Measurement(points.length >= 4, samples, outline);
        }

        if (measurement != null) {
            scanResult.b(r4.l_2.OTHER, measurement);
        }

        return scanResult;
    }

    /**
     * Clears only the streak. The generation counter and pending value are left to reset().
     */
    public final void resetState() {
        this.lastContent = null;
        this.lastTrackable = null;
        this.consecutiveCount = 0;
        this.lastFrameTime = 0L;
    }

    @Override
    public final synchronized void close() {
        this.closed = true;
        reset();
        // shutdown() still runs tasks already queued but accepts no new ones.
        this.executor.shutdown();
    }

    /**
     * Returns a Detection only on the third consistent frame. Returns null when there is no
     * marker, no ray or no acceptable hit, and while the streak is still building.
     */
    public final Detection trackQrCode(Frame frame, DecodeResult result, long currentTimeMs) {
        QrMarker qrCode = result.marker;
        boolean isPerspectiveCorrected = result.perspectiveCorrected;
        if (qrCode == null) {
            return null;
        }
        String content = qrCode.markerId;
        float[] rayDirection = result.ray;
        if (rayDirection == null) {
            return null;
        }

        Iterable<HitResult> hitResults = frame.hitTest(result.camera.getTranslation(), 0, rayDirection, 0);

        HitResult bestHit = null;
        // ARCore lists hits nearest first. The first tracking hit is taken if it is a depth point,
        // or a plane not merged into another plane with the hit inside its polygon; other hit
        // types are skipped.
        Iterator<HitResult> it = hitResults.iterator();
        while (true) {
            if (it.hasNext()) {
                HitResult hit = it.next();
                Trackable trackable = hit.getTrackable();
                if (trackable.getTrackingState() == TrackingState.TRACKING) {
                    if (trackable instanceof Plane) {
                        Plane plane = (Plane) trackable;
                        if (plane.getSubsumedBy() != null || !plane.isPoseInPolygon(hit.getHitPose())) {
                            continue;
                        }
                    } else if (!(trackable instanceof DepthPoint)) {
                        continue;
                    }
                    bestHit = hit;
                    break;
                }
            } else {
                break;
            }
        }

        if (bestHit == null) {
            resetState();
            return null;
        }

        float distance = bestHit.getDistance();
        // Any distance outside 15 cm to 1.5 m also drops the streak.
        if (!(0.15f <= distance && distance <= 1.5f)) {
            resetState();
            return null;
        }

        Trackable hitTrackable = bestHit.getTrackable();
        // Without corrected perspective the hit must be on a plane, so depth points are rejected
        // here.
        if (!isPerspectiveCorrected) {
            Plane hitPlane = hitTrackable instanceof Plane ? (Plane) hitTrackable : null;
            Pose hitPlanePose = hitPlane == null ? null : hitPlane.getCenterPose();
            float[] yAxis = hitPlanePose == null ? null : hitPlanePose.getYAxis();
            if (yAxis == null) {
                resetState();
                return null;
            }

            // La normale du plan doit être alignée avec le rayon de visée
            double dotProduct = 0.0;
            for (int i = 0; i < 3; i++) {
                dotProduct += (double) (yAxis[i] * rayDirection[i]);
            }
            // 0.97 keeps the angle between the plane normal and the ray under about 14 degrees.
            if (Math.abs(dotProduct) < 0.97d) {
                resetState();
                return null;
            }
        }

        // Position is kept in the plane's local frame, so the average follows the plane if ARCore
        // refines its pose. Depth points stay in world space.
        Pose planePose = hitTrackable instanceof Plane ? ((Plane) hitTrackable).getCenterPose() : null;
        if (planePose == null) {
            planePose = Pose.IDENTITY;
        }
        float[] localHitPosition = planePose.inverse().transformPoint(bestHit.getHitPose().getTranslation());
        // Any two depth points count as the same surface.
        boolean isPreviousFrameDepth = this.lastTrackable instanceof DepthPoint && hitTrackable instanceof DepthPoint;
        boolean isSameSurface = e6.j.a(this.lastTrackable, hitTrackable) || isPreviousFrameDepth;

        // Moyenne des positions tant que le même code reste stable sur la même surface
        if (!e6.j.a(this.lastContent, content) || !isSameSurface) {
            this.lastContent = content;
            this.lastTrackable = hitTrackable;
            // The array returned by transformPoint becomes the mean and is then updated in place.
            this.averagePosition = localHitPosition;
            this.consecutiveCount = 1;
        } else {
            // A gap under 1 ms, including a clock going backwards, or of 1201 ms or more restarts
            // the streak.
            long timeDelta = currentTimeMs - this.lastFrameTime;
            if (1 > timeDelta || timeDelta >= 1201) {
                this.lastContent = content;
                this.lastTrackable = hitTrackable;
                this.averagePosition = localHitPosition;
                this.consecutiveCount = 1;
            } else {
                boolean isStable = true;
                for (int i = 0; i < 3; i++) {
                    // Every axis must stay within 4 cm of the running mean. A jump restarts the
                    // streak from this hit.
                    if (!(Math.abs(localHitPosition[i] - this.averagePosition[i]) < 0.04f)) {
                        isStable = false;
                        break;
                    }
                }
                if (isStable) {
                    for (int i = 0; i < 3; i++) {
                        // Running mean: with count 2, mean 0.10 and a new 0.13, the result is
                        // (0.20 + 0.13) / 3 = 0.11.
                        this.averagePosition[i] = ((this.averagePosition[i] * this.consecutiveCount) + localHitPosition[i]) / (this.consecutiveCount + 1);
                    }
                    this.consecutiveCount++;
                } else {
                    this.lastContent = content;
                    this.lastTrackable = hitTrackable;
                    this.averagePosition = localHitPosition;
                    this.consecutiveCount = 1;
                }
            }
        }

        this.lastFrameTime = currentTimeMs;

        if (this.consecutiveCount < 3) {
            return null;
        }

        // Converts the mean back to world space with the pose of the plane hit on this frame.
        float[] worldPosition = planePose.transformPoint(this.averagePosition);
        Anchor anchorV3 = hitTrackable.createAnchor(Pose.makeTranslation(worldPosition));

        Detection detection = new Detection(qrCode, anchorV3, result.sourceCoordinates, result.coordinateSystem);
        String logMessage = "qr accepted distance=" + bestHit.getDistance() + " perspective=" + isPerspectiveCorrected + " position=" + q5.i.z0(worldPosition, 62) + " surface=" + hitTrackable.getClass().getSimpleName();
        log.invoke(logMessage);
        // Cleared after success, so the next detection needs a fresh streak of three frames.
        resetState();
        return detection;
    }

    public final synchronized void reset() {
        // Bumped on every reset and close, so a generation read earlier no longer matches.
        this.generation.incrementAndGet();
        this.pending.set(null);
        this.startTime = 0L;
        this.lastSeenTime = 0L;
        resetState();
    }

}
