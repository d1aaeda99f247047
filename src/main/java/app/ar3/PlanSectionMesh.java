/*
 * Holds a section mesh: a ceiling value, triangle and outline coordinate arrays, and an axis
 * index. Arrays are compared in equals by reference, while hashCode and toString use their
 * contents. So two meshes built from separate but identical arrays are not equal, yet they hash
 * the same.
 */
package app.ar3;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class PlanSectionMesh {
    public final float ceiling;
    public final float[] triangles;
    public final float[] outlines;
    public final int axis;
    public PlanSectionMesh(float f, float[] fArray, float[] fArray2, int i) {
        this.ceiling = f;
        this.triangles = fArray;
        this.outlines = fArray2;
        this.axis = i;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlanSectionMesh)) {
            return false;
        }
        PlanSectionMesh plansectionmesh = (PlanSectionMesh) obj;
        return Float.compare(this.ceiling, plansectionmesh.ceiling) == 0 && Intrinsics.areEqual(this.triangles, plansectionmesh.triangles) && Intrinsics.areEqual(this.outlines, plansectionmesh.outlines) && this.axis == plansectionmesh.axis;
    }

    @Override
    public int hashCode() {
        return (((((Float.hashCode(this.ceiling) * 31) + Arrays.hashCode(this.triangles)) * 31) + Arrays.hashCode(this.outlines)) * 31) + Integer.hashCode(this.axis);
    }

    @Override
    public String toString() {
        return "PlanSectionMesh(ceiling=" + this.ceiling + ", triangles=" + Arrays.toString(this.triangles) + ", outlines=" + Arrays.toString(this.outlines) + ", axis=" + this.axis + ')';
    }
}
