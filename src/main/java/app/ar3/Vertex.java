/*
 * Immutable point with long coordinates. It equals another Vertex only when all three coordinates
 * match, and its hashCode agrees with that equality.
 */
package app.ar3;

public final class Vertex {
    public final long x;
    public final long y;
    public final long z;

    public Vertex(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Vertex)) {
            return false;
        }
        Vertex o = (Vertex) other;
        if (this.x == o.x && this.y == o.y && this.z == o.z) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hashCode = Long.hashCode(this.x) * 31;
        // The hash is combined in order as (hash(x)*31 + hash(y))*31 + hash(z) with wrapping
        // overflow. Long.hashCode folds the upper and lower 32 bits together.
        return Long.hashCode(this.z) + (hashCode + Long.hashCode(this.y)) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Vertex(x=");
        sb.append(this.x);
        sb.append(", y=");
        sb.append(this.y);
        sb.append(", z=");
        sb.append(this.z);
        sb.append(')');
        return sb.toString();
    }
}
