/*
 * Orders Pair entries whose first value is a float[] point by their on-screen distance from
 * centerX and centerY, nearest first. The projection on MeasureState picks which two coordinates
 * of each point become screen x and y.
 */
package app.ar3;

import java.util.Comparator;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

public final class DistanceComparator implements Comparator {
    public final MeasureState projector;
    public final float centerX;
    public final float centerY;

    public DistanceComparator(MeasureState projector, float centerX, float centerY) {
        this.projector = projector;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    public final int compare(Object obj, Object obj2) {
        // The first value of each Pair must be a float[] long enough for both axis indices;
        // otherwise the cast or the index throws.
        float[] point = (float[]) ((Pair) obj).getFirst();
        MeasureState measureState = this.projector;
        ModelElement pivot = measureState.projection;
        // hypot gives the straight-line pixel distance. A point that projects 3 px right of and 4
        // px below the center scores 5, and compareValues sorts these scores in ascending order.
        return ComparisonsKt.compareValues(Float.valueOf((float) Math.hypot((double) (measureState.toScreenX(point[pivot.horizontalAxis]) - this.centerX), (double) (measureState.toScreenY(point[pivot.verticalAxis]) - this.centerY))), Float.valueOf((float) Math.hypot((double) (measureState.toScreenX(((float[]) ((Pair) obj2).getFirst())[pivot.horizontalAxis]) - this.centerX), (double) (measureState.toScreenY(((float[]) ((Pair) obj2).getFirst())[pivot.verticalAxis]) - this.centerY))));
    }
}
