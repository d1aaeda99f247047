/*
 * Holds a count and a direction and compares and hashes instances by both fields.
 */
package app.ar3;

public final class Edge {
    public int count;
    public int direction;

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Edge)) {
            return false;
        }
        Edge edge = (Edge) other;
        if (this.count != edge.count) {
            return false;
        }
        if (this.direction != edge.direction) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is 31 × count + direction, so count 2 with direction 1 gives 63. Edges that are
        // equal always hash alike.
        return Integer.hashCode(this.direction) + ((Integer.hashCode(this.count)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("Edge(count=");
        int i = this.count;
        builder.append(i);
        builder.append(", direction=");
        return builder.append(this.direction).append(')').toString();
    }
}
