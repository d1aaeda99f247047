/*
 * Immutable marker value holding a non-null string id and x, y, z float coordinates, with
 * field-wise toString, hashCode and equals.
 */
package app.qr;

import kotlin.jvm.internal.Intrinsics;

public final class QrMarker {
    public final String id;

    public final float x;

    public final float y;

    public final float z;

    public QrMarker(String id, float x, float y, float z) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public String toString() {
        return "QRMarker(id=" + this.id + ", x=" + this.x + ", y=" + this.y + ", z=" + this.z + ')';
    }

    public int hashCode() {
        // Folds id, x, y and z with the multiplier 31, in the same order that equals checks them.
        int hash = (this.id.hashCode() * 31 + Float.hashCode(this.x)) * 31;
        hash = (hash + Float.hashCode(this.y)) * 31;
        return Float.hashCode(this.z) + hash;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof QrMarker)) {
            return false;
        }
        QrMarker qRMarker = (QrMarker) obj;
        if (!Intrinsics.areEqual(this.id, qRMarker.id)) {
            return false;
        }
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, so equality
        // agrees with Float.hashCode for such coordinates.
        if (Float.compare(this.x, qRMarker.x) != 0) {
            return false;
        }
        if (Float.compare(this.y, qRMarker.y) != 0) {
            return false;
        }
        if (Float.compare(this.z, qRMarker.z) == 0) {
            return true;
        }
        return false;
    }
}
