/*
 * Immutable value pairing a Marker with the ARCore Anchor recorded for it; two observations are
 * equal only when both their markers and their anchors are equal, and hashCode mixes the same two
 * fields.
 */
package app.ar3;

import com.google.ar.core.Anchor;

import kotlin.jvm.internal.Intrinsics;

public final class CalibrationObservation {
    public final Marker marker;
    public final Anchor anchor;

    public CalibrationObservation(Marker marker, Anchor anchor) {
        this.marker = marker;
        this.anchor = anchor;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CalibrationObservation)) {
            return false;
        }
        CalibrationObservation calibrationObservation = (CalibrationObservation) obj;
        return Intrinsics.areEqual(this.marker, calibrationObservation.marker) && Intrinsics.areEqual(this.anchor, calibrationObservation.anchor);
    }

    public final int hashCode() {
        // Computes marker hash times 31 plus anchor hash, over the same fields equals compares; a
        // null marker or anchor makes this throw.
        return this.anchor.hashCode() + (this.marker.hashCode() * 31);
    }

    public final String toString() {
        return "CalibrationObservation(marker=" + this.marker + ", anchor=" + this.anchor + ")";
    }
}
