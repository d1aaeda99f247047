/*
 * Compiles and links OpenGL ES 2.0 shader programs through static helpers that delete the GL
 * objects they created on failure and throw an IllegalStateException carrying the driver's log. An
 * instance holds either a 16-float array and a one-int array for GL use or, through the second
 * constructor, a SparseArray with its TextInputLayout owner and two resource ids read from a
 * styled attribute array.
 */
package app.ar3;

import android.content.res.TypedArray;
import android.opengl.GLES20;
import android.util.SparseArray;

import androidx.appcompat.widget.TintTypedArray;

import com.google.android.material.textfield.TextInputLayout;

import kotlin.jvm.internal.Intrinsics;

public final class ShaderProgram {
    // Holds a float[16] and an int[1] for GL use, or a SparseArray and its owner when built from attributes.
    public final Cloneable store;
    public final Object handle;
    public int resourceId;
    public int altResourceId;

    public ShaderProgram() {
        store = new float[16];
        handle = new int[1];
    }

    public static int createProgram(String vertexSource, String fragmentSource) {
        // The vertex shader is compiled first; if the fragment shader fails, the vertex shader is
        // deleted before the exception is rethrown so no shader object is left behind.
        int vertexShader = compileShader(vertexSource, GLES20.GL_VERTEX_SHADER);
        int fragmentShader;
        try {
            fragmentShader = compileShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
        } catch (RuntimeException e) {
            GLES20.glDeleteShader(vertexShader);
            throw e;
        }
        int programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programId, vertexShader);
        GLES20.glAttachShader(programId, fragmentShader);
        GLES20.glLinkProgram(programId);
        // The shaders can be deleted right after linking: GL keeps them alive while they are
        // attached and frees them together with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, status, 0);
        // A nonzero link status means success; otherwise the log is read before the program is
        // deleted, because a deleted program's log can no longer be fetched.
        if (status[0] != 0) {
            return programId;
        }
        String programInfoLog = GLES20.glGetProgramInfoLog(programId);
        GLES20.glDeleteProgram(programId);
        Intrinsics.checkNotNull(programInfoLog);
        throw new IllegalStateException(programInfoLog.toString());
    }

    public static final int compileShader(String source, int shaderType) {
        int shaderId = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shaderId, source);
        GLES20.glCompileShader(shaderId);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, status, 0);
        // Failure follows the same pattern as linking: read the info log, delete the shader, then
        // throw with the log as the message.
        if (status[0] != 0) {
            return shaderId;
        }
        String shaderInfoLog = GLES20.glGetShaderInfoLog(shaderId);
        GLES20.glDeleteShader(shaderId);
        Intrinsics.checkNotNull(shaderInfoLog);
        throw new IllegalStateException(shaderInfoLog.toString());
    }

    // Material's end-icon delegate holder; its owner class is package-private in the library, so
    // the owner is typed as the TextInputLayout it belongs to.
    public ShaderProgram(TextInputLayout owner, TintTypedArray attributes) {
        store = new SparseArray<>();
        this.handle = owner;
        TypedArray array = attributes.getWrappedTypeArray();
        resourceId = array.getResourceId(28, 0);
        altResourceId = array.getResourceId(52, 0);
    }
}
