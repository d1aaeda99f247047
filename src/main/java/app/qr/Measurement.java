/*
 * Holds the measured geometry of one decoded QR code in image coordinates: its projected centre as
 * an x, y pair, an eight-value outline of four corner points, and whether a real fourth point was
 * used; decodeQrCode builds it and stores it as result metadata.
 */
package app.qr;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class Measurement {
    public final float[] centre;
    public final boolean perspectiveCorrected;
    public final float[] outline;

    /**
     * The flag comes first here although centre is the first field, so callers pass (flag, centre,
     * outline).
     */
    public Measurement(boolean perspectiveCorrected, float[] centre, float[] outline) {
        this.centre = centre;
        this.perspectiveCorrected = perspectiveCorrected;
        this.outline = outline;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Measurement)) return false;

        Measurement other = (Measurement) obj;
        if (!Intrinsics.areEqual(centre, other.centre)) return false;
        if (perspectiveCorrected != other.perspectiveCorrected) return false;
        if (!Intrinsics.areEqual(outline, other.outline)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Both arrays are hashed by content, and a null array contributes 0.
        int result = Arrays.hashCode(centre) * 31;
        result = (result + Boolean.hashCode(perspectiveCorrected)) * 31;
        result = Arrays.hashCode(outline) + result;
        return result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Measurement(centre=");
        sb.append(Arrays.toString(centre)).append(", perspectiveCorrected=");
        sb.append(perspectiveCorrected);
        sb.append(", outline=");
        sb.append(Arrays.toString(outline));
        sb.append(')');
        return sb.toString();
    }
}
