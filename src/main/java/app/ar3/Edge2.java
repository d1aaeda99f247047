/*
 * Edge record between two points with a normal, plus a mutable use count starting at 1 and a
 * crease flag that starts false.
 */
package app.ar3;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class Edge2 {
    /**
     * count and crease are mutable and both take part in equals and hashCode, so changing them
     * while the edge is a key in a hash map or set makes it unfindable.
     */
    public int count;
    public boolean crease;
    public final float[] end;
    public final float[] normal;
    public final float[] start;

    public Edge2(float[] fArr, float[] fArr2, float[] fArr3) {
        this.start = fArr;
        this.end = fArr2;
        this.normal = fArr3;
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
        // Intrinsics.areEqual on arrays uses Object.equals, which is reference identity, so edges
        // holding separate arrays with equal coordinates compare unequal; hashCode hashes the
        // array contents.
        if (!Intrinsics.areEqual(this.start, edge2.start)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.end, edge2.end)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.normal, edge2.normal)) {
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

    public final int hashCode() {
        return Boolean.hashCode(this.crease) + ((((((Arrays.hashCode(this.start) * 31) + Arrays.hashCode(this.end)) * 31) + Arrays.hashCode(this.normal)) * 31) + Integer.hashCode(this.count)) * 31;
    }

    public final String toString() {
        // Prints start as a and end as b.
        StringBuilder append = new StringBuilder().append("Edge(a=");
        append.append(Arrays.toString(this.start)).append(", b=");
        append.append(Arrays.toString(this.end)).append(", normal=");
        append.append(Arrays.toString(this.normal)).append(", count=");
        append.append(this.count);
        append.append(", crease=");
        append.append(this.crease);
        append.append(')');
        return append.toString();
    }
}
