/*
 * Decides whether a group of mesh parts, placed by each mesh's scale and position, forms one
 * closed and consistently wound solid, and sizes a downscaled texture with its mip chain.
 * buildClosedSolid welds coincident vertices across all listed parts, reads triangle corners
 * through indexOf, tallies every undirected edge and sums signed tetrahedron volumes. The caller's
 * callback is polled every 1024 vertices and every 1024 triangles, and a false answer stops the
 * work with null. mipChainBytes uses findScaleFactor to pick the base size before summing the
 * levels.
 */
package app.ar3;

import com.example.bim_inspector.ElementMetadata;

import app.viewer.GlbMesh;
import app.viewer.SheetDragListener;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import kotlin.collections.CollectionsKt;
import kotlin.math.MathKt;
import kotlin.text.StringsKt;

public abstract class MeshShapeBuilder {
    /**
     * Coordinates are multiplied by this and rounded to form weld keys, so x=1.234564 and
     * x=1.234561 both give 123456 and merge into one vertex.
     */
    public static final float WELD_SCALE = 100000.0f;

    /**
     * Returns null when the callback answers false, a coordinate is not finite, fewer than four
     * non-degenerate triangles exist, any edge is not used exactly twice in opposite directions,
     * or the summed volume is near zero.
     */
    public static Solid buildClosedSolid(List<GlbMesh> meshes, List<Integer> partIndexes, SheetDragListener isCurrent) {
        // Shared across all parts, so vertices on seams between parts weld together and their
        // edges can pair up.
        HashMap<Vertex2, Integer> vertexIndexByKey = new HashMap<>();
        ArrayList mVertices = new ArrayList();
        // Maps each undirected edge key to a SizeHolder whose width counts uses and whose height
        // holds the direction balance.
        HashMap mEdgeMap = new HashMap();
        // Minimum x, y, z in slots 0 to 2 and maximum x, y, z in slots 3 to 5, widened by every
        // vertex read.
        double[] minMax = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        Iterator<Integer> it = partIndexes.iterator();
        double jDeterminant = 0.0d;
        int i10 = 0;
        while (it.hasNext()) {
            GlbMesh glbMesh = meshes.get(((Number) it.next()).intValue());
            Buffer buffer = glbMesh.vertexBuffer;
            int vertexStride = glbMesh.vertexStride;
            // Each vertex takes vertexStride values, and the first three are its position.
            int iCapacity = buffer.capacity() / vertexStride;
            // Maps this mesh's local vertex numbers to welded indexes, so triangles of different
            // parts can refer to the same vertex.
            int[] iArr = new int[iCapacity];
            int i11 = 0;
            while (i11 < iCapacity) {
                if ((i11 % 1024 == 0) && !(Boolean) isCurrent.invoke()) {
                    return null;
                }
                double[] dArr = new double[3];
                int i12 = 0;
                while (i12 < 3) {
                    dArr[i12] = (glbMesh.vertexBuffer.get((i11 * vertexStride) + i12) * glbMesh.getScale()[i12]) + glbMesh.getPosition()[i12];
                    i12++;
                }
                for (int i14 = 0; i14 < 3; i14++) {
                    // This test fails for NaN as well as infinity, so either one rejects the whole
                    // build.
                    if (!(Math.abs(dArr[i14]) <= Double.MAX_VALUE)) {
                        return null;
                    }
                }
                // Weld vertices that coincide after rounding to a fixed grid
                int iW = MathKt.roundToInt(dArr[0] * WELD_SCALE);
                int iW2 = MathKt.roundToInt(dArr[1] * WELD_SCALE);
                int iW3 = MathKt.roundToInt(dArr[2] * WELD_SCALE);
                Vertex2 vertex2 = new Vertex2(iW, iW2, iW3);
                Integer num = vertexIndexByKey.get(vertex2);
                if (num == null) {
                    mVertices.add(dArr);
                    num = CollectionsKt.getLastIndex(mVertices);
                    vertexIndexByKey.put(vertex2, num);
                }
                iArr[i11] = num.intValue();
                for (int i15 = 0; i15 < 3; i15++) {
                    minMax[i15] = Math.min(minMax[i15], dArr[i15]);
                    int i16 = i15 + 3;
                    minMax[i16] = Math.max(minMax[i16], dArr[i15]);
                }
                i11++;
            }
            // Indices are taken three per triangle, and a leftover one or two at the end are
            // ignored.
            int indexCount = glbMesh.getIndexCount() / 3;
            int i17 = 0;
            while (i17 < indexCount) {
                if ((i17 % 1024 == 0) && !(Boolean) isCurrent.invoke()) {
                    return null;
                }
                int iIndexOf = iArr[indexOf(i17 * 3, glbMesh)];
                int iIndexOf2 = iArr[indexOf(i17 * 3 + 1, glbMesh)];
                int iIndexOf3 = iArr[indexOf(i17 * 3 + 2, glbMesh)];
                // Triangles with two corners welded together are skipped, so they add no edges and
                // are not counted.
                if (iIndexOf != iIndexOf2 && iIndexOf2 != iIndexOf3 && iIndexOf != iIndexOf3) {
                    int[] iArr2 = {iIndexOf, iIndexOf2, iIndexOf3};
                    for (int i19 = 0; i19 < 3; i19++) {
                        int i20 = iArr2[i19];
                        int i21 = iArr2[(i19 + 1) % 3];
                        // Undirected edge key: smaller index in the high half, larger in the low half
                        long jMax = ((long) Math.min(i20, i21) << 32) | Math.max(i20, i21);
                        Object objComputeIfAbsent = mEdgeMap.get(Long.valueOf(jMax));
                        if (objComputeIfAbsent == null) {
                            SizeHolder sizeHolder = new SizeHolder();
                            sizeHolder.width = 0;
                            sizeHolder.height = 0;
                            mEdgeMap.put(Long.valueOf(jMax), sizeHolder);
                            objComputeIfAbsent = sizeHolder;
                        }
                        SizeHolder sizeHolder2 = (SizeHolder) objComputeIfAbsent;
                        // Use count and direction balance of the edge
                        sizeHolder2.width = sizeHolder2.width + 1;
                        sizeHolder2.height = sizeHolder2.height + (i20 < i21 ? 1 : -1);
                    }
                    // Signed tetrahedron volume relative to the first welded vertex
                    Object obj = mVertices.get(0);
                    double[] dArr2 = (double[]) obj;
                    Object obj2 = mVertices.get(iIndexOf);
                    double[] dArr3 = (double[]) obj2;
                    Object obj3 = mVertices.get(iIndexOf2);
                    double[] dArr4 = (double[]) obj3;
                    Object obj4 = mVertices.get(iIndexOf3);
                    double[] dArr5 = (double[]) obj4;
                    double d10 = dArr4[0] - dArr2[0];
                    double d11 = dArr4[1] - dArr2[1];
                    double d12 = dArr4[2] - dArr2[2];
                    double d13 = dArr5[0] - dArr2[0];
                    double d14 = dArr5[1] - dArr2[1];
                    double d15 = dArr5[2] - dArr2[2];
                    i10++;
                    // Scalar triple product of the three corners taken relative to one fixed
                    // point; over a closed surface the sum equals six times the enclosed volume,
                    // and its sign shows whether the winding faces outward or inward.
                    jDeterminant += ((d10 * d14) - (d11 * d13)) * (dArr3[2] - dArr2[2]) + ((((d12 * d13) - (d15 * d10)) * (dArr3[1] - dArr2[1])) + (((d11 * d15) - (d12 * d14)) * (dArr3[0] - dArr2[0])));
                }
                i17++;
            }
        }
        // A tetrahedron, with four triangles, is the smallest closed surface.
        if (i10 >= 4) {
            // Closed, consistently oriented surface: every edge shared by exactly two opposite half-edges
            Iterator it4 = mEdgeMap.values().iterator();
            while (it4.hasNext()) {
                SizeHolder sizeHolder3 = (SizeHolder) it4.next();
                if (sizeHolder3.width != 2 || sizeHolder3.height != 0) {
                    return null;
                }
            }
            // A near-zero sum means a flat or self-cancelling shape, which is rejected.
            if (!(Math.abs(jDeterminant) < 1.0E-12d)) {
                boolean hasRebar = false;
                Iterator<Integer> it5 = partIndexes.iterator();
                while (it5.hasNext()) {
                    int iIntValue = ((Number) it5.next()).intValue();
                    if (Objects.equals(meshes.get(iIntValue).meshType, "rebar")) {
                        hasRebar = true;
                        break;
                    }
                    ElementMetadata metadata = meshes.get(iIntValue).metadata;
                    if (metadata != null) {
                        String ifcType = metadata.getIfcType();
                        // The prefix match is case-sensitive.
                        if (ifcType != null && StringsKt.startsWith(ifcType, "IfcReinforcing", false)) {
                            hasRebar = true;
                            break;
                        }
                    }
                }
                // The third argument is 1 for a positive volume sum and -1 for a negative one.
                return new Solid(partIndexes, minMax, jDeterminant > 0.0d ? 1 : -1, hasRebar);
            }
        }
        return null;
    }

    /**
     * Example: 1000x500 with limit 256 gives scale 4, base 250x125, then 125x62, 62x31, 31x15,
     * 15x7, 7x3, 3x1 and 1x1, which is 41517 texels or 166068 bytes at four bytes each.
     */
    public static long mipChainBytes(int i, int i2, int i10) {
        long jFindScaleFactor = findScaleFactor(i, i2, i10);
        // Ceiling division, so a partly covered block still gets a texel; the clamp keeps zero or
        // negative sizes at 1.
        int i11 = (int) (((i + jFindScaleFactor) - 1) / jFindScaleFactor);
        if (i11 < 1) {
            i11 = 1;
        }
        int i12 = (int) (((i2 + jFindScaleFactor) - 1) / jFindScaleFactor);
        if (i12 < 1) {
            i12 = 1;
        }
        long j2 = 0;
        while (true) {
            j2 += (long) i11 * i12 * 4;
            if (i11 == 1 && i12 == 1) {
                return j2;
            }
            // Each level halves both sides, rounding down but never below 1, and the loop stops
            // after adding the 1x1 level.
            int i13 = i11 / 2;
            if (i13 < 1) {
                i13 = 1;
            }
            int i14 = i12 / 2;
            if (i14 < 1) {
                i14 = 1;
            }
            i12 = i14;
            i11 = i13;
        }
    }

    /**
     * Reads index i as an unsigned value whatever the buffer width; short and byte entries are
     * masked so values above 32767 or 127 do not turn negative.
     */
    public static int indexOf(int i, GlbMesh glbMesh) {
        Object indexBuffer = glbMesh.indexBuffer;
        if (indexBuffer instanceof ShortBuffer) {
            return ((ShortBuffer) indexBuffer).get(i) & 0xffff;
        }
        if (indexBuffer instanceof IntBuffer) {
            return ((IntBuffer) indexBuffer).get(i);
        }
        if (indexBuffer instanceof ByteBuffer) {
            return ((ByteBuffer) indexBuffer).get(i) & 255;
        }
        throw new IllegalStateException("Unsupported mesh indices");
    }

    // Smallest power of two that brings the larger side down to the given limit
    public static int findScaleFactor(int i, int i2, int i10) {
        int i11 = 1;
        // A limit below 1 is treated as 1.
        int iMax = i10 < 1 ? 1 : i10;
        while (true) {
            long side = Math.max(i, i2);
            // Compares the ceiling of the larger side over the factor with the limit; the factor
            // stops doubling once it passes 1073741823, so it never exceeds 2^30 and cannot
            // overflow. A larger side of zero or less returns 1 at once.
            if ((side + i11 - 1L) / i11 <= iMax || i11 > 1073741823) {
                break;
            }
            i11 *= 2;
        }
        return i11;
    }
}
