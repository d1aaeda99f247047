/*
 * Value type tying a PlanGeometry to an axis number and a spatial index object. Equality compares
 * all three fields, and the hash combines them in the same order. spatial must be non-null, since
 * hashCode calls it directly.
 */
package app.ar3;

import kotlin.jvm.internal.Intrinsics;

public final class Indexed {
    public final PlanGeometry geometry;
    public final int axis;
    public final Object spatial;

    public Indexed(PlanGeometry planGeometry, int i, Object spatialIndex) {
        this.geometry = planGeometry;
        this.axis = i;
        this.spatial = spatialIndex;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Indexed)) {
            return false;
        }
        Indexed indexed = (Indexed) obj;
        return Intrinsics.areEqual(this.geometry, indexed.geometry) && this.axis == indexed.axis && Intrinsics.areEqual(this.spatial, indexed.spatial);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Computes (31 * geometry + axis) * 31 + spatial.
        return this.spatial.hashCode() + ((this.geometry.hashCode() * 31) + Integer.hashCode(this.axis)) * 31;
    }

    public final String toString() {
        return "Indexed(geometry=" + this.geometry + ", axis=" + this.axis + ", spatial=" + this.spatial + ")";
    }
}
