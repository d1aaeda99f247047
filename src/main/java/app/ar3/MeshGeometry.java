/*
 * Reads one GlbMesh's vertex data in model space and builds Face objects from it. Positions are
 * read from the float vertex buffer and mapped through the mesh's per-axis scale and position.
 * Indices come from a byte, short or int index buffer. triangleIndices lists, for each triangle,
 * its first offset into that index buffer, and fillTriangleVertices and getTriangle both resolve
 * three consecutive indices from there.
 */
package app.ar3;

import android.graphics.Color;

import app.viewer.GlbMesh;

import com.example.bim_inspector.GlbTexture;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class MeshGeometry {
    public final GlbMesh mesh;
    public final int index;
    public final float[] minBounds;
    public final float[] maxBounds;
    public final int stride;
    public final int vertexCount;
    public final int normalOffset;
    public final boolean hasNormals;
    public final GlbTexture texture;
    public final int colorA;
    public final int colorB;
    public boolean dirty;
    public int[] triangleIndices;

    public MeshGeometry(int i, GlbMesh glbMesh) {
        Intrinsics.checkNotNullParameter(glbMesh, "mesh");
        this.mesh = glbMesh;
        this.index = i;
        float[] fArr = new float[3];
        // Bounds start at +infinity and -infinity, so the first min or max comparison always
        // replaces them.
        for (int i2 = 0; i2 < 3; i2++) fArr[i2] = Float.POSITIVE_INFINITY;
        this.minBounds = fArr;
        float[] fArr2 = new float[3];
        for (int i3 = 0; i3 < 3; i3++) fArr2[i3] = Float.NEGATIVE_INFINITY;
        this.maxBounds = fArr2;
        GlbMesh glbMesh2 = this.mesh;
        int i4 = glbMesh2.vertexStride;
        // A stride under 3 is raised to 3, so x, y and z can always be read.
        int i5 = i4 < 3 ? 3 : i4;
        this.stride = i5;
        // Integer division drops any trailing partial vertex. For example, capacity 803 with
        // stride 8 gives 100 vertices.
        this.vertexCount = glbMesh2.vertexBuffer.capacity() / i5;
        GlbMesh glbMesh3 = this.mesh;
        int i6 = glbMesh3.hasNormals ? 6 : 3;
        this.normalOffset = i6;
        // Requires two floats at normalOffset. For example, with mesh normals, offset 6 and stride
        // 8 give 8 >= 8, which is true, while stride 7 gives false. getNormal reads exactly those
        // two floats, and the texture is kept only when they exist.
        this.hasNormals = i5 >= i6 + 2;
        this.texture = this.hasNormals ? glbMesh3.baseColorTexture : null;
        this.colorA = toArgbColor(glbMesh3.color);
        // colorA comes from the mesh's own colour, colorB from its type's colour.
        this.colorB = toArgbColor(ArSessionHelper.colorForType(this.mesh.meshType));
        this.triangleIndices = new int[0];
    }

    public static int toArgbColor(float[] fArr) {
        Intrinsics.checkNotNullParameter(fArr, "<this>");
        Float alpha = 3 < fArr.length ? Float.valueOf(fArr[3]) : null;
        float fCoerceFloat = 255;
        // Each channel is clamped to 0 to 1, scaled by 255 and truncated, and alpha defaults to 1
        // when only three values are given. For example, {1, 0.5, 0} gives argb(255, 255, 127, 0),
        // since 127.5 truncates to 127.
        float fCoerceFloat2 = RangesKt.coerceIn(alpha != null ? alpha.floatValue() : 1.0f, 0.0f, 1.0f) * fCoerceFloat;
        float fCoerceFloat3 = RangesKt.coerceIn(fArr[0], 0.0f, 1.0f) * fCoerceFloat;
        float fCoerceFloat4 = RangesKt.coerceIn(fArr[1], 0.0f, 1.0f) * fCoerceFloat;
        return Color.argb((int) fCoerceFloat2, (int) fCoerceFloat3, (int) fCoerceFloat4, (int) (RangesKt.coerceIn(fArr[2], 0.0f, 1.0f) * fCoerceFloat));
    }

    public final float vertexComponent(int i, int i2) {
        GlbMesh glbMesh = this.mesh;
        // i is the vertex and i2 the axis, 0 to 2. The raw value is scaled, then offset.
        float f = glbMesh.vertexBuffer.get((i * this.stride) + i2);
        float[] fArr = glbMesh.scale;
        return fArr[i2] * f + glbMesh.position[i2];
    }

    /**
     * The caller's array, at least 9 floats, is filled with x, y and z for each of the three
     * vertices in turn. No new arrays are allocated, unlike getTriangle.
     */
    public final void fillTriangleVertices(float[] fArr, int i) {
        int iIndex = this.triangleIndices[i];
        for (int i2 = 0; i2 < 3; i2++) {
            int iIndex2 = getIndex(iIndex + i2);
            for (int i3 = 0; i3 < 3; i3++) {
                fArr[(i2 * 3) + i3] = vertexComponent(iIndex2, i3);
            }
        }
    }

    public final Face getTriangle(int i) {
        int iIndex = this.triangleIndices[i];
        int[] iArr = new int[3];
        for (int i2 = 0; i2 < 3; i2++) {
            iArr[i2] = getIndex(iIndex + i2);
        }
        float[] fArr = new float[9];
        for (int i3 = 0; i3 < 9; i3++) {
            fArr[i3] = vertexComponent(iArr[i3 / 3], i3 % 3);
        }
        float[] fArr2 = new float[6];
        for (int i4 = 0; i4 < 6; i4++) {
            // Two floats per vertex, read through getNormal, so missing or non-finite values
            // become 0.
            fArr2[i4] = getNormal(iArr[i4 / 2], i4 % 2);
        }
        return new Face(fArr, fArr2, this.colorA, this.colorB, this.texture, this.index);
    }

    public final int getIndex(int i) {
        Object obj = this.mesh.indexBuffer;
        if (obj instanceof ByteBuffer) {
            // Byte and short indices are masked to unsigned values, so a stored -1 reads as 255 or
            // 65535. An unknown buffer type yields -1.
            return ((ByteBuffer) obj).get(i) & 255;
        }
        if (obj instanceof ShortBuffer) {
            return ((ShortBuffer) obj).get(i) & 65535;
        }
        if (obj instanceof IntBuffer) {
            return ((IntBuffer) obj).get(i);
        }
        return -1;
    }

    public final float getNormal(int i, int i2) {
        if (this.hasNormals) {
            float f = this.mesh.vertexBuffer.get((this.stride * i) + this.normalOffset + i2);
            // NaN and infinities fail this test, because abs(NaN) <= MAX_VALUE is false, so they
            // come back as 0.
            if (Math.abs(f) <= Float.MAX_VALUE) return f;
        }
        return 0.0f;
    }
}
