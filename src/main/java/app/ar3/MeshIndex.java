/*
 * Indexes the parts of a PlanGeometry so that a pointer position on screen can be snapped to a
 * measurable point. The constructor groups part indices by their group key, computes each part's
 * running triangle-index offset and builds a root TaggedHolder of 6-float min/max boxes, one per
 * part or, with no parts, one per triangle. hitTest tries corners first, then circle centres and
 * segment midpoints, then the nearest edge, and otherwise falls back to pickSurface; each
 * candidate must pass isVisible. isVisible and pickSurface both rely on intersectFaces, which
 * casts a ray along the depth axis, while extracted features are reused across calls through the
 * shared cache.
 */
package app.ar3;

import app.ar.TaggedHolder;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MeshIndex {

    /**
     * Geometry the index was built from; buildBounds reads triangles from it with copyEdgeData.
     */
    public final PlanGeometry input;

    /**
     * Root of the overlap search in hitTest and intersectFaces: one 6-float box per part, or one
     * per triangle when there are no parts.
     */
    public final TaggedHolder bounds;

    /**
     * Parts taken from input.sources, each a MeshGeometry; a part's position in this list is the
     * index used in facesByGroup, faceOffsets and the feature cache keys.
     */
    public final List faces;

    /**
     * Taken from input.faces; it is the whole edge set for feature extraction when there are no
     * parts, and its size is the triangle count for the fallback bounds.
     */
    public final List vertices;

    public final TaggedHolder[] faceBounds;

    /**
     * Start of each part within the concatenated triangleIndices of all parts, so part i covers
     * faceOffsets[i] up to faceOffsets[i] plus its own length.
     */
    public final int[] faceOffsets;

    /**
     * Part indices keyed by each part's group value, in the order groups are first met; indices
     * within one group stay ascending.
     */
    public final LinkedHashMap<Integer, List<Integer>> facesByGroup;

    /**
     * Maps a FeatureKey (part index or -1, projection, section height, display mode, pixels per
     * meter) to the Features extracted for it, so a change in any of these values leads to a fresh
     * extraction.
     */
    public final LinkedHashMap cache;

    public MeshIndex(PlanGeometry input) {
        // Access-ordered LRU cache of extracted features: past 256 entries the least recently
        // used one is dropped.
        this.cache = new LinkedHashMap(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > 256;
            }
        };
        this.input = input;
        this.vertices = input.faces;
        this.faces = input.sources;

        // Iterates 0 until faces.size(); each element comes out boxed, hence the Number casts
        // below.
        IntProgression indexRange = CollectionsKt.getIndices(this.faces);

        LinkedHashMap facesByGroup = new LinkedHashMap<>();

        // group the part indices by the group key of each part
        Iterator rangeIterator = indexRange.iterator();
        while (true) {
            IntIterator iterator = (IntIterator) rangeIterator;
            if (!iterator.hasNext()) {
                break;
            }

            Object element = iterator.next();
            MeshGeometry source = (MeshGeometry) this.faces.get(((Number) element).intValue());

            Integer key = source.index;
            Object value = facesByGroup.get(key);

            // The first part of a group creates its list and later parts with an equal key append,
            // e.g. group values 7, 3, 7 give {7=[0, 2], 3=[1]}.
            if (value == null) {
                value = new ArrayList<>();
                facesByGroup.put(key, value);
            }

            ((List) value).add(element);
        }

        this.facesByGroup = facesByGroup;
        this.faceOffsets = new int[this.faces.size()];
        int faceIndex = 0;
        int faceOffset = 0;
        Iterator iterator1 = this.faces.iterator();

        while (iterator1.hasNext()) {
            Object item = iterator1.next();
            int index = faceIndex++;
            // Guards against the int counter wrapping past Integer.MAX_VALUE, which would make the
            // index negative.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }

            MeshGeometry mesh = (MeshGeometry) item;
            // Prefix sum of triangleIndices lengths, stored before the part's own length is added:
            // lengths 6, 9, 3 give offsets 0, 6, 15.
            this.faceOffsets[index] = faceOffset;
            faceOffset += mesh.triangleIndices.length;
        }

        this.faceBounds = new TaggedHolder[this.faces.size()];

        TaggedHolder rootBounds;
        // With no parts there are no per-part bounds, so one box is built for each entry counted
        // by vertices, read through buildBounds.
        if (this.faces.isEmpty()) {
            rootBounds = this.buildBounds(0, this.vertices.size());
        } else {
            // one min/max box (6 floats) per part
            float[] m = new float[this.faces.size() * 6];

            int i = 0;
            for (Object next : this.faces) {
                int index = i++;
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                MeshGeometry currentRange = (MeshGeometry) next;
                for (int j = 0; j < 3; j++) {
                    // Box i occupies m[6i] to m[6i + 5], minima first and maxima after; part 1
                    // fills slots 6 to 8 with minBounds and 9 to 11 with maxBounds.
                    m[index * 6 + j] = currentRange.minBounds[j];
                    m[index * 6 + 3 + j] = currentRange.maxBounds[j];
                }
            }

            rootBounds = new TaggedHolder(m);
        }
        this.bounds = rootBounds;
    }

    /**
     * Returns the best snap for a screen position, or null. Candidates come from the features of
     * parts near the pointer and are tried in a fixed priority: corners, then circle centres and
     * midpoints together, then the closest point on an edge; the first that passes isVisible wins,
     * and if none does pickSurface decides. overrideEdge, when given, holds two 3D endpoints in 6
     * floats, and that edge is skipped for edge attachment.
     */
    public static HitResult2 hitTest(MeshIndex index, MeasureState model, float screenX, float screenY, DisplayMode mode, float[] overrideEdge) {
        // Every kind in SnapKind.ALL is enabled; the later contains checks test membership in this
        // set.
        Set enabled = CollectionsKt.toSet(SnapKind.ALL);
        LinkedHashMap cache = index.cache;
        float scale = model.pixelsPerMeter;
        float unit = model.density;
        ModelElement anchor = model.projection;

        Intrinsics.checkNotNullParameter(mode, "mode");

        if (enabled.isEmpty()) {
            return null;
        }
        // Both thresholds are screen pixels scaled by density: with density 2 the snap radius is 8
        // px and edge attachment needs the pointer within 5 px of the edge.
        float φl = unit * 4.0f;
        float attachmentThreshold = unit * 2.5f;
        ArrayList<Features> nearbyFeatures = new ArrayList<>();

        // Without parts the whole vertex list is one feature source, cached under part index -1 so
        // it cannot clash with a real part index.
        if (index.faces.isEmpty()) {
            FeatureKey fallbackKey = new FeatureKey(-1, model.projection, model.sectionHeight, mode, model.pixelsPerMeter);
            Object fallbackFeatures = cache.get(fallbackKey);
            if (fallbackFeatures == null) {
                fallbackFeatures = ArSessionHelper.extractFeatures(index.vertices, model, mode);
                cache.put(fallbackKey, fallbackFeatures);
            }

            nearbyFeatures.add((Features) fallbackFeatures);
        } else {
            LinkedHashSet candidateFaceIndices = new LinkedHashSet<>();
            TaggedHolder treeNode = index.bounds;
            int horizontal = anchor.horizontalAxis;
            int vertical = anchor.verticalAxis;
            float modelX = model.toModelX(screenX);
            float modelY = model.toModelY(screenY);
            // Axes are numbered 0 to 2, so the depth axis is the one left over: horizontal 0 and
            // vertical 2 give 3 - 0 - 2 = 1. The snap radius is turned from pixels into model
            // units by dividing by pixelsPerMeter before the bounds are searched.
            int depthAxis = 3 - horizontal - vertical;

            // collect the parts whose boxes lie within the snap radius
            TaggedHolder.collectOverlapping(
                    depthAxis,
                    model.sectionHeight,
                    horizontal,
                    modelX,
                    φl / scale,
                    vertical,
                    modelY,
                    treeNode,
                    new ToggleCallback(candidateFaceIndices, index, 1),
                    (SlotPair) treeNode.tertiary
            );

            Iterator candidateIterator = candidateFaceIndices.iterator();
            Intrinsics.checkNotNullExpressionValue(candidateIterator, "iterator(...)");

            while (candidateIterator.hasNext()) {
                int faceIndex = ((Number) candidateIterator.next()).intValue();
                // Features are extracted once per part and key; emitParts yields the part's edges
                // lazily and is only walked on a cache miss.
                FeatureKey faceKey = new FeatureKey(faceIndex, model.projection, model.sectionHeight, mode, model.pixelsPerMeter);
                Object ies = cache.get(faceKey);
                if (ies == null) {
                    Sequence segments = PartLoopCoroutineKt.emitParts(index, faceIndex);
                    Iterable edges = SequencesKt.asIterable(segments);
                    ies = ArSessionHelper.extractFeatures(edges, model, mode);
                    cache.put(faceKey, ies);
                }
                nearbyFeatures.add((Features) ies);
            }
        }

        // Memoises intersectFaces results by projected point for this call, so candidates sharing
        // a position are ray-cast only once.
        HashMap surfaceCache = new HashMap<>();

        ArrayList allSegments = new ArrayList<>();

        for (Features features : nearbyFeatures) {
            CollectionsKt.addAll(allSegments, (Iterable) features.corners);
        }

        ArrayList segmentsWithDistance = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(allSegments, 10));
        for (Object item : allSegments) {
            float[] segment = (float[]) item;
            // Distance is measured in screen pixels between the projected corner and the pointer.
            Float distance = (float) Math.hypot(model.toScreenX(segment[anchor.horizontalAxis]) - screenX,
                    model.toScreenY(segment[anchor.verticalAxis]) - screenY);

            segmentsWithDistance.add(new Pair(segment, distance));
        }

        ArrayList nearSegments = new ArrayList<>();

        // The test is inclusive, so a corner exactly at the snap radius still counts.
        for (Object item : segmentsWithDistance) {
            if (((Number) ((Pair) item).getSecond()).floatValue() <= φl) {
                nearSegments.add(item);
            }
        }

        ColorSorter segmentComparator = new ColorSorter(7);

        // The comparator decides which in-range corner is tried first; the first visible one in
        // this order is returned.
        List sortedNearSegments = CollectionsKt.sortedWith(nearSegments, new SortComparator(segmentComparator, 4, model));

        SnapKind corner = SnapKind.CORNER;

        if (enabled.contains(corner)) {
            for (Object segmentEntry : sortedNearSegments) {
                float[] segment = (float[]) ((Pair) segmentEntry).getFirst();
                if (isVisible(model, surfaceCache, index, mode, segment)) {
                    return makeResult(model, segment, "Угол / стык", corner, null);
                }
            }
        }

        List candidates = CollectionsKt.emptyList();

        SnapKind center = SnapKind.CENTER;

        // Centres and midpoints form one pool that is later ranked by distance, so neither kind
        // has priority over the other.
        if (enabled.contains(center)) {
            ArrayList centerCandidates = new ArrayList<>();

            for (Features features : nearbyFeatures) {
                Iterable points = features.centers;

                ArrayList validPoints = new ArrayList<>();
                int pointIndex = 0;

                // keep only circles large enough on screen
                for (Object pointObj : points) {
                    int index2 = pointIndex++;
                    if (index2 < 0) {
                        CollectionsKt.throwIndexOverflow();
                        throw null;
                    }

                    float[] point = (float[]) pointObj;
                    // centerRadii is read by the same index as centers, so both lists must stay in step.
                    // With unit 1 and scale 2, a radius of 5 shows as 10 on screen and is dropped.
                    float radiusScreen = ((Number) features.centerRadii.get(index2)).floatValue() * scale;

                    if (radiusScreen >= 12 * unit) {
                        validPoints.add(pointObj);
                    }
                }

                ArrayList labeledCenters = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(validPoints, 10));
                for (Object pointObj : validPoints) {
                    float[] point = (float[]) pointObj;
                    labeledCenters.add(new Pair(point, "Центр окружности"));
                }

                CollectionsKt.addAll(centerCandidates, labeledCenters);
            }

            candidates = centerCandidates;
        }

        List midpoints = CollectionsKt.emptyList();

        SnapKind midpoint = SnapKind.MIDPOINT;

        if (enabled.contains(midpoint)) {
            ArrayList midpointCandidates = new ArrayList<>();

            for (Features features : nearbyFeatures) {
                Object segments = features.edges;

                ArrayList longSegments = new ArrayList<>();

                // keep only segments long enough on screen
                for (Iterator segmentIterator = ((Iterable) segments).iterator(); segmentIterator.hasNext();) {
                    Object segmentObj = segmentIterator.next();
                    Pair segment = (Pair) segmentObj;
                    float[] start = (float[]) segment.getFirst();
                    float[] end = (float[]) segment.getSecond();
                    int horizontal = anchor.horizontalAxis;
                    float dx = start[horizontal] - end[horizontal];
                    int vertical = anchor.verticalAxis;
                    // Only the horizontal and vertical axes count, so a segment along the depth
                    // axis has length 0 and is dropped. With density 1 and scale 100, a 0.2
                    // segment shows as 20 px and is kept, while a 0.15 one shows as 15 px and is
                    // dropped.
                    if ((float) Math.hypot(dx, start[vertical] - end[vertical]) * scale >= 18 * unit) {
                        longSegments.add(segmentObj);
                    }
                }

                ArrayList labeledMidpoints = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(longSegments, 10));

                for (Object segmentObj : longSegments) {
                    Pair segment = (Pair) segmentObj;
                    float[] start = (float[]) segment.getFirst();
                    float[] end = (float[]) segment.getSecond();
                    float[] middle = new float[3];

                    // Midpoint per axis: (2, 4, 0) to (6, 0, 0) gives (4, 2, 0).
                    for (int axis = 0; axis < 3; axis++) {
                        float startValue = start[axis];
                        middle[axis] = (end[axis] - startValue) * 0.5f + startValue;
                    }

                    labeledMidpoints.add(new Pair(middle, "Середина отрезка"));
                }

                CollectionsKt.addAll(midpointCandidates, labeledMidpoints);
            }

            midpoints = midpointCandidates;
        }

        List allCandidates = CollectionsKt.plus(candidates, midpoints);

        ArrayList nearCandidates = new ArrayList<>();

        for (Object candidateObj : allCandidates) {
            float[] point = (float[]) ((Pair) candidateObj).getFirst();

            float distance = (float) Math.hypot(model.toScreenX(point[anchor.horizontalAxis]) - screenX,
                    model.toScreenY(point[anchor.verticalAxis]) - screenY);
            if (distance <= φl) {
                nearCandidates.add(candidateObj);
            }
        }

        DistanceComparator distanceComparator = new DistanceComparator(model, screenX, screenY);

        List sortedNearCandidates = CollectionsKt.sortedWith(nearCandidates, new SortComparator(distanceComparator, 5, model));

        for (Object candidateObj : sortedNearCandidates) {
            Pair nearCandidate = (Pair) candidateObj;
            float[] point = (float[]) nearCandidate.getFirst();
            String label = (String) nearCandidate.getSecond();
            if (isVisible(model, surfaceCache, index, mode, point)) {
                // The snap kind is recovered from the label, so the label strings here and where
                // the candidates are built must stay identical.
                return makeResult(model, point, label,
                        Intrinsics.areEqual(label, "Центр окружности") ? center : midpoint, null);
            }
        }

        // Reached only when no corner, centre or midpoint was both near and visible.
        SnapKind surfaceType = SnapKind.SURFACE;

        if (!enabled.contains(surfaceType)) {
            return null;
        }

        ArrayList surfaceSegments = new ArrayList<>();

        for (Features features : nearbyFeatures) {
            CollectionsKt.addAll(surfaceSegments, (Iterable) features.edges);
        }

        ArrayList nearSurfaceCandidates = new ArrayList<>();

        for (Object segmentObj : surfaceSegments) {
            Pair segment = (Pair) segmentObj;
            float[] surfaceA = (float[]) segment.getFirst();
            float[] surfaceB = (float[]) segment.getSecond();
            Triple best;

            // the overriding edge itself (in either direction) is skipped
            boolean isOverrideEdge = false;
            // overrideEdge holds the start in slots 0 to 2 and the end in 3 to 5; exact float
            // equality is required, so an edge differing in any bit is not skipped.
            if (overrideEdge != null) {
                boolean forward = true;
                for (int axis = 0; axis < 3; axis++) {
                    if (overrideEdge[axis] != surfaceA[axis] || overrideEdge[axis + 3] != surfaceB[axis]) {
                        forward = false;
                        break;
                    }
                }
                boolean reversed = false;
                if (!forward) {
                    reversed = true;
                    for (int axis = 0; axis < 3; axis++) {
                        if (overrideEdge[axis] != surfaceB[axis] || overrideEdge[axis + 3] != surfaceA[axis]) {
                            reversed = false;
                            break;
                        }
                    }
                }
                isOverrideEdge = forward || reversed;
            }

            if (isOverrideEdge) {
                best = null;
            } else {
                int horizontal = anchor.horizontalAxis;
                int vertical = anchor.verticalAxis;
                // Edge endpoints are mapped to screen coordinates, and (bx, by) is the screen
                // vector from A to B.
                float ax = model.toScreenX(surfaceA[horizontal]);
                float ay = model.toScreenY(surfaceA[vertical]);
                float bx = model.toScreenX(surfaceB[anchor.horizontalAxis]) - ax;
                float by = model.toScreenY(surfaceB[vertical]) - ay;
                float length = (float) Math.hypot(bx, by);
                // Edges shorter than 18 px times density on screen are ignored, the same limit
                // used for midpoints.
                if (length < 18 * unit) {
                    best = null;
                } else {
                    float dx2 = screenX - ax;
                    float dy = screenY - ay;
                    // projection of the pointer onto the segment, clamped to its ends
                    float t = RangesKt.coerceIn((dy * by + dx2 * bx) / (length * length), 0.0f, 1.0f);

                    // Example: A at (0, 0), B at (10, 0) and pointer at (4, 1) give t = 40 / 100 =
                    // 0.4 and a distance of 1 px, within 2.5 px at density 1. A pointer beyond B
                    // clamps to t = 1 and is measured to B.
                    float distanceToLine = (float) Math.hypot(dx2 - bx * t, dy - t * by);

                    if (distanceToLine > attachmentThreshold) {
                        best = null;
                    } else {

                        // The 3D point uses the same t as the screen projection, interpolating
                        // every axis between A and B.
                        float[] closestPoint = new float[3];

                        for (int i = 0; i < 3; i++) {
                            float a = surfaceA[i];

                            closestPoint[i] = (surfaceB[i] - a) * t + a;
                        }
                        Float distance = distanceToLine;

                        // The edge is kept as six floats, A then B, the layout overrideEdge uses,
                        // and it becomes the edge passed to makeResult.
                        float[] depthVector = ArraysKt.plus(surfaceA, surfaceB);

                        best = new Triple(closestPoint, distance, depthVector);
                    }
                }
            }

            if (best != null) {
                nearSurfaceCandidates.add(best);
            }
        }

        ColorSorter surfaceComparator = new ColorSorter(8);

        // The comparator sets the order of edge candidates; the first visible one is returned.
        List sortedSurfaceCandidates = CollectionsKt.sortedWith(nearSurfaceCandidates, new SortComparator(surfaceComparator, 6, model));

        for (Object candidateObj : sortedSurfaceCandidates) {
            Triple candidate = (Triple) candidateObj;
            float[] point = (float[]) candidate.getFirst();
            float[] depth = (float[]) candidate.getThird();
            if (isVisible(model, surfaceCache, index, mode, point)) {
                return makeResult(model, point, "Грань конструкции", surfaceType, depth);
            }
        }

        // No snapping stage produced a visible point, so the plain ray hit under the pointer is
        // used, which may be null.
        return index.pickSurface(model, screenX, screenY, mode);

    }

    /**
     * Wraps a snapped point in a HitResult2, passing true for the flag that pickSurface sets to
     * false, and records whether the point lies on the current cut plane.
     */
    public static final HitResult2 makeResult(
            MeasureState model,
            float[] point,
            String description,
            SnapKind snapType,
            float[] edge) {
        // The absolute value of an infinite or NaN height fails the first test, so no point counts
        // as on the plane when sectioning is off. The tolerance is max(1e-5, 4 ulp of the height);
        // at height 3.0 it is 1e-5.
        float planeValue = model.sectionHeight;

        // the point lies on a finite cut plane
        boolean onCutPlane = Math.abs(planeValue) <= Float.MAX_VALUE
                && Math.abs(point[model.depthAxis()] - planeValue) <= Math.max(1.0e-5f, Math.ulp(planeValue) * 4);

        return new HitResult2(point, description, true, edge, onCutPlane, snapType);
    }

    /**
     * Tells whether a point is the topmost hit along the depth axis at its projected position, and
     * the TOP projection always counts as visible. Otherwise the ray result for the point's
     * horizontal and vertical coordinates is taken from faceGroups; it is computed on first use
     * and stored even when null, so a miss is not recomputed.
     */
    public static final boolean isVisible(MeasureState model, HashMap faceGroups, MeshIndex index, DisplayMode mode, float[] point) {
        ModelElement anchor = model.projection;

        PlanGeometry geometry = model.geometry;
        if (anchor != ModelElement.TOP) {
            float horizontal = point[anchor.horizontalAxis];
            Float boxedHorizontal = horizontal;
            float vertical = point[anchor.verticalAxis];
            Float boxedVertical = vertical;

            Pair key = new Pair(boxedHorizontal, boxedVertical);

            if (!faceGroups.containsKey(key)) {
                faceGroups.put(key, index.intersectFaces(model, horizontal, vertical, mode));
            }

            Surface2 face = (Surface2) faceGroups.get(key);

            // The tolerance grows with the model: it is the largest of 1e-5, 4 ulp of the point's
            // depth and one millionth of the geometry's extent along the depth axis, so a model 20
            // deep allows 2e-5.
            float epsilon = Math.max(1e-5f,
                    Math.max(Math.ulp(point[model.depthAxis()]) * 4,
                            (geometry.maximum[model.depthAxis()] - geometry.minimum[model.depthAxis()]) * 0.000001f));

            // hidden when the visible surface lies above the point
            if (face != null && !(face.visibleDepth <= point[model.depthAxis()] + epsilon)) {
                // With no surface the point stays visible; a point at depth 4.0 under a surface at
                // 4.00001 also stays visible, inside the 1e-5 tolerance.
                return false;
            }
        }

        return true;
    }

    /**
     * Builds one axis-aligned box for each of length triangles starting at offset, laid out as min
     * x, y, z then max x, y, z. The three vertices sit in slots 0-2, 3-5 and 6-8, so (0, 5, 1),
     * (2, 3, 1) and (1, 4, 7) give min (0, 3, 1) and max (2, 5, 7).
     */
    public final TaggedHolder buildBounds(int offset, int length) {
        float[] triangle = new float[9];

        // multiplyExact throws ArithmeticException instead of wrapping when length times 6
        // overflows an int.
        float[] boxes = new float[Math.multiplyExact(length, 6)];

        for (int triangleIndex = 0; triangleIndex < length; triangleIndex++) {
            // One scratch array serves every triangle.
            this.input.copyEdgeData(triangle, offset + triangleIndex);

            for (int axis = 0; axis < 3; axis++) {
                int base = triangleIndex * 6;
                float first = triangle[axis];
                int second = axis + 3;
                float secondValue = triangle[second];
                int third = axis + 6;
                boxes[base + axis] = Math.min(first, Math.min(secondValue, triangle[third]));
                boxes[base + 3 + axis] = Math.max(triangle[axis], Math.max(triangle[second], triangle[third]));
            }
        }

        return new TaggedHolder(boxes);
    }

    /**
     * Converts the screen position to model coordinates and returns the surface hit there,
     * labelled as a section cut or a visible surface by Surface2.section; null when the ray meets
     * nothing.
     */
    public final HitResult2 pickSurface(MeasureState model, float screenX, float screenY, DisplayMode mode) {
        Intrinsics.checkNotNullParameter(mode, "mode");
        float pointX = model.toModelX(screenX);
        float pointY = model.toModelY(screenY);
        Surface2 surface = intersectFaces(model, pointX, pointY, mode);
        if (surface == null) return null;
        HitResult2 hitResult = new HitResult2(surface.point,
                surface.section ? "Срез элемента" : "Видимая поверхность",
                false, null, surface.section, SnapKind.SURFACE);
        return hitResult;
    }

    /**
     * Casts a ray along the depth axis through (pointX, pointY) and returns the highest triangle
     * hit at or below the cut plane. When the plane is active, each element's hit depths are also
     * paired into intervals, and a pair spanning the plane turns the result into a section point
     * at the plane's height.
     */
    public final Surface2 intersectFaces(MeasureState model, float pointX, float pointY, DisplayMode mode) {
        HashMap elementDepths = new HashMap<>();

        float ulp = Math.ulp(pointX);
        float two = 2;
        // The pointer tolerance is at least 1e-6 and at least 2 ulp of either coordinate, so it
        // widens with float spacing far from the origin.
        float epsilon = Math.max(1e-6F, Math.max(ulp * two, Math.ulp(pointY) * two));
        float clipDepth = model.sectionHeight;
        ModelElement anchor = model.projection;
        // An infinite or NaN section height switches the cut plane off; a finite one enables both
        // the depth limit and the section pass.
        boolean useClipPlane = Math.abs(clipDepth) <= Float.MAX_VALUE;
        int rightIndex = anchor.horizontalAxis;
        int upIndex = anchor.verticalAxis;
        int authoredRightIndex = anchor.horizontalAxis;
        int authoredUpIndex = anchor.verticalAxis;
        ArrayList hitFaces = new ArrayList<>();

        BoundsCollector faceCollector = new BoundsCollector(this, hitFaces, rightIndex, authoredUpIndex, pointX, pointY, epsilon);

        TaggedHolder treeNode = this.bounds;
        // Passes POSITIVE_INFINITY where hitTest passes the section height, and epsilon as the
        // search radius in model units.
        int constantAxis = 3 - rightIndex - authoredUpIndex;

        TaggedHolder.collectOverlapping(
                constantAxis,
                Float.POSITIVE_INFINITY,
                rightIndex,
                pointX,
                epsilon,
                authoredUpIndex,
                pointY,
                treeNode,
                faceCollector,
                (SlotPair) treeNode.tertiary
        );

        Surface2 best = null;

        for (Object faceObj : hitFaces) {
            Face face = (Face) faceObj;
            // The colour test below reads alpha from the top byte: 0x02FFFFFF is skipped outside
            // wireframe, 0x03FFFFFF is kept.
            Intrinsics.checkNotNullParameter(face, "face");
            Intrinsics.checkNotNullParameter(mode, "mode");
            // faces that are almost fully transparent are skipped outside wireframe mode
            if (mode == DisplayMode.WIREFRAME
                    || (mode == DisplayMode.COLORS ? face.inspectionColor : face.color) >>> 24 >= 3) {
                float[] positions = face.positions;
                float bx = positions[authoredRightIndex + 3];
                float ax = positions[authoredRightIndex];
                double dx1 = bx - ax;
                float by = positions[upIndex + 3];
                float ay = positions[upIndex];
                double dy1 = by - ay;
                double dx2 = positions[authoredRightIndex + 6] - ax;
                double dy2 = positions[upIndex + 6] - ay;
                // Twice the signed area of the projected triangle; near zero means the triangle is
                // seen edge-on, and it is skipped so as not to divide by it.
                double determinant = dx1 * dy2 - dy1 * dx2;
                if (!(Math.abs(determinant) < 1e-16)) {
                    float startX = positions[authoredRightIndex];
                    float startY = positions[upIndex];
                    double px = pointX - startX;
                    double py = pointY - startY;
                    // barycentric coordinates of the point in the projected triangle
                    double bary1 = (dy2 * px - dx2 * py) / determinant;
                    double bary2 = (dx1 * py - dy1 * px) / determinant;
                    // Inside test with 1e-6 slack so points on shared edges are not lost: triangle
                    // (0,0), (4,0), (0,4) and point (1,1) give determinant 16 and weights 0.25 and
                    // 0.25, whose sum 0.5 is within 1.
                    if (!(bary1 < -1e-06) && !(bary2 < -1e-06) && !(bary1 + bary2 > 1.000001)) {
                        // Depth is interpolated from the three vertex depths with the same
                        // weights; depths 0, 8 and 4 give 0 + 0.25 × 8 + 0.25 × 4 = 3.
                        double interpolateStart = positions[model.depthAxis()];
                        double interpolate1 = bary1 * (positions[model.depthAxis() + 3] - positions[model.depthAxis()]) + interpolateStart;
                        float rayDepth = (float) (bary2 * (positions[model.depthAxis() + 6] - positions[model.depthAxis()]) + interpolate1);
                        // Every hit depth, including those above the plane, is recorded per
                        // element for the section pass; faces with a negative elementId take no
                        // part in it.
                        if (useClipPlane) {
                            int elementId = face.elementId;
                            if (elementId >= 0) {
                                Integer key = elementId;
                                Object depths = elementDepths.get(key);
                                if (depths == null) {
                                    depths = new ArrayList<>();
                                    elementDepths.put(key, depths);
                                }
                                ((List) depths).add(Float.valueOf(rayDepth));
                            }
                        }

                        // Only hits at or below the plane compete, and the largest depth among
                        // them wins.
                        if ((!useClipPlane || rayDepth <= clipDepth) && (best == null || rayDepth > best.visibleDepth)) {
                            float[] point = new float[3];
                            point[anchor.horizontalAxis] = pointX;
                            point[anchor.verticalAxis] = pointY;
                            point[model.depthAxis()] = rayDepth;
                            best = new Surface2(point, rayDepth, false);
                        }
                    }
                }
            }
        }

        if (useClipPlane) {
            // an element cut by the plane shows its section where an entry/exit pair spans the plane
            for (Object depthsObj : elementDepths.values()) {
                Intrinsics.checkNotNullExpressionValue(depthsObj, "next(...)");
                List depths = (List) depthsObj;
                ArrayList dedupedDepths = new ArrayList<>();

                // Depths are walked from highest to lowest.
                for (Object depthObj : CollectionsKt.sortedWith(depths, ComparisonsKt.reverseOrder())) {
                    float depth = ((Number) depthObj).floatValue();
                    // A depth within max(1e-5, 4 ulp) of the last kept one is dropped. A ray
                    // crossing an edge shared by two triangles is recorded once per triangle, and
                    // the duplicate would shift the pairing. For example 5.0, 2.000003, 2.0 become
                    // 5.0, 2.000003.
                    if (!dedupedDepths.isEmpty()
                            && !(Math.abs(depth - ((Number) CollectionsKt.last(dedupedDepths)).floatValue())
                            > Math.max(1.0e-5f, Math.ulp(depth) * 4))) {
                        continue;
                    }
                    dedupedDepths.add(Float.valueOf(depth));
                }

                // Pairs start at even positions and need a partner: 4 depths give starts 0 and 2,
                // 3 depths give only 0, and 0 or 1 depths give none.
                IntProgression validIntervalStarts = RangesKt.step(RangesKt.until(0, dedupedDepths.size() - 1), 2);

                int i = validIntervalStarts.getFirst();
                int last = validIntervalStarts.getLast();
                int step = validIntervalStarts.getStep();
                // Walks the progression by hand from its first to its last value.
                if (step > 0 && i <= last || step < 0 && last <= i) {
                    while (true) {
                        Object upperObj = dedupedDepths.get(i);
                        Intrinsics.checkNotNullExpressionValue(upperObj, "get(...)");
                        float upper = ((Number) upperObj).floatValue();
                        Object lowerObj = dedupedDepths.get(i + 1);
                        Intrinsics.checkNotNullExpressionValue(lowerObj, "get(...)");
                        float lower = ((Number) lowerObj).floatValue();
                        // A pair spans the plane when its upper depth is above the plane and its
                        // lower one at or below it; with plane 3 and depths 5 then 1, a section
                        // point at depth 3 replaces the current result when there is none, when it
                        // lies below the plane, or when it lies below the pair's upper depth.
                        if (upper > clipDepth
                                && lower <= clipDepth
                                && (best == null
                                || best.visibleDepth < clipDepth
                                || best.point[model.depthAxis()] < upper)) {
                            float[] point = new float[3];
                            point[anchor.horizontalAxis] = pointX;
                            point[anchor.verticalAxis] = pointY;
                            point[model.depthAxis()] = clipDepth;

                            best = new Surface2(point, clipDepth, true);
                        }

                        // Stops on the last start, since another step would pass it.
                        if (i == last) {
                            break;
                        }

                        i += step;
                    }
                }
            }
        }

        return best;
    }
}
