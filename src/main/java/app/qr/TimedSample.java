/*
 * Value holder for a long timestamp, a float array named centre and a list of points, with
 * hand-written equals, hashCode and toString.
 */
package app.qr;

import java.util.ArrayList;
import java.util.Arrays;

public final class TimedSample {
    public final long timestamp;
    public final float[] centre;
    public final ArrayList points;

    public TimedSample(long timestamp, float[] centre, ArrayList points) {
        this.timestamp = timestamp;
        this.centre = centre;
        this.points = points;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof TimedSample)) {
                return false;
            }
            TimedSample timedSample = (TimedSample) obj;
            // The timestamp is checked first, so samples with different times are unequal before
            // the array or the list is looked at.
            if (!(this.timestamp == timedSample.timestamp) || !this.centre.equals(timedSample.centre) || !this.points.equals(timedSample.points)) {
                return false;
            }
            return true;
        }
        return true;
    }

    public final int hashCode() {
        // Folds the timestamp, then Arrays.hashCode(centre), then the list's hash, multiplying by
        // 31 between steps.
        return this.points.hashCode()
            + (Long.hashCode(this.timestamp) * 31 + Arrays.hashCode(this.centre)) * 31;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("Sample(timestamp=");
        sb.append(this.timestamp);
        sb.append(", centre=");
        // Arrays.toString prints the array's elements rather than its identity.
        sb.append(Arrays.toString(this.centre)).append(", points=");
        return sb.append(this.points).append(')').toString();
    }
}
