/*
 * Immutable value describing where an accessor's elements sit in a buffer and how each element is
 * split into columns, as built by GlbParser.buildAccessorLayout. Equality and hashing cover all
 * six fields.
 */
package app.viewer;

public final class AccessorLayout {
    /**
     * Byte offset of the first element from the start of the buffer data: the buffer view offset
     * plus the accessor offset, not relative to the view.
     */
    public final int start;
    /**
     * Bytes from one element to the next: the view's byteStride, or the element size when the view
     * has none.
     */
    public final int stride;
    /**
     * 2, 3 or 4 for matrix types, otherwise 1.
     */
    public final int columns;
    public final int columnBytes;
    /**
     * Column size rounded up to a multiple of 4 for matrices (2 becomes 4), equal to columnBytes
     * otherwise.
     */
    public final int columnStride;
    /**
     * count × components × component width, the size with no stride or padding.
     */
    public final int packedBytes;

    public AccessorLayout(int start, int stride, int columns, int columnBytes, int columnStride, int packedBytes) {
        this.start = start;
        this.stride = stride;
        this.columns = columns;
        this.columnBytes = columnBytes;
        this.columnStride = columnStride;
        this.packedBytes = packedBytes;
    }

    @Override
    public final String toString() {
        return "Layout(start=" + this.start + ", stride=" + this.stride + ", columns=" + this.columns + ", columnBytes=" + this.columnBytes + ", columnStride=" + this.columnStride + ", packedBytes=" + this.packedBytes + ')';
    }

    @Override
    public final int hashCode() {
        // A 31-multiplier chain over the fields in declaration order, covering the same fields
        // that equals compares.
        int n = Integer.hashCode(this.start);
        n = n * 31 + Integer.hashCode(this.stride);
        n = n * 31 + Integer.hashCode(this.columns);
        n = n * 31 + Integer.hashCode(this.columnBytes);
        n = n * 31 + Integer.hashCode(this.columnStride);
        n = n * 31 + Integer.hashCode(this.packedBytes);
        return n;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AccessorLayout)) {
            return false;
        }
        AccessorLayout accessorLayout = (AccessorLayout)object;
        if (this.start != accessorLayout.start) {
            return false;
        }
        if (this.stride != accessorLayout.stride) {
            return false;
        }
        if (this.columns != accessorLayout.columns) {
            return false;
        }
        if (this.columnBytes != accessorLayout.columnBytes) {
            return false;
        }
        if (this.columnStride != accessorLayout.columnStride) {
            return false;
        }
        return this.packedBytes == accessorLayout.packedBytes;
    }
}
