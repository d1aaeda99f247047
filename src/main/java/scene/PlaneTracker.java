/*
 * Builds a map of 3D landmarks from ORB features and locates the camera against such a map.
 * registerFrame takes the features from extractFeatures together with the frame's camera-to-world
 * pose. It matches them against up to six stored keyframes with matchDescriptors, triangulates
 * each match and links keypoints to landmark indices in both keyframes. estimatePose matches a new
 * frame to a LocalSceneMap, solves PnP with RANSAC and then refinement, and returns a map-to-world
 * matrix only when several geometric checks pass; it leaves its diagnostics in debugLog,
 * sampleCount and acceptedIds. getHint reads the keyframes and landmarks and returns a message
 * naming what the capture still lacks. Matrices are 4x4 column-major float arrays, and cameras
 * look down -z with y up.
 */
package scene;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point;
import org.opencv.core.Point3;
import org.opencv.features2d.BFMatcher;
import org.opencv.features2d.ORB;

import geometry.VectorMath;
import matching.GuidedMatching;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.ranges.RangesKt;

/**
 * AutoCloseable, so close() can clear the matcher's state and the keyframe and landmark lists.
 */
public final class PlaneTracker implements AutoCloseable {

    public static final Object LOCK = new Object();

    /**
     * Detector and descriptor extractor used by extractFeatures; its descriptors are 32 bytes
     * each, and every 32-byte stride in this class relies on that.
     */
    public final ORB orb;

    /**
     * Brute-force matcher using Hamming distance, the norm for binary ORB descriptors;
     * matchDescriptors uses it for two-nearest-neighbour matching.
     */
    public final BFMatcher matcher;

    /**
     * Keyframes in insertion order, capped at six by registerFrame, which keeps the first entry
     * and drops the second when the list is full.
     */
    public final ArrayList keyframes;

    /**
     * SceneLandmark entries whose list index is their identity, stored in keyframe tracks; this
     * class replaces entries in place and removes them only in clear.
     */
    public final ArrayList landmarks;

    /**
     * Parallax (one minus the squared ray cosine) of the observation behind each landmark, at the
     * same index as landmarks; a later observation replaces the landmark only if it beats this by
     * 15%.
     */
    public final ArrayList landmarkScores;

    /**
     * Diagnostic trace rebuilt by each estimatePose call, with one token appended for each stage
     * the call reaches.
     */
    public String debugLog;

    /**
     * Reset to 4 at the start of each estimatePose call, then set to the
     * GuidedMatching.coverageSamples result once the inlier coverage check passes.
     */
    public int sampleCount;

    /**
     * Landmark indices of the PnP inliers from the last estimatePose call that reached a strong
     * lock; emptied at the start of each call.
     */
    public Set acceptedIds;

    public PlaneTracker() {
        // The tracker cannot be built unless InitTask's invoke returns true; otherwise the
        // constructor throws IllegalStateException.
        InitTask init = new InitTask(0);
        if (!((Boolean) init.invoke()).booleanValue()) {
            throw new IllegalStateException("Не удалось загрузить распознавание места");
        }
        Core.getVersionString();
        this.debugLog = "";
        this.sampleCount = 4;
        this.orb = ORB.create();
        this.matcher = BFMatcher.create(Core.NORM_HAMMING);
        this.keyframes = new ArrayList();
        this.landmarks = new ArrayList();
        this.landmarkScores = new ArrayList();
        this.acceptedIds = SetsKt.emptySet();
    }

    /**
     * Counts differing bits over the length of left; right must be at least as long, or the loop
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int hammingDistance(byte[] left, byte[] right) {
        int sum = 0;
        for (int index = 0; index < left.length; index++) {
            byte element = left[index];
            // The XOR of two bytes becomes a sign-extended int, so the mask keeps only the low 8
            // bits; for 0x0F against 0xFF the XOR is 0xFFFFFFF0 and the masked count is 4, not 28.
            sum += Integer.bitCount((right[index] ^ element) & 0xff);
        }
        return sum;
    }

    /**
     * Transforms a world point by a column-major world-to-camera matrix, projects it with
     * intrinsics read as fx, fy, cx, cy, and returns the pixel distance to the observed point.
     */
    public static double reprojectionError(float[] point, float[] worldToCamera, float[] intrinsics, Point observed) {
        float[] camera = new float[3];
        for (int i = 0; i < 3; i++) {
            // Row i of the upper 3x4 block: elements i, i+4 and i+8 are the rotation columns and
            // i+12 is the translation.
            camera[i] = (point[0] * worldToCamera[i]) + (point[1] * worldToCamera[i + 4]) + (point[2] * worldToCamera[i + 8]) + worldToCamera[i + 12];
        }
        float depth = camera[2];
        // Points must lie in front of the camera, which looks down -z
        if (depth >= -0.15F) {
            return Double.POSITIVE_INFINITY;
        }
        // x divides by -depth but y by depth, because camera y points up while pixel rows grow
        // downward; camera point (0.2, 0.1, -2) with fx=fy=500, cx=320, cy=240 projects to (370,
        // 215).
        return Math.hypot(intrinsics[0] * camera[0] / -depth + intrinsics[2] - observed.x, intrinsics[1] * camera[1] / depth + intrinsics[3] - observed.y);
    }

    public final void registerFrame(SceneFeatures captured) {
        byte[] descriptors = captured.descriptors;
        SceneImage image = captured.image;
        float[] intrinsics = image.intrinsics;
        Point[] keypoints = captured.pixels;
        // Frames with fewer than 100 keypoints are dropped without becoming keyframes.
        if (keypoints.length < 100) {
            return;
        }
        float[] cameraToWorld = image.camera;
        ArrayList existing = this.keyframes;
        // Skip frames taken close to an existing keyframe with almost the same orientation
        for (Object element : existing) {
            Keyframe it = (Keyframe) element;
            float[] previous = it.features.image.camera;
            // A frame is skipped only when both tests pass; a nearby frame whose pose matrices
            // give a low enough product still becomes a keyframe.
            if (VectorMath.distance3(VectorMath.extractTranslation(previous), VectorMath.extractTranslation(cameraToWorld)) < 0.12F && VectorMath.dotProduct3(previous, cameraToWorld) > 0.97F) {
                return;
            }
        }
        // Landmark index for each keypoint of the new frame, -1 where it has none.
        int[] current = new int[keypoints.length];
        for (int i = 0; i < current.length; i++) {
            current[i] = -1;
        }
        // Inverse table holding the keypoint index for each landmark index; its 1000 slots match
        // the landmark cap used below.
        int[] currentPixels = new int[1000];
        for (int i2 = 0; i2 < currentPixels.length; i2++) {
            currentPixels[i2] = -1;
        }
        // Inverted once so that every reprojection into the new frame can reuse it.
        float[] worldToCurrent = VectorMath.invertTransform(cameraToWorld);
        // Newest keyframes first
        for (int frameIndex = existing.size() - 1; frameIndex >= 0; frameIndex--) {
            Keyframe keyframe = (Keyframe) existing.get(frameIndex);
            SceneFeatures previousFrame = keyframe.features;
            int[] previousTracks = keyframe.tracks;
            SceneImage previousImage = previousFrame.image;
            float[] previousIntrinsics = previousImage.intrinsics;
            float[] previousPose = previousImage.camera;
            float distance = VectorMath.distance3(VectorMath.extractTranslation(previousImage.camera), VectorMath.extractTranslation(cameraToWorld));
            // Only keyframes whose camera centers lie between 0.12 and 2 units from the new one
            // are matched; pairs outside that range add nothing.
            if (0.12F <= distance && distance <= 2.0F) {
                // featureScales is passed to reprojectionError as this keyframe's world-to-camera
                // matrix.
                float[] previousTransform = keyframe.featureScales;
                matches:
                for (Object element : matchDescriptors(descriptors, previousFrame.descriptors)) {
                    DMatch match = (DMatch) element;
                    Point[] keypoints2 = previousFrame.pixels;
                    int previousIndex = match.trainIdx;
                    int currentIndex = match.queryIdx;
                    Point s1 = keypoints2[previousIndex];
                    Point s2 = keypoints[currentIndex];
                    float[] rayA = VectorMath.normalizeProjectedDirection(previousPose, (float) s1.x, (float) s1.y, previousIntrinsics);
                    float[] rayB = VectorMath.normalizeProjectedDirection(cameraToWorld, (float) s2.x, (float) s2.y, intrinsics);
                    double sum = 0.0;
                    for (int index = 0; index < rayA.length; index++) {
                        float component = rayA[index];
                        sum += (double) rayB[index] * component;
                    }
                    float rayDot = (float) sum;
                    // One minus the squared ray cosine is the squared sine of the angle between
                    // the rays; 0.003 is about 3.1 degrees, and matches below it leave depth too
                    // weakly fixed, so they are skipped.
                    float parallax = 1.0F - rayDot * rayDot;
                    if (parallax < 0.003F) {
                        continue;
                    }
                    float[] centerA = VectorMath.extractTranslation(previousPose);
                    float[] centerB = VectorMath.extractTranslation(cameraToWorld);
                    float[] baseline = new float[3];
                    for (int i3 = 0; i3 < 3; i3++) {
                        // The baseline runs from the new camera center to the keyframe's center,
                        // as the closest-point formulas below expect.
                        baseline[i3] = centerA[i3] - centerB[i3];
                    }
                    // Midpoint triangulation of the two viewing rays
                    double cosine = VectorMath.dotProduct2(rayA, rayB);
                    double denominator = 1 - cosine * cosine;
                    float[] observedPoint = null;
                    if (!(denominator < 0.0012)) {
                        double alpha = VectorMath.dotProduct2(rayA, baseline);
                        double beta = VectorMath.dotProduct2(rayB, baseline);
                        // These are the parameters of the closest points on the lines centerA +
                        // t·rayA and centerB + s·rayB; both must lie between 0.3 and 15 units,
                        // which also rejects points behind either ray origin.
                        double depthA = (cosine * beta - alpha) / denominator;
                        double depthB = (beta - cosine * alpha) / denominator;
                        if (0.3 <= depthA && depthA <= 15.0 && 0.3 <= depthB && depthB <= 15.0) {
                            float[] pointA = new float[3];
                            for (int i4 = 0; i4 < 3; i4++) {
                                pointA[i4] = rayA[i4] * (float) depthA + centerA[i4];
                            }
                            float[] pointB = new float[3];
                            for (int i5 = 0; i5 < 3; i5++) {
                                pointB[i5] = rayB[i5] * (float) depthB + centerB[i5];
                            }
                            // The gap between the two closest points may be at most 0.8% of the
                            // nearer depth, capped at 0.035; depths 2 and 3 give 0.016, and from
                            // depth 4.375 on the limit is 0.035.
                            if (!(VectorMath.distance3(pointA, pointB) > Math.min(0.035, Math.min(depthA, depthB) * 0.008))) {
                                float[] midpoint = new float[3];
                                for (int i6 = 0; i6 < 3; i6++) {
                                    midpoint[i6] = (pointA[i6] + pointB[i6]) / 2.0F;
                                }
                                observedPoint = midpoint;
                            }
                        }
                    }
                    // The midpoint must reproject within 1.3 pixels in both the keyframe and the
                    // new frame before it is linked to anything.
                    if (observedPoint != null && !(reprojectionError(observedPoint, previousTransform, previousIntrinsics, s1) > 1.3) && !(reprojectionError(observedPoint, worldToCurrent, intrinsics, s2) > 1.3)) {
                        int byteStart = currentIndex * 32;
                        // The 32-byte descriptor of the new keypoint, copied so that the landmark
                        // holds its own bytes.
                        byte[] descriptorCopy = ArraysKt.copyOfRange(descriptors, byteStart, byteStart + 32);
                        int landmarkIndex = current[currentIndex];
                        int sourceLandmarkIndex = previousTracks[previousIndex];
                        // If the two keypoints already point to different landmarks, the match is
                        // dropped; otherwise whichever index exists is reused.
                        if (landmarkIndex < 0 || sourceLandmarkIndex < 0 || landmarkIndex == sourceLandmarkIndex) {
                            if (landmarkIndex < 0) {
                                landmarkIndex = sourceLandmarkIndex;
                            }
                            ArrayList landmarks = this.landmarks;
                            if (landmarkIndex < 0) {
                                // Look for an existing landmark with a similar descriptor that reprojects nearby
                                landmarkIndex = -1;
                                for (int index = 0; index < landmarks.size(); index++) {
                                    SceneLandmark candidate = (SceneLandmark) landmarks.get(index);
                                    // The first landmark in index order that is within 16 bits of
                                    // descriptor distance and 3 pixels of reprojection in the new
                                    // frame is taken.
                                    if (hammingDistance(candidate.descriptor, descriptorCopy) < 16 && reprojectionError(candidate.point, worldToCurrent, intrinsics, s2) < 3.0) {
                                        landmarkIndex = index;
                                        break;
                                    }
                                }
                            }
                            ArrayList scores = this.landmarkScores;
                            if (landmarkIndex >= 0) {
                                // Every keyframe already observing the landmark has to agree with the new position
                                for (Object other : existing) {
                                    Keyframe supporter = (Keyframe) other;
                                    // pixelsByTrack has 1000 slots, so indices outside it
                                    // count as unobserved.
                                    int supporterLandmark = landmarkIndex >= 0 && landmarkIndex < 1000 ? supporter.pixelsByTrack[landmarkIndex] : -1;
                                    // A keyframe observing this landmark drops the whole match
                                    // unless the new point reprojects within 2.5 pixels of its
                                    // keypoint; the new frame is not in existing yet, so only
                                    // older keyframes take part.
                                    if (supporterLandmark >= 0) {
                                        SceneFeatures supporterFeatures = supporter.features;
                                        if (!(reprojectionError(observedPoint, supporter.featureScales, supporterFeatures.image.intrinsics, supporterFeatures.pixels[supporterLandmark]) <= 2.5)) {
                                            continue matches;
                                        }
                                    }
                                }
                                // The landmark is replaced only by a point with more than 15% more
                                // parallax, so a stored 0.01 needs more than 0.0115; the links
                                // below are recorded either way.
                                if (parallax > ((Number) scores.get(landmarkIndex)).floatValue() * 1.15F) {
                                    landmarks.set(landmarkIndex, new SceneLandmark(observedPoint, descriptorCopy));
                                    scores.set(landmarkIndex, Float.valueOf(parallax));
                                }
                            } else {
                                // New landmarks stop at 1000, the size of pixelsByTrack; matches
                                // that would need a new landmark past that are ignored.
                                if (landmarks.size() >= 1000) {
                                    continue;
                                }
                                for (Object other : landmarks) {
                                    SceneLandmark landmark = (SceneLandmark) other;
                                    float[] position = landmark.point;
                                    float dx = position[0] - observedPoint[0];
                                    float dy = position[1] - observedPoint[1];
                                    float dz = position[2] - observedPoint[2];
                                    // 0.000625 is 0.025 squared, so a point within 0.025 units of
                                    // any landmark, or within 16 bits of any landmark's
                                    // descriptor, counts as a duplicate and the match is dropped.
                                    if (dz * dz + (dy * dy + dx * dx) < 0.000625F || hammingDistance(landmark.descriptor, descriptorCopy) < 16) {
                                        continue matches;
                                    }
                                }
                                // Appending to both lists keeps landmarks and landmarkScores
                                // index-aligned.
                                landmarkIndex = landmarks.size();
                                landmarks.add(new SceneLandmark(observedPoint, descriptorCopy));
                                scores.add(Float.valueOf(parallax));
                            }
                            current[currentIndex] = landmarkIndex;
                            // This writes into the older keyframe's arrays in place, so later
                            // frames see the link through that keyframe.
                            previousTracks[previousIndex] = landmarkIndex;
                            if (landmarkIndex < 1000) {
                                currentPixels[landmarkIndex] = currentIndex;
                            }
                            int[] previousKeypoints = keyframe.pixelsByTrack;
                            if (landmarkIndex < 1000) {
                                previousKeypoints[landmarkIndex] = previousIndex;
                            }
                        }
                    }
                }
            }
        }
        // The new keyframe takes the link arrays filled above.
        existing.add(new Keyframe(captured, current, currentPixels));
        // Past six keyframes index 1 is removed, so the first keyframe stays until clear and the
        // second oldest goes; landmark indices are untouched.
        if (existing.size() > 6) {
            existing.remove(1);
        }
    }

    /**
     * Runs ORB on a single-channel 8-bit image filled from image.gray and returns keypoint pixel
     * positions, with descriptors packed 32 bytes per keypoint in the same order.
     */
    public final SceneFeatures extractFeatures(SceneImage image) {
        // Rows are image.height and columns image.width, so image.gray is written row by row from
        // the top-left corner.
        Mat mat = new Mat(image.height, image.width, CvType.CV_8UC1);
        MatOfKeyPoint keypointMat = new MatOfKeyPoint();
        Mat descriptorsMat = new Mat();
        Mat noMask = new Mat();
        try {
            mat.put(0, 0, image.gray);
            this.orb.detectAndCompute(mat, noMask, keypointMat, descriptorsMat);
            KeyPoint[] collected = keypointMat.toArray();
            int byteCount = collected.length * 32;
            byte[] descriptors = new byte[byteCount];
            // With no keypoints the descriptor Mat is empty, so the read is skipped and an empty
            // array is returned.
            if (byteCount != 0) {
                descriptorsMat.get(0, 0, descriptors);
            }
            ArrayList locations = new ArrayList(collected.length);
            for (KeyPoint keypoint : collected) {
                locations.add(keypoint.pt);
            }
            Point[] typedArray = (Point[]) locations.toArray(new Point[0]);
            return new SceneFeatures(image, typedArray, descriptors);
        } finally {
            // release() runs on every Mat even if detection throws.
            mat.release();
            keypointMat.release();
            descriptorsMat.release();
            noMask.release();
        }
    }

    @Override
    public final void close() {
        // Empties the matcher's stored descriptors, then the keyframe and landmark lists.
        this.matcher.clear();
        clear();
    }

    /**
     * Finds the two nearest descriptors in second for each one in first and keeps matches that
     * pass an absolute cap and a ratio test. It then keeps the closest match per descriptor of
     * second and returns them in ascending distance order.
     */
    public final List matchDescriptors(byte[] first, byte[] second) {
        // Each side needs at least two 32-byte descriptors (64 bytes); otherwise an empty list is
        // returned.
        if (first.length >= 64 && second.length >= 64) {
            // Type 0 is CV_8U, with one 32-byte row per descriptor.
            Mat firstMat = new Mat(first.length / 32, 32, 0);
            Mat secondMat = new Mat(second.length / 32, 32, 0);
            ArrayList knnMatches = new ArrayList();
            ArrayList unique;
            try {
                firstMat.put(0, 0, first);
                secondMat.put(0, 0, second);
                this.matcher.knnMatch(firstMat, secondMat, knnMatches, 2);
                ArrayList passing = new ArrayList();
                for (int index = 0; index < knnMatches.size(); index++) {
                    DMatch[] pair = ((MatOfDMatch) knnMatches.get(index)).toArray();
                    DMatch match;
                    // A query with fewer than two neighbours cannot take the ratio test and is
                    // dropped.
                    if (pair.length == 2) {
                        match = pair[0];
                        float distance = match.distance;
                        // Ratio test against the second best candidate, with an absolute distance cap
                        if (!(distance < 48.0F) || !(distance < pair[1].distance * 0.72F)) {
                            match = null;
                        }
                    } else {
                        match = null;
                    }
                    if (match != null) {
                        passing.add(match);
                    }
                }
                // Sorting first makes the filter below keep the smallest distance for each train
                // descriptor.
                Iterable sorted = CollectionsKt.sortedWith(passing, (a, b) -> Float.compare(((DMatch) a).distance, ((DMatch) b).distance));
                HashSet set = new HashSet();
                unique = new ArrayList();
                // Keep only the first match per train descriptor
                for (Object element : sorted) {
                    if (set.add(((DMatch) element).trainIdx)) {
                        unique.add(element);
                    }
                }
            } finally {
                // Each MatOfDMatch from knnMatch holds native memory and is released here along
                // with the inputs, also when matching throws.
                for (int index = 0; index < knnMatches.size(); index++) {
                    ((MatOfDMatch) knnMatches.get(index)).release();
                }
                firstMat.release();
                secondMat.release();
            }
            return unique;
        }
        return CollectionsKt.emptyList();
    }

    /**
     * Returns a message for the first unmet requirement, or null once all are met: at least 80
     * landmarks, at least three keyframes whose tracked keypoints give nonzero coverageSamples,
     * and two of those keyframes at least 0.25 units apart.
     */
    public final String getHint() {
        if (this.landmarks.size() < 80) {
            return "Недостаточно ориентиров. Осмотрите углы и неподвижные детали.";
        }
        ArrayList known = new ArrayList();
        ArrayList frames = this.keyframes;
        for (int frameIndex = 0; frameIndex < frames.size(); frameIndex++) {
            Object element = frames.get(frameIndex);
            Keyframe keyframe = (Keyframe) element;
            int[] slots = keyframe.tracks;
            SceneFeatures featureData = keyframe.features;
            Point[] points = featureData.pixels;
            ArrayList tracked = new ArrayList();
            // Collects the indices of keypoints in this keyframe that are linked to a landmark.
            for (int i = 0; i < slots.length; i++) {
                if (keyframe.tracks[i] >= 0) {
                    tracked.add(Integer.valueOf(i));
                }
            }
            ArrayList corners = new ArrayList();
            for (int t = 0; t < tracked.size(); t++) {
                Float[] pair = new Float[2];
                int index = ((Number) tracked.get(t)).intValue();
                pair[0] = Float.valueOf((float) points[index].x);
                pair[1] = Float.valueOf((float) points[index].y);
                // Flattened as x0, y0, x1, y1, and so on, the layout coverageSamples takes.
                CollectionsKt.addAll(corners, ArraysKt.asList(pair));
            }
            float[] floats = CollectionsKt.toFloatArray(corners);
            SceneImage image = featureData.image;
            if (GuidedMatching.coverageSamples(floats, image.width, image.height) > 0) {
                known.add(element);
            }
        }
        if (known.size() < 3) {
            return "Недостаточно ракурсов с узнаваемыми деталями. Повторите обзор, плавно перемещая телефон на 30–50 см.";
        }
        // Largest distance between any two usable keyframe positions
        float maxDistance = 0.0F;
        // For each keyframe this finds its farthest partner, itself included at distance 0, so
        // maxDistance ends as the largest pairwise camera distance.
        for (Object outer : known) {
            Keyframe l = (Keyframe) outer;
            Iterator it3 = known.iterator();
            if (!it3.hasNext()) {
                throw new NoSuchElementException();
            }
            Keyframe k = (Keyframe) it3.next();
            float value = VectorMath.distance3(VectorMath.extractTranslation(l.features.image.camera), VectorMath.extractTranslation(k.features.image.camera));
            while (it3.hasNext()) {
                Keyframe k2 = (Keyframe) it3.next();
                float candidate = VectorMath.distance3(VectorMath.extractTranslation(l.features.image.camera), VectorMath.extractTranslation(k2.features.image.camera));
                value = Math.max(value, candidate);
            }
            maxDistance = Math.max(maxDistance, value);
        }
        if (maxDistance < 0.25F) {
            return "Нужен обзор с перемещением на 30–50 см; поворота телефона на месте недостаточно.";
        }
        return null;
    }

    /**
     * Empties keyframes, landmarks and scores together, so no keyframe keeps indices into a list
     * that was emptied.
     */
    public final void clear() {
        this.keyframes.clear();
        this.landmarks.clear();
        this.landmarkScores.clear();
    }

    /**
     * Estimates the map-to-world pose of a frame against the map's landmarks. Matches come from
     * global descriptor matching, skipped when allowBootstrap is true, and from GuidedMatching
     * around seed when seed is given. A strong lock returns the pose at once; a weaker one is
     * retried once with allowBootstrap true, seeded with its own pose; every failure returns null.
     */
    public final float[] estimatePose(SceneFeatures captured, LocalSceneMap map, float[] seed, boolean allowBootstrap) {
        byte[] descriptors = captured.descriptors;
        SceneImage image = captured.image;
        // The diagnostic fields are reset first so that a failing call leaves no values from an
        // earlier frame.
        this.sampleCount = 4;
        this.acceptedIds = SetsKt.emptySet();
        Point[] points = captured.pixels;
        this.debugLog = "features=" + points.length;
        // Descriptors are packed in list order, so a match's trainIdx is the landmark's index in
        // map.landmarks; offsets assume 32 bytes per landmark.
        byte[] targetDescriptors = new byte[map.landmarks.size() * 32];
        List mapLandmarks = map.landmarks;
        int landmarkPosition = 0;
        for (Object item : mapLandmarks) {
            byte[] landmarkDescriptor = ((SceneLandmark) item).descriptor;
            System.arraycopy(landmarkDescriptor, 0, targetDescriptors, landmarkPosition * 32, landmarkDescriptor.length);
            landmarkPosition++;
        }
        List guidedMatches = CollectionsKt.emptyList();
        // With allowBootstrap the global list is the empty list, so only guided matches around the
        // seed count.
        List globalMatches = allowBootstrap ? guidedMatches : matchDescriptors(descriptors, targetDescriptors);
        if (seed != null) {
            // Keypoints are flattened to x, y pairs for GuidedMatching.
            float[] keypointCoords = new float[points.length * 2];
            int pointIndex = 0;
            for (Point point : points) {
                int offset = pointIndex * 2;
                keypointCoords[offset] = (float) point.x;
                keypointCoords[offset + 1] = (float) point.y;
                pointIndex++;
            }
            ArrayList found = GuidedMatching.guidedMatches(mapLandmarks, keypointCoords, descriptors, image.camera, seed, image.intrinsics, image.width, image.height);
            ArrayList converted = new ArrayList(found.size());
            guidedMatches = converted;
            for (int index = 0; index < found.size(); index++) {
                SceneFeatureMatch host = (SceneFeatureMatch) found.get(index);
                // Guided results are converted to DMatch with the same query and train roles as
                // global matches so the two lists can be merged.
                DMatch match = new DMatch();
                match.queryIdx = host.feature;
                match.trainIdx = host.landmark;
                match.imgIdx = -1;
                match.distance = host.distance;
                converted.add(match);
            }
        }
        HashSet seenFeatures = new HashSet();
        HashSet seenLandmarks = new HashSet();
        // Sorting by ascending distance lets the greedy pass below keep the closest pairing for
        // each keypoint and each landmark.
        Iterable sorted = CollectionsKt.sortedWith(CollectionsKt.plus(globalMatches, guidedMatches), (a, b) -> Float.compare(((DMatch) a).distance, ((DMatch) b).distance));
        ArrayList matches = new ArrayList();
        // Each keypoint and each landmark is used by at most one match
        for (Object element : sorted) {
            DMatch matchPair = (DMatch) element;
            int featureIndex = matchPair.queryIdx;
            int landmarkIndex = matchPair.trainIdx;
            if (!seenFeatures.contains(featureIndex) && !seenLandmarks.contains(landmarkIndex)) {
                seenFeatures.add(matchPair.queryIdx);
                seenLandmarks.add(landmarkIndex);
                matches.add(element);
            }
        }
        this.debugLog += " global=" + globalMatches.size() + " guided=" + guidedMatches.size();
        this.debugLog += " matches=" + matches.size();
        // Fewer than 30 one-to-one matches is too few to attempt PnP.
        if (matches.size() < 30) {
            return null;
        }
        MatOfPoint3f sceneMat = new MatOfPoint3f();
        MatOfPoint2f imageMat = new MatOfPoint2f();
        Mat intrinsicMat = Mat.eye(3, 3, CvType.CV_64F);
        MatOfDouble distortionMat = new MatOfDouble();
        Mat rvec = new Mat();
        Mat tvec = new Mat();
        Mat ransacInliers = new Mat();
        Mat rotationMat = new Mat();
        MatOfPoint3f refinedSceneMat = new MatOfPoint3f();
        MatOfPoint2f refinedImageMat = new MatOfPoint2f();
        MatOfPoint2f projectedMat = new MatOfPoint2f();
        try {
            ArrayList scenePoints = new ArrayList(matches.size());
            for (int index = 0; index < matches.size(); index++) {
                float[] position = ((SceneLandmark) mapLandmarks.get(((DMatch) matches.get(index)).trainIdx)).point;
                scenePoints.add(new Point3(position[0], position[1], position[2]));
            }
            ArrayList imagePoints = new ArrayList(matches.size());
            for (int index = 0; index < matches.size(); index++) {
                imagePoints.add(points[((DMatch) matches.get(index)).queryIdx]);
            }
            sceneMat.fromList(scenePoints);
            imageMat.fromList(imagePoints);
            float[] intrinsics = image.intrinsics;
            // fx, fy, cx and cy are written into an identity Mat; distortionMat stays empty, so no
            // lens distortion is modelled.
            intrinsicMat.put(0, 0, new double[]{intrinsics[0]});
            intrinsicMat.put(1, 1, new double[]{intrinsics[1]});
            intrinsicMat.put(0, 2, new double[]{intrinsics[2]});
            intrinsicMat.put(1, 2, new double[]{intrinsics[3]});
            this.debugLog += " pnp";
            if (!Calib3d.solvePnPRansac(sceneMat, imageMat, intrinsicMat, distortionMat, rvec, tvec, ransacInliers)) {
                return null;
            }
            this.debugLog += " inliers=" + ransacInliers.rows();
            // Needs at least 28 RANSAC inliers and at least 30% of all matches; with 100 matches,
            // 28 inliers fail and 30 pass.
            if (ransacInliers.rows() < 28 || ransacInliers.rows() < matches.size() * 0.3) {
                return null;
            }
            // With inliers at half the matches or more, the pose is accepted without the bootstrap
            // retry.
            boolean strongLock = ransacInliers.rows() >= matches.size() * 0.5;
            int inlierCount = ransacInliers.rows();
            int[] inlierRows = new int[inlierCount];
            // solvePnPRansac gives the inliers as indices into the match list, read here as ints.
            ransacInliers.get(0, 0, inlierRows);
            ArrayList refinedMatches = new ArrayList(inlierCount);
            for (int index = 0; index < inlierCount; index++) {
                refinedMatches.add((Point) imagePoints.get(inlierRows[index]));
            }
            // Cell of a 3x3 grid over the image for each inlier
            ArrayList grid = new ArrayList(refinedMatches.size());
            for (int index = 0; index < refinedMatches.size(); index++) {
                Point imagePoint = (Point) refinedMatches.get(index);
                double scale = 3;
                // occupiedCells only goes into debugLog; x = 0.7·width falls in column 2, and the
                // coerce keeps x = width in column 2 as well.
                int x = RangesKt.coerceIn((int) (imagePoint.x * scale / image.width), 0, 2);
                grid.add(Integer.valueOf(RangesKt.coerceIn((int) (imagePoint.y * scale / image.height), 0, 2) * 3 + x));
            }
            Set occupiedCells = CollectionsKt.toSet(grid);
            this.debugLog += " cells=" + occupiedCells.size();
            float[] usedPoints = new float[refinedMatches.size() * 2];
            for (int index = 0; index < refinedMatches.size(); index++) {
                Point usedPoint = (Point) refinedMatches.get(index);
                int offset = index * 2;
                usedPoints[offset] = (float) usedPoint.x;
                usedPoints[offset + 1] = (float) usedPoint.y;
            }
            // Zero coverage samples rejects the pose; any other value becomes sampleCount.
            int sampleCount2 = GuidedMatching.coverageSamples(usedPoints, image.width, image.height);
            this.debugLog += " coverageSamples=" + sampleCount2;
            if (sampleCount2 == 0) {
                return null;
            }
            this.sampleCount = sampleCount2;
            ArrayList sceneSubset = new ArrayList(inlierCount);
            for (int index = 0; index < inlierCount; index++) {
                sceneSubset.add((Point3) scenePoints.get(inlierRows[index]));
            }
            refinedSceneMat.fromList(sceneSubset);
            refinedImageMat.fromList(refinedMatches);
            // Refines the RANSAC rvec and tvec in place using only the inliers.
            Calib3d.solvePnPRefineLM(refinedSceneMat, refinedImageMat, intrinsicMat, distortionMat, rvec, tvec);
            Calib3d.projectPoints(refinedSceneMat, rvec, tvec, intrinsicMat, distortionMat, projectedMat);
            // projectedMat holds one float x, y pair per inlier in inlier order, so entry i lines
            // up with refinedMatches entry i.
            int refinedCount = (int) projectedMat.total();
            Point[] refinedRaw = new Point[refinedCount];
            if (refinedCount != 0) {
                float[] raw = new float[refinedCount * 2];
                projectedMat.get(0, 0, raw);
                for (int i5 = 0; i5 < refinedCount; i5++) {
                    int offset = i5 * 2;
                    refinedRaw[i5] = new Point(raw[offset], raw[offset + 1]);
                }
            }
            ArrayList errors = new ArrayList(refinedCount);
            for (int index = 0; index < refinedCount; index++) {
                Point refined = refinedRaw[index];
                Point measured = (Point) refinedMatches.get(index);
                errors.add(Double.valueOf(Math.hypot(refined.x - measured.x, refined.y - measured.y)));
            }
            // Index size/2 is the median for odd counts and the upper middle for even ones; with 5
            // errors it is the third smallest.
            List sortedErrors = CollectionsKt.sorted(errors);
            this.debugLog = this.debugLog + " error=" + ((Number) sortedErrors.get(sortedErrors.size() / 2)).doubleValue() + "/" + ((Number) CollectionsKt.last(sortedErrors)).doubleValue();
            // Median and worst reprojection error of the refined pose
            if (((Number) sortedErrors.get(sortedErrors.size() / 2)).doubleValue() > 1.5 || ((Number) CollectionsKt.last(sortedErrors)).doubleValue() > 4.0) {
                return null;
            }
            Calib3d.Rodrigues(rvec, rotationMat);
            // OpenCV camera axes to a camera looking down -z with y up
            float[] mapToCamera = new float[16];
            mapToCamera[0] = 1.0F;
            mapToCamera[5] = 1.0F;
            mapToCamera[10] = 1.0F;
            mapToCamera[15] = 1.0F;
            for (int i6 = 0; i6 < 3; i6++) {
                // Rows 1 and 2 of the rotation and translation are negated, flipping y and z;
                // element col·4+row stores the result column-major.
                float sign = i6 == 0 ? 1.0F : -1.0F;
                for (int i7 = 0; i7 < 3; i7++) {
                    mapToCamera[(i7 * 4) + i6] = (float) rotationMat.get(i6, i7)[0] * sign;
                }
                mapToCamera[i6 + 12] = (float) tvec.get(i6, 0)[0] * sign;
            }
            // image.camera maps camera to world, so the product maps map coordinates to world.
            // pose[5] is the world y component of the map's y axis.
            float[] pose = VectorMath.multiplyMatricesColumns(image.camera, mapToCamera);
            this.debugLog += " up=" + pose[5];
            boolean hasFinite = true;
            for (int i8 = 0; i8 < 16; i8++) {
                // Math.abs of NaN fails the <= test, so NaN entries count as non-finite along with
                // infinite ones.
                if (!(Math.abs(pose[i8]) <= Float.MAX_VALUE)) {
                    hasFinite = false;
                    break;
                }
            }
            // The map's up axis must stay within 3 degrees of vertical
            if (!hasFinite || !(pose[5] > Math.cos(Math.toRadians(3.0)))) {
                return null;
            }
            // Inverting map-to-camera gives camera-to-map, whose translation is the camera center
            // in map coordinates; more than 25 units from the map origin rejects the pose.
            float[] cameraCenter = VectorMath.invertTransform(mapToCamera);
            if (VectorMath.distance3(VectorMath.extractTranslation(cameraCenter), new float[]{0.0F, 0.0F, 0.0F}) > 25.0F) {
                return null;
            }
            // All inlier landmarks have to be in front of the camera
            for (int index = 0; index < inlierCount; index++) {
                float[] usedPoint = ((SceneLandmark) mapLandmarks.get(((DMatch) matches.get(inlierRows[index])).trainIdx)).point;
                float[] renderPoint = new float[3];
                for (int i9 = 0; i9 < 3; i9++) {
                    // The same column-major transform as in reprojectionError, with the same 0.15
                    // margin in front of the camera.
                    renderPoint[i9] = (usedPoint[0] * mapToCamera[i9]) + (usedPoint[1] * mapToCamera[i9 + 4]) + (usedPoint[2] * mapToCamera[i9 + 8]) + mapToCamera[i9 + 12];
                }
                if (renderPoint[2] >= -0.15F) {
                    return null;
                }
            }
            ArrayList usedLandmarkIds = new ArrayList(inlierCount);
            for (int index = 0; index < inlierCount; index++) {
                usedLandmarkIds.add(Integer.valueOf(((DMatch) matches.get(inlierRows[index])).trainIdx));
            }
            Set set2 = CollectionsKt.toSet(usedLandmarkIds);
            // On a strong lock the inlier landmark ids become acceptedIds.
            if (strongLock) {
                this.acceptedIds = set2;
                this.debugLog += " accepted";
                return pose;
            }
            // The retry itself does not retry, so recursion stops after one level.
            if (allowBootstrap) {
                return null;
            }
            // Weak lock: retry with guided matches only and count the landmarks it adds
            String previousLog = this.debugLog;
            // The inner call resets and rewrites debugLog, sampleCount and acceptedIds, so
            // afterwards those fields describe the retry; acceptedIds stays empty unless the retry
            // reached a strong lock.
            float[] bootstrapPose = estimatePose(captured, map, pose, true);
            Set recruitedIds = this.acceptedIds;
            int recruit = 0;
            for (Object id : recruitedIds) {
                // recruit counts landmarks the retry accepted that were not inliers of this pass.
                if (!set2.contains(((Number) id).intValue())) {
                    recruit++;
                }
            }
            this.debugLog = previousLog + " bootstrap[" + this.debugLog + "] recruited=" + recruit;
            // The retry's pose is used only when it exists and brought in at least eight new
            // landmarks; the weak pose itself is never returned.
            return (bootstrapPose != null && recruit >= 8) ? bootstrapPose : null;
        } finally {
            // Every native Mat is released on every exit, including the early null returns.
            for (Mat it15 : new Mat[]{sceneMat, imageMat, intrinsicMat, distortionMat, rvec, tvec, ransacInliers, rotationMat, refinedSceneMat, refinedImageMat, projectedMat}) {
                it15.release();
            }
        }
    }
}
