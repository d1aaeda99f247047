/*
 * Immutable triangle of three Vector3 vertices whose unit normal is computed once in the
 * constructor; AxisComparator orders triangles by their centroid.
 */
package app.qr;

import kotlin.jvm.internal.Intrinsics;

public final class Triangle {
    public final Vector3 vertexA;
    public final Vector3 vertexB;
    public final Vector3 vertexC;
    public final Vector3 normal;

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof Triangle)) {
                return false;
            }
            Triangle triangle = (Triangle) obj;
            // Only the vertices are compared, since the normal follows from them; vertex order
            // matters, so A, B, C and B, A, C are unequal.
            if (!Intrinsics.areEqual(this.vertexA, triangle.vertexA)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.vertexB, triangle.vertexB)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.vertexC, triangle.vertexC)) {
                return false;
            }
            return true;
        }
        return true;
    }

    public final int hashCode() {
        return this.vertexC.hashCode()
            + ((this.vertexB.hashCode() + (this.vertexA.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return "Triangle(a=" + this.vertexA + ", b=" + this.vertexB + ", c=" + this.vertexC + ')';
    }

    public Triangle(Vector3 vertexA, Vector3 vertexB, Vector3 vertexC) {
        this.vertexA = vertexA;
        this.vertexB = vertexB;
        this.vertexC = vertexC;
        // The normal is the cross product of edges AB and AC, scaled to unit length by the
        // right-hand rule. A at (0,0,0), B at (1,0,0) and C at (0,1,0) give (0,0,1), and swapping
        // B and C gives (0,0,-1).
        Vector3 edgeB = vertexB.minus(vertexA);
        Vector3 edgeC = vertexC.minus(vertexA);
        double x = (edgeB.y * edgeC.z) - (edgeB.z * edgeC.y);
        double y = (edgeB.z * edgeC.x) - (edgeB.x * edgeC.z);
        double z = (edgeB.x * edgeC.y) - (edgeB.y * edgeC.x);
        Vector3 cross = new Vector3(x, y, z);
        double length = cross.length();
        // Floor for degenerate triangles: collinear or repeated vertices give a zero cross
        // product, which then scales to a zero normal instead of the NaN that 0/0 would give.
        if (length < 1.0E-30) {
            length = 1.0E-30;
        }
        normal = cross.scale(1.0 / length);
    }
}
