/*
 * Immutable key for an edge given by its two endpoint PointKeys, usable in hash maps and sets.
 * Equality is ordered: an edge from a to b differs from one from b to a, because start and end are
 * compared position by position.
 */
package app.ar3;

import java.util.Objects;

/** Ключ ребра по двум точкам. */
public final class EdgeKey {
    public final PointKey start;
    public final PointKey end;
    public EdgeKey(final PointKey a, final PointKey b) {
        super();
        this.start = a;
        this.end = b;
    }
    @Override
    public final boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof EdgeKey)) return false;
        final EdgeKey key = (EdgeKey) other;
        if (!Objects.equals(this.start, key.start)) return false;
        if (!Objects.equals(this.end, key.end)) return false;
        return true;
    }
    @Override
    public final int hashCode() {
        return this.start.hashCode() * 31 + this.end.hashCode();
    }
    @Override
    public final String toString() {
        return "EdgeKey(a=" + this.start + ", b=" + this.end + ")";
    }
}
