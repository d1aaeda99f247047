/*
 * Immutable marker record: an id, a 3D position, a QR payload and a long timestamp, with value
 * equality over all six fields.
 */
package app.ar3;

import kotlin.jvm.internal.Intrinsics;

public final class MarkerData {
    public final String id;
    public final String qrData;
    public final long timestamp;
    public final float x;
    public final float y;
    public final float z;

    public MarkerData(String id, float x, float y, float z, String str, long timestamp) {
        // Only qrData is null-checked; passing null throws at construction through the Kotlin
        // intrinsic.
        Intrinsics.checkNotNullParameter(str, "qrData");
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.qrData = str;
        this.timestamp = timestamp;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MarkerData)) {
            return false;
        }
        MarkerData markerData = (MarkerData) obj;
        if (!Intrinsics.areEqual(id, markerData.id)) {
            return false;
        }
        // Float.compare makes NaN coordinates equal to each other and separates 0.0f from -0.0f.
        if (Float.compare(x, markerData.x) != 0) {
            return false;
        }
        if (Float.compare(y, markerData.y) != 0) {
            return false;
        }
        if (Float.compare(z, markerData.z) != 0) {
            return false;
        }
        if (!Intrinsics.areEqual(qrData, markerData.qrData)) {
            return false;
        }
        // The same position and payload with a different timestamp counts as a different marker.
        if (timestamp != markerData.timestamp) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return Long.hashCode(timestamp) + ((((((((id.hashCode() * 31) + Float.hashCode(x)) * 31) + Float.hashCode(y)) * 31) + Float.hashCode(z)) * 31) + qrData.hashCode()) * 31;
    }

    public final String toString() {
        return "MarkerData(id=" + id + ", x=" + x + ", y=" + y + ", z=" + z + ", qrData=" + qrData + ", timestamp=" + timestamp + ")";
    }
}
