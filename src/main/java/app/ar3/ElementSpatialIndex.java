/*
 * Classifies each mesh of a loaded model and works out which element sits inside which, keeping
 * the result as a hierarchy that can be read while it is still being refined. The constructor
 * fills parallel lists, one entry per mesh position: type labels, layer-match flags, bound keys,
 * element ids, MEP, door and glass flags, stair levels and level labels. It also groups positions
 * by element id, publishes a hierarchy with no parents, then hands computeHierarchy to a
 * two-thread pool. That task builds MeshBvh objects, picks a containing parent for each group and
 * swaps in the new hierarchy. close() cancels the work.
 */
package app.ar3;

import android.util.Log;

import com.example.bim_inspector.ElementMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import ordering.SelectorComparator;
import app.qr.NamedThreadFactory;
import app.viewer.GlbMesh;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

/**
 * Closing sets the cancellation flag and stops the pool, so the background hierarchy pass can end
 * early.
 */
public final class ElementSpatialIndex implements AutoCloseable {
    /**
     * Every list below is indexed by position in this list, so they all have the same size and
     * order.
     */
    public final List meshes;
    public final ExecutorService executor;
    /**
     * Starts as a parent-less hierarchy and is replaced once by the background pass; volatile so
     * readers on other threads see the new value.
     */
    public volatile ArrayList hierarchy;
    public final ArrayList typeLabels;
    /**
     * True where ArSessionHelper.matchLayer returned a non-null result; any group with such a
     * member is left out of placement.
     */
    public final ArrayList noLayerFlags;
    public final ArrayList boundKeys;
    /**
     * Set in computeHierarchy's finally block unless cancelled, so it also becomes true after an
     * early return or a logged failure.
     */
    public volatile boolean indexDone;
    public final java.util.concurrent.atomic.AtomicBoolean flag;
    public final ArrayList elementIds;
    /**
     * LinkedHashMap keeps element ids in the order they first appear among the meshes.
     */
    public final LinkedHashMap groups;
    public final ArrayList mepFlags;
    public final ArrayList doorFlags;
    public final ArrayList glassFlags;
    /**
     * Level key of the layer for stair meshes, null for all others; used to keep a stair inside a
     * container of the same level.
     */
    public final ArrayList stairLayers;
    public final ArrayList labels;
    /**
     * Built lazily by elements() and read without locking by center(); volatile so that read sees
     * a fully assigned list.
     */
    public volatile ArrayList cachedElements;
    public volatile boolean cancelled;

    public ElementSpatialIndex(List meshes) {
        Intrinsics.checkNotNullParameter(meshes, "meshes");
        this.meshes = meshes;
        this.executor = Executors.newFixedThreadPool(2, new NamedThreadFactory(6));

        // Label is meshType, a space, then the IFC type or empty; a mesh typed "MESH" without
        // metadata gives "MESH " with a trailing space.
        ArrayList types = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(meshes, 10));
        for (GlbMesh mesh : (Iterable<GlbMesh>) meshes) {
            StringBuilder builder = new StringBuilder().append(mesh.meshType).append(' ');
            ElementMetadata metadata = mesh.metadata;
            String ifcType = null;
            if (metadata != null) {
                ifcType = metadata.getIfcType();
            }
            if (ifcType == null) {
                ifcType = "";
            }
            types.add(builder.append(ifcType).toString());
        }
        this.typeLabels = types;

        ArrayList layerFlags = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(this.meshes, 10));
        for (GlbMesh mesh : (Iterable<GlbMesh>) this.meshes) {
            layerFlags.add(Boolean.valueOf(ArSessionHelper.matchLayer(mesh.layerName) != null));
        }
        this.noLayerFlags = layerFlags;

        // Reads typeLabels at the same position, so typeLabels must be assigned first.
        ArrayList keys = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(this.meshes, 10));
        int position = 0;
        for (GlbMesh mesh : (Iterable<GlbMesh>) this.meshes) {
            keys.add(ArSessionHelper.boundKey((String) this.typeLabels.get(position), mesh.layerName, mesh.meshName));
            position++;
        }
        this.boundKeys = keys;

        // An empty layer name falls back to meshType, so buildHierarchy never gets an empty layer;
        // computeHierarchy repeats this rule.
        ArrayList layers = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(this.meshes, 10));
        for (GlbMesh mesh : (Iterable<GlbMesh>) this.meshes) {
            String layer = mesh.layerName;
            if (layer.length() == 0) {
                layer = mesh.meshType;
            }
            layers.add(layer);
        }
        // Every parent starts at -1, so a usable hierarchy exists before the background pass
        // finishes.
        int size = this.meshes.size();
        int[] parents = new int[size];
        for (int i = 0; i < size; i++) {
            parents[i] = -1;
        }
        this.hierarchy = ArSessionHelper.buildHierarchy(layers, parents, this.boundKeys);
        this.flag = new AtomicBoolean(false);

        ArrayList ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(this.meshes, 10));
        for (GlbMesh mesh : (Iterable<GlbMesh>) this.meshes) {
            ElementMetadata metadata = mesh.metadata;
            String elementId = null;
            if (metadata != null) {
                elementId = metadata.getElementId();
                if (elementId != null && StringsKt.isBlank(elementId)) {
                    elementId = null;
                }
            }
            // blank or missing ids fall back to the mesh id
            if (elementId == null) {
                elementId = mesh.meshId;
            }
            ids.add(elementId);
        }
        this.elementIds = ids;

        // mesh indices grouped by element id
        LinkedHashMap map = new LinkedHashMap<>();
        // Indices are visited in ascending order, so each group list is sorted and its first entry
        // is the lowest position; ids [A, B, A] give {A: [0, 2], B: [1]}.
        Iterator indices = CollectionsKt.getIndices(this.elementIds).iterator();
        while (indices.hasNext()) {
            Object index = indices.next();
            String id = (String) this.elementIds.get(((Number) index).intValue());
            Object group = map.get(id);
            if (group == null) {
                group = new ArrayList<>();
                map.put(id, group);
            }
            ((List) group).add(index);
        }
        this.groups = map;

        // A mesh counts as MEP when it has a non-null bound key or its search text holds a service
        // keyword. Otherwise stair and railing words make it MEP only when isStair rejects it.
        // Matching is case-sensitive.
        ArrayList mep = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(this.meshes, 10));
        position = 0;
        for (GlbMesh mesh : (Iterable<GlbMesh>) this.meshes) {
            String type = (String) this.typeLabels.get(position);
            String layer = mesh.layerName;
            String name = mesh.meshName;
            String text = ArSessionHelper.searchText(type, layer, name);
            boolean isMep;
            if (ArSessionHelper.boundKey(type, layer, name) != null) {
                isMep = true;
            } else if (containsAny(text, ArraysKt.asList(new String[]{"pipe", "plumb", "hvac", "duct", "cable", "electr",
                    "санитар", "канализац", "водосток", "водоснаб", "труб", "вентиляц", "электр", "кабел",
                    "сантех"}))) {
                isMep = true;
            } else {
                isMep = !ArSessionHelper.isStair(type, layer, name)
                        && containsAny(text, ArraysKt.asList(new String[]{"лестниц", "stair", "огражден", "railing"}));
            }
            mep.add(Boolean.valueOf(isMep));
            position++;
        }
        this.mepFlags = mep;

        ArrayList doors = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(this.meshes, 10));
        position = 0;
        for (GlbMesh mesh : (Iterable<GlbMesh>) this.meshes) {
            doors.add(Boolean.valueOf(ArSessionHelper.isDoor((String) this.typeLabels.get(position), mesh.layerName, mesh.meshName)));
            position++;
        }
        this.doorFlags = doors;

        // Doors are never marked as glass, even if their text names glazing.
        ArrayList glass = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(this.meshes, 10));
        position = 0;
        for (GlbMesh mesh : (Iterable<GlbMesh>) this.meshes) {
            String type = (String) this.typeLabels.get(position);
            String layer = mesh.layerName;
            String name = mesh.meshName;
            String text = ArSessionHelper.searchText(type, layer, name);
            boolean isGlass = !ArSessionHelper.isDoor(type, layer, name)
                    && containsAny(text, ArraysKt.asList(new String[]{"glass", "glaz", "остекл", "стекл"}));
            glass.add(Boolean.valueOf(isGlass));
            position++;
        }
        this.glassFlags = glass;

        ArrayList stairs = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(this.meshes, 10));
        position = 0;
        for (GlbMesh mesh : (Iterable<GlbMesh>) this.meshes) {
            String type = (String) this.typeLabels.get(position);
            String layer = mesh.layerName;
            String name = mesh.meshName;
            // Only meshes that isStair accepts get a level, taken from the layer name alone.
            stairs.add(!ArSessionHelper.isStair(type, layer, name) ? null : ArSessionHelper.levelKey(layer));
            position++;
        }
        this.stairLayers = stairs;

        ArrayList levels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(this.meshes, 10));
        position = 0;
        for (GlbMesh mesh : (Iterable<GlbMesh>) this.meshes) {
            String type = (String) this.typeLabels.get(position);
            // Falls back to the type label plus mesh name when the layer yields no level key.
            String level = ArSessionHelper.levelKey(mesh.layerName);
            if (level == null) {
                level = ArSessionHelper.levelKey(type + " " + mesh.meshName);
            }
            levels.add(level);
            position++;
        }
        this.labels = levels;

        // Submitted last, so the task sees every list already assigned.
        this.executor.execute(() -> computeHierarchy(this));
    }

    /**
     * Substring test with ignoreCase false; returns false for an empty keyword list.
     */
    private static boolean containsAny(String text, List keywords) {
        for (Object keyword : keywords) {
            if (StringsKt.contains(text, (String) keyword, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds a containing parent for each element group and rebuilds the hierarchy.
     */
    public static final void computeHierarchy(ElementSpatialIndex index) {
        try {
            // elements() is synchronized, so this call builds the MeshBvh list once even if
            // another thread asks for it at the same time.
            List elements = index.elements();
            int size = index.meshes.size();
            int[] parents = new int[size];
            for (int i = 0; i < size; i++) {
                parents[i] = -1;
            }

            // nothing to place when every mesh already matched a layer
            ArrayList layerFlags = index.noLayerFlags;
            boolean anyUnmatched = false;
            for (int i = 0; i < layerFlags.size(); i++) {
                if (!(Boolean) layerFlags.get(i)) {
                    anyUnmatched = true;
                    break;
                }
            }
            // An early return keeps the parent-less hierarchy, but the finally block still sets
            // indexDone.
            if (!anyUnmatched) {
                return;
            }

            int count = index.meshes.size();
            // Volumes are indexed by mesh position and reused both for sorting and for the size
            // checks below.
            double[] volumes = new double[count];
            for (int i = 0; i < count; i++) {
                volumes[i] = volume(((MeshBvh) elements.get(i)).getBounds());
            }

            // Only meshes that are not layer-matched, not MEP and not glass can act as containers.
            ArrayList candidates = new ArrayList<>();
            Iterator indices = CollectionsKt.getIndices(index.meshes).iterator();
            while (indices.hasNext()) {
                Object position = indices.next();
                int i = ((Number) position).intValue();
                if (!(Boolean) index.noLayerFlags.get(i) && !(Boolean) index.mepFlags.get(i)
                        && !(Boolean) index.glassFlags.get(i)) {
                    candidates.add(position);
                }
            }
            // Candidates are ordered by SelectorComparator over the volumes; the first candidate
            // that passes the tests becomes the parent, so this order decides the result.
            Iterable sortedCandidates = CollectionsKt.sortedWith(candidates, new SelectorComparator(3, volumes));

            // A group qualifies when none of its members is layer-matched and at least one is a
            // door; the break adds each group only once.
            ArrayList doorGroups = new ArrayList<>();
            doorGroupLoop:
            for (Object value : index.groups.values()) {
                List group = (List) value;
                for (Object member : group) {
                    if ((Boolean) index.noLayerFlags.get(((Number) member).intValue())) {
                        continue doorGroupLoop;
                    }
                }
                for (Object member : group) {
                    if ((Boolean) index.doorFlags.get(((Number) member).intValue())) {
                        doorGroups.add(group);
                        break;
                    }
                }
            }

            // combined box of each door group: minimum corner first, then maximum corner
            ArrayList doorBoxes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(doorGroups, 10));
            for (int g = 0; g < doorGroups.size(); g++) {
                List group = (List) doorGroups.get(g);
                // The lowest position in the group names the door group and becomes the parent
                // index of any glass placed in it.
                Object first = CollectionsKt.first(group);
                double[] box = new double[6];
                // Axes 0 to 2 take the minimum and 3 to 5 the maximum; boxes [0,0,0,1,1,1] and
                // [0.5,-1,0,2,1,1] combine to [0,-1,0,2,1,1].
                for (int axis = 0; axis < 6; axis++) {
                    Iterator members = group.iterator();
                    // Groups are never empty, since each list is created only together with its
                    // first index.
                    if (!members.hasNext()) {
                        throw new NoSuchElementException();
                    }
                    double value = ((MeshBvh) elements.get(((Number) members.next()).intValue())).getBounds()[axis];
                    while (members.hasNext()) {
                        double next = ((MeshBvh) elements.get(((Number) members.next()).intValue())).getBounds()[axis];
                        value = axis < 3 ? Math.min(value, next) : Math.max(value, next);
                    }
                    box[axis] = value;
                }
                doorBoxes.add(new Pair(first, box));
            }
            // Door boxes are ordered by ColorSorter; as with the candidates, the first box that
            // passes is the one chosen.
            Iterable sortedDoorBoxes = CollectionsKt.sortedWith(doorBoxes, new ColorSorter(index));

            // Filtering keeps the sorted order, so the search below still visits candidates in
            // comparator order.
            ArrayList nonDoorCandidates = new ArrayList<>();
            for (Object position : sortedCandidates) {
                if (!(Boolean) index.doorFlags.get(((Number) position).intValue())) {
                    nonDoorCandidates.add(position);
                }
            }

            groupLoop:
            for (List group : (Collection<List>) index.groups.values()) {
                // Checked before each group, so close() stops the pass between groups; returning
                // here also skips the hierarchy swap.
                if (index.cancelled || Thread.currentThread().isInterrupted()) {
                    return;
                }
                int first = ((Number) CollectionsKt.first(group)).intValue();
                // The MEP and glass status of a group is read from its first member only.
                if ((Boolean) index.mepFlags.get(first)) {
                    continue;
                }
                for (Object member : group) {
                    if ((Boolean) index.noLayerFlags.get(((Number) member).intValue())) {
                        continue groupLoop;
                    }
                }
                boolean isGlass = (Boolean) index.glassFlags.get(first);
                Iterator members = group.iterator();
                if (!members.hasNext()) {
                    throw new NoSuchElementException();
                }
                // The largest member volume; a container must exceed it by more than 1e-10.
                double maxVolume = volumes[((Number) members.next()).intValue()];
                while (members.hasNext()) {
                    maxVolume = Math.max(maxVolume, volumes[((Number) members.next()).intValue()]);
                }

                Integer parent = null;
                if (isGlass) {
                    // glazing is placed inside the smallest enclosing door group
                    doorSearch:
                    for (Object entry : sortedDoorBoxes) {
                        Pair pair = (Pair) entry;
                        int candidate = ((Number) pair.getFirst()).intValue();
                        double[] box = (double[]) pair.getSecond();
                        // Door groups of the same element are skipped, and the combined door box
                        // must be larger than the group's largest member. Every member must then
                        // pass containsBox with 0.01 as the tolerance argument.
                        if (Intrinsics.areEqual(index.elementIds.get(candidate), index.elementIds.get(first))
                                || !(volume(box) > maxVolume + 1e-10)) {
                            continue;
                        }
                        for (Object member : group) {
                            double[] bounds = ((MeshBvh) elements.get(((Number) member).intValue())).getBounds();
                            if (!ArSessionHelper.containsBox(box, bounds, 0.01)) {
                                continue doorSearch;
                            }
                        }
                        parent = (Integer) pair.component1();
                        break;
                    }
                } else {
                    containerSearch:
                    for (int i = 0; i < nonDoorCandidates.size(); i++) {
                        Object entry = nonDoorCandidates.get(i);
                        int candidate = ((Number) entry).intValue();
                        // Skips candidates of the same element and candidates not larger than the
                        // group. For a stair group it also skips candidates whose level label
                        // differs, so a stair on level "L2" never lands in a container labelled
                        // "L1".
                        if (Intrinsics.areEqual(index.elementIds.get(candidate), index.elementIds.get(first))
                                || volumes[candidate] <= maxVolume + 1e-10
                                || index.stairLayers.get(first) != null
                                && !Intrinsics.areEqual(index.labels.get(candidate), index.stairLayers.get(first))) {
                            continue;
                        }
                        for (Object member : group) {
                            double[] outer = ((MeshBvh) elements.get(candidate)).getBounds();
                            double[] inner = ((MeshBvh) elements.get(((Number) member).intValue())).getBounds();
                            // The cheap box test with a -1e-05 tolerance argument runs first; the
                            // MeshBvh containsMesh test below runs only for candidates that pass
                            // it.
                            if (!ArSessionHelper.containsBox(outer, inner, -1e-05)) {
                                continue containerSearch;
                            }
                        }
                        for (Object member : group) {
                            if (!((MeshBvh) elements.get(candidate))
                                    .containsMesh((MeshBvh) elements.get(((Number) member).intValue()))) {
                                continue containerSearch;
                            }
                        }
                        parent = (Integer) entry;
                        break;
                    }
                }
                // Every member of the group gets the same parent, so an element is never split
                // across containers.
                if (parent != null) {
                    for (Object member : group) {
                        parents[((Number) member).intValue()] = parent;
                    }
                }
            }

            // A cancelled pass leaves the previous hierarchy in place.
            if (!index.cancelled) {
                ArrayList layers = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(index.meshes, 10));
                for (GlbMesh mesh : (Iterable<GlbMesh>) index.meshes) {
                    String layer = mesh.layerName;
                    if (layer.length() == 0) {
                        layer = mesh.meshType;
                    }
                    layers.add(layer);
                }
                index.hierarchy = ArSessionHelper.buildHierarchy(layers, parents, index.boundKeys);
            }
        } catch (Exception e) {
            // An interrupt restores the thread's interrupt flag. Any other failure is logged and
            // the hierarchy stays as it was.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            } else {
                Log.w("ElementSpatialIndex", "Hierarchy unavailable", e);
            }
        } finally {
            if (!index.cancelled) {
                index.indexDone = true;
            }
        }
    }

    @Override
    public final void close() {
        // The flag is set before shutdownNow, so the running task sees it at its next group check
        // even if it ignores the interrupt.
        this.cancelled = true;
        this.executor.shutdownNow();
    }

    /**
     * Product of the box extents; negative extents count as zero.
     */
    public static double volume(double[] bounds) {
        // Range 0..2 is inclusive, covering the three axes; bounds [0,0,0,2,3,4] give 24, and
        // [0,0,0,-1,3,4] give 0 because the negative x extent is clamped.
        IntIterator axes = new IntRange(0, 2).iterator();
        double result = 1.0;
        while (axes.hasNext()) {
            int axis = axes.nextInt();
            double extent = bounds[axis + 3] - bounds[axis];
            if (extent < 0.0) {
                extent = 0.0;
            }
            result *= extent;
        }
        return result;
    }

    /**
     * Synchronized so the list is built at most once; later calls return the same cached list.
     */
    public final synchronized List elements() {
        ArrayList elements = this.cachedElements;
        if (elements == null) {
            elements = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(this.meshes, 10));
            for (GlbMesh mesh : (Iterable<GlbMesh>) this.meshes) {
                elements.add(new MeshBvh(mesh));
            }
            this.cachedElements = elements;
        }
        return elements;
    }

    /**
     * Reads only the cache and never builds it. Returns null before elements() has run, for an
     * out-of-range position or for null bounds; otherwise it returns the box midpoint, e.g. x from
     * 0 to 2 gives 1.
     */
    public final float[] center(int position) {
        ArrayList elements = this.cachedElements;
        if (elements != null) {
            MeshBvh element = (MeshBvh) CollectionsKt.getOrNull(elements, position);
            if (element != null) {
                double[] bounds = element.bounds;
                if (bounds != null) {
                    float[] result = new float[3];
                    for (int i = 0; i < 3; i++) {
                        result[i] = (float) ((bounds[i] + bounds[i + 3]) * 0.5);
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Returns every position sharing this mesh's element id, including the position itself, since
     * the id always has a group.
     */
    public final Set groupOf(int position) {
        Object id = this.elementIds.get(position);
        List group = (List) this.groups.get(id);
        return CollectionsKt.toSet(group == null ? CollectionsKt.emptyList() : group);
    }
}
