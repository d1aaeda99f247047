/*
 * Holds one mesh face: vertex positions, texture coordinates, two packed int colours, an optional
 * GlbTexture and an element id. equals compares the arrays by reference, while hashCode hashes
 * their contents. Two faces built on the same arrays with equal scalars and texture are therefore
 * equal with equal hashes, but faces built on separate arrays with the same content are not equal.
 */
package app.ar3;

import com.example.bim_inspector.GlbTexture;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class Face {

    public final float[] positions;

    public final float[] uvs;

    public final int color;

    public final int inspectionColor;

    public final GlbTexture texture;

    public final int elementId;

    /**
     * The arrays are stored without copying, so later writes by the caller show up in this face
     * and in its hash.
     */
    public Face(float[] positions, float[] uvs, int color, int inspectionColor, GlbTexture texture,
                int elementId) {
        this.positions = positions;
        this.uvs = uvs;
        this.color = color;
        this.inspectionColor = inspectionColor;
        this.texture = texture;
        this.elementId = elementId;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Face)) return false;
        Face face = (Face) other;
        // Intrinsics.areEqual falls back to the array's equals, which is identity, so arrays with
        // the same content but different instances make the faces unequal.
        if (!Intrinsics.areEqual(this.positions, face.positions)) return false;
        if (!Intrinsics.areEqual(this.uvs, face.uvs)) return false;
        if (this.color != face.color) return false;
        if (this.inspectionColor != face.inspectionColor) return false;
        if (!Intrinsics.areEqual(this.texture, face.texture)) return false;
        return this.elementId == face.elementId;
    }

    @Override
    public final int hashCode() {
        // Each field's hash is folded in with the usual factor of 31; a null texture contributes
        // 0.
        int result = Arrays.hashCode(positions) * 31;
        result = (result + Arrays.hashCode(uvs)) * 31;
        result = (result + Integer.hashCode(color)) * 31;
        result = (result + Integer.hashCode(inspectionColor)) * 31;
        int textureHash = texture == null ? 0 : texture.hashCode();
        int result2 = (result + textureHash) * 31;
        return Integer.hashCode(elementId) + result2;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        // The output uses the labels xyz and element for positions and elementId.
        sb.append("Face(xyz=");
        sb.append(Arrays.toString(positions)).append(", uv=");
        sb.append(Arrays.toString(uvs)).append(", color=");
        sb.append(color);
        sb.append(", inspectionColor=");
        sb.append(inspectionColor);
        sb.append(", texture=");
        sb.append(texture);
        sb.append(", element=");
        return sb.append(elementId).append(')').toString();
    }
}
