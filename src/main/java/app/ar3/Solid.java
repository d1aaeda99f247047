/*
 * Holds a solid: a parts list, bounds as six doubles (three minima, then three maxima), a winding
 * int and a reinforced flag. volume is computed once in the constructor. equals and hashCode cover
 * the four constructor fields but not volume; bounds are compared by reference in equals and
 * hashed by content.
 */
package app.ar3;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

public final class Solid {

    public final List parts;

    public final double[] bounds;

    public final int winding;

    public final boolean reinforced;

    public final double volume;

    /**
     * parts and bounds are stored without copying, so writes to the bounds array after
     * construction leave volume unchanged.
     */
    public Solid(List parts, double[] bounds, int winding, boolean reinforced) {
        this.parts = parts;
        this.bounds = bounds;
        this.winding = winding;
        this.reinforced = reinforced;
        // Product of the extents along the three axes (bounds hold minima, then maxima)
        Iterator iterator = new IntRange(0, 2).iterator();
        double product = 1.0;
        while (true) {
            IntIterator axes = (IntIterator) iterator;
            if (!axes.hasNext()) {
                break;
            }
            int axis = axes.nextInt();
            // Example: bounds {0, 0, 0, 2, 3, 4} give 2 * 3 * 4 = 24. A maximum below its minimum
            // makes the product negative, and an array shorter than six elements throws
            // ArrayIndexOutOfBoundsException.
            product *= this.bounds[axis + 3] - this.bounds[axis];
        }
        volume = product;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Solid)) return false;
        Solid solid = (Solid) other;
        if (!Intrinsics.areEqual(this.parts, solid.parts)) return false;
        // Intrinsics.areEqual on arrays is identity, so equal-content bounds in different arrays
        // make the solids unequal.
        if (!Intrinsics.areEqual(this.bounds, solid.bounds)) return false;
        if (this.winding != solid.winding) return false;
        return this.reinforced == solid.reinforced;
    }

    @Override
    public final int hashCode() {
        // A null parts list makes hashCode throw NullPointerException, while equals would still
        // work.
        int result = parts.hashCode() * 31;
        int result2 = (Arrays.hashCode(bounds) + result) * 31;
        int result3 = (result2 + Integer.hashCode(this.winding)) * 31;
        return Boolean.hashCode(reinforced) + result3;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Solid(parts=");
        sb.append(parts);
        sb.append(", bounds=");
        sb.append(Arrays.toString(bounds));
        sb.append(", winding=");
        sb.append(winding);
        sb.append(", reinforced=");
        return sb.append(reinforced).append(')').toString();
    }
}
