/*
 * Value holder pairing a float array named centre with a list of points, with hand-written equals,
 * hashCode and toString.
 */
package app.qr;

import java.util.ArrayList;
import java.util.Arrays;

public final class PointSample {
    public final float[] centre;
    public final ArrayList points;

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof PointSample)) {
                return false;
            }
            PointSample pointSample = (PointSample) obj;
            if (!this.centre.equals(pointSample.centre)
                || !this.points.equals(pointSample.points)) {
                return false;
            }
            return true;
        }
        return true;
    }

    public final int hashCode() {
        // The hash is Arrays.hashCode(centre) times 31 plus the list's hash, so it follows the
        // array's contents and each element's hash.
        return this.points.hashCode()
            + (Arrays.hashCode(this.centre) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("Sample(centre=");
        // Arrays.toString prints the array's elements rather than its identity.
        sb.append(Arrays.toString(this.centre)).append(", points=");
        return sb.append(this.points).append(')').toString();
    }

    public PointSample(float[] centre, ArrayList points) {
        this.centre = centre;
        this.points = points;
    }
}
