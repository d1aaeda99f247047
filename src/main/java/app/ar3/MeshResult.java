/*
 * Immutable pair of a PlacementRequest and the PlanSectionMesh held for it; equality and hashing
 * use both fields, so two results with equal requests but different meshes are not equal.
 */
package app.ar3;

import kotlin.jvm.internal.Intrinsics;

public final class MeshResult {
    public final PlacementRequest request;
    public final PlanSectionMesh mesh;

    public MeshResult(PlacementRequest request, PlanSectionMesh mesh) {
        this.request = request;
        this.mesh = mesh;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MeshResult)) {
            return false;
        }
        MeshResult meshResult = (MeshResult) obj;
        return Intrinsics.areEqual(this.request, meshResult.request) && Intrinsics.areEqual(this.mesh, meshResult.mesh);
    }

    public final int hashCode() {
        // A null request or mesh makes hashCode throw.
        return this.mesh.hashCode() + (this.request.hashCode() * 31);
    }

    public final String toString() {
        return "Result(request=" + this.request + ", mesh=" + this.mesh + ")";
    }
}
