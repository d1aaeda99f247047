package app.render;

import android.opengl.GLES20;
import android.opengl.GLES30;

/**
 * Off-screen target of the AR model pass: an RGBA8 colour texture and a 32-bit float depth
 * texture (the pass uses reversed depth), both sampled later by the occlusion composite. All
 * methods must run on the GL thread. A zero id means the target has not been (successfully)
 * allocated.
 */
public final class Framebuffer {
    private int framebufferId;
    private int colorTexture;
    private int depthTexture;
    private int width;
    private int height;

    /**
     * Allocates or reallocates the target for the given size; a call with the current size does
     * nothing. Returns false, leaving nothing allocated, when the framebuffer is incomplete.
     */
    public boolean resize(int width, int height) {
        if (width <= 0 || height <= 0) {
            release();
            return false;
        }
        if (framebufferId != 0 && width == this.width && height == this.height) {
            return true;
        }
        release();
        int[] ids = new int[2];
        GLES20.glGenTextures(2, ids, 0);
        colorTexture = ids[0];
        depthTexture = ids[1];
        setupTexture(colorTexture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        setupTexture(depthTexture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_DEPTH_COMPONENT32F, width, height, 0, GLES20.GL_DEPTH_COMPONENT, GLES20.GL_FLOAT, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        int[] fbo = new int[1];
        GLES20.glGenFramebuffers(1, fbo, 0);
        framebufferId = fbo[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, colorTexture, 0);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_TEXTURE_2D, depthTexture, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            release();
            return false;
        }
        this.width = width;
        this.height = height;
        return true;
    }

    private static void setupTexture(int texture) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /** Deletes the GL objects; GL ignores zero names, so a second call does no harm. */
    public void release() {
        if (framebufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
        }
        GLES20.glDeleteTextures(2, new int[]{colorTexture, depthTexture}, 0);
        framebufferId = 0;
        colorTexture = 0;
        depthTexture = 0;
        width = 0;
        height = 0;
    }

    public int getFramebufferId() {
        return framebufferId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getColorTexture() {
        return colorTexture;
    }

    public int getDepthTexture() {
        return depthTexture;
    }
}
