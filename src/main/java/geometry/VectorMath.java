package geometry;

import app.util.AppHelpers;

/**
 * Vector helpers of the scene tracker. Poses are column-major float[16] camera-to-world
 * transforms; intrinsics are (fx, fy, cx, cy) with image y growing downward and the camera
 * looking down −z.
 */
public final class VectorMath {
    private VectorMath() {
    }

    public static float distance3(float[] a, float[] b) {
        return AppHelpers.distance3(a, b);
    }

    public static float[] extractTranslation(float[] m) {
        return new float[]{m[12], m[13], m[14]};
    }

    /**
     * Dot product of the z axes (third columns) of two poses: 1 when both look the same way.
     */
    public static float dotProduct3(float[] a, float[] b) {
        return a[8] * b[8] + a[9] * b[9] + a[10] * b[10];
    }

    /** Dot product of two 3-vectors, in double. */
    public static double dotProduct2(float[] a, float[] b) {
        return (double) a[0] * b[0] + (double) a[1] * b[1] + (double) a[2] * b[2];
    }

    public static float[] invertTransform(float[] m) {
        return AppHelpers.invertTransform(m);
    }

    public static float[] multiplyMatricesColumns(float[] a, float[] b) {
        return AppHelpers.multiplyMatrices(a, b);
    }

    /**
     * World-space unit direction of the viewing ray through pixel (px, py) of a camera with the
     * given camera-to-world pose.
     */
    public static float[] normalizeProjectedDirection(float[] cameraToWorld, float px, float py, float[] intrinsics) {
        float x = (px - intrinsics[2]) / intrinsics[0];
        float y = -(py - intrinsics[3]) / intrinsics[1];
        float z = -1.0f;
        float[] dir = new float[3];
        for (int i = 0; i < 3; i++) {
            dir[i] = cameraToWorld[i] * x + cameraToWorld[4 + i] * y + cameraToWorld[8 + i] * z;
        }
        float length = (float) Math.sqrt(dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2]);
        for (int i = 0; i < 3; i++) {
            dir[i] /= length;
        }
        return dir;
    }
}
