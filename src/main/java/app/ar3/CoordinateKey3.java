/*
 * Immutable value key of three long coordinates, with equality, hashing and text form all built
 * from x, y and z so it works as a hash map or set key.
 */
package app.ar3;

public final class CoordinateKey3 {
    public final long x;
    public final long y;
    public final long z;

    public CoordinateKey3(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CoordinateKey3)) {
            return false;
        }
        CoordinateKey3 coordinateKey3 = (CoordinateKey3) obj;
        // Exact long comparison; the class is final, so no subclass can break symmetry.
        return this.x == coordinateKey3.x && this.y == coordinateKey3.y && this.z == coordinateKey3.z;
    }

    /**
     * x's hash is mixed with y's hash using multiplier 31, then z's hash is added.
     */
    public final int hashCode() {
        int hashCode = Long.hashCode(this.x);
        int hash = ((hashCode * 31) + Long.hashCode(this.y)) * 31;
        // Example for (1, 2, 3): Long.hashCode(1) is 1, (1 * 31 + 2) * 31 is 1023, plus 3 gives
        // 1026; int overflow just wraps.
        return Long.hashCode(this.z) + hash;
    }

    public final String toString() {
        return "Key(x=" + this.x + ", y=" + this.y + ", z=" + this.z + ")";
    }
}
