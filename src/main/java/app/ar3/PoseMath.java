package app.ar3;

/** Pose helpers for the AR gestures. */
public final class PoseMath {
    private PoseMath() {
    }

    /**
     * Camera view direction projected on the horizontal XZ plane, normalised, as {x, z}. The
     * camera looks along -zAxis; when it looks straight up or down, the direction 90° to the left
     * of the camera's X axis is used. Returns {0, 0} when neither gives a direction.
     */
    public static float[] horizontalDirection(float[] zAxis, float[] xAxis) {
        float x = -zAxis[0];
        float z = -zAxis[2];
        float length = (float) Math.hypot(x, z);
        if (!(length > 1e-4f)) {
            x = xAxis[2];
            z = -xAxis[0];
            length = (float) Math.hypot(x, z);
        }
        if (!(length > 1e-4f) || !(length <= Float.MAX_VALUE)) {
            return new float[]{0.0f, 0.0f};
        }
        return new float[]{x / length, z / length};
    }
}
