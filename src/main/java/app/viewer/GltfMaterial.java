/*
 * Holds one glTF material: a base colour, an optional texture and the texture-coordinate set it
 * reads, a UV transform given as offset, scale and rotation, and a name. equals, hashCode and
 * toString visit the seven fields in the same declared order. A field added to the class has to be
 * added to all three so that equal materials keep producing equal hashes and readable output.
 */
package app.viewer;

import com.example.bim_inspector.GlbTexture;

import java.util.Arrays;
import kotlin.jvm.internal.Intrinsics;

public final class GltfMaterial {
    public final float[] baseColor;
    public final GlbTexture texture;
    public final int texCoord;
    public final float[] uvOffset;
    public final float[] uvScale;
    public final float uvRotation;
    public final String name;

    /**
     * The arrays are stored as given, not copied. A caller that later writes into baseColor,
     * uvOffset or uvScale therefore changes this material as well.
     */
    public GltfMaterial(float[] baseColor, GlbTexture texture, int texCoord, float[] uvOffset, float[] uvScale, float uvRotation, String name) {
        this.baseColor = baseColor;
        this.texture = texture;
        this.texCoord = texCoord;
        this.uvOffset = uvOffset;
        this.uvScale = uvScale;
        this.uvRotation = uvRotation;
        this.name = name;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof GltfMaterial)) {
            return false;
        } else {
            GltfMaterial material = (GltfMaterial)other;
            // Intrinsics.areEqual treats two nulls as equal and otherwise delegates to equals on
            // the left value. The first field that differs ends the comparison.
            if (!Intrinsics.areEqual(this.baseColor, material.baseColor)) {
                return false;
            } else if (!Intrinsics.areEqual(this.texture, material.texture)) {
                return false;
            } else if (this.texCoord != material.texCoord) {
                return false;
            } else if (!Intrinsics.areEqual(this.uvOffset, material.uvOffset)) {
                return false;
            } else if (!Intrinsics.areEqual(this.uvScale, material.uvScale)) {
                return false;
            } else if (Float.compare(this.uvRotation, material.uvRotation) != 0) {
                return false;
            } else {
                return Intrinsics.areEqual(this.name, material.name);
            }
        }
    }

    /**
     * Folds the fields with multiplier 31 in declared order. A null texture contributes 0, but
     * name is dereferenced directly, so name must be non-null before hashCode is called.
     */
    public final int hashCode() {
        int result = Arrays.hashCode(this.baseColor) * 31;
        GlbTexture texture = this.texture;
        int textureHash = result + (texture == null ? 0 : texture.hashCode());
        textureHash *= 31;
        result = (textureHash + Integer.hashCode(this.texCoord)) * 31;
        result = (result + Arrays.hashCode(this.uvOffset)) * 31;
        result = (result + Arrays.hashCode(this.uvScale)) * 31;
        result = (result + Float.hashCode(this.uvRotation)) * 31;
        return result + this.name.hashCode();
    }

    public final String toString() {
        StringBuilder builder = new StringBuilder("GltfMaterial(baseColor=");
        // Each float array is followed by the label of the field after it, so the fixed text stays
        // in field order.
        builder.append(Arrays.toString(this.baseColor)).append(", texture=");
        builder.append(this.texture);
        builder.append(", texCoord=");
        builder.append(this.texCoord);
        builder.append(", uvOffset=");
        builder.append(Arrays.toString(this.uvOffset)).append(", uvScale=");
        builder.append(Arrays.toString(this.uvScale)).append(", uvRotation=");
        builder.append(this.uvRotation);
        builder.append(", name=");
        builder.append(this.name);
        builder.append(')');
        return builder.toString();
    }
}
