/*
 * Builds closed solids from a list of meshes on a single background thread and provides a MeshBvh
 * per solid. The constructor queues the solid build first. applySelection queues its selection
 * work on the same executor, so that work always runs after the build has finished.
 * getOrCreateMesh turns a solid into a MeshBvh and caches it by the solid's first mesh index.
 * close marks the object closed and stops the executor; after that a build that is still finishing
 * is discarded and no new selection work is queued.
 */
package app.ar3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.dispatch.DispatchRunnable;
import app.qr.NamedThreadFactory;
import app.viewer.GlbMesh;
import app.viewer.SheetDragListener;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MeshCache implements AutoCloseable {
    /**
     * Holds one MeshBvh per solid, keyed by the first mesh index in the solid's parts.
     */
    public final HashMap cache;
    public volatile boolean closed;
    public final ExecutorService executor;
    /**
     * Holds the list of built solids. It starts empty and the startup task replaces it once; being
     * volatile, the new list is visible to other threads.
     */
    public volatile Object lock;
    public final List meshes;
    /**
     * The last selection handed to the executor, which applySelection compares against so the same
     * set is not queued twice.
     */
    public volatile Set selection;
    /**
     * A pair of a selection and its result; when the first matches, applySelection returns the
     * second without queuing work.
     */
    public volatile Pair selectionCache;

    public MeshCache(List list) {
        Intrinsics.checkNotNull(list, "meshes");
        this.meshes = list;
        this.lock = CollectionsKt.emptyList();
        ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(15));
        this.executor = singleThreadExecutor;
        this.cache = new HashMap();
        // The startup task is queued first, so every later selection task runs after it. It builds
        // one closed solid per element (meshes grouped by element id, else by mesh id) while the
        // cache is open, and the solids replace the empty list in lock.
        singleThreadExecutor.execute(() -> {
            LinkedHashMap groups = new LinkedHashMap();
            for (int i = 0; i < list.size(); i++) {
                GlbMesh mesh = (GlbMesh) list.get(i);
                // Falls back to the mesh id when metadata is missing or its element id is blank,
                // so such a mesh is grouped only with meshes that share its mesh id.
                String id = mesh.metadata != null && !StringsKt.isBlank(mesh.metadata.getElementId()) ? mesh.metadata.getElementId() : mesh.meshId;
                ((List) groups.computeIfAbsent(id, key -> new ArrayList())).add(i);
            }
            ArrayList solids = new ArrayList();
            for (Object parts : groups.values()) {
                Solid solid = MeshShapeBuilder.buildClosedSolid(list, (List) parts, new SheetDragListener(11, this));
                // Groups for which no closed solid can be built are dropped.
                if (solid != null) {
                    solids.add(solid);
                }
            }
            // A build that finishes after close leaves lock unchanged.
            if (!this.closed) {
                this.lock = solids;
            }
        });
    }

    /**
     * Synchronized, so the cache check, the comparison and the queuing happen as one step for each
     * caller.
     */
    public final synchronized Set applySelection(Set set) {
        Pair pair;
        Intrinsics.checkNotNull(set, "selection");
        pair = this.selectionCache;
        if (pair == null || !Intrinsics.areEqual(pair.getFirst(), set)) {
            pair = null;
        }
        if (pair != null) {
            return (Set) pair.getSecond();
        }
        // Work is queued only while open and only when the set differs from the last one queued.
        // Two calls with the same set before the task finishes queue it once. The caller's set is
        // copied, so later changes to it do not reach the task.
        if (!this.closed && !Intrinsics.areEqual(this.selection, set)) {
            Set selectionCopy = CollectionsKt.toSet(set);
            this.selection = selectionCopy;
            this.executor.execute(new DispatchRunnable(this, 27, selectionCopy));
        }
        // When no cached result matches, the input set is returned unchanged.
        return set;
    }

    public final MeshBvh getOrCreateMesh(Solid solid) {
        MeshBvh meshBvh;
        Object key = CollectionsKt.first(solid.parts);
        MeshBvh cached = (MeshBvh) this.cache.get(key);
        if (cached != null) {
            return cached;
        }
        if (solid.parts.size() == 1) {
            // A single-mesh solid uses its mesh as is, keeping that mesh's own position and scale.
            meshBvh = new MeshBvh((GlbMesh) this.meshes.get(((Number) CollectionsKt.first(solid.parts)).intValue()));
        } else {
            // Merge several meshes into one, baking each mesh's scale and position into the vertices
            int vertexOffset = 0;
            int vertexCount = 0;
            for (Object obj : solid.parts) {
                int meshIndex = ((Number) obj).intValue();
                // vertexBuffer holds stride floats per vertex, so a capacity of 80 with a stride
                // of 8 gives 10 vertices.
                vertexCount += ((GlbMesh) this.meshes.get(meshIndex)).vertexBuffer.capacity() / ((GlbMesh) this.meshes.get(meshIndex)).vertexStride;
            }
            Iterator it = solid.parts.iterator();
            int indexCount = 0;
            while (it.hasNext()) {
                indexCount += ((GlbMesh) this.meshes.get(((Number) it.next()).intValue())).indexCount;
            }
            // Allocates 12 bytes per vertex for three floats and 4 bytes per int index.
            FloatBuffer vertices = ByteBuffer.allocateDirect(vertexCount * 12).order(ByteOrder.nativeOrder()).asFloatBuffer();
            IntBuffer indices = ByteBuffer.allocateDirect(indexCount * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
            for (Object obj2 : solid.parts) {
                int meshIndex = ((Number) obj2).intValue();
                GlbMesh glbMesh = (GlbMesh) this.meshes.get(meshIndex);
                int stride = glbMesh.vertexStride;
                int meshVertexCount = glbMesh.vertexBuffer.capacity() / stride;
                int axis = 0;
                for (int vertex = 0; vertex < meshVertexCount; vertex++) {
                    while (axis < 3) {
                        // Only the first three floats of each vertex are read. Each is scaled and
                        // offset per axis, so 1.0 with scale 2 and position 0.5 becomes 2.5.
                        vertices.put((float) (glbMesh.vertexBuffer.get((vertex * stride) + axis) * glbMesh.scale[axis] + glbMesh.position[axis]));
                        axis++;
                    }
                    axis = 0;
                }
                for (int i6 = 0; i6 < glbMesh.indexCount; i6++) {
                    // Indices are shifted by the number of vertices already written, so after a
                    // 10-vertex mesh, index 2 of the next mesh becomes 12.
                    indices.put(vertexOffset + MeshShapeBuilder.indexOf(i6, glbMesh));
                }
                vertexOffset += meshVertexCount;
            }
            // Rewinds both buffers, since the puts left their positions at the end.
            vertices.position(0);
            indices.position(0);
            // The merged mesh copies the first part's other fields with zero position and unit
            // scale, because the transforms are already baked into the vertices.
            GlbMesh mergedMesh = GlbMesh.copy$default((GlbMesh) this.meshes.get(((Number) CollectionsKt.first(solid.parts)).intValue()), null, vertices, indices, indexCount, new float[]{0.0f, 0.0f, 0.0f}, new float[]{1.0f, 1.0f, 1.0f}, null, 3, null, null, 114183);
            meshBvh = new MeshBvh(mergedMesh);
        }
        this.cache.put(key, meshBvh);
        return meshBvh;
    }

    @Override
    public final void close() {
        // closed is set before shutdownNow, so a startup build that is still running or gets
        // interrupted does not publish its solids.
        this.closed = true;
        this.executor.shutdownNow();
    }
}
