/*
 * Immutable (x, z) pair of doubles with value equality; Double.compare makes NaN equal NaN and 0.0
 * differ from -0.0, which matches Double.hashCode.
 */
package app.ar3;

public final class DoublePoint {
    public final double x;
    public final double z;

    public DoublePoint(double x, double z) {
        this.x = x;
        this.z = z;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DoublePoint)) {
            return false;
        }
        DoublePoint doublePoint = (DoublePoint) obj;
        return Double.compare(this.x, doublePoint.x) == 0 && Double.compare(this.z, doublePoint.z) == 0;
    }

    public final int hashCode() {
        // Computed as 31 * hash(x) + hash(z), the same mix as a two-field record.
        return Double.hashCode(this.z) + (Double.hashCode(this.x) * 31);
    }

    public final String toString() {
        return "Point(x=" + this.x + ", z=" + this.z + ")";
    }
}
