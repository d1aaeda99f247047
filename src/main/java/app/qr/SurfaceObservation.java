/*
 * Immutable record of one observation: an ArTools surface, a model point, a measured point and a
 * list of point vectors, with field-wise equals, hashCode and toString.
 */
package app.qr;

import kotlin.jvm.internal.Intrinsics;
import app.ar2.ArTools;

import java.util.List;

public final class SurfaceObservation {
    public final Vector3 measuredPoint;
    public final Vector3 modelPoint;
    public final List<Vector3> points;
    public final ArTools surface;

    public SurfaceObservation(
        ArTools surface, Vector3 modelPoint,
        Vector3 measuredPoint, List<Vector3> points
    ) {
        // Each of the three vector arguments throws, naming the parameter, when it is null;
        // surface is not checked.
        Intrinsics.checkNotNullParameter(
            modelPoint, "modelPoint"
        );
        Intrinsics.checkNotNullParameter(
            measuredPoint, "measuredPoint"
        );
        Intrinsics.checkNotNullParameter(
            points, "points"
        );
        // The list is stored as given, so later changes the caller makes to it show through here
        // and alter both equals and hashCode.
        this.surface = surface;
        this.modelPoint = modelPoint;
        this.measuredPoint = measuredPoint;
        this.points = points;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof SurfaceObservation)) {
                return false;
            }
            SurfaceObservation surfaceObservation = (SurfaceObservation) obj;
            if (!Intrinsics.areEqual(this.surface, surfaceObservation.surface)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.modelPoint, surfaceObservation.modelPoint)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.measuredPoint, surfaceObservation.measuredPoint)) {
                return false;
            }
            // List equality compares elements pairwise in order using Vector3.equals.
            if (!Intrinsics.areEqual(this.points, surfaceObservation.points)) {
                return false;
            }
            return true;
        }
        return true;
    }

    public final int hashCode() {
        // Folds surface, modelPoint, measuredPoint and points with the multiplier 31. A null
        // surface makes this throw NullPointerException, although equals accepts it.
        return this.points.hashCode()
            + ((this.measuredPoint.hashCode()
                + ((this.modelPoint.hashCode()
                + (this.surface.hashCode() * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "Observation(surface=" + this.surface + ", modelPoint=" + this.modelPoint + ", measuredPoint=" + this.measuredPoint + ", points=" + this.points + ')';
    }
}
