/*
 * Value holder for a plan's geometry: optional edge data, the bounding box, faces, a simplified
 * flag, an optional source-surface supplier and a source list. faceIndex is computed only on first
 * access and kept after that. copyEdgeData writes one face's vertex positions into a caller's
 * array; when faces is a ShapeConcatList, it reads from the owning part without building a Face.
 * equals, hashCode and toString follow data-class form over all seven constructor values.
 */
package app.ar3;

import app.viewer.SheetDragListener;

import java.util.Arrays;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Holds a plan's edge data, bounding box, faces and their sources. faceIndex is derived from this
 * object through a kind-7 SheetDragListener.
 */
public final class PlanGeometry {
    /**
     * May be null; hashCode counts a null array as 0 and toString prints it as null.
     */
    public final float[] edgeData;
    public final Lazy faceIndex;
    public final List faces;
    public final float[] minimum;
    public final float[] maximum;
    public final boolean simplified;
    public final Function0 sourceSurfaces;
    public final List sources;

    public PlanGeometry(float[] edgeData, float[] minimum, float[] maximum, boolean simplified, List faces, Function0 sourceSurfaces, List sources) {
        this.edgeData = edgeData;
        this.minimum = minimum;
        this.maximum = maximum;
        this.simplified = simplified;
        this.faces = faces;
        this.sourceSurfaces = sourceSurfaces;
        this.sources = sources;
        // lazy defers building the face index until faceIndex is first read, and later reads reuse
        // that result.
        SheetDragListener supplier = new SheetDragListener(7, this);
        this.faceIndex = LazyKt.lazy(supplier);
    }

    /**
     * Index i counts across all faces, and target must have room for that face's positions.
     */
    public final void copyEdgeData(float[] target, int i) {
        List list = this.faces;
        ShapeConcatList shapeConcatList = list instanceof ShapeConcatList ? (ShapeConcatList) list : null;
        if (shapeConcatList != null) {
            int[] cumulative = shapeConcatList.offsets;
            // Find the part whose cumulative range contains the index
            int partIndex = Arrays.binarySearch(cumulative, i + 1);
            if (partIndex < 0) {
                partIndex = (-partIndex) - 1;
            }
            MeshGeometry meshGeometry = (MeshGeometry) shapeConcatList.parts.get(partIndex);
            meshGeometry.fillTriangleVertices(target, i - (partIndex == 0 ? 0 : cumulative[partIndex - 1]));
            return;
        }
        // For any other list, the face's whole positions array is copied to the start of target.
        float[] positions = ((Face) list.get(i)).positions;
        ArraysKt.copyInto(positions, target, 0, 0, positions.length);
    }

    public final float[] getMaximum() {
        return this.maximum;
    }

    public final float[] getMinimum() {
        return this.minimum;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PlanGeometry)) {
            return false;
        }
        PlanGeometry planGeometry = (PlanGeometry) other;
        // areEqual compares arrays by reference while hashCode hashes their contents. Identical
        // arrays have identical contents, so equal objects still hash the same.
        if (!Intrinsics.areEqual(this.edgeData, planGeometry.edgeData)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.minimum, planGeometry.minimum)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.maximum, planGeometry.maximum)) {
            return false;
        }
        if (this.simplified != planGeometry.simplified) {
            return false;
        }
        if (!Intrinsics.areEqual(this.faces, planGeometry.faces)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sourceSurfaces, planGeometry.sourceSurfaces)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sources, planGeometry.sources)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        float[] edges = this.edgeData;
        // Each field is added and multiplied by 31 in turn, as data classes do, and a null edge
        // array contributes 0.
        int hash = (edges == null ? 0 : Arrays.hashCode(edges)) * 31;
        int hash2 = (hash + Arrays.hashCode(this.minimum)) * 31;
        int hash3 = ((hash2 + Arrays.hashCode(this.maximum)) * 31 + Boolean.hashCode(this.simplified)) * 31;
        int hash4 = (this.faces.hashCode() + hash3) * 31;
        Function0 surfaces = this.sourceSurfaces;
        int hash5 = (hash4 + (surfaces != null ? surfaces.hashCode() : 0)) * 31;
        return this.sources.hashCode() + hash5;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("PlanGeometry(edgeData=");
        builder.append(Arrays.toString(this.edgeData)).append(", minimum=");
        builder.append(Arrays.toString(this.minimum)).append(", maximum=");
        builder.append(Arrays.toString(this.maximum)).append(", simplified=");
        return builder.append(this.simplified).append(", faces=").append(this.faces).append(", sourceSurfaces=").append(this.sourceSurfaces).append(", sources=")
                .append(this.sources).append(')').toString();
    }
}
