/*
 * Holds a static unit-square vertex table, four clip bound values and a helper that compiles one
 * GL shader.
 */
package app.ar3;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PlaneRenderer {
    public int program;
    /**
     * Four vertices of x, y, z: (0,0,0), (1,0,0), (0,0,1) and (1,0,1), the corners of a unit
     * square in the y = 0 plane. 12 floats at 4 bytes each make the 48 bytes allocated in the
     * constructor.
     */
    public static final float[] quadVertices = new float[]{0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F};
    public final float[] clipBounds;

    public PlaneRenderer() {
        // The vertex buffer is filled here but not kept.
        ((Buffer) ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asFloatBuffer().put(quadVertices)).position(0);
        clipBounds = new float[]{0.2F, 0.8F, 0.3F, 0.7F};
    }

    /**
     * 35713 is the compile status query. On failure the info log is logged, the shader deleted and
     * 0 returned; otherwise the shader name is returned.
     */
    public static int compileShader(String source, int type) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(shader, 35713, ok, 0);
        if (ok[0] == 0) {
            Log.e("PlaneRenderer", "Shader compile error: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
