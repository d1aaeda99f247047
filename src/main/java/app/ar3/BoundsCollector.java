/*
 * A Kotlin Function1 callback that, given a face index, appends matching items to the shared
 * results list. If the mesh has no faces, it adds the vertex at that index directly. Otherwise it
 * builds the face's bounds tree on first use, caches it in faceBounds, and queries the tree with
 * the stored LOD and range parameters through a SelectionCallback.
 */
package app.ar3;

import app.ar.TaggedHolder;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class BoundsCollector implements Function1 {
    public final MeshIndex source;
    public final ArrayList results;
    public final int lodIndex;
    public final int segmentCount;
    public final float minValue;
    public final float maxValue;
    public final float step;

    public BoundsCollector(
        MeshIndex source,
        ArrayList results,
        int lodIndex,
        int segmentCount,
        float minValue,
        float maxValue,
        float step
    ) {
        this.source = source;
        this.results = results;
        this.lodIndex = lodIndex;
        this.segmentCount = segmentCount;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
    }

    @Override
    public Object invoke(Object component) {
        // The argument must be an Integer; any other type fails the cast.
        int faceIndex = (Integer) component;
        MeshIndex s = source;
        List<MeshGeometry> faces = s.faces;
        TaggedHolder[] bounds = s.faceBounds;
        if (faces.isEmpty()) {
            results.add(s.vertices.get(faceIndex));
        } else {
            // Bounds trees are built lazily per face and cached.
            TaggedHolder tree = bounds[faceIndex];
            // The tree is built from the face's start offset and triangle index count. It is
            // stored back so that later calls for the same face reuse it.
            if (tree == null) {
                int offset = s.faceOffsets[faceIndex];
                int count = faces.get(faceIndex).triangleIndices.length;
                tree = s.buildBounds(offset, count);
                bounds[faceIndex] = tree;
            }
            SelectionCallback cb = new SelectionCallback(results, source, faceIndex);
            // The first argument is computed, not stored. For example, lodIndex 1 with
            // segmentCount 1 gives 1.
            TaggedHolder.collectOverlapping(
                3 - lodIndex - segmentCount,
                Float.POSITIVE_INFINITY,
                lodIndex,
                minValue,
                step,
                segmentCount,
                maxValue,
                tree,
                cb,
                (SlotPair) tree.tertiary
            );
        }
        // The method returns Unit, as Kotlin callers of Function1 expect.
        return kotlin.Unit.INSTANCE;
    }
}
