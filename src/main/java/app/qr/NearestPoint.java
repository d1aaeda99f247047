/*
 * Immutable value holding a point, its normal and a distance, with field-wise equals, hashCode and
 * toString.
 */
package app.qr;

import kotlin.jvm.internal.Intrinsics;

public final class NearestPoint {
    public final Vector3 point;
    public final Vector3 normal;
    public final double distance;

    public NearestPoint(Vector3 point, Vector3 normal, double distance) {
        // Only normal is checked, and a null throws here. A null point is still accepted by equals
        // through areEqual, but hashCode then throws NullPointerException because it calls
        // point.hashCode().
        Intrinsics.checkNotNullParameter(normal, "normal");
        this.point = point;
        this.normal = normal;
        this.distance = distance;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof NearestPoint)) {
                return false;
            }
            NearestPoint nearestPoint = (NearestPoint) obj;
            if (!Intrinsics.areEqual(this.point, nearestPoint.point)
                || !Intrinsics.areEqual(this.normal, nearestPoint.normal)
                || Double.compare(this.distance, nearestPoint.distance) != 0) {
                return false;
            }
            return true;
        }
        return true;
    }

    public final int hashCode() {
        int hashCode = this.point.hashCode();
        // Folds point, normal and distance in that order with the multiplier 31.
        return Double.hashCode(this.distance)
            + ((this.normal.hashCode() + (hashCode * 31)) * 31);
    }

    public final String toString() {
        return "Nearest(point=" + this.point + ", normal=" + this.normal
                + ", distance=" + this.distance + ')';
    }
}
