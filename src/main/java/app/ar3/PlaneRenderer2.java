/*
 * Draws plane outlines with a GLES program built from shader assets under scene-guide/.
 * initRenderer must run first on a thread with a current GL context: it compiles and links the
 * shaders and caches eight uniform locations in a fixed order. It also creates a vertex array, two
 * buffer objects and a repeating, mipmapped grid texture. drawOutline turns a polygon of x,y float
 * pairs into one triangle strip covering a band inside the outline plus the interior, then uploads
 * vertices and indices to the two buffers and draws them. The direct vertex and index buffers are
 * kept across calls and grown when a polygon needs more room.
 */
package app.ar3;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import androidx.core.util.Pools;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

public final class PlaneRenderer2 {
    public final AssetManager assets;
    public final int[] bufferIds = new int[2];
    public final HashMap meshCache = new HashMap();
    public final float[] modelMatrix;
    public final float[] modelViewMatrix;
    public final float[] modelViewProjectionMatrix;
    public final Pools.SimplePool pool;
    public final float[] planeColor;
    public final float[] planeNormal;
    public final float[] planeUvMatrix;
    public final float[] projectionMatrix;
    public boolean textureLoaded;
    public long timestamp;
    public final HashMap uploadedMeshes = new HashMap();
    /**
     * Indexed in the order of the names listed in initRenderer; drawOutline uses index 7,
     * u_Outline.
     */
    public int[] uniformLocations;
    public final float[] viewMatrix;
    public boolean visible;
    public int vertexArray;
    public IntBuffer indexBuffer;
    public FloatBuffer vertexBuffer;
    public int vertexCount;
    public int program;
    public int gridTexture;
    public float lineWidth;
    public long startNanos;
    public long endNanos;

    public PlaneRenderer2(AssetManager assets) {
        this.assets = assets;
        float[] fArr = new float[16];
        this.modelMatrix = fArr;
        float[] fArr2 = new float[16];
        this.viewMatrix = fArr2;
        float[] fArr3 = new float[16];
        this.projectionMatrix = fArr3;
        float[] fArr4 = new float[16];
        this.modelViewMatrix = fArr4;
        float[] fArr5 = new float[16];
        this.modelViewProjectionMatrix = fArr5;
        float[] fArr6 = new float[3];
        this.planeNormal = fArr6;
        float[] fArr7 = new float[4];
        this.planeColor = fArr7;
        this.pool = new Pools.SimplePool(1);
        float[] fArr8 = new float[16];
        this.planeUvMatrix = fArr8;
        // Initial capacity covers 256 points: 6144 bytes are 1536 floats at 6 per point, and 3072
        // bytes are 768 ints at 3 indices per point.
        this.vertexBuffer = ByteBuffer.allocateDirect(6144).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.indexBuffer = ByteBuffer.allocateDirect(3072).order(ByteOrder.nativeOrder()).asIntBuffer();
        this.uniformLocations = new int[8];
    }

    /**
     * Static helper that takes the renderer for its AssetManager; it returns the shader id on
     * success, otherwise deletes the shader and throws with the GL info log. The reader is closed
     * on the success path too.
     */
    public static final int compileShader(PlaneRenderer2 planeRenderer2, int i, String str) throws IOException {
        int glCreateShader = GLES20.glCreateShader(i);
        InputStream open = planeRenderer2.assets.open("scene-guide/" + str);
        InputStreamReader inputStreamReader = new InputStreamReader(open, Charsets.UTF_8);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
        // Read the whole shader source, closing the reader on failure
        String source;
        try {
            source = TextStreamsKt.readText(bufferedReader);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(bufferedReader, th);
            }
        }
        bufferedReader.close();
        GLES20.glShaderSource(glCreateShader, source);
        GLES20.glCompileShader(glCreateShader);
        int[] iArr = {0};
        // 35713 is GL_COMPILE_STATUS; zero means the compile failed.
        GLES20.glGetShaderiv(glCreateShader, 35713, iArr, 0);
        if (iArr[0] != 0) {
            return glCreateShader;
        }
        String glGetShaderInfoLog = GLES20.glGetShaderInfoLog(glCreateShader);
        GLES20.glDeleteShader(glCreateShader);
        throw new IllegalStateException(glGetShaderInfoLog.toString());
    }

    public final void initRenderer() throws IOException {
        int i;
        // 35633 and 35632 are the vertex and fragment shader types; if the fragment shader fails,
        // the already compiled vertex shader is deleted before the exception propagates.
        int compileShader = compileShader(this, 35633, "plane.vert");
        try {
            i = compileShader(this, 35632, "plane.frag");
        } catch (Exception e) {
            GLES20.glDeleteShader(compileShader);
            throw e;
        }
        this.program = GLES20.glCreateProgram();
        GLES20.glAttachShader(this.program, compileShader);
        GLES20.glAttachShader(this.program, i);
        GLES20.glLinkProgram(this.program);
        // Deleting after linking only flags the shaders; GL keeps them while they stay attached to
        // the program.
        GLES20.glDeleteShader(compileShader);
        GLES20.glDeleteShader(i);
        int[] iArr = {0};
        GLES20.glGetProgramiv(this.program, 35714, iArr, 0);
        if (iArr[0] == 0) {
            String glGetProgramInfoLog = GLES20.glGetProgramInfoLog(this.program);
            throw new IllegalStateException(glGetProgramInfoLog.toString());
        }
        // A name the linked program does not use gets location -1, and GL ignores uniform calls
        // made with -1.
        String[] strArr = {"u_Model", "u_ModelViewProjection", "u_PlaneUvMatrix", "u_Normal", "u_Texture", "u_GridControl", "u_Opacity", "u_Outline"};
        Collection arrayList = new ArrayList(8);
        for (int i2 = 0; i2 < 8; i2++) {
            arrayList.add(Integer.valueOf(GLES20.glGetUniformLocation(this.program, strArr[i2])));
        }
        this.uniformLocations = CollectionsKt.toIntArray(arrayList);
        int[] iArr2 = new int[1];
        GLES30.glGenVertexArrays(1, iArr2, 0);
        this.vertexArray = iArr2[0];
        GLES20.glGenBuffers(2, this.bufferIds, 0);
        GLES20.glGenTextures(1, iArr2, 0);
        this.gridTexture = iArr2[0];
        GLES20.glActiveTexture(33984);
        GLES20.glBindTexture(3553, this.gridTexture);
        // Bound on texture unit 0, the grid repeats in both directions, minifies with mipmaps
        // blended linearly and magnifies linearly.
        GLES20.glTexParameteri(3553, 10242, 10497);
        GLES20.glTexParameteri(3553, 10243, 10497);
        GLES20.glTexParameteri(3553, 10241, 9987);
        GLES20.glTexParameteri(3553, 10240, 9729);
        InputStream open = this.assets.open("scene-guide/trigrid.png");
        Bitmap decodeStream;
        try {
            decodeStream = BitmapFactory.decodeStream(open);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(open, th);
            }
        }
        CloseableKt.closeFinally(open, null);
        // decodeStream returns null for data it cannot decode, which becomes an exception here.
        if (decodeStream == null) {
            throw new IllegalStateException("Missing grid texture");
        }
        // The bitmap is recycled on both the success and the failure path; textureLoaded turns
        // true only after upload and mipmap generation succeed.
        try {
            GLUtils.texImage2D(3553, 0, decodeStream, 0);
            GLES20.glGenerateMipmap(3553);
            decodeStream.recycle();
            this.textureLoaded = true;
        } catch (Throwable th) {
            decodeStream.recycle();
            throw th;
        }
    }

    /**
     * The outline buffer is read with relative get calls, so its position ends at its limit; f and
     * f2 act as extents that set how far the inner copy is pulled in.
     */
    public final void drawOutline(FloatBuffer floatBuffer, float f, float f2) {
        int remaining = floatBuffer.remaining() / 2;
        // Polygons with fewer than 3 or more than 2048 points are skipped without drawing or
        // touching GL state.
        if (3 <= remaining && remaining < 2049) {
            // Growth gives exactly 6 floats and 3 ints per point, matching what is written below;
            // the buffers never shrink.
            if (this.vertexBuffer.capacity() < remaining * 6) {
                this.vertexBuffer = ByteBuffer.allocateDirect(remaining * 24).order(ByteOrder.nativeOrder()).asFloatBuffer();
                this.indexBuffer = ByteBuffer.allocateDirect(remaining * 12).order(ByteOrder.nativeOrder()).asIntBuffer();
            }
            FloatBuffer floatBuffer2 = this.vertexBuffer;
            IntBuffer intBuffer = this.indexBuffer;
            int remaining2 = floatBuffer.remaining() / 2;
            // A non-positive extent also skips drawing: remaining is reused, set to 0 here and
            // otherwise to the index count.
            if (remaining2 < 3 || f <= 0.0f || f2 <= 0.0f) {
                remaining = 0;
            } else {
                if (floatBuffer2.capacity() < remaining2 * 6 || intBuffer.capacity() < remaining2 * 3) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                floatBuffer2.clear();
                intBuffer.clear();
                int i = remaining2 - 1;
                // The inner scale pulls a point at the extent in by 0.5: with f = 2 the factor is
                // 0.75, so x = 2 maps to 1.5; extents at or below 0.5 collapse the inner copy onto
                // the origin.
                float f3 = (f - 0.5f) / f;
                if (f3 < 0.0f) {
                    f3 = 0.0f;
                }
                float f4 = (f2 - 0.5f) / f2;
                if (f4 < 0.0f) {
                    f4 = 0.0f;
                }
                // Each outline point yields an outer vertex and a scaled inner vertex
                for (int i2 = 0; i2 < remaining2; i2++) {
                    float f5 = floatBuffer.get();
                    float f6 = floatBuffer.get();
                    // Vertex 2k is the outer point with third component 0, and vertex 2k+1 is the
                    // inner point with third component 1.
                    floatBuffer2.put(f5).put(f6).put(0.0f).put(f5 * f3).put(f6 * f4).put(1.0f);
                }
                // Triangle strip around the ring, then across the inner vertices
                intBuffer.put(2 * i);
                for (int i3 = 0; i3 < remaining2; i3++) {
                    int i4 = i3 * 2;
                    intBuffer.put(i4).put(i4 + 1);
                }
                // Index 1, the first inner vertex, closes the ring; the loop then zigzags between
                // inner vertices from both ends toward the middle, e.g. for n = 6 it adds 9, 3, 7,
                // 5.
                intBuffer.put(1);
                int i5 = remaining2 / 2;
                for (int i6 = 1; i6 < i5; i6++) {
                    int i7 = 2;
                    intBuffer.put((((i - i6) * 2) + 1)).put(i6 * i7 + 1);
                }
                if (remaining2 % 2 != 0) {
                    intBuffer.put((i5 * 2) + 1);
                }
                floatBuffer2.flip();
                intBuffer.flip();
                remaining = intBuffer.remaining();
            }
            if (remaining != 0) {
                GLES20.glUniform1i(this.uniformLocations[7], 0);
                int[] iArr = this.bufferIds;
                // Attribute 0 reads 3 floats per vertex at a 12-byte stride; glBufferData takes
                // sizes in bytes, hence remaining × 4.
                GLES20.glBindBuffer(34962, iArr[0]);
                GLES20.glBufferData(34962, this.vertexBuffer.remaining() * 4, this.vertexBuffer, 35040);
                GLES20.glEnableVertexAttribArray(0);
                GLES20.glVertexAttribPointer(0, 3, 5126, false, 12, 0);
                GLES20.glBindBuffer(34963, iArr[1]);
                GLES20.glBufferData(34963, this.indexBuffer.remaining() * 4, this.indexBuffer, 35040);
                // Draws the indices as a triangle strip (mode 5) of unsigned ints (5125).
                GLES20.glDrawElements(5, remaining, 5125, 0);
            }
        }
    }
}
