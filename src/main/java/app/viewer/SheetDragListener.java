/*
 * invoke() performs one of several unrelated jobs chosen by kind, ranging from file cleanup and
 * redraw requests to geometry pruning and an axis-aligned box test on a MeshBvh. Branches that
 * only have side effects return Unit.INSTANCE. The others return a boxed Boolean or the object
 * they build. Nothing is kept between calls besides the two final fields.
 */
package app.viewer;

import android.content.Context;

import app.ar3.ElementScan;
import app.ar3.LayerPanel;
import app.ar3.MeshBvh;
import app.ar3.MeshCache;
import app.ar3.MeshGeometry;
import app.ar3.MeshResult;
import app.ar3.ModelLayerPrefs;
import app.ar3.ModelLoader;
import app.ar3.ModelRenderer;
import app.ar3.ModelView;
import app.ar3.PlacementRequest;
import app.ar3.PlanGeometry;
import app.ar3.PreviewLayersController;
import app.ar3.ShapeConcatList;
import app.update.UpdateNotifier;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.ui.SettingsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.sequences.SequencesKt;

/**
 * One callback whose work is chosen by kind. payload is cast to a different type in each case, so
 * kind and payload must be created as a matching pair or invoke() throws ClassCastException.
 */
public final class SheetDragListener implements Function0 {
    /**
     * Selects the branch in invoke(). Any value above 11 falls to the default branch, which
     * expects a SettingsActivity payload.
     */
    public final int kind;
    public final Object payload;

    public SheetDragListener(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        PlacementRequest request = null;
        switch (kind) {
            case 0: {
                File tempFile = (File) this.payload;
                boolean initialized = MainActivity.initialized;
                // The boolean returned by delete() is ignored, so a file that cannot be removed
                // goes unreported.
                tempFile.delete();
                return Unit.INSTANCE;
            }
            case 1:
                throw null;
            case 2:
                throw null;
            case 3: {
                LayerPanel panel = (LayerPanel) this.payload;
                // Passes the application context rather than the activity itself. The null check
                // covers the nullable return of the platform call.
                Context applicationContext = panel.activity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                return new ModelLayerPrefs(applicationContext);
            }
            case 4: {
                MeshBvh mesh = (MeshBvh) this.payload;
                int triangleCount = mesh.triangleCount;
                GlbMesh gltfMesh = mesh.mesh;
                double[] bounds = mesh.bounds;
                boolean isBox;
                // a box has 12 triangles, 8 distinct corners on its bounds and every edge shared by two triangles
                if (triangleCount == 12) {
                    HashSet vertexPatterns = new HashSet();
                    // Vertex count is vertexBuffer capacity divided by vertexStride. bounds holds
                    // the minimum x, y, z at 0..2 and the maximum at 3..5, as the axis and axis +
                    // 3 lookups show.
                    int end = gltfMesh.vertexBuffer.capacity() / gltfMesh.vertexStride;
                    boolean isCoherent = true;
                    for (int vertexIndex = 0; vertexIndex < end; vertexIndex++) {
                        IntProgression coordinates = new IntRange(0, 2);
                        ArrayList sideFlags = new ArrayList(CollectionsKt.collectionSizeOrDefault(coordinates, 10));
                        Iterator coordinateIterator = coordinates.iterator();

                        while (true) {
                            IntIterator axisIterator = (IntIterator) coordinateIterator;
                            if (!axisIterator.hasNext()) {
                                break;
                            }
                            int axis = axisIterator.nextInt();
                            int flag;
                            // Each axis gets a flag: 0 at the minimum and 1 at the maximum, both
                            // within 1e-6. Any other value gives -1 and fails the whole mesh. For
                            // bounds 0..1 on every axis, vertex (0,1,1) yields [0,1,1].
                            if (Math.abs(mesh.vertexCoord(vertexIndex, axis) - bounds[axis]) < 1.E-6) {
                                flag = 0;
                            } else if (Math.abs(mesh.vertexCoord(vertexIndex, axis) - bounds[axis + 3]) < 1.E-6) {
                                flag = 1;
                            } else {
                                flag = -1;
                                isCoherent = false;
                            }
                            sideFlags.add(Integer.valueOf(flag));
                        }

                        // The lists compare by contents, so vertices that repeat the same corner
                        // add only one pattern. Duplicated corner vertices can therefore still
                        // total exactly 8.
                        vertexPatterns.add(sideFlags);
                    }

                    HashMap edgeCounts = new HashMap();

                    for (int triangleIndex = 0; triangleIndex < triangleCount; triangleIndex++) {
                        IntProgression coordinates = new IntRange(0, 2);
                        ArrayList vertices = new ArrayList(CollectionsKt.collectionSizeOrDefault(coordinates, 10));
                        Iterator coordinateIterator = coordinates.iterator();

                        while (true) {
                            IntIterator cornerIterator = (IntIterator) coordinateIterator;
                            if (!cornerIterator.hasNext()) {
                                break;
                            }
                            // Each triangle reads three consecutive entries through getIndex, and
                            // each result is used as a vertex number in vertexCoord.
                            vertices.add(Integer.valueOf(mesh.getIndex(cornerIterator.nextInt() + triangleIndex * 3)));
                        }

                        // the triangle must lie on one face plane of the bounds
                        IntProgression axes = new IntRange(0, 2);
                        // Any break out of this labelled block means some axis had all three
                        // corners on its min plane or all on its max plane. Falling through to the
                        // isCoherent = false line means no axis did.
                        planarTriangle: {
                            if (!(axes instanceof Collection) || !((Collection) axes).isEmpty()) {
                                Iterator axisIt = axes.iterator();

                                nextAxis: while (true) {
                                    IntIterator axisIterator = (IntIterator) axisIt;
                                    if (!axisIterator.hasNext()) {
                                        break;
                                    }

                                    int axis = axisIterator.nextInt();
                                    if (vertices.isEmpty()) {
                                        break planarTriangle;
                                    }

                                    int size = vertices.size();
                                    int index = 0;
                                    while (index < size) {
                                        Object vertex = vertices.get(index);
                                        index++;
                                        // A corner on the min plane moves on to the next corner.
                                        // The first corner that is not on it starts the max-plane
                                        // test for this axis, and failing that test skips to the
                                        // next axis.
                                        if (Math.abs(mesh.vertexCoord(((Number) vertex).intValue(), axis) - bounds[axis]) < 1.E-6) {
                                            continue;
                                        }

                                        if (vertices.isEmpty()) {
                                            break;
                                        }

                                        int maxSize = vertices.size();
                                        int maxIndex = 0;
                                        while (maxIndex < maxSize) {
                                            Object other = vertices.get(maxIndex);
                                            maxIndex++;
                                            if (!(Math.abs(mesh.vertexCoord(((Number) other).intValue(), axis) - bounds[axis + 3]) < 1.E-6)) {
                                                continue nextAxis;
                                            }
                                        }
                                        break;
                                    }
                                    break planarTriangle;
                                }
                            }
                            isCoherent = false;
                        }

                        for (int cornerIndex = 0; cornerIndex < 3; cornerIndex++) {
                            // Each end of an edge is keyed by MeshBvh.offMinBoundsMask, and the
                            // pair is ordered low then high. Two triangles walking the same edge
                            // in opposite directions therefore produce the same Pair key.
                            int first = MeshBvh.offMinBoundsMask(mesh, ((Number) vertices.get(cornerIndex)).intValue());
                            int second = MeshBvh.offMinBoundsMask(mesh, ((Number) vertices.get((cornerIndex + 1) % 3)).intValue());
                            Integer low = Math.min(first, second);
                            Integer high = Math.max(first, second);
                            Pair edge = new Pair(low, high);
                            // If both ends share a key, the edge does not join two distinct keys,
                            // and the mesh is disqualified.
                            if (first == second) {
                                isCoherent = false;
                            }

                            Integer currentCount = (Integer) edgeCounts.get(edge);
                            int count = 0;
                            if (currentCount != null) {
                                count = currentCount.intValue();
                            }

                            Integer nextValue = count + 1;
                            edgeCounts.put(edge, nextValue);
                        }
                    }

                    isBox = false;
                    // 12 triangles supply 36 edge entries, so every count being exactly 2 means
                    // there are exactly 18 distinct keys, each shared by two triangles.
                    if (isCoherent && vertexPatterns.size() == 8) {
                        Collection values = edgeCounts.values();
                        Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
                        isBox = true;
                        if (!values.isEmpty()) {
                            Iterator countIterator = values.iterator();

                            while (countIterator.hasNext()) {
                                Integer count = (Integer) countIterator.next();
                                if (count == null || count.intValue() != 2) {
                                    isBox = false;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    isBox = false;
                }

                return isBox;
            }
            case 5:
                ((ModelView) this.payload).requestRedraw();
                return Unit.INSTANCE;
            case 6: {
                final ModelRenderer renderer = (ModelRenderer) this.payload;
                // The opaque list is always drawn first. The transparent list is drawn after it,
                // and only when highlightMode is set.
                renderer.drawClippedElements(renderer.opaqueDraws);
                if (renderer.highlightMode) {
                    renderer.drawClippedElements(renderer.transparentDraws);
                }

                return Unit.INSTANCE;
            }
            case 7: {
                PlanGeometry geometry = (PlanGeometry) this.payload;
                List sources = geometry.sources;
                ArrayList destination = new ArrayList();
                Iterator sourceIterator = sources.iterator();

                while (sourceIterator.hasNext()) {
                    Object source = sourceIterator.next();
                    // Keeps only the sources whose dirty flag is clear, in their original order.
                    if (!((MeshGeometry) source).dirty) {
                        destination.add(source);
                    }
                }

                // When nothing was dropped, the same PlanGeometry instance is returned. Otherwise
                // a new one is built from the survivors. minimum, maximum and simplified carry
                // over as they are, and the first and sixth constructor arguments are null.
                if (destination.size() != sources.size()) {
                    ShapeConcatList shape = new ShapeConcatList(destination);
                    float[] minimum = geometry.minimum;
                    float[] maximum = geometry.maximum;
                    boolean simplified = geometry.simplified;
                    geometry = new PlanGeometry(null, minimum, maximum, simplified, shape, null, destination);
                }

                return geometry;
            }
            case 8: {
                GlbModel model = (GlbModel) this.payload;
                ElementScan scan = new ElementScan(model, null);
                // The sequence is lazy: ElementScan does its work only as the caller iterates the
                // result.
                return SequencesKt.sequence(scan);
            }
            case 9: {
                ModelLoader loader = (ModelLoader) this.payload;
                // Reschedules only when a request is pending and it is not the same object as the
                // request of the last loaded result. With no result yet, request stays null, so
                // any pending request triggers scheduleLoad.
                if (loader.pendingRequest.get() != null) {
                    Object current = loader.pendingRequest.get();
                    MeshResult loaded = loader.result;
                    if (loaded != null) {
                        request = loaded.request;
                    }

                    if (current != request) {
                        loader.scheduleLoad();
                    }
                }

                return Unit.INSTANCE;
            }
            case 10:
                ((PreviewLayersController) this.payload).hideLayers();
                return Unit.INSTANCE;
            case 11: {
                MeshCache cache = (MeshCache) this.payload;
                // Returns true while the cache is open and false once it has been closed.
                return !cache.closed;
            }
            default: {
                final SettingsActivity activity = (SettingsActivity) this.payload;
                int defaultIndex = SettingsActivity.DEFAULT_MODE;
                return new UpdateNotifier(activity);
            }
        }
    }

    /**
     * marker is ignored. This constructor takes kind as the last argument instead of the first.
     */
    public SheetDragListener(Object marker, Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

}
