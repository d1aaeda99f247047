package app.ar3;

import app.core.LazyHolder;
import app.function.ValueProvider;
import app.lang.Checks;
import app.util.HashUtils;
import app.viewer.ValueSupplier;

import java.util.Arrays;
import java.util.List;

/**
 * Holds a plan's edge data, bounding box, faces and their sources. faceIndex is derived from this
 * object through a kind-7 ValueSupplier.
 */
public final class PlanGeometry {
    public final float[] edgeData;
    public final LazyHolder faceIndex;
    public final List faces;
    public final float[] minimum;
    public final float[] maximum;
    public final boolean simplified;
    public final ValueProvider sourceSurfaces;
    public final List sources;

    public PlanGeometry(float[] edgeData, float[] minimum, float[] maximum, boolean simplified, List faces, ValueProvider sourceSurfaces, List sources) {
        this.edgeData = edgeData;
        this.minimum = minimum;
        this.maximum = maximum;
        this.simplified = simplified;
        this.faces = faces;
        this.sourceSurfaces = sourceSurfaces;
        this.sources = sources;
        // The supplier is built only after every field is assigned, so when it receives this, all
        // fields are already set.
        ValueSupplier supplier = new ValueSupplier(7, this);
        this.faceIndex = new LazyHolder(supplier);
    }

    /**
     * Writes the vertices of face i into target, which must hold one face's vertices. For a
     * ShapeConcatList, it uses the same offsets search as ShapeConcatList.get and fills target
     * straight from the owning MeshGeometry, without going through a Face. For any other list, it
     * takes the Face at i and passes its positions.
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
        q5.i.s0(((Face) list.get(i)).positions, target);
    }

    /**
     * Returns the array itself, so writing to it changes this geometry's bounds.
     */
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
        if (!Checks.areEqual(this.edgeData, planGeometry.edgeData)) {
            return false;
        }
        if (!Checks.areEqual(this.minimum, planGeometry.minimum)) {
            return false;
        }
        if (!Checks.areEqual(this.maximum, planGeometry.maximum)) {
            return false;
        }
        if (this.simplified != planGeometry.simplified) {
            return false;
        }
        if (!Checks.areEqual(this.faces, planGeometry.faces)) {
            return false;
        }
        if (!Checks.areEqual(this.sourceSurfaces, planGeometry.sourceSurfaces)) {
            return false;
        }
        if (!Checks.areEqual(this.sources, planGeometry.sources)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        float[] edges = this.edgeData;
        int hash = (edges == null ? 0 : Arrays.hashCode(edges)) * 31;
        int hash2 = HashUtils.hashArray(this.minimum, hash, 31);
        int hash3 = HashUtils.hashBoolean(HashUtils.hashArray(this.maximum, hash2, 31), 31, this.simplified);
        int hash4 = (this.faces.hashCode() + hash3) * 31;
        ValueProvider surfaces = this.sourceSurfaces;
        int hash5 = (hash4 + (surfaces != null ? surfaces.hashCode() : 0)) * 31;
        return this.sources.hashCode() + hash5;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("PlanGeometry(edgeData=");
        HashUtils.appendArray(this.edgeData, builder, ", minimum=");
        HashUtils.appendArray(this.minimum, builder, ", maximum=");
        HashUtils.appendArray(this.maximum, builder, ", simplified=");
        return builder.append(this.simplified).append(", faces=").append(this.faces).append(", sourceSurfaces=").append(this.sourceSurfaces).append(", sources=")
                .append(this.sources).append(')').toString();
    }
}
