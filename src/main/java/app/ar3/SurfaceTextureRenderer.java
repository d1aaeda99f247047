package app.ar3;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws frames from a {@link SurfaceTexture} onto an EGL surface, cropped to a
 * region of the decoded image.
 */
public final class SurfaceTextureRenderer {

    public int program;
    public int textureId;

    public SurfaceTexture surfaceTexture;
    public Surface surface;

    public long lastPresentationNanos;
    public int frameCount;

    public final int width;
    public final int height;

    // EGL state, touched only on the render thread
    public EGLDisplay eglDisplay;
    public EGLContext eglContext;
    public EGLSurface eglSurface;

    public final float[] transformMatrix;

    /** Interleaved x, y, u, v for a triangle strip. Rebuilt by {@link #setCrop}. */
    public final FloatBuffer vertexBuffer;

    public SurfaceTextureRenderer(int width, int height) {
        this.width = width;
        this.height = height;
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        new Rect();
        transformMatrix = new float[16];
        // Four vertices of four floats at four bytes each, 64 bytes. Native order and direct
        // allocation let GL read the buffer as is.
        vertexBuffer = ByteBuffer.allocateDirect(4 * 4 * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
    }

    /** Compiles a shader of the given type, throwing with the info log on failure. */
    public static final int compileShader(String source, int type) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != 0) {
            return shader;
        }
        String log = GLES20.glGetShaderInfoLog(shader);
        // Deleted before throwing so a failed compile does not leave a shader object behind.
        GLES20.glDeleteShader(shader);
        throw new IllegalStateException(log.toString());
    }

    public final void release() {

        if (surfaceTexture != null) {
            // Detached first so no frame callback arrives while the objects below are torn down.
            surfaceTexture.setOnFrameAvailableListener(null);
        }

        if (surface != null) {
            surface.release();
        }
        surface = null;

        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = null;

        if (!eglDisplay.equals(EGL14.EGL_NO_DISPLAY)) {

            if (!eglContext.equals(EGL14.EGL_NO_CONTEXT) && !eglSurface.equals(EGL14.EGL_NO_SURFACE)) {

                // GL objects can only be deleted with their context current, which needs both a
                // context and a surface.
                EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

                if (textureId != 0) {
                    GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                }

                if (program != 0) {
                    GLES20.glDeleteProgram(program);
                }
            }

            // Unbound before destroying, so the surface and context are not current when released.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);

            if (!eglSurface.equals(EGL14.EGL_NO_SURFACE)) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            }

            if (!eglContext.equals(EGL14.EGL_NO_CONTEXT)) {
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }

            EGL14.eglTerminate(eglDisplay);

            EGL14.eglReleaseThread();
        }

        // Reset so a second call skips all EGL teardown.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglSurface = EGL14.EGL_NO_SURFACE;
        eglContext = EGL14.EGL_NO_CONTEXT;

        textureId = 0;
        program = 0;
    }

    /**
     * Called on the render thread after an {@code onFrameAvailable} event.
     */
    public final void drawFrame() {

        SurfaceTexture surfaceTexture = this.surfaceTexture;
        if (surfaceTexture == null) {
            return;
        }

        // latch the newest frame into our GL texture
        surfaceTexture.updateTexImage();

        // frame pacing: frames arriving within 30 ms of the last presented one are not drawn
        long nowNanos = System.nanoTime();
        long lastPresentationNanos = this.lastPresentationNanos;

        // A zero timestamp means nothing was presented yet, so the first frame is always drawn.
        // 30000000 ns is 30 ms. The frame was already latched above, so a skipped frame is
        // consumed, not queued.
        if (lastPresentationNanos != 0L && nowNanos - lastPresentationNanos < 30000000L) {
            return;
        }

        surfaceTexture.getTransformMatrix(transformMatrix);

        GLES20.glViewport(0, 0, width, height);

        GLES20.glUseProgram(program);

        // External (surface-provided) textures are bound to TEXTURE_EXTERNAL_OES.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        // Sampler unit 0 matches GL_TEXTURE0 bound above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uImage"), 0);

        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false, transformMatrix, 0);

        int aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        int aUv = GLES20.glGetAttribLocation(program, "aUv");

        ((Buffer) vertexBuffer).position(0);
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 4 * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(aPosition);

        ((Buffer) vertexBuffer).position(2);
        // Stride is 16 bytes per vertex; the uv pair starts two floats, 8 bytes, after the
        // position.
        GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 4 * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(aUv);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            throw new IllegalStateException("Check failed.");
        }

        // Stamps the buffer that the following swap queues, so it must come before eglSwapBuffers.
        if (!EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nowNanos)) {
            throw new IllegalStateException("Check failed.");
        }

        if (!EGL14.eglSwapBuffers(eglDisplay, eglSurface)) {
            throw new IllegalStateException("Check failed.");
        }

        // Advanced only after a successful swap; any failure above throws first and leaves pacing
        // unchanged.
        this.lastPresentationNanos = nowNanos;

        frameCount++;
    }

    /**
     * Sets the decoded buffer size and rebuilds the vertex buffer so that only
     * {@code cropRect} of the image is drawn.
     */
    public final void setCrop(int encodedWidth, int encodedHeight, Rect cropRect) {
        // The crop must be non-empty and lie wholly inside the encoded buffer.
        if (encodedWidth <= 0 || encodedHeight <= 0 || cropRect.isEmpty()
                || !new Rect(0, 0, encodedWidth, encodedHeight).contains(cropRect)) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        Rect crop = new Rect(cropRect);

        // Sized to the full decode dimensions, not the smaller crop.
        if (surfaceTexture != null) {
            surfaceTexture.setDefaultBufferSize(encodedWidth, encodedHeight);
        }

        // Example: crop 0..1920 of width 1920 gives u from 0 to 1.
        float left = crop.left / (float) encodedWidth;
        float right = crop.right / (float) encodedWidth;

        // GL origin is bottom-left; the decoder image origin is top-left.
        // So the crop's top edge maps to the high v end.
        float v0 = 1f - (crop.top / (float) encodedHeight);
        // Example: height 1088 with crop top 0 and bottom 1080 gives v0 = 1 and v1 = 1 -
        // 1080/1088, about 0.0074.
        float v1 = 1f - (crop.bottom / (float) encodedHeight);

        ((Buffer) vertexBuffer).clear();
        // Order bottom-left, bottom-right, top-left, top-right makes the four-vertex strip two
        // triangles covering the viewport.
        vertexBuffer.put(
                new float[]{
                        /* bottom edge: */ -1f, -1f, left, v1, 1f, -1f, right, v1,
                        /* top edge:    */ -1f, 1f, left, v0, 1f, 1f, right, v0,
                }
        );
        ((Buffer) vertexBuffer).position(0);
    }
}
