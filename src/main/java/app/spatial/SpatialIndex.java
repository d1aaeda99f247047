package app.spatial;

import java.util.ArrayList;
import java.util.List;

import app.qr.AxisComparator;
import app.qr.NearestPoint;
import app.qr.Triangle;
import app.qr.Vector3;

/**
 * Bounding-volume hierarchy over the triangles of an element surface. Each node splits its
 * triangles at the median centroid along the longest axis of its box; leaves hold a few
 * triangles. Walked by ArTools.searchNearestSegment.
 */
public final class SpatialIndex {
    private static final int LEAF_SIZE = 8;

    public final double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
    public final double[] max = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
    public final SpatialIndex left;
    public final SpatialIndex right;
    /** The triangles of a leaf; null for an inner node. */
    public final List<Triangle> triangles;

    public SpatialIndex(List<Triangle> items) {
        for (Triangle triangle : items) {
            include(triangle.vertexA);
            include(triangle.vertexB);
            include(triangle.vertexC);
        }
        if (items.size() <= LEAF_SIZE) {
            left = null;
            right = null;
            triangles = new ArrayList<>(items);
            return;
        }
        int axis = 0;
        for (int i = 1; i < 3; i++) {
            if (max[i] - min[i] > max[axis] - min[axis]) axis = i;
        }
        ArrayList<Triangle> sorted = new ArrayList<>(items);
        sorted.sort(new AxisComparator(axis));
        int middle = sorted.size() / 2;
        left = new SpatialIndex(sorted.subList(0, middle));
        right = new SpatialIndex(sorted.subList(middle, sorted.size()));
        triangles = null;
    }

    private void include(Vector3 point) {
        for (int i = 0; i < 3; i++) {
            double value = point.component(i);
            if (value < min[i]) min[i] = value;
            if (value > max[i]) max[i] = value;
        }
    }

    /** Distance from the point to this node's box; 0 inside, infinite for an empty node. */
    public double distanceTo(Vector3 point) {
        double sum = 0.0;
        for (int i = 0; i < 3; i++) {
            if (min[i] > max[i]) return Double.POSITIVE_INFINITY;
            double value = point.component(i);
            double outside = value < min[i] ? min[i] - value : value > max[i] ? value - max[i] : 0.0;
            sum += outside * outside;
        }
        return Math.sqrt(sum);
    }

    /** The point of the triangle closest to p, with the triangle normal and the distance. */
    public static NearestPoint closestPoint(Triangle triangle, Vector3 p) {
        Vector3 a = triangle.vertexA;
        Vector3 b = triangle.vertexB;
        Vector3 c = triangle.vertexC;
        Vector3 ab = b.minus(a);
        Vector3 ac = c.minus(a);
        Vector3 ap = p.minus(a);
        double d1 = ab.dot(ap);
        double d2 = ac.dot(ap);
        Vector3 result;
        if (d1 <= 0.0 && d2 <= 0.0) {
            result = a;
        } else {
            Vector3 bp = p.minus(b);
            double d3 = ab.dot(bp);
            double d4 = ac.dot(bp);
            Vector3 cp = p.minus(c);
            double d5 = ab.dot(cp);
            double d6 = ac.dot(cp);
            double vc = d1 * d4 - d3 * d2;
            double vb = d5 * d2 - d1 * d6;
            double va = d3 * d6 - d5 * d4;
            if (d3 >= 0.0 && d4 <= d3) {
                result = b;
            } else if (d6 >= 0.0 && d5 <= d6) {
                result = c;
            } else if (vc <= 0.0 && d1 >= 0.0 && d3 <= 0.0) {
                result = a.plus(ab.scale(ratio(d1, d1 - d3)));
            } else if (vb <= 0.0 && d2 >= 0.0 && d6 <= 0.0) {
                result = a.plus(ac.scale(ratio(d2, d2 - d6)));
            } else if (va <= 0.0 && d4 - d3 >= 0.0 && d5 - d6 >= 0.0) {
                result = b.plus(c.minus(b).scale(ratio(d4 - d3, (d4 - d3) + (d5 - d6))));
            } else {
                double sum = va + vb + vc;
                result = a.plus(ab.scale(ratio(vb, sum))).plus(ac.scale(ratio(vc, sum)));
            }
        }
        return new NearestPoint(result, triangle.normal, p.minus(result).length());
    }

    /** Division that gives 0 for a degenerate (zero) denominator. */
    private static double ratio(double numerator, double denominator) {
        return Math.abs(denominator) < 1.0E-30 ? 0.0 : numerator / denominator;
    }
}
