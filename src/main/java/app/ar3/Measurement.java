package app.ar3;

import common.HashUtils;
import com.google.ar.core.Anchor;

import java.util.ArrayList;

/**
 * Immutable holder for an anchor, a centre and a point list. The fields are final, but the array
 * and the list they refer to can still be changed by anyone holding them.
 */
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
        // Seeds the centre's float hash with the anchor hash times 31, then adds the points hash,
        // so all three fields feed the result.
        return this.points.hashCode() + (HashUtils.hashFloats(this.centre, this.anchor.hashCode() * 31, 31));
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Measurement(anchor=");
        builder.append(this.anchor);
        builder.append(", centre=");
        HashUtils.appendFloats(this.centre, builder, ", points=");
        builder.append(this.points);
        builder.append(')');
        return builder.toString();
    }
}
