package app.ar3;

import a0.HashUtils;

import java.util.Arrays;

/**
 * equals and hashCode include the mutable count and crease. Changing either while the edge sits in
 * a hash-based collection leaves it under its old hash.
 */
public final class Edge2 {
    public int count;
    public boolean crease;
    public final float[] end;
    public final float[] normal;
    public final float[] start;

    public Edge2(float[] fArr, float[] fArr2, float[] fArr3) {
        this.start = fArr;
        this.end = fArr2;
        this.normal = fArr3;
        // count starts at 1 and crease at false.
        this.count = 1;
        this.crease = false;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Edge2)) {
            return false;
        }
        Edge2 edge2 = (Edge2) obj;
        if (!e6.j.a(this.start, edge2.start)) {
            return false;
        }
        if (!e6.j.a(this.end, edge2.end)) {
            return false;
        }
        if (!e6.j.a(this.normal, edge2.normal)) {
            return false;
        }
        if (this.count != edge2.count) {
            return false;
        }
        if (this.crease != edge2.crease) {
            return false;
        }
        return true;
    }

    /**
     * The arrays are hashed by content, matching the order used by equals.
     */
    public final int hashCode() {
        return Boolean.hashCode(this.crease) + HashUtils.hashInt(this.count, HashUtils.hashArray(this.normal, HashUtils.hashArray(this.end, Arrays.hashCode(this.start) * 31, 31), 31), 31);
    }

    public final String toString() {
        // toString labels start as a and end as b.
        StringBuilder append = new StringBuilder().append("Edge(a=");
        HashUtils.appendArray(this.start, append, ", b=");
        HashUtils.appendArray(this.end, append, ", normal=");
        HashUtils.appendArray(this.normal, append, ", count=");
        append.append(this.count);
        append.append(", crease=");
        append.append(this.crease);
        append.append(')');
        return append.toString();
    }
}
