/*
 * Read-only list that joins the triangles of several MeshGeometry parts into one index space
 * without copying them. The constructor builds running totals of the parts' triangle counts. get
 * finds the owning part by binary search on those totals and builds the face from that part's
 * local index. The search methods accept only Face values.
 */
package app.ar3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.RandomAccess;

import kotlin.collections.AbstractList;

public final class ShapeConcatList extends AbstractList implements RandomAccess {
    public final ArrayList parts;
    /** Cumulative face counts: offsets[i] is the number of faces in parts 0..i. */
    public final int[] offsets;
    public final int totalSize;

    public ShapeConcatList(ArrayList arrayList) {
        super();
        this.parts = arrayList;
        int[] cumulative = new int[arrayList.size()];
        int size = arrayList.size();
        int i = 0;
        for (int i2 = 0; i2 < size; i2++) {
            // addExact throws ArithmeticException if the total passes Integer.MAX_VALUE instead of
            // wrapping to a negative size.
            i = Math.addExact(i, ((MeshGeometry) this.parts.get(i2)).triangleIndices.length);
            cumulative[i2] = i;
        }
        this.totalSize = i;
        this.offsets = cumulative;
    }

    @Override
    public final int getSize() {
        return this.totalSize;
    }

    @Override
    public final boolean contains(Object obj) {
        if (!(obj instanceof Face)) {
            return false;
        }
        // Non-Face arguments are rejected at once; a Face goes through the inherited linear scan,
        // which calls get and builds a face for each index.
        return super.contains((Face) obj);
    }

    @Override
    public final Object get(int i) {
        if (i < 0 || i >= this.totalSize) {
            throw new IndexOutOfBoundsException();
        }
        int[] cumulative = this.offsets;
        // Find the part whose cumulative range contains the index
        int partIndex = Arrays.binarySearch(cumulative, i + 1);
        if (partIndex < 0) {
            partIndex = (-partIndex) - 1;
        }
        MeshGeometry meshGeometry = (MeshGeometry) this.parts.get(partIndex);
        return meshGeometry.getTriangle(i - (partIndex == 0 ? 0 : cumulative[partIndex - 1]));
    }

    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof Face)) {
            return -1;
        }
        return super.indexOf((Face) obj);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof Face)) {
            return -1;
        }
        return super.lastIndexOf((Face) obj);
    }
}
