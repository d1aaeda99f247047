/*
 * Immutable pairing of a parsed QrMarker with an Anchor, the optional source coordinates and the
 * coordinate system they belong to, with value-style toString, hashCode and equals over all four
 * fields.
 */
package app.qr;

import com.google.ar.core.Anchor;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class Detection {
    public final QrMarker marker;
    public final Anchor anchor;
    public final float[] sourceCoordinates;
    public final ModelType coordinateSystem;

    public Detection(QrMarker marker, Anchor anchor, float[] sourceCoordinates, ModelType coordinateSystem) {
        // marker and coordinateSystem must be non-null, and a null throws here; sourceCoordinates
        // may be null.
        Intrinsics.checkNotNullParameter(marker, "marker");
        Intrinsics.checkNotNullParameter(coordinateSystem, "coordinateSystem");
        this.marker = marker;
        this.anchor = anchor;
        this.sourceCoordinates = sourceCoordinates;
        this.coordinateSystem = coordinateSystem;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("Detection(marker=");
        builder.append(this.marker);
        builder.append(", anchor=");
        builder.append(this.anchor);
        builder.append(", sourceCoordinates=");
        builder.append(Arrays.toString(this.sourceCoordinates)).append(", coordinateSystem=");
        return builder.append(this.coordinateSystem).append(')').toString();
    }

    @Override
    public final int hashCode() {
        // Same 31-multiplier fold as DecodeResult; a null sourceCoordinates adds 0, otherwise its
        // contents are hashed.
        int result = this.marker.hashCode() * 31;
        result = (this.anchor.hashCode() + result) * 31;
        result = (result + (this.sourceCoordinates == null ? 0 : Arrays.hashCode(this.sourceCoordinates))) * 31;
        return this.coordinateSystem.hashCode() + result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Detection)) return false;
        Detection that = (Detection) other;
        if (!Intrinsics.areEqual(this.marker, that.marker)) return false;
        if (!Intrinsics.areEqual(this.anchor, that.anchor)) return false;
        // As in DecodeResult, the array is compared by identity through Object.equals, not by its
        // contents.
        if (!Intrinsics.areEqual(this.sourceCoordinates, that.sourceCoordinates)) return false;
        return this.coordinateSystem == that.coordinateSystem;
    }
}
