/*
 * Value type pairing a string id with a coordinate array.
 */
package app.ar3;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class Marker {
    public final float[] point;
    public final String id;

    public Marker(String str, float[] fArr) {
        // A null id is rejected at construction. This lets hashCode call id.hashCode() without a
        // check.
        Intrinsics.checkNotNullParameter(str, "id");
        this.id = str;
        this.point = fArr;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Marker)) {
            return false;
        }
        Marker marker = (Marker) obj;
        if (!Intrinsics.areEqual(this.id, marker.id)) {
            return false;
        }
        // point is compared by array reference, not by contents, while hashCode hashes the
        // contents.
        if (!Intrinsics.areEqual(this.point, marker.point)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.point) + (this.id.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Marker(id=" + this.id + ", point=" + Arrays.toString(this.point) + ")";
    }
}
