/*
 * Orders Triangle objects by one coordinate of their centroid, the mean of that coordinate over
 * the three vertices.
 */
package app.qr;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class AxisComparator implements Comparator {
    /**
     * Axis index passed to Vector3.component, where 0 means x, 1 means y and any other value means
     * z.
     */
    public final int axis;

    public AxisComparator(int value) {
        this.axis = value;
    }

    public final int compare(Object arg1, Object arg2) {
        int i = this.axis;
        // On axis 0, vertices with x of 0, 3 and 6 give 3; compareValues then compares the two
        // means in natural Double order.
        return ComparisonsKt.compareValues(
            (Double) (
                ((Triangle) arg1).vertexA.component(i)
                        + ((Triangle) arg1).vertexB.component(i)
                        + ((Triangle) arg1).vertexC.component(i)
            ) / (double) 3,
            (Double) (
                ((Triangle) arg2).vertexA.component(i)
                        + ((Triangle) arg2).vertexB.component(i)
                        + ((Triangle) arg2).vertexC.component(i)
            ) / (double) 3
        );
    }
}
