/*
 * Value type bundling extracted geometric features: corners, edges, midpoints, centres and centre
 * radii. Equality and hash cover all five fields in declaration order, so two instances are equal
 * only when every list matches element by element.
 */
package app.ar3;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class Features {
    public final List centerRadii;
    public final List centers;
    /**
     * corners and edges are not null-checked, but equals and hashCode call methods on them
     * directly, so both must be non-null.
     */
    public final Object corners;
    public final Object edges;
    public final List midpoints;

    public Features(List list, List list2, List list3, List list4, List list5) {
        // A null for any of these three lists fails at construction, before any field is assigned.
        Intrinsics.checkNotNullParameter(list3, "midpoints");
        Intrinsics.checkNotNullParameter(list4, "centers");
        Intrinsics.checkNotNullParameter(list5, "centerRadii");
        this.corners = list;
        this.edges = list2;
        this.midpoints = list3;
        this.centers = list4;
        this.centerRadii = list5;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Features)) {
            return false;
        }
        Features features = (Features) obj;
        return this.corners.equals(features.corners) && this.edges.equals(features.edges) && Intrinsics.areEqual(this.midpoints, features.midpoints) && Intrinsics.areEqual(this.centers, features.centers) && Intrinsics.areEqual(this.centerRadii, features.centerRadii);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Folds each field's hash in declaration order with a multiplier of 31, starting from
        // corners.
        return this.centerRadii.hashCode() + (this.centers.hashCode() + (this.midpoints.hashCode() + (this.edges.hashCode() + (this.corners.hashCode() * 31)) * 31) * 31) * 31;
    }

    public final String toString() {
        return "Features(corners=" + this.corners + ", edges=" + this.edges + ", midpoints=" + this.midpoints + ", centers=" + this.centers + ", centerRadii=" + this.centerRadii + ")";
    }
}
