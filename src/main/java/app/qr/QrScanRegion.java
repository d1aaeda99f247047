/*
 * Describes a rectangle with rounded corners by its edges and corner radius, plus two integer
 * sizes, and tests whether points lie inside that rounded shape.
 */
package app.qr;

import kotlin.ranges.RangesKt;

public final class QrScanRegion {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;
    public final float radius;
    public final int width;
    public final int height;

    public QrScanRegion(float left, float top, float right, float bottom, float radius, int width, int height) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.radius = radius;
        this.width = width;
        this.height = height;
    }

    // Vérifie que chaque couple (x, y) est dans le rectangle aux coins arrondis
    public final boolean containsPoints(float[] points) {
        // Points come as flat x, y pairs, so an empty or odd-length array is rejected rather than
        // read past its end.
        if (points.length == 0 || points.length % 2 != 0) return false;
        for (float point : points) {
            // Math.abs(p) <= Float.MAX_VALUE is false for NaN and both infinities, so any
            // non-finite coordinate fails the test.
            if (!(Math.abs(point) <= Float.MAX_VALUE)) return false;
        }
        // A flat or inverted rectangle fails here; this also keeps every coerceIn range below
        // valid, since coerceIn throws when its lower bound exceeds its upper one.
        if (right <= left || bottom <= top) return false;
        float minDimension = Math.min(right - left, bottom - top) * 0.5f;
        // Clamped to half the smaller side so corner arcs on one edge never overlap; a negative
        // radius gives square corners.
        float effectiveRadius = RangesKt.coerceIn(radius, 0.0f, minDimension);
        for (int i = 0; i < points.length - 1; i += 2) {
            float x = points[i];
            float y = points[i + 1];

            if (x < left || x > right || y < top || y > bottom) return false;

            // dx and dy measure from the point to the inner rectangle shrunk by the radius, so
            // they are zero away from the corners; with edges 0 to 100 and radius 10, (1, 1)
            // clamps to (10, 10) and gives 162 > 100, rejected, while (5, 50) gives 25 and passes.
            float dx = x - RangesKt.coerceIn(x, left + effectiveRadius, right - effectiveRadius);
            float dy = y - RangesKt.coerceIn(y, top + effectiveRadius, bottom - effectiveRadius);
            if (dy * dy + dx * dx > effectiveRadius * effectiveRadius + 0.001f) return false;
        }
        return true;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof QrScanRegion)) return false;

        QrScanRegion other = (QrScanRegion) obj;
        if (Float.compare(left, other.left) != 0) return false;
        if (Float.compare(top, other.top) != 0) return false;
        if (Float.compare(right, other.right) != 0) return false;
        if (Float.compare(bottom, other.bottom) != 0) return false;
        if (Float.compare(radius, other.radius) != 0) return false;
        if (width != other.width) return false;
        if (height != other.height) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Float.hashCode(left) * 31;
        result = (result + Float.hashCode(top)) * 31;
        result = (result + Float.hashCode(right)) * 31;
        result = (result + Float.hashCode(bottom)) * 31;
        result = (result + Float.hashCode(radius)) * 31;
        result = (result + Integer.hashCode(width)) * 31;
        result = Integer.hashCode(height) + result;
        return result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("QrScanRegion(left=");
        sb.append(left);
        sb.append(", top=");
        sb.append(top);
        sb.append(", right=");
        sb.append(right);
        sb.append(", bottom=");
        sb.append(bottom);
        sb.append(", radius=");
        sb.append(radius);
        sb.append(", width=");
        sb.append(width);
        sb.append(", height=");
        return sb.append(height).append(')').toString();
    }
}
