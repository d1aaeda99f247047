// Stand-in for the ARCore device service (not the real SDK).
package com.google.ar.core;

import java.util.Locale;

/** A rigid transform: a rotation (unit quaternion x, y, z, w) followed by a translation. */
public class Pose {
    public static final Pose IDENTITY = new Pose(new float[] {0f, 0f, 0f}, new float[] {0f, 0f, 0f, 1f});

    private final float tx, ty, tz;
    private final float qx, qy, qz, qw;

    public Pose(float[] translation, float[] rotation) {
        tx = translation[0];
        ty = translation[1];
        tz = translation[2];
        float n = (float) Math.sqrt(rotation[0] * rotation[0] + rotation[1] * rotation[1]
                + rotation[2] * rotation[2] + rotation[3] * rotation[3]);
        if (n == 0f) n = 1f;
        qx = rotation[0] / n;
        qy = rotation[1] / n;
        qz = rotation[2] / n;
        qw = rotation[3] / n;
    }

    public static Pose makeTranslation(float tx, float ty, float tz) {
        return new Pose(new float[] {tx, ty, tz}, new float[] {0f, 0f, 0f, 1f});
    }

    public static Pose makeTranslation(float[] translation) {
        return makeTranslation(translation[0], translation[1], translation[2]);
    }

    public float tx() { return tx; }

    public float ty() { return ty; }

    public float tz() { return tz; }

    public float qx() { return qx; }

    public float qy() { return qy; }

    public float qz() { return qz; }

    public float qw() { return qw; }

    public float[] getTranslation() {
        return new float[] {tx, ty, tz};
    }

    public float[] getRotationQuaternion() {
        return new float[] {qx, qy, qz, qw};
    }

    /** Rotates v by this pose's rotation only: q * v * q^-1. */
    public float[] rotateVector(float[] v) {
        float x = v[0], y = v[1], z = v[2];
        // t = 2 * cross(q.xyz, v); v' = v + w * t + cross(q.xyz, t)
        float cx = 2f * (qy * z - qz * y);
        float cy = 2f * (qz * x - qx * z);
        float cz = 2f * (qx * y - qy * x);
        return new float[] {
            x + qw * cx + (qy * cz - qz * cy),
            y + qw * cy + (qz * cx - qx * cz),
            z + qw * cz + (qx * cy - qy * cx)
        };
    }

    /** Maps a point from this pose's local frame to the world frame. */
    public float[] transformPoint(float[] point) {
        float[] r = rotateVector(point);
        return new float[] {r[0] + tx, r[1] + ty, r[2] + tz};
    }

    public float[] getXAxis() {
        return rotateVector(new float[] {1f, 0f, 0f});
    }

    public float[] getYAxis() {
        return rotateVector(new float[] {0f, 1f, 0f});
    }

    public float[] getZAxis() {
        return rotateVector(new float[] {0f, 0f, 1f});
    }

    /** this * rhs: applies rhs first, then this. */
    public Pose compose(Pose rhs) {
        float[] t = transformPoint(rhs.getTranslation());
        float x = qw * rhs.qx + qx * rhs.qw + qy * rhs.qz - qz * rhs.qy;
        float y = qw * rhs.qy - qx * rhs.qz + qy * rhs.qw + qz * rhs.qx;
        float z = qw * rhs.qz + qx * rhs.qy - qy * rhs.qx + qz * rhs.qw;
        float w = qw * rhs.qw - qx * rhs.qx - qy * rhs.qy - qz * rhs.qz;
        return new Pose(t, new float[] {x, y, z, w});
    }

    public Pose inverse() {
        Pose rotation = new Pose(new float[] {0f, 0f, 0f}, new float[] {-qx, -qy, -qz, qw});
        float[] t = rotation.rotateVector(new float[] {-tx, -ty, -tz});
        return new Pose(t, rotation.getRotationQuaternion());
    }

    /** Writes the 4x4 column-major matrix of this pose to dest[offset..offset + 15]. */
    public void toMatrix(float[] dest, int offset) {
        float[] x = getXAxis(), y = getYAxis(), z = getZAxis();
        dest[offset] = x[0];
        dest[offset + 1] = x[1];
        dest[offset + 2] = x[2];
        dest[offset + 3] = 0f;
        dest[offset + 4] = y[0];
        dest[offset + 5] = y[1];
        dest[offset + 6] = y[2];
        dest[offset + 7] = 0f;
        dest[offset + 8] = z[0];
        dest[offset + 9] = z[1];
        dest[offset + 10] = z[2];
        dest[offset + 11] = 0f;
        dest[offset + 12] = tx;
        dest[offset + 13] = ty;
        dest[offset + 14] = tz;
        dest[offset + 15] = 1f;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "t:[x:%.3f, y:%.3f, z:%.3f], q:[x:%.2f, y:%.2f, z:%.2f, w:%.2f]",
                tx, ty, tz, qx, qy, qz, qw);
    }
}
