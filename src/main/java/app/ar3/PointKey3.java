/*
 * Three-long point key with value equality, a matching hash and a compareTo that hands
 * compareValuesBy three selectors, checked in the order given, so the key works in both hash-based
 * and sorted collections.
 */
package app.ar3;

public final class PointKey3 implements Comparable {
    public final long x;
    public final long y;
    public final long z;

    public PointKey3(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public final int compareTo(Object other) {
        PointKey3 pointKey3 = (PointKey3) other;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pointKey3, "other");
        return kotlin.comparisons.ComparisonsKt.compareValuesBy(this, pointKey3, XPropertyReference.instance, CoordinateYReference.Y_PROPERTY, CoordinateZReference.Z_PROPERTY);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PointKey3)) {
            return false;
        }
        PointKey3 pointKey3 = (PointKey3) other;
        return this.x == pointKey3.x && this.y == pointKey3.y && this.z == pointKey3.z;
    }

    @Override
    public final int hashCode() {
        // The hash is (hash(x)*31 + hash(y))*31 + hash(z); for x=1, y=2, z=3 this gives
        // (31+2)*31+3 = 1026.
        return Long.hashCode(this.z) + (Long.hashCode(this.x) * 31 + Long.hashCode(this.y)) * 31;
    }

    @Override
    public final String toString() {
        return "Key(x=" + this.x + ", y=" + this.y + ", z=" + this.z + ")";
    }
}
