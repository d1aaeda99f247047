/*
 * Finds QR codes in camera frames with ZXing and pins accepted ones to ARCore surfaces.
 * decodeQrCode decodes a luminance frame and, when the detected points give a sane perspective
 * mapping, attaches a Measurement of the projected centre and outline as OTHER metadata.
 * trackQrCode hit-tests the viewing ray of a decode result and keeps a streak in the content,
 * surface, mean position and frame time fields; only the third consistent frame creates an anchor.
 * reset and close clear that streak, and close also shuts down the executor.
 */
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
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.common.PerspectiveTransform;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData;
import com.google.zxing.qrcode.detector.Detector;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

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
    /**
     * Kept in the frame of the hit plane's centre pose, or in world coordinates for depth points,
     * so positions from successive frames are averaged in one frame.
     */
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
        // 0.0025 is 0.05 squared, so with ARCore translations in metres this compares squared
        // distance against 5 cm without a square root.
        if (distanceSquared > 0.0025000000000000005) {
            return false;
        }
        float[] aRot = poseA.getRotationQuaternion();
        float[] bRot = poseB.getRotationQuaternion();

        double dot = 0.0;
        for (int i = 0; i < aRot.length; i++) {
            dot += (double) (aRot[i] * bRot[i]);
        }

        // q and -q are the same rotation, hence the absolute value; for unit quaternions |dot| >
        // 0.9994 keeps the relative rotation 2·acos(|dot|) under about 4 degrees.
        return Math.abs(dot) > 0.9994d;
    }

    public static Result decodeQrCode(byte[] frameData, int frameWidth, int frameHeight) throws FormatException, NotFoundException, ChecksumException {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frameData, frameWidth, frameHeight, 0, 0, frameWidth, frameHeight, false);
        Map hints = MapsKt.mapOf(new Pair(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        DetectorResult result = new Detector(new BinaryBitmap(new HybridBinarizer(source)).getBlackMatrix()).detect(hints);
        // ZXing's detector returns the bottom-left finder, the top-left finder, the top-right
        // finder, then the alignment pattern when one was found.
        ResultPoint[] points = result.getPoints();
        BitMatrix bits = result.getBits();
        DecoderResult decoderResult = new Decoder().decode(bits, hints);

        // The decoder attaches QRCodeDecoderMetaData when it read the code only as a mirror image;
        // swapping the first and third points matches ZXing's own mirrored correction.
        if (decoderResult.getOther() instanceof QRCodeDecoderMetaData && points.length >= 3) {
            ResultPoint temp = points[0];
            points[0] = points[2];
            points[2] = temp;
        }

        Result scanResult = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.QR_CODE);
        Measurement measurement = null;

        // dimension is the module count per side of the sampled grid, 21 for version 1 up to 177
        // for version 40, so the check keeps standard QR sizes.
        int dimension = bits.getWidth();

        boolean isValidQr = dimension >= 21
                && dimension < 178
                && points.length >= 3;

        if (isValidQr) {

            for (ResultPoint point : points) {
                if (!(Math.abs(point.getX()) <= Float.MAX_VALUE) || !(Math.abs(point.getY()) <= Float.MAX_VALUE)) {
                    return scanResult;
                }
            }
            // Points presque alignés : pas de mesure fiable
            if (Math.abs(((points[0].getY() - points[1].getY()) * (points[2].getX() - points[1].getX()))
                    - ((points[0].getX() - points[1].getX()) * (points[2].getY() - points[1].getY()))) < 100.0f) {
                // The cross product of p0 - p1 and p2 - p1 is twice the triangle's area in squared
                // pixels; finders at right angles 10 px apart give exactly 100 and pass.
                return scanResult;
            }

            // Finder centres sit 3.5 modules in from the grid corner, so (3.5, 3.5), (dim - 3.5,
            // 3.5) and (3.5, dim - 3.5) are their ideal grid positions.
            float moduleSize = 3.5f;
            float targetSize = (float) dimension;
            float initialAlignmentX = targetSize - moduleSize;
            // A real alignment pattern sits at (dim - 6.5, dim - 6.5) in the grid; the inferred
            // parallelogram corner uses (dim - 3.5, dim - 3.5) instead.
            float topRightAlignmentX = points.length >= 4
                    ? targetSize - 6.5f
                    : initialAlignmentX;

            ResultPoint alignmentEstimate = 3 < points.length ? points[3] : null;
            // Si le 4ème point manque, on le déduit par parallélogramme
            ResultPoint topRightPoint = alignmentEstimate != null ? alignmentEstimate
                    : new ResultPoint(points[2].getX() + points[0].getX() - points[1].getX(),
                    points[2].getY() + points[0].getY() - points[1].getY());
            // Transforme les 4 points idéaux de la grille du code
            // vers les 4 points mesurés sur l'image
            PerspectiveTransform correspondence = PerspectiveTransform.quadrilateralToQuadrilateral(
                    moduleSize, moduleSize,
                    initialAlignmentX, moduleSize,
                    topRightAlignmentX, topRightAlignmentX,
                    moduleSize, initialAlignmentX,
                    points[1].getX(), points[1].getY(),
                    points[2].getX(), points[2].getY(),
                    topRightPoint.getX(), topRightPoint.getY(),
                    points[0].getX(), points[0].getY()
            );

            float[] samples = new float[]{0.5f * targetSize, 0.5f * targetSize};
            correspondence.transformPoints(samples);

            for (int i = 0; i < 2; i++) {
                if (!(Math.abs(samples[i]) <= Float.MAX_VALUE)) {
                    return scanResult;
                }
            }

            // Le centre projeté doit rester dans la boîte englobante des points détectés
            if (points.length == 0) {
                throw new NoSuchElementException();
            }
            float minFinder = points[0].getX();
            for (int i = 1; i < points.length; i++) {
                minFinder = Math.min(minFinder, points[i].getX());
            }
            if (points.length == 0) {
                throw new NoSuchElementException();
            }
            float maxFinder = points[0].getX();
            for (int i = 1; i < points.length; i++) {
                maxFinder = Math.max(maxFinder, points[i].getX());
            }
            // Checked per axis: the projected centre must lie between the smallest and largest x,
            // then y, of all detected points.
            if (samples[0] < minFinder || samples[0] > maxFinder) {
                return scanResult;
            }

            if (points.length == 0) {
                throw new NoSuchElementException();
            }
            float minFinderY = points[0].getY();
            for (int i = 1; i < points.length; i++) {
                minFinderY = Math.min(minFinderY, points[i].getY());
            }
            if (points.length == 0) {
                throw new NoSuchElementException();
            }
            float maxFinderY = points[0].getY();
            for (int i = 1; i < points.length; i++) {
                maxFinderY = Math.max(maxFinderY, points[i].getY());
            }
            if (samples[1] < minFinderY || samples[1] > maxFinderY) {
                return scanResult;
            }

            // Four extra modules on every side match the QR quiet zone; for dim 21 the square from
            // -4 to 25 is projected in grid order top-left, top-right, bottom-right, bottom-left.
            float margin = -4.0f;
            float farBound = targetSize + 4.0f;
            float[] outline = new float[]{margin, margin,
                    farBound, margin, farBound, farBound, margin, farBound};
            correspondence.transformPoints(outline);

            for (int i = 0; i < 8; i++) {
                if (!(Math.abs(outline[i]) <= Float.MAX_VALUE)) {
                    return scanResult;
                }
            }

            measurement = new Measurement(points.length >= 4, samples, outline);
        }

        if (measurement != null) {
            // Every failed check above returns the decoded result without this metadata, so a
            // measured scan is recognised by the presence of OTHER.
            scanResult.putMetadata(ResultMetadataType.OTHER, measurement);
        }

        return scanResult;
    }

    /**
     * Ends the current streak; with lastTrackable null the next hit cannot match it, so counting
     * restarts at 1.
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
        this.executor.shutdown();
    }

    /**
     * Returns null until the same content is hit on the same surface in three consecutive frames;
     * failures after the hit test end the streak, while a missing marker or ray leaves it
     * untouched.
     */
    public final Detection trackQrCode(Frame frame, DecodeResult result, long currentTimeMs) {
        QrMarker qrCode = result.marker;
        boolean isPerspectiveCorrected = result.perspectiveCorrected;
        if (qrCode == null) {
            return null;
        }
        String content = qrCode.id;
        float[] rayDirection = result.ray;
        if (rayDirection == null) {
            return null;
        }

        // ARCore returns hits sorted by increasing distance, so the loop below keeps the nearest
        // usable one.
        Iterable<HitResult> hitResults = frame.hitTest(result.camera.getTranslation(), 0, rayDirection, 0);

        HitResult bestHit = null;
        Iterator<HitResult> it = hitResults.iterator();
        while (true) {
            if (it.hasNext()) {
                HitResult hit = it.next();
                Trackable trackable = hit.getTrackable();
                if (trackable.getTrackingState() == TrackingState.TRACKING) {
                    if (trackable instanceof Plane) {
                        Plane plane = (Plane) trackable;
                        // A plane counts only if no other plane has absorbed it and the hit falls
                        // within its polygon, not just on its infinite extension.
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
        // Hit distance is in metres, so only surfaces 15 cm to 1.5 m from the camera are used.
        if (!(0.15f <= distance && distance <= 1.5f)) {
            resetState();
            return null;
        }

        Trackable hitTrackable = bestHit.getTrackable();
        // Without a perspective-corrected measurement the hit must be on a plane whose normal runs
        // along the ray; depth-point hits are rejected here.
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
            // With a unit ray, |dot| >= 0.97 allows about 14 degrees between the plane normal and
            // the line of sight.
            if (Math.abs(dotProduct) < 0.97d) {
                resetState();
                return null;
            }
        }

        // Depth-point hits use the identity pose, so their positions stay in world coordinates.
        Pose planePose = hitTrackable instanceof Plane ? ((Plane) hitTrackable).getCenterPose() : null;
        if (planePose == null) {
            planePose = Pose.IDENTITY;
        }
        float[] localHitPosition = planePose.inverse().transformPoint(bestHit.getHitPose().getTranslation());
        boolean isPreviousFrameDepth = this.lastTrackable instanceof DepthPoint && hitTrackable instanceof DepthPoint;
        boolean isSameSurface = Intrinsics.areEqual(this.lastTrackable, hitTrackable) || isPreviousFrameDepth;

        // Moyenne des positions tant que le même code reste stable sur la même surface
        if (!Intrinsics.areEqual(this.lastContent, content) || !isSameSurface) {
            this.lastContent = content;
            this.lastTrackable = hitTrackable;
            this.averagePosition = localHitPosition;
            this.consecutiveCount = 1;
        } else {
            long timeDelta = currentTimeMs - this.lastFrameTime;
            // The streak continues only if frames are 1 to 1200 ms apart; a repeated or earlier
            // timestamp, or a gap of 1201 ms or more, starts over.
            if (1 > timeDelta || timeDelta >= 1201) {
                this.lastContent = content;
                this.lastTrackable = hitTrackable;
                this.averagePosition = localHitPosition;
                this.consecutiveCount = 1;
            } else {
                boolean isStable = true;
                for (int i = 0; i < 3; i++) {
                    // Each axis of the new hit must stay within 4 cm of the current mean,
                    // otherwise the streak restarts at this hit.
                    if (!(Math.abs(localHitPosition[i] - this.averagePosition[i]) < 0.04f)) {
                        isStable = false;
                        break;
                    }
                }
                if (isStable) {
                    for (int i = 0; i < 3; i++) {
                        // Incremental mean: with a mean of 0.10 over 2 frames and a new 0.13, the
                        // result is (0.20 + 0.13) / 3 = 0.11.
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

        // Counts run 1, 2, 3 over three frames, so the third consistent frame is the first that
        // can create an anchor.
        if (this.consecutiveCount < 3) {
            return null;
        }

        float[] worldPosition = planePose.transformPoint(this.averagePosition);
        // The anchor gets the mean position turned back into world coordinates with this frame's
        // plane pose, and no rotation.
        Anchor anchorV3 = hitTrackable.createAnchor(Pose.makeTranslation(worldPosition));

        Detection detection = new Detection(qrCode, anchorV3, result.sourceCoordinates, result.coordinateSystem);
        String logMessage = "qr accepted distance=" + bestHit.getDistance() + " perspective=" + isPerspectiveCorrected + " position=" + ArraysKt.joinToString(worldPosition, ", ", "", "", -1, "...", null) + " surface=" + hitTrackable.getClass().getSimpleName();
        log.invoke(logMessage);
        resetState();
        return detection;
    }

    /**
     * Unlike resetState, this also bumps the generation counter, empties pending and zeroes the
     * start and last-seen times; close calls it while holding the same lock.
     */
    public final synchronized void reset() {
        this.generation.incrementAndGet();
        this.pending.set(null);
        this.startTime = 0L;
        this.lastSeenTime = 0L;
        resetState();
    }

}
