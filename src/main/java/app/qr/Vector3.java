/*
 * Immutable 3D vector of doubles offering component access, dot product, length, sum, difference,
 * scaling and a finiteness test; each arithmetic call returns a new vector and leaves this one
 * unchanged.
 */
package app.qr;

import kotlin.jvm.internal.Intrinsics;

public final class Vector3 {
    public final double x;
    public final double y;
    public final double z;

    /**
     * Index 0 gives x, 1 gives y, and any other value, negatives included, gives z.
     */
    public final double component(int index) {
        if (index != 0) {
            if (index != 1) {
                return this.z;
            }
            return this.y;
        }
        return this.x;
    }

    public final double dot(Vector3 vector) {
        return (this.y * vector.y) + (this.x * vector.x) + (this.z * vector.z);
    }

    /**
     * Returns false when any component is NaN or infinite: NaN fails every comparison, and an
     * infinite absolute value exceeds Double.MAX_VALUE.
     */
    public final boolean getFinite() {
        if (Math.abs(this.x) <= Double.MAX_VALUE
            && Math.abs(this.y) <= Double.MAX_VALUE
            && Math.abs(this.z) <= Double.MAX_VALUE) {
            return true;
        }
        return false;
    }

    public final double length() {
        // Euclidean norm, the square root of the dot product with itself: (3,4,0) gives 5.
        return Math.sqrt(dot(this));
    }

    public final Vector3 minus(Vector3 vector3) {
        Intrinsics.checkNotNullParameter(vector3, "b");
        return new Vector3(
            this.x - vector3.x,
            this.y - vector3.y,
            this.z - vector3.z
        );
    }

    public final Vector3 plus(Vector3 vector3) {
        Intrinsics.checkNotNullParameter(vector3, "b");
        return new Vector3(
            this.x + vector3.x,
            this.y + vector3.y,
            this.z + vector3.z
        );
    }

    /**
     * Multiplies every component by the factor, so a factor of 0 gives the zero vector.
     */
    public final Vector3 scale(double factor) {
        return new Vector3(
            this.x * factor,
            this.y * factor,
            this.z * factor
        );
    }

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof Vector3)) {
                return false;
            }
            Vector3 vector3 = (Vector3) obj;
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which
            // keeps equals in step with Double.hashCode.
            if (!(Double.compare(this.x, vector3.x) == 0)
                || !(Double.compare(this.y, vector3.y) == 0)
                || !(Double.compare(this.z, vector3.z) == 0)) {
                return false;
            }
            return true;
        }
        return true;
    }

    public final int hashCode() {
        // Folds x, y and z in that order with the multiplier 31.
        return Double.hashCode(this.z)
            + ((Double.hashCode(this.y)
                + (Double.hashCode(this.x) * 31)) * 31);
    }

    public final String toString() {
        return "V(x=" + this.x + ", y=" + this.y + ", z=" + this.z + ')';
    }
}
