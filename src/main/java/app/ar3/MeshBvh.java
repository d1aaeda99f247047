/*
 * Builds a bounding volume hierarchy over the triangles of a GlbMesh and answers ray and
 * containment queries against it. The constructor records transformed bounds and an identity
 * triangle order, and getRoot builds the tree lazily through buildNode, which partitions the
 * shared primitives array in place. collectHits walks that tree, clipping the ray against node
 * boxes and testing leaf triangles, and it feeds firstHit, isClosedVolume and containsMesh.
 * Coordinates always pass through vertexCoord and indices through getIndex, so mesh scale, offset
 * and index width are handled in one place. The long loops check the thread's interrupt flag and
 * rethrow InterruptedException unchecked.
 */
package app.ar3;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import app.viewer.GlbMesh;
import app.viewer.SheetDragListener;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

public final class MeshBvh {
    /**
     * buildNode stops splitting once a range holds this many triangles or fewer, so 24 triangles
     * stay in one leaf and 25 are split.
     */
    private static final int MAX_TRIANGLES_PER_LEAF = 24;

    /**
     * Holds the root once getRoot has built it and is null before the first query; it is volatile
     * so that a root published under the lock is seen complete.
     */
    public volatile Node cachedRoot;
    public final GlbMesh mesh;
    public final int triangleCount;
    /**
     * Triangle numbers in tree order: each node owns the slice [start, end), and buildNode swaps
     * entries in place, so slice contents change while the tree is built.
     */
    public final int[] primitives;
    /**
     * Six values, minimum x, y, z then maximum x, y, z, in transformed coordinates; every box
     * passed to overlapsBox and containsMesh uses the same layout.
     */
    public final double[] bounds;
    /**
     * Lazy flag read by containsMesh; when it yields true, containsMesh returns true as soon as
     * the size and box checks pass.
     */
    public final Lazy tree;

    public MeshBvh(GlbMesh mesh) {
        Intrinsics.checkNotNullParameter(mesh, "mesh");
        this.mesh = mesh;
        // Three indices make one triangle, and integer division drops a trailing one or two
        // indices.
        triangleCount = mesh.indexCount / 3;
        int[] items = new int[triangleCount];
        for(int i=0;i<triangleCount;i++) items[i]=i;
        primitives=items;
        double[] initial = new double[6];
        for (int axis = 0; axis < 3; axis++) {
            // Both limits start at opposite infinities so the first vertex sets them; with no
            // vertices the bounds stay inverted.
            initial[axis] = Double.POSITIVE_INFINITY;
            initial[axis + 3] = Double.NEGATIVE_INFINITY;
        }
        // Every vertex in the buffer counts toward the bounds, including vertices no triangle
        // references; capacity and stride are both counted in buffer elements, matching
        // vertexCoord.
        int vertexCount = this.mesh.vertexBuffer.capacity() / this.mesh.vertexStride;
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            for (int axis = 0; axis < 3; axis++) {
                double value = vertexCoord(vertex, axis);
                initial[axis] = Math.min(initial[axis], value);
                initial[axis + 3] = Math.max(initial[axis + 3], value);
            }
        }
        bounds = initial;
        SheetDragListener loader = new SheetDragListener(4, this);
        tree = LazyKt.lazy(loader);
    }

    // One bit per axis, set when the vertex does not lie on the minimum side of the bounds.
    public static final int offMinBoundsMask(MeshBvh bvh, int vertex) {
        Iterator iterator = new IntRange(0, 2).iterator();
        int mask = 0;
        while (true) {
            IntIterator axes = (IntIterator) iterator;
            if (!axes.hasNext()) {
                return mask;
            }
            int axis = axes.nextInt();
            // The 1e-6 tolerance absorbs rounding; a vertex on min x but not on min y or min z
            // gives 0 + 2 + 4 = 6.
            mask += Math.abs(bvh.vertexCoord(vertex, axis) - bvh.bounds[axis]) < 1e-06 ? 0 : 1 << axis;
        }
    }

    public final double[] getBounds() { return bounds; }

    public final Double firstHit(double[] origin, double[] direction, double maxDistance, double minDistance) {
        // An empty mesh, or a ray that misses the overall box, returns null before any tree is
        // built.
        if (triangleCount == 0 || !ArSessionHelper.rayHitsBox(origin, direction, bounds, maxDistance)) return null;

        // An empty distance window can hold no hit.
        if (minDistance > maxDistance) {
            return null;
        }
        ArrayList<Double> hits = new ArrayList<>();
        // Hits are distances along direction, measured in multiples of its length and limited to
        // [minDistance, maxDistance]; the smallest is returned, so hits 3.2 and 1.5 give 1.5.
        collectHits(getRoot(), origin, direction, hits, minDistance, maxDistance);
        Double minimum = null;
        if (!hits.isEmpty()) {
            double current = hits.get(0);
            for(double value : hits) current = Math.min(current, value);
            minimum = current;
        }
        return minimum;
    }

    public final boolean containsMesh(MeshBvh other) {
        try {
            Intrinsics.checkNotNullParameter(other, "other");
            GlbMesh a = mesh;
            GlbMesh b = other.mesh;

            double[] ba = bounds;
            double[] bb = other.bounds;
            // Fewer than four triangles cannot enclose a volume, which matches the limit in
            // isClosedVolume.
            if (triangleCount < 4 || !ArSessionHelper.containsBox(ba, bb, -0.00001)) return false;

            if (!(Boolean) tree.getValue()) {
                // When no triangle box of this mesh reaches the other box, the surfaces cannot
                // cross, so the test reduces to whether the centre of that box is enclosed.
                boolean doesntOverlap = !overlapsBox(getRoot(), bb);
                if (doesntOverlap) {
                    float[] center = new float[3];
                    for (int i = 0; i < 3; i++) center[i] = (float) ((bb[i] + bb[i + 3]) * 0.5);
                    return isClosedVolume(center);
                }

                // First condition: every vertex of the other mesh must be enclosed, with the
                // interrupt flag checked every 128 vertices.
                int otherVertexCount = b.vertexBuffer.capacity() / b.vertexStride;
                int v=0;
                while(v<otherVertexCount) {
                    if(v%128==0 && Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    float[] point = new float[3];
                    for (int c = 0; c < 3; c++) point[c] = (float)other.vertexCoord(v, c);
                    if (!isClosedVolume(point)) return false;
                    v++;
                }

                // Second condition: no edge of the other mesh may cross this surface. The
                // direction is the full edge vector, so the window from 1e-6 to 0.999999 covers
                // the edge interior and ignores hits at its endpoints.
                ArrayList<Double> hits = new ArrayList<>();
                int ot=0;
                while(ot<other.triangleCount) {
                    int v2=0;
                    while(v2<3) {
                        if(ot%128==0 && Thread.currentThread().isInterrupted()) throw new InterruptedException();
                        int baseIndex = ot * 3;
                        int startVertex = other.getIndex(baseIndex + v2);
                        int endVertex = other.getIndex(baseIndex + ((v2 + 1) % 3));
                        double[] start = new double[3];
                        for (int c = 0; c < 3; c++) start[c] = other.vertexCoord(startVertex, c);
                        double[] dir = new double[3];
                        for (int c = 0; c < 3; c++) dir[c] = other.vertexCoord(endVertex, c) - start[c];
                        int d=0;
                        // One ray is cast per edge as soon as any component reaches 1e-10; an edge
                        // whose components are all below that is skipped as degenerate.
                        while(d<3) {
                            if (Math.abs(dir[d]) < 1.0e-10) {
                                d++;
                                continue;
                            }
                            hits.clear();
                            collectHits(getRoot(), start, dir, hits, 1e-6, 0.999999);
                            if (!hits.isEmpty()) return false;
                            break;
                        }
                        v2++;
                    }
                    ot++;
                }

                // Third condition: no vertex of this mesh may lie inside the other mesh, which
                // rejects cases where the other mesh wraps around part of this one.
                int ownVertexCount = a.vertexBuffer.capacity() / a.vertexStride;
                int v3=0;
                while(v3<ownVertexCount) {
                    if(v3%128==0 && Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    float[] point = new float[3];
                    for (int axis = 0; axis < 3; axis++) point[axis] = (float)vertexCoord(v3, axis);
                    if (other.isClosedVolume(point)) return false;
                    v3++;
                }
                return true;
            }
            return true;
        } catch (Throwable thrown) {
            // Checked exceptions, chiefly the InterruptedException raised above, leave the method
            // without being declared.
            throw sneakyThrow(thrown);
        }
    }

    public final boolean isClosedVolume(float[] point) {
        // Meshes with fewer than four triangles are never treated as closed.
        if (triangleCount >= 4) {
            IntProgression axes = new IntRange(0, 2);
            // The point has to be finite and strictly inside the bounding box.
            insideBounds: {
                if (!(axes instanceof Collection) || !((Collection) axes).isEmpty()) {
                    Iterator iterator = axes.iterator();
                    int axis;
                    double value;
                    double[] limits;
                    do {
                        IntIterator axisIterator = (IntIterator) iterator;
                        if (!axisIterator.hasNext()) {
                            break insideBounds;
                        }
                        axis = axisIterator.nextInt();
                        // NaN and infinite coordinates fail this test, because the comparison is
                        // false for NaN.
                        if (!(Math.abs(point[axis]) <= Float.MAX_VALUE)) {
                            return false;
                        }
                        value = point[axis];
                        limits = bounds;
                        // A point on or beyond a face of the box returns false; the loop continues
                        // only while value stays below the maximum.
                        if (value <= limits[axis]) {
                            return false;
                        }
                        axis += 3;
                    } while (!(value >= limits[axis]));
                    // Reached when value met or passed the maximum on the current axis.
                    return false;
                }
            }
            Node root = getRoot();
            double[] origin = new double[3];
            for (int i = 0; i < 3; i++) origin[i] = point[i];
            // Skewed rays; the point is enclosed when each ray crosses the surface an odd number of times on both sides.
            double[][] directions = {{1.0, 0.137, 0.223}, {-0.173, 1.0, 0.311}, {0.191, 0.227, 1.0}};

            int i = 0;
            while (i <3) {
                ArrayList<Double> hits = new ArrayList<>();
                // The ray is treated as an infinite line, so hits on both sides of the point
                // arrive in one list, and sorting orders them along the line.
                collectHits(root, origin, directions[i], hits, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
                int count = hits.size();
                if(count>1) Collections.sort(hits);
                Iterator it = hits.iterator();
                Intrinsics.checkNotNullExpressionValue(it,"iterator(...)");
                double lastHit = Double.NEGATIVE_INFINITY;
                int forwardHits = 0;
                int backwardHits = 0;
                boolean closeToZero = false;
                while(it.hasNext()) {
                    Object next = it.next();
                    Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                    double distance = ((Number)next).doubleValue();
                    // A hit within 1e-5 of the point means the point lies on the surface, and such
                    // a point is not counted as enclosed.
                    if(Math.abs(distance)<1.0e-5) { closeToZero=true; break; }
                    // Hits closer than 1e-5 to the previous hit count once, as when the line
                    // passes through an edge shared by two triangles; hits at 2.0, 2.000001 and
                    // 5.0 give two forward hits.
                    if(!(Math.abs(distance-lastHit)<1.0e-5)) {
                        if(distance>0.0) forwardHits++; else backwardHits++;
                        lastHit=distance;
                    }
                }

                if (closeToZero || forwardHits%2!=1||backwardHits%2!=1) return false;
                i++;
            }
            return true;
        }
        return false;
    }

    public final void collectHits(Node node, double[] origin, double[] dir, ArrayList<Double> out, double tMin, double tMax) {
        // The ray is clipped against each axis slab, and tEnter and tExit narrow from the caller's
        // window.
        double tEnter = tMin;
        double tExit = tMax;
        for (int a = 0; a < 3; a++) {
            // A near-zero direction component makes the ray parallel to that slab, so the ray is
            // inside it only if the origin already is.
            if (Math.abs(dir[a]) < 1.0e-15) {
                double component = origin[a];
                if (component < ((double[]) node.min)[a] || component > ((double[]) node.max)[a]) return;
            } else {
                double lower = ((double[]) node.min)[a];
                double start = origin[a];
                double step = dir[a];
                double t0 = (lower - start) / step;
                double t1 = (((double[]) node.max)[a] - start) / step;
                tEnter = Math.max(tEnter, Math.min(t0, t1));
                tExit = Math.min(tExit, Math.max(t0, t1));
            }
        }
        // An empty interval means the node box is missed within the window, so the whole subtree
        // is skipped.
        if (tEnter > tExit) return;

        Node leftNode = (Node) node.left;
        // buildNode sets both children together, and both are searched with the original window
        // because every hit is collected, not only the nearest.
        if (leftNode != null) {
            collectHits(leftNode, origin, dir, out, tMin, tMax);
            Node rightNode = (Node) node.right;
            Intrinsics.checkNotNull(rightNode);
            collectHits(rightNode, origin, dir, out, tMin, tMax);
            return;
        }

        int start = node.start;
        int end = node.end;
        // Each leaf triangle gets a Möller–Trumbore test, with edges e1 and e2 taken from the
        // first vertex and barycentric coordinates u and v.
        for(int i=start;i<end;i++) {
            int primitive = primitives[i];
            int vertexBase = primitive * 3;
            int index0 = getIndex(vertexBase);
            int index1 = getIndex(vertexBase + 1);
            int index2 = getIndex(vertexBase + 2);
            double ax = vertexCoord(index0, 0);
            double ay = vertexCoord(index0, 1);
            double az = vertexCoord(index0, 2);
            double e1x = vertexCoord(index1, 0) - ax, e1y = vertexCoord(index1, 1) - ay, e1z = vertexCoord(index1, 2) - az;
            double e2x = vertexCoord(index2, 0) - ax, e2y = vertexCoord(index2, 1) - ay, e2z = vertexCoord(index2, 2) - az;
            double px = dir[1] * e2z - dir[2] * e2y, py = dir[2] * e2x - dir[0] * e2z, pz = dir[0] * e2y - dir[1] * e2x;
            double determinant = e1x * px + e1y * py + e1z * pz;
            Double hitDistance = null;
            // A determinant near zero means the ray runs parallel to the triangle plane, so the
            // triangle is skipped.
            if (!(Math.abs(determinant) < 1.0e-14)) {
                double tvx = origin[0] - ax, tvy = origin[1] - ay, tvz = origin[2] - az;
                double u = (tvx * px + tvy * py + tvz * pz) / determinant;
                // The bounds on u and v are widened by 1e-8 so hits on an edge or corner are kept;
                // a shared edge can therefore report two nearly equal hits.
                if (!(u < -1.0e-8) && !(u > 1.00000001)) {
                    double qx = tvy * e1z - tvz * e1y, qy = tvz * e1x - tvx * e1z, qz = tvx * e1y - tvy * e1x;
                    double v = (dir[0] * qx + dir[1] * qy + dir[2] * qz) / determinant;
                    if (!(v < -1.0e-8) && !(u + v > 1.00000001)) {
                        // distance is in multiples of dir, so it is a true distance only for a
                        // unit direction, and it is negative for hits behind the origin.
                        double distance = (e2x * qx + e2y * qy + e2z * qz) / determinant;
                        hitDistance = Double.valueOf(distance);
                    }
                }
            }
            if (hitDistance != null) {
                double distance = hitDistance.doubleValue();
                if (distance >= tMin && distance <= tMax) out.add(Double.valueOf(distance));
            }
        }
    }

    /**
     * The index width follows the buffer type, and short and byte values are read unsigned, so a
     * stored short of -1 yields 65535; any other buffer type raises IllegalStateException.
     */
    public final int getIndex(int position) {
        Object buffer = mesh.indexBuffer;
        if (buffer instanceof IntBuffer) return ((IntBuffer) buffer).get(position);
        if (buffer instanceof ShortBuffer) return ((ShortBuffer) buffer).get(position) & 0xFFFF;
        if (buffer instanceof ByteBuffer) return ((ByteBuffer) buffer).get(position) & 0xFF;
        throw new IllegalStateException("Unsupported mesh indices");
    }

    /**
     * Reads the given component from the vertex record and applies that axis's scale and offset; a
     * raw 0.5 with scale 2 and position 1 gives 2.0.
     */
    public final double vertexCoord(int vertexIndex, int axis) {
        GlbMesh nm = mesh;
        int idx = vertexIndex * nm.vertexStride + axis;
        float raw = nm.vertexBuffer.get(idx);
        return (double) raw * nm.scale[axis] + nm.position[axis];
    }

    /**
     * Reports whether the bounding box of any leaf triangle overlaps box, given in the six-value
     * layout; a true result does not prove the triangle itself touches the box.
     */
    public final boolean overlapsBox(Node node, double[] box) {
        Iterable axes = new IntRange(0, 2);
        if (!(axes instanceof Collection) || !((Collection) axes).isEmpty()) {
            Iterator iterator = axes.iterator();
            while (iterator.hasNext()) {
                int a = ((IntIterator) iterator).nextInt();
                // The node box lies entirely below box on this axis, or, two lines on, entirely
                // above it.
                if (((double[]) node.max)[a] < box[a]) return false;
                double lower = ((double[]) node.min)[a];
                a += 3;
                if (lower > box[a]) return false;
            }
        }
        Node leftNode = (Node) node.left;
        if (leftNode != null) {
            // The right subtree is searched only when the left subtree finds nothing.
            if (!overlapsBox(leftNode, box)) {
                Node rightNode = (Node) node.right;
                Intrinsics.checkNotNull(rightNode);
                return overlapsBox(rightNode, box);
            }
            return true;
        }

        int start = node.start;
        int end = node.end;
        for(int i=start;i<end;i++) {
            int primitive = primitives[i];
            int base = primitive * 3;
            int v0 = getIndex(base);
            int v1 = getIndex(base + 1);
            int v2 = getIndex(base + 2);
            int axis=0;
            while(axis<3) {
                double maximum = Math.max(vertexCoord(v0, axis), Math.max(vertexCoord(v1, axis), vertexCoord(v2, axis)));
                double minimum = Math.min(vertexCoord(v0, axis), Math.min(vertexCoord(v1, axis), vertexCoord(v2, axis)));
                // A triangle separated on any axis moves the loop to the next triangle, and
                // reaching axis 2 without a break means all three axes overlap.
                if (maximum < box[axis] || minimum > box[axis + 3]) break;
                if(axis==2) return true;
                axis++;
            }
        }
        return false;
    }

    /**
     * Builds the subtree for primitives[start, end), with its box fitted tightly around the
     * vertices of those triangles.
     */
    public final Node buildNode(int start, int end) {
        try {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            double[] mn = new double[3];
            for (int a = 0; a < 3; a++) mn[a] = Double.POSITIVE_INFINITY;
            double[] mx = new double[3];
            for (int a = 0; a < 3; a++) mx[a] = Double.NEGATIVE_INFINITY;
            for(int i=start;i<end;i++) {
                int p = primitives[i];
                for (int v = 0; v < 3; v++) {
                    int idx = getIndex(p * 3 + v);
                    for (int a = 0; a < 3; a++) {
                        double val = vertexCoord(idx, a);
                        mn[a] = Math.min(mn[a], val);
                        mx[a] = Math.max(mx[a], val);
                    }
                }
            }
            Node node = new Node(mn, mx, start, end);
            int count = end-start;
            // A small range becomes a leaf, and start and end become its triangle range.
            if(count<=MAX_TRIANGLES_PER_LEAF) return node;

            // Split along the axis with the largest extent.
            IntIterator axes = new IntRange(0, 2).iterator();
            if (!axes.hasNext()) {
                throw new NoSuchElementException();
            }
            int axis = axes.nextInt();
            if (axes.hasNext()) {
                double extent = mx[axis] - mn[axis];
                do {
                    int candidate = axes.nextInt();
                    double e = mx[candidate] - mn[candidate];
                    // Ties keep the earlier axis, so a cube is split on x.
                    if (Double.compare(extent, e) < 0) {
                        extent = e;
                        axis = candidate;
                    }
                } while (axes.hasNext());
            }
            // Triangles whose centroid lies below the midpoint on that axis move to the front, and
            // middle ends as the first index of the upper part.
            double split = (mn[axis] + mx[axis]) * 0.5;
            int middle = start;
            for(int i=start;i<end;i++) {
                double c = 0.0;
                for (int v = 0; v < 3; v++) c += vertexCoord(getIndex(primitives[i] * 3 + v), axis);
                if (c / 3 < split) {
                    int temp = primitives[middle];
                    primitives[middle] = primitives[i];
                    primitives[i] = temp;
                    middle++;
                }
            }
            // If every centroid falls on one side, the range is halved by count so recursion
            // always shrinks; 30 triangles from 0, all below split, give middle 30, which becomes
            // 15.
            if (middle == start || middle == end) middle = (start + end) / 2;
            node.left = buildNode(start, middle);
            node.right = buildNode(middle, end);
            return node;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Synchronized so the tree, whose build rearranges primitives, is built only once; later calls
     * return the cached root.
     */
    public final synchronized Node getRoot() {
        Node existing = cachedRoot;
        if (existing == null) {
            existing = buildNode(0, triangleCount);
            cachedRoot = existing;
        }
        return existing;
    }

    // Rethrows checked exceptions such as InterruptedException without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
