package matching;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.AppHelpers;
import scene.SceneFeatureMatch;
import scene.SceneLandmark;

/**
 * Image coverage of matched keypoints and descriptor matching guided by a pose estimate.
 * Keypoint coordinates are packed (x, y) pairs; descriptors are 32-byte ORB descriptors back to
 * back, keypoint n owning bytes n*32 to n*32+31.
 */
public final class GuidedMatching {
    /** Search radius around a projected landmark, in pixels. */
    private static final float SEARCH_RADIUS = 24.0f;
    /** Largest Hamming distance accepted for a guided match (of 256 bits). */
    private static final int MAX_DISTANCE = 64;
    /** The best candidate must beat the second best within the radius by this ratio. */
    private static final float RATIO = 0.8f;

    private GuidedMatching() {
    }

    /**
     * How many consecutive confirming samples a pose supported by these points needs (4 to 8),
     * from how many cells of a 3x3 grid over the image hold at least two points. Returns 0 when
     * fewer than 3 cells are covered, which is too little to trust the pose.
     */
    public static int coverageSamples(float[] xy, int width, int height) {
        if (width <= 0 || height <= 0) {
            return 0;
        }
        int[] counts = new int[9];
        for (int i = 0; i + 1 < xy.length; i += 2) {
            float x = xy[i];
            float y = xy[i + 1];
            if (!(x >= 0 && x <= width && y >= 0 && y <= height)) {
                continue;
            }
            int column = Math.min(2, (int) (x * 3 / width));
            int row = Math.min(2, (int) (y * 3 / height));
            counts[row * 3 + column]++;
        }
        int covered = 0;
        for (int count : counts) {
            if (count >= 2) {
                covered++;
            }
        }
        // 7 or more cells give the minimum of 4 samples; each missing cell asks for one more.
        if (covered < 3) {
            return 0;
        }
        return Math.max(4, Math.min(8, 11 - covered));
    }

    /**
     * Projects each landmark (map coordinates) into the image with the seed map-to-world pose and
     * the camera pose, then looks for the keypoint within SEARCH_RADIUS whose descriptor is
     * nearest by Hamming distance. A keypoint is given to at most one landmark, the closer one.
     */
    public static ArrayList<SceneFeatureMatch> guidedMatches(List<SceneLandmark> landmarks, float[] keypointXY, byte[] descriptors,
                                                             float[] cameraToWorld, float[] seedMapToWorld, float[] intrinsics,
                                                             int width, int height) {
        int keypointCount = Math.min(keypointXY.length / 2, descriptors.length / 32);
        float[] mapToCamera = AppHelpers.multiplyMatrices(AppHelpers.invertTransform(cameraToWorld), seedMapToWorld);
        float radiusSq = SEARCH_RADIUS * SEARCH_RADIUS;
        // Best match per keypoint so far, as the landmark index and the distance.
        int[] bestLandmark = new int[keypointCount];
        int[] bestDistance = new int[keypointCount];
        Arrays.fill(bestLandmark, -1);

        for (int l = 0; l < landmarks.size(); l++) {
            SceneLandmark landmark = landmarks.get(l);
            float[] camera = AppHelpers.transformPoint(mapToCamera, landmark.point);
            float depth = camera[2];
            // In front of the camera only, as PlaneTracker.reprojectionError requires.
            if (depth >= -0.15f) {
                continue;
            }
            float u = intrinsics[0] * camera[0] / -depth + intrinsics[2];
            float v = intrinsics[1] * camera[1] / depth + intrinsics[3];
            if (u < -SEARCH_RADIUS || v < -SEARCH_RADIUS || u > width + SEARCH_RADIUS || v > height + SEARCH_RADIUS) {
                continue;
            }
            int first = Integer.MAX_VALUE;
            int second = Integer.MAX_VALUE;
            int firstIndex = -1;
            for (int k = 0; k < keypointCount; k++) {
                float dx = keypointXY[k * 2] - u;
                float dy = keypointXY[k * 2 + 1] - v;
                if (dx * dx + dy * dy > radiusSq) {
                    continue;
                }
                int distance = hamming(landmark.descriptor, descriptors, k * 32);
                if (distance < first) {
                    second = first;
                    first = distance;
                    firstIndex = k;
                } else if (distance < second) {
                    second = distance;
                }
            }
            if (firstIndex < 0 || first > MAX_DISTANCE) {
                continue;
            }
            if (second != Integer.MAX_VALUE && !(first < second * RATIO)) {
                continue;
            }
            if (bestLandmark[firstIndex] < 0 || first < bestDistance[firstIndex]) {
                bestLandmark[firstIndex] = l;
                bestDistance[firstIndex] = first;
            }
        }

        ArrayList<SceneFeatureMatch> matches = new ArrayList<>();
        for (int k = 0; k < keypointCount; k++) {
            if (bestLandmark[k] >= 0) {
                matches.add(new SceneFeatureMatch(k, bestLandmark[k], bestDistance[k]));
            }
        }
        return matches;
    }

    private static int hamming(byte[] descriptor, byte[] all, int offset) {
        int sum = 0;
        int length = Math.min(32, descriptor.length);
        for (int i = 0; i < length; i++) {
            sum += Integer.bitCount((descriptor[i] ^ all[offset + i]) & 0xff);
        }
        return sum;
    }
}
