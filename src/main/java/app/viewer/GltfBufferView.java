/*
 * Immutable value holder for a glTF buffer view: the buffer it belongs to, its byte offset and
 * length, and optional stride and target. equals, hashCode and toString cover all five fields.
 */
package app.viewer;

import kotlin.jvm.internal.Intrinsics;

public final class GltfBufferView {

    public final int byteOffset;

    public final int bufferIndex;

    public final int byteLength;
    public final Integer byteStride;
    public final Integer target;

    /**
     * Arguments arrive as buffer index, byte offset, byte length, stride and target, which is not
     * the order the fields are declared in. A null stride or target means the property is not set.
     */
    public GltfBufferView(int i, int i2, int i5, Integer num, Integer num2) {
        this.bufferIndex = i;
        this.byteOffset = i2;
        this.byteLength = i5;
        this.byteStride = num;
        this.target = num2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GltfBufferView)) {
            return false;
        }
        GltfBufferView gltfBufferView = (GltfBufferView) obj;
        return this.bufferIndex == gltfBufferView.bufferIndex
                && this.byteOffset == gltfBufferView.byteOffset
                && this.byteLength == gltfBufferView.byteLength
                && Intrinsics.areEqual(this.byteStride, gltfBufferView.byteStride)
                && Intrinsics.areEqual(this.target, gltfBufferView.target);
    }

    /**
     * A null stride or target adds 0 to the hash, which is consistent with equals treating two
     * nulls as equal.
     */
    public final int hashCode() {
        int hashCode = Integer.hashCode(this.bufferIndex) * 31;
        int h = (hashCode + Integer.hashCode(this.byteOffset)) * 31;
        int h1 = (h + Integer.hashCode(this.byteLength)) * 31;
        Integer num = this.byteStride;
        int hashCode2 = (h1 + (num == null ? 0 : num.hashCode())) * 31;
        Integer num2 = this.target;
        return hashCode2 + (num2 != null ? num2.hashCode() : 0);
    }

    public final String toString() {
        return "GltfBufferView(bufferIndex=" + this.bufferIndex + ", byteOffset=" + this.byteOffset + ", byteLength=" + this.byteLength + ", byteStride=" + this.byteStride + ", target=" + this.target + ')';
    }
}
