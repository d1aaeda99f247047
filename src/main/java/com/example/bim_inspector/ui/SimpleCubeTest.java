/*
 * An activity that renders a single red cube with OpenGL ES 2.0 in a full-screen GLSurfaceView
 * that redraws continuously. onCreate copies the vertex and index arrays into direct buffers and
 * installs the activity as the renderer. The GL thread then calls onSurfaceCreated to compile and
 * link the shaders and cache the attribute and uniform locations, and onSurfaceChanged to set the
 * viewport and projection. It calls onDrawFrame every frame to build the model-view-projection
 * matrix and draw. The program, locations and matrices are shared state between these renderer
 * callbacks.
 */
package com.example.bim_inspector.ui;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class SimpleCubeTest extends AppCompatActivity implements GLSurfaceView.Renderer {

    public int colorUniform;
    public int mvpUniform;
    public ShortBuffer indexBuffer;
    public FloatBuffer vertexBuffer;
    public int positionAttribute;
    public GLSurfaceView glSurfaceView;
    public int program;
    public final String vertexShaderSource = "attribute vec4 vPosition;\nuniform mat4 uMVPMatrix;\nvoid main() {\n    gl_Position = uMVPMatrix * vPosition;\n}";
    
    public final String fragmentShaderSource = "precision mediump float;\nuniform vec4 vColor;\nvoid main() {\n    gl_FragColor = vColor;\n}";
    
    /**
     * Eight corners of a cube with side 2 centered on the origin, three floats each; index i
     * refers to floats 3i..3i+2.
     */
    public final float[] cubeVertices = {
        -1.0f, -1.0f,  1.0f,
         1.0f, -1.0f,  1.0f,
         1.0f,  1.0f,  1.0f,
        -1.0f,  1.0f,  1.0f,
        -1.0f, -1.0f, -1.0f,
         1.0f, -1.0f, -1.0f,
         1.0f,  1.0f, -1.0f,
        -1.0f,  1.0f, -1.0f
    };
    
    /**
     * Twelve triangles, two per face. Every triangle winds counter-clockwise when seen from
     * outside the cube, which back-face culling relies on to drop the inner sides.
     */
    public final short[] cubeIndices = {
        0, 1, 2, 2, 3, 0,
        1, 5, 6, 6, 2, 1,
        5, 4, 7, 7, 6, 5,
        4, 0, 3, 3, 7, 4,
        3, 2, 6, 6, 7, 3,
        4, 5, 1, 1, 0, 4
    };
    
    public final float[] projectionMatrix = new float[16];
    
    public final float[] viewMatrix = new float[16];
    
    public final float[] modelMatrix = new float[16];
    
    /**
     * Holds projection times view times model, recomputed every frame.
     */
    public final float[] mvpMatrix = new float[16];

    // Returns 0 when compilation fails
    public static int compileShader(String str, int i) {
        int glCreateShader = GLES20.glCreateShader(i);
        GLES20.glShaderSource(glCreateShader, str);
        GLES20.glCompileShader(glCreateShader);
        int[] status = new int[1];
        // 35713 is GL_COMPILE_STATUS. On a zero status the info log is written before the shader
        // is deleted.
        GLES20.glGetShaderiv(glCreateShader, 35713, status, 0);
        if (status[0] == 0) {
            Log.e("SimpleCube", "Shader error: " + GLES20.glGetShaderInfoLog(glCreateShader));
            GLES20.glDeleteShader(glCreateShader);
            return 0;
        }
        return glCreateShader;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // GLES20 reads client arrays from native memory, so the buffers are direct and in native
        // byte order: 24 floats take 96 bytes here.
        ByteBuffer vertexBytes = ByteBuffer.allocateDirect(this.cubeVertices.length * 4).order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = vertexBytes.asFloatBuffer();
        floatBuffer.put(this.cubeVertices);
        // Rewinds after put so that GL reads from the first vertex.
        floatBuffer.position(0);
        this.vertexBuffer = floatBuffer;
        // 36 shorts at 2 bytes each take 72 bytes.
        ByteBuffer indexBytes = ByteBuffer.allocateDirect(this.cubeIndices.length * 2).order(ByteOrder.nativeOrder());
        ShortBuffer shortBuffer = indexBytes.asShortBuffer();
        shortBuffer.put(this.cubeIndices);
        shortBuffer.position(0);
        this.indexBuffer = shortBuffer;
        this.glSurfaceView = new GLSurfaceView(this);
        GLSurfaceView gLSurfaceView = this.glSurfaceView;
        gLSurfaceView.setEGLContextClientVersion(2);
        GLSurfaceView gLSurfaceView2 = this.glSurfaceView;
        gLSurfaceView2.setRenderer(this);
        GLSurfaceView gLSurfaceView3 = this.glSurfaceView;
        // Mode 1 is RENDERMODE_CONTINUOUSLY, so onDrawFrame runs repeatedly without requestRender
        // calls.
        gLSurfaceView3.setRenderMode(1);
        GLSurfaceView gLSurfaceView4 = this.glSurfaceView;
        setContentView(gLSurfaceView4);
    }

    @Override
    public void onResume() {
        super.onResume();
        // GLSurfaceView must be resumed and paused together with the activity so that its render
        // thread and EGL context follow the lifecycle.
        this.glSurfaceView.onResume();
    }

    @Override
    public void onPause() {
        this.glSurfaceView.onPause();
        super.onPause();
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // 16640 combines the color and depth buffer bits, so both buffers start fresh each frame.
        GLES20.glClear(16640);
        GLES20.glUseProgram(this.program);

        // The camera sits at z = 5, looking at the origin with +y up. The cube's front face is
        // therefore 4 units away, well inside the 0.1..100 clipping range.
        Matrix.setLookAtM(this.viewMatrix, 0, 0.0f, 0.0f, 5.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        float[] model = this.modelMatrix;
        Matrix.setIdentityM(model, 0);
        float[] viewProjection = new float[16];
        Matrix.multiplyMM(viewProjection, 0, this.projectionMatrix, 0, this.viewMatrix, 0);
        // multiplyMM computes lhs times rhs on column-major matrices, so vertices are transformed
        // by model first, then view, then projection.
        Matrix.multiplyMM(this.mvpMatrix, 0, viewProjection, 0, this.modelMatrix, 0);


        GLES20.glEnableVertexAttribArray(this.positionAttribute);
        FloatBuffer floatBuffer = this.vertexBuffer;
        floatBuffer.position(0);
        int i = this.positionAttribute;
        FloatBuffer floatBuffer2 = this.vertexBuffer;
        // Three floats per vertex with a 12-byte stride; 5126 is GL_FLOAT. The position was reset
        // just before because GL reads from the buffer's current position.
        GLES20.glVertexAttribPointer(i, 3, 5126, false, 12, (Buffer) floatBuffer2);

        GLES20.glUniformMatrix4fv(this.mvpUniform, 1, false, this.mvpMatrix, 0);

        // Fixed opaque red. There is no lighting, so every visible face gets the same flat color.
        GLES20.glUniform4fv(this.colorUniform, 1, new float[]{1.0f, 0.0f, 0.0f, 1.0f}, 0);

        ShortBuffer shortBuffer = this.indexBuffer;
        shortBuffer.position(0);
        int length = this.cubeIndices.length;
        ShortBuffer shortBuffer2 = this.indexBuffer;
        // Draws the 36 indices as triangles: 4 is GL_TRIANGLES and 5123 is GL_UNSIGNED_SHORT.
        GLES20.glDrawElements(4, length, 5123, shortBuffer2);
        GLES20.glDisableVertexAttribArray(this.positionAttribute);
        GLES20.glUseProgram(0);
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int i, int i2) {
        GLES20.glViewport(0, 0, i, i2);
        // A 45 degree vertical field of view with the surface's width/height ratio keeps the
        // cube's proportions when the surface is resized.
        Matrix.perspectiveM(this.projectionMatrix, 0, 45.0f, (float) i / i2, 0.1f, 100.0f);
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig config) {
        GLES20.glClearColor(0.2f, 0.2f, 0.3f, 1.0f);
        // Depth testing with LEQUAL (515) plus back-face culling (2884, 1029) means only the
        // outward faces nearest the camera are drawn.
        GLES20.glEnable(2929);
        GLES20.glDepthFunc(515);
        GLES20.glEnable(2884);
        GLES20.glCullFace(1029);

        // This callback runs again whenever the EGL context is recreated, so shaders and program
        // are rebuilt rather than reused from an earlier context.
        int vertexShader = compileShader(this.vertexShaderSource, 35633);
        int fragmentShader = compileShader(this.fragmentShaderSource, 35632);
        this.program = GLES20.glCreateProgram();
        GLES20.glAttachShader(this.program, vertexShader);
        GLES20.glAttachShader(this.program, fragmentShader);
        GLES20.glLinkProgram(this.program);
        // Locations are looked up by the names declared in the shader sources, so renaming one
        // requires the same change in the other.
        this.positionAttribute = GLES20.glGetAttribLocation(this.program, "vPosition");
        this.colorUniform = GLES20.glGetUniformLocation(this.program, "vColor");
        this.mvpUniform = GLES20.glGetUniformLocation(this.program, "uMVPMatrix");

    }
}
