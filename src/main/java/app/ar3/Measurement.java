/*
 * Holds an ARCore anchor, a centre coordinate array and a list of points in final fields. It
 * builds equality, hashing and a readable text form from all three fields.
 */
package app.ar3;

import com.google.ar.core.Anchor;

import java.util.ArrayList;
import java.util.Arrays;

public final class Measurement {
    public final Anchor anchor;
    public final float[] centre;
    public final ArrayList points;

    public Measurement(Anchor anchor, float[] centre, ArrayList points) {
        this.anchor = anchor;
        this.centre = centre;
        this.points = points;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Measurement) {
                Measurement another = (Measurement) other;
                return this.anchor.equals(another.anchor) && this.centre.equals(another.centre) && this.points.equals(another.points);
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Combines the hashes as (anchor*31 + centre)*31 + points; the centre array is hashed by
        // its contents through Arrays.hashCode.
        return this.points.hashCode() + (((this.anchor.hashCode() * 31) + Arrays.hashCode(this.centre)) * 31);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Measurement(anchor=");
        builder.append(this.anchor);
        builder.append(", centre=");
        // Arrays.toString prints the centre's elements, for example [0.0, 1.5, -2.0], instead of
        // the array's identity.
        builder.append(Arrays.toString(this.centre)).append(", points=");
        builder.append(this.points);
        builder.append(')');
        return builder.toString();
    }
}
