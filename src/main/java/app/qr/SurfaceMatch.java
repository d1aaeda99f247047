/*
 * Immutable value pairing a query vector with a matched normal, world point and distance, with
 * equals, hashCode and toString covering all four fields.
 */
package app.qr;

import kotlin.jvm.internal.Intrinsics;

public final class SurfaceMatch {
    public final Vector3 query;
    public final Vector3 normal;
    public final Vector3 world;
    public final double distance;

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof SurfaceMatch)) {
                return false;
            }
            SurfaceMatch surfaceMatch = (SurfaceMatch) obj;
            if (!Intrinsics.areEqual(this.query, surfaceMatch.query)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.normal, surfaceMatch.normal)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.world, surfaceMatch.world)) {
                return false;
            }
            // Double.compare makes NaN distances equal and keeps 0.0 apart from -0.0.
            if (!(Double.compare(this.distance, surfaceMatch.distance) == 0)) {
                return false;
            }
            return true;
        }
        return true;
    }

    public final int hashCode() {
        // Folds query, normal, world and distance with the multiplier 31, in the same order that
        // equals checks them.
        return Double.hashCode(this.distance)
            + ((this.world.hashCode()
            + ((this.normal.hashCode()
            + (this.query.hashCode() * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "Match(q=" + this.query
            + ", normal=" + this.normal
            + ", world=" + this.world
            + ", distance=" + this.distance
            + ')';
    }

    /**
     * Nothing is checked here; equals accepts a null vector through areEqual, but hashCode then
     * throws NullPointerException.
     */
    public SurfaceMatch(
        Vector3 query, Vector3 normal,
        Vector3 world, double distance
    ) {
        this.query = query;
        this.normal = normal;
        this.world = world;
        this.distance = distance;
    }
}
