/*
 * Value pair of a raw list of lines and an optional PlanSectionMesh, compared by content.
 */
package app.ar3;

import java.util.ArrayList;

public final class Drawing {
    public final ArrayList lines;
    public final PlanSectionMesh section;

    public Drawing(ArrayList arrayList, PlanSectionMesh planSectionMesh) {
        this.lines = arrayList;
        this.section = planSectionMesh;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Drawing) {
            Drawing drawing = (Drawing) obj;
            // List equality is element by element in order, so the same lines in another order
            // make two drawings unequal; a null section equals only another null section.
            if (this.lines.equals(drawing.lines) && kotlin.jvm.internal.Intrinsics.areEqual(this.section, drawing.section)) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        // lines is dereferenced directly in equals and hashCode, so it must be non-null.
        int hashCode = this.lines.hashCode() * 31;
        PlanSectionMesh planSectionMesh = this.section;
        return hashCode + (planSectionMesh == null ? 0 : planSectionMesh.hashCode());
    }

    public final String toString() {
        return "Drawing(lines=" + this.lines + ", section=" + this.section + ")";
    }
}
