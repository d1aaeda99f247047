/*
 * One Comparator class whose type code picks among seven orderings. Type 0 sorts item indices by
 * the squared distance from the center of each item's bounds to a point. Types 1 and 2 refine
 * another SortComparator by a value's coordinate on the projection's horizontal or vertical axis.
 * Types from 3 up refine a ColorSorter or a DistanceComparator by the depth-axis coordinate in
 * descending order. Chaining instances builds multi-key sorts where each key only breaks the ties
 * the previous one leaves.
 */
package app.ar3;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.IntIterator;
import kotlin.comparisons.ComparisonsKt;
import kotlin.ranges.IntRange;

public final class SortComparator implements Comparator {
    public final int type;
    public final Object first;
    public final Object second;

    public SortComparator(Object first, int type, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.type) {
            case 0: {
                // Orders item indices by squared distance of their bounds' center to the point
                double[] point = (double[]) this.second;
                List items = (List) this.first;
                int leftIndex = ((Number) left).intValue();
                // On each axis, bounds slots axis and axis+3 are averaged to get the center; with
                // values 0 and 4 on every axis and the point at the origin, each center is 2 and
                // the distance is 3*2² = 12.
                Iterator leftIterator = new IntRange(0, 2).iterator();
                double leftDistance = 0.0d;
                while (leftIterator.hasNext()) {
                    int axis = ((IntIterator) leftIterator).nextInt();
                    double center = (((MeshBvh) items.get(leftIndex)).bounds[axis] + ((MeshBvh) items.get(leftIndex)).bounds[axis + 3]) * 0.5d;
                    leftDistance += (center - point[axis]) * (center - point[axis]);
                }
                Double boxedLeft = Double.valueOf(leftDistance);
                int rightIndex = ((Number) right).intValue();
                Iterator rightIterator = new IntRange(0, 2).iterator();
                double rightDistance = 0.0d;
                while (rightIterator.hasNext()) {
                    int axis = ((IntIterator) rightIterator).nextInt();
                    double center = (((MeshBvh) items.get(rightIndex)).bounds[axis] + ((MeshBvh) items.get(rightIndex)).bounds[axis + 3]) * 0.5d;
                    rightDistance += (center - point[axis]) * (center - point[axis]);
                }
                // Square roots are skipped because they do not change the order; compareValues on
                // the boxed doubles returns the sign of the difference.
                return ComparisonsKt.compareValues(boxedLeft, Double.valueOf(rightDistance));
            }
            case 1: {
                ModelElement modelElement = ((MeasureState) this.second).projection;
                // The inner comparator decides first; only on a tie is each value's base
                // coordinate on the horizontal axis compared, with the smaller value first.
                int compare = ((SortComparator) this.first).compare(left, right);
                return compare == 0 ? ComparisonsKt.compareValues(Float.valueOf(((ValueBuffer) left).base[modelElement.horizontalAxis]), Float.valueOf(((ValueBuffer) right).base[modelElement.horizontalAxis])) : compare;
            }
            case 2: {
                ModelElement modelElement = ((MeasureState) this.second).projection;
                int compare = ((SortComparator) this.first).compare(left, right);
                return compare == 0 ? ComparisonsKt.compareValues(Float.valueOf(((ValueBuffer) left).base[modelElement.verticalAxis]), Float.valueOf(((ValueBuffer) right).base[modelElement.verticalAxis])) : compare;
            }
            case 3: {
                MeasureState measureState = (MeasureState) this.second;
                int compare = ((ColorSorter) this.first).compare(left, right);
                // Right is compared with left here, so ties in the color order put larger
                // depth-axis values first.
                return compare == 0 ? ComparisonsKt.compareValues(Float.valueOf(((ValueBuffer) right).base[measureState.depthAxis()]), Float.valueOf(((ValueBuffer) left).base[measureState.depthAxis()])) : compare;
            }
            case 4: {
                MeasureState measureState = (MeasureState) this.second;
                int compare = ((ColorSorter) this.first).compare(left, right);
                // Elements here are compared through a float[] held in their first component.
                return compare == 0 ? ComparisonsKt.compareValues(Float.valueOf(((float[]) ((Pair) right).getFirst())[measureState.depthAxis()]), Float.valueOf(((float[]) ((Pair) left).getFirst())[measureState.depthAxis()])) : compare;
            }
            case 5: {
                MeasureState measureState = (MeasureState) this.second;
                int compare = ((DistanceComparator) this.first).compare(left, right);
                // The same descending depth tie-break as above, applied after the distance
                // comparator.
                return compare == 0 ? ComparisonsKt.compareValues(Float.valueOf(((float[]) ((Pair) right).getFirst())[measureState.depthAxis()]), Float.valueOf(((float[]) ((Pair) left).getFirst())[measureState.depthAxis()])) : compare;
            }
            default: {
                MeasureState measureState = (MeasureState) this.second;
                int compare = ((ColorSorter) this.first).compare(left, right);
                // The same descending depth rule for Triple elements, with the float array read
                // from the first component.
                return compare == 0 ? ComparisonsKt.compareValues(Float.valueOf(((float[]) ((Triple) right).getFirst())[measureState.depthAxis()]), Float.valueOf(((float[]) ((Triple) left).getFirst())[measureState.depthAxis()])) : compare;
            }
        }
    }
}
