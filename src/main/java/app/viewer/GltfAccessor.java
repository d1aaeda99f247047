/*
 * Immutable value holder for one glTF accessor. It records which buffer view is read and from what
 * byte offset, the component type code, element count and element type string, optional max and
 * min bounds, and the normalized flag. equals, hashCode and toString cover all eight fields, so
 * accessors with equal values compare equal and hash alike.
 */
package app.viewer;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class GltfAccessor {
    public final int bufferViewIndex;
    public final int byteOffset;
    public final int componentType;
    public final int count;
    /**
     * Must be non-null: hashCode calls type.hashCode() directly, while equals tolerates null.
     */
    public final String type;
    /**
     * max and min may be null. Both equals and hashCode handle null, and a null list contributes 0
     * to the hash.
     */
    public final List max;
    public final List min;
    public final boolean normalized;

    public GltfAccessor(int i2, int i3, int i4, int i5, String str, ArrayList arrayList, ArrayList arrayList2, boolean z) {
        this.bufferViewIndex = i2;
        this.byteOffset = i3;
        this.componentType = i4;
        this.count = i5;
        this.type = str;
        this.max = arrayList;
        this.min = arrayList2;
        this.normalized = z;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GltfAccessor)) {
            return false;
        }
        GltfAccessor gltfAccessor = (GltfAccessor) obj;
        return this.bufferViewIndex == gltfAccessor.bufferViewIndex && this.byteOffset == gltfAccessor.byteOffset && this.componentType == gltfAccessor.componentType && this.count == gltfAccessor.count && Intrinsics.areEqual(this.type, gltfAccessor.type) && Intrinsics.areEqual(this.max, gltfAccessor.max) && Intrinsics.areEqual(this.min, gltfAccessor.min) && this.normalized == gltfAccessor.normalized;
    }

    public final int hashCode() {
        // Combines the fields in declaration order with the usual multiply-by-31 step. normalized
        // is added last, without a further multiply.
        int hashCode = Integer.hashCode(this.bufferViewIndex) * 31;
        int h = (hashCode + Integer.hashCode(this.byteOffset)) * 31;
        int h1 = (h + Integer.hashCode(this.componentType)) * 31;
        int h2 = (h1 + Integer.hashCode(this.count)) * 31;
        int k = (h2 + this.type.hashCode()) * 31;
        List list = this.max;
        int hashCode2 = (k + (list == null ? 0 : list.hashCode())) * 31;
        List list2 = this.min;
        return Boolean.hashCode(this.normalized) + ((hashCode2 + (list2 != null ? list2.hashCode() : 0)) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("GltfAccessor(bufferViewIndex=");
        sb.append(this.bufferViewIndex);
        sb.append(", byteOffset=");
        sb.append(this.byteOffset);
        sb.append(", componentType=");
        sb.append(this.componentType);
        sb.append(", count=");
        sb.append(this.count);
        sb.append(", type=");
        sb.append(this.type);
        sb.append(", max=");
        sb.append(this.max);
        sb.append(", min=");
        sb.append(this.min);
        sb.append(", normalized=");
        return sb.append(this.normalized).append(')').toString();
    }
}
