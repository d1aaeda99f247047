/*
 * Holds everything needed to draw one mesh batch: the vbo and ibo handles, index count and type, a
 * color, an optional texture and the vertex layout (stride plus normal and uv offsets), with layer
 * name, mesh type, an element list and a material type. equals, hashCode and toString are written
 * out field by field, so a new field must be added to the constructor and to all three of them.
 */
package app.ar3;

import java.util.Arrays;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class BatchMesh {
    public final int vbo;
    public final int ibo;
    public final int indexCount;
    public final int indexType;
    public final float[] color;
    public final boolean hasTexture;
    public final int textureId;
    public final boolean hasNormals;

    /**
     * Only color, layerName and type get Kotlin's not-null parameter check, which throws at once
     * on null. list and materialType are stored unchecked.
     */
    public BatchMesh(int vbo, int ibo, int indexCount, int indexType, float[] color, boolean hasTexture, int textureId, boolean hasNormals, int vertexStride, int normalOffset, int uvOffset, String layerName, String type, List list, MaterialType materialType) {
        Intrinsics.checkNotNullParameter(color, "color");
        Intrinsics.checkNotNullParameter(layerName, "layerName");
        Intrinsics.checkNotNullParameter(type, "type");
        this.vbo = vbo;
        this.ibo = ibo;
        this.indexCount = indexCount;
        this.indexType = indexType;
        // The caller's array is stored by reference, so later writes to it show through this
        // field.
        this.color = color;
        this.hasTexture = hasTexture;
        this.textureId = textureId;
        this.hasNormals = hasNormals;
        this.vertexStride = vertexStride;
        this.normalOffset = normalOffset;
        this.uvOffset = uvOffset;
        this.layerName = layerName;
        this.meshType = type;
        this.elements = list;
        this.appearance = materialType;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BatchMesh)) {
            return false;
        }
        BatchMesh batchMesh = (BatchMesh) obj;
        // Intrinsics.areEqual falls back to the array's own equals, which is identity. Two meshes
        // are therefore equal only if they share one color array instance. appearance is compared
        // by reference.
        return this.vbo == batchMesh.vbo && this.ibo == batchMesh.ibo && this.indexCount == batchMesh.indexCount && this.indexType == batchMesh.indexType && Intrinsics.areEqual(this.color, batchMesh.color) && this.hasTexture == batchMesh.hasTexture && this.textureId == batchMesh.textureId && this.hasNormals == batchMesh.hasNormals && this.vertexStride == batchMesh.vertexStride && this.normalOffset == batchMesh.normalOffset && this.uvOffset == batchMesh.uvOffset && Intrinsics.areEqual(this.layerName, batchMesh.layerName) && Intrinsics.areEqual(this.meshType, batchMesh.meshType) && Intrinsics.areEqual(this.elements, batchMesh.elements) && this.appearance == batchMesh.appearance;
    }

    public final int hashCode() {
        // The hash folds the fields in the same order as equals: add the next field's hash, then
        // multiply by 31. For example, vbo 1 and ibo 2 give 1*31 = 31, then (31 + 2)*31 = 1023.
        int h = Integer.hashCode(this.vbo) * 31;
        h = (h + Integer.hashCode(this.ibo)) * 31;
        h = (h + Integer.hashCode(this.indexCount)) * 31;
        h = (h + Integer.hashCode(this.indexType)) * 31;
        // Arrays.hashCode hashes the color by content, so equal meshes, which share the same
        // array, always get the same value here.
        h = (h + Arrays.hashCode(this.color)) * 31;
        h = (h + Boolean.hashCode(this.hasTexture)) * 31;
        h = (h + Integer.hashCode(this.textureId)) * 31;
        h = (h + Boolean.hashCode(this.hasNormals)) * 31;
        h = (h + Integer.hashCode(this.vertexStride)) * 31;
        h = (h + Integer.hashCode(this.normalOffset)) * 31;
        h = (h + Integer.hashCode(this.uvOffset)) * 31;
        h = (h + this.layerName.hashCode()) * 31;
        h = (h + this.meshType.hashCode()) * 31;
        // elements is folded in before the last multiply by 31, and appearance is added last with
        // no multiply, keeping the same fold shape.
        return this.appearance.hashCode() + ((this.elements.hashCode() + h) * 31);
    }

    public final String toString() {
        StringBuilder m = new StringBuilder("BatchMesh(vbo=");
        m.append(this.vbo);
        m.append(", ibo=");
        m.append(this.ibo);
        m.append(", indexCount=");
        m.append(this.indexCount);
        m.append(", indexType=");
        m.append(this.indexType);
        m.append(", color=");
        // The array and the next label go in one chained append.
        m.append(Arrays.toString(this.color)).append(", hasTexture=");
        m.append(this.hasTexture);
        m.append(", textureId=");
        m.append(this.textureId);
        m.append(", hasNormals=");
        m.append(this.hasNormals);
        m.append(", vertexStride=");
        m.append(this.vertexStride);
        m.append(", normalOffset=");
        m.append(this.normalOffset);
        m.append(", uvOffset=");
        m.append(this.uvOffset);
        m.append(", layerName=");
        m.append(this.layerName);
        m.append(", type=");
        m.append(this.meshType);
        m.append(", elements=");
        m.append(this.elements);
        m.append(", appearance=");
        m.append(this.appearance);
        m.append(')');
        return m.toString();
    }

    /**
     * These fields are assigned in the constructor like the ones above. meshType holds the
     * constructor's type argument, and toString prints it under the label type.
     */
    public final int vertexStride;
    public final int normalOffset;
    public final int uvOffset;
    public final String layerName;
    public final String meshType;
    public final List elements;
    public final MaterialType appearance;
}
