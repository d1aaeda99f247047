/*
 * Holds one renderable mesh as an immutable value: its vertex and index buffers with their index
 * count and type code, its placement (position, scale), color, optional texture id, texture and
 * metadata, its layer name and vertex layout flags. The full constructor checks the required
 * references and stores every argument as given; the shorter one fills in index type 5123 and
 * fixed defaults for the rest. copy$default derives a new mesh from an existing one, with a bit
 * mask choosing field by field between the instance's value and an argument or a default. equals,
 * hashCode and toString each cover all seventeen fields.
 */
package app.viewer;

import com.example.bim_inspector.ElementMetadata;
import com.example.bim_inspector.GlbTexture;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class GlbMesh {
    public final float[] position;
    public final float[] scale;
    public final float[] color;
    /**
     * Nullable; a null texture id contributes 0 to hashCode and prints as "null".
     */
    public final Integer textureId;
    public final boolean hasTransparency;
    public final String layerName;
    public final boolean hasNormals;
    public final int vertexStride;
    public final GlbTexture baseColorTexture;
    public final com.example.bim_inspector.ElementMetadata metadata;
    public final String meshId;
    public final String meshName;
    public final String meshType;
    /**
     * Not null-checked by the constructor, unlike the index buffer, yet hashCode calls its
     * hashCode directly.
     */
    public final FloatBuffer vertexBuffer;
    /**
     * Typed as Object because it holds a ShortBuffer when built through the short constructor and
     * an IntBuffer when built through copy$default; indexType records which.
     */
    public final Object indexBuffer;
    public final int indexCount;
    /**
     * Set to 5123 by the short constructor and to 5125 by copy$default unless the instance's value
     * is kept.
     */
    public final int indexType;

    public GlbMesh(String id, String name, String type, FloatBuffer vertexBuffer,
                   Object indexBuffer, int indexCount, int indexType,
                   float[] position, float[] scale, float[] color,
                   Integer textureId, boolean hasTransparency,
                   String layerName, boolean hasNormals, int vertexStride,
                   GlbTexture baseColorTexture, com.example.bim_inspector.ElementMetadata metadata) {
        // Each checkNotNullParameter throws at once for a null argument, so a mesh always has
        // these eight references; vertexBuffer, textureId, baseColorTexture and metadata may be
        // null. Arrays and buffers are stored without copying, so later writes by the caller show
        // up in this mesh and in its hash.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(indexBuffer, "indexBuffer");
        Intrinsics.checkNotNullParameter(position, "position");
        Intrinsics.checkNotNullParameter(scale, "scale");
        Intrinsics.checkNotNullParameter(color, "color");
        Intrinsics.checkNotNullParameter(layerName, "layerName");
        this.meshId = id;
        this.meshName = name;
        this.meshType = type;
        this.vertexBuffer = vertexBuffer;
        this.indexBuffer = indexBuffer;
        this.indexCount = indexCount;
        this.indexType = indexType;
        this.position = position;
        this.scale = scale;
        this.color = color;
        this.textureId = textureId;
        this.hasTransparency = hasTransparency;
        this.layerName = layerName;
        this.hasNormals = hasNormals;
        this.vertexStride = vertexStride;
        this.baseColorTexture = baseColorTexture;
        this.metadata = metadata;
    }

    // Mesh with unsigned-short indices (index type 5123).
    public GlbMesh(String id, String name, String type, FloatBuffer vertexBuffer, ShortBuffer indexBuffer,
                   int indexCount, float[] position, float[] scale,
                   float[] color, Integer textureId, String layerName,
                   int vertexStride) {
        // Besides index type 5123, this leaves transparency and normals off and the texture and
        // metadata null.
        this(id, name, type, vertexBuffer, indexBuffer, indexCount, 5123, position, scale, color, textureId, false, layerName, false, vertexStride, null, null);
    }

    // A set bit in mask keeps the instance's value for that field.
    public static GlbMesh copy$default(GlbMesh instance, String id, FloatBuffer vertexBuffer,
                                       IntBuffer indexBuffer, int indexCount, float[] position,
                                       float[] scale, Integer textureId, int vertexStride,
                                       GlbTexture baseColorTexture, ElementMetadata metadata, int mask) {
        // Name, type, color and transparency always come from the instance; the other fields
        // follow their bit. Bits that are clear take the argument, except that index type falls
        // back to 5125, layer name to "concrete" and hasNormals to false. Example: mask 0x41 keeps
        // the instance's id and index type and takes everything else from the arguments or those
        // defaults. The index buffer (0x10) and its type (0x40) are chosen by separate bits, so
        // they are kept or replaced independently.
        return new GlbMesh(
                (mask & 0x01) != 0 ? instance.meshId : id,
                instance.meshName,
                instance.meshType,
                (mask & 0x08) != 0 ? instance.vertexBuffer : vertexBuffer,
                (mask & 0x10) != 0 ? instance.indexBuffer : indexBuffer,
                (mask & 0x20) != 0 ? instance.indexCount : indexCount,
                (mask & 0x40) != 0 ? instance.indexType : 5125,
                (mask & 0x80) != 0 ? instance.position : position,
                (mask & 0x100) != 0 ? instance.scale : scale,
                instance.color,
                (mask & 0x400) != 0 ? instance.textureId : textureId,
                instance.hasTransparency,
                (mask & 0x1000) != 0 ? instance.layerName : "concrete",
                (mask & 0x2000) != 0 ? instance.hasNormals : false,
                (mask & 0x4000) != 0 ? instance.vertexStride : vertexStride,
                (mask & 0x8000) != 0 ? instance.baseColorTexture : baseColorTexture,
                (mask & 0x10000) != 0 ? instance.metadata : metadata);
    }

    public float[] getColor() {
        return this.color;
    }

    public boolean getHasNormals() {
        return this.hasNormals;
    }

    public String getMeshId() {
        return this.meshId;
    }

    public int getIndexCount() {
        return this.indexCount;
    }

    public int getIndexType() {
        return this.indexType;
    }

    public String getMeshName() {
        return this.meshName;
    }

    /**
     * Returns the stored array itself, so writing through it changes this mesh and its hash.
     */
    public float[] getPosition() {
        return this.position;
    }

    public float[] getScale() {
        return this.scale;
    }

    @Override
    public String toString() {
        // Arrays are printed by content through Arrays.toString; buffers, texture and metadata by
        // their own toString.
        StringBuilder sb = new StringBuilder("GlbMesh(id=");
        sb.append(this.meshId).append(", name=").append(this.meshName)
                .append(", type=").append(this.meshType).append(", vertexBuffer=")
                .append(this.vertexBuffer).append(", indexBuffer=").append(this.indexBuffer)
                .append(", indexCount=").append(this.indexCount).append(", indexType=").append(this.indexType)
                .append(", position=").append(Arrays.toString(this.position)).append(", scale=")
                .append(Arrays.toString(this.scale)).append(", color=").append(Arrays.toString(this.color))
                .append(", textureId=").append(this.textureId).append(", hasTransparency=")
                .append(this.hasTransparency).append(", layerName=").append(this.layerName)
                .append(", hasNormals=").append(this.hasNormals).append(", vertexStride=")
                .append(this.vertexStride).append(", baseColorTexture=").append(this.baseColorTexture)
                .append(", metadata=").append(this.metadata).append(')');
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Folds every field with the usual multiply-by-31 step; arrays hash by content, nullable
        // fields add 0 when null. A buffer's hash covers only its remaining elements, so moving
        // its position changes this result.
        int result = this.meshId.hashCode();
        result = result * 31 + this.meshName.hashCode();
        result = result * 31 + this.meshType.hashCode();
        result = result * 31 + this.vertexBuffer.hashCode();
        result = result * 31 + this.indexBuffer.hashCode();
        result = result * 31 + Integer.hashCode(this.indexCount);
        result = result * 31 + Integer.hashCode(this.indexType);
        result = result * 31 + Arrays.hashCode(this.position);
        result = result * 31 + Arrays.hashCode(this.scale);
        result = result * 31 + Arrays.hashCode(this.color);
        result = result * 31 + (textureId == null ? 0 : textureId.hashCode());
        result = result * 31 + Boolean.hashCode(this.hasTransparency);
        result = result * 31 + this.layerName.hashCode();
        result = result * 31 + Boolean.hashCode(this.hasNormals);
        result = result * 31 + Integer.hashCode(this.vertexStride);
        result = result * 31 + (this.baseColorTexture == null ? 0 : this.baseColorTexture.hashCode());
        result = result * 31 + (this.metadata == null ? 0 : this.metadata.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // The identity check short-circuits; instanceof also rejects null.
        if (this == other) return true;
        if (!(other instanceof GlbMesh)) return false;
        GlbMesh o = (GlbMesh) other;
        if (!Intrinsics.areEqual(this.meshId, o.meshId)) return false;
        if (!Intrinsics.areEqual(this.meshName, o.meshName)) return false;
        if (!Intrinsics.areEqual(this.meshType, o.meshType)) return false;
        if (!Intrinsics.areEqual(this.vertexBuffer, o.vertexBuffer)) return false;
        if (!Intrinsics.areEqual(this.indexBuffer, o.indexBuffer)) return false;
        if (this.indexCount != o.indexCount) return false;
        if (this.indexType != o.indexType) return false;
        // areEqual falls back to the array's own equals, which compares identity, so meshes
        // holding distinct arrays with equal values are unequal here.
        if (!Intrinsics.areEqual(this.position, o.position)) return false;
        if (!Intrinsics.areEqual(this.scale, o.scale)) return false;
        if (!Intrinsics.areEqual(this.color, o.color)) return false;
        if (!Intrinsics.areEqual(this.textureId, o.textureId)) return false;
        if (this.hasTransparency != o.hasTransparency) return false;
        if (!Intrinsics.areEqual(this.layerName, o.layerName)) return false;
        if (this.hasNormals != o.hasNormals) return false;
        if (this.vertexStride != o.vertexStride) return false;
        if (!Intrinsics.areEqual(this.baseColorTexture, o.baseColorTexture)) return false;
        if (!Intrinsics.areEqual(this.metadata, o.metadata)) return false;
        return true;
    }
}
