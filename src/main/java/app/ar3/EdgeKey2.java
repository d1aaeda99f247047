/*
 * Ordered pair of point keys used as a hashable value. Equality and hash both depend on order, so
 * an edge (a, b) differs from (b, a). Both ends must be non-null for hashCode to work.
 */
package app.ar3;

public final class EdgeKey2 {
    public final PointKey3 from;
    public final PointKey3 to;

    public EdgeKey2(PointKey3 pointKey3, PointKey3 pointKey32) {
        this.from = pointKey3;
        this.to = pointKey32;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EdgeKey2)) {
            return false;
        }
        EdgeKey2 edgeKey2 = (EdgeKey2) obj;
        return kotlin.jvm.internal.Intrinsics.areEqual(this.from, edgeKey2.from) && kotlin.jvm.internal.Intrinsics.areEqual(this.to, edgeKey2.to);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Combines the hashes as 31 * hash(from) + hash(to).
        return this.to.hashCode() + (this.from.hashCode() * 31);
    }

    public final String toString() {
        return "EdgeKey(a=" + this.from + ", b=" + this.to + ")";
    }
}
