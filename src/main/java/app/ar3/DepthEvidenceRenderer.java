/*
 * Builds a depth evidence texture on the GL thread. init creates a GLES 3.0 program, three
 * nearest-filtered textures and a framebuffer; update uploads a raw depth image and its confidence
 * image into the first two textures; render draws one full-screen triangle into the third through
 * the framebuffer. render saves the GL state it changes and restores it in a finally block, so the
 * caller's bindings, viewport, program, mask and capabilities come back as they were. release
 * frees everything and zeroes the sizes so later calls reallocate, and init calls it first, so
 * init can be repeated.
 */
package app.ar3;

import android.media.Image;
import android.opengl.GLES20;
import android.util.Log;

import app.ar.TextureUploader;

import java.util.Arrays;

public final class DepthEvidenceRenderer {
    /**
     * 0 until init links the shaders; render draws nothing while it is 0.
     */
    public int program;
    public int framebuffer;
    public int flagUniform = -1;
    /**
     * textures[0] holds the uploaded raw depth, textures[1] the confidence image, and textures[2]
     * the RGBA8 render target attached to framebuffer.
     */
    public final int[] textures = new int[3];
    /**
     * Size the render target was last allocated at; 0 forces reallocation on the next render.
     */
    public int width;
    public int height;
    /**
     * Size of the last uploaded raw image, used to tell the uploader when the dimensions change.
     */
    public int lastWidth;
    public int lastHeight;
    public int uniform0Location = -1;
    public int uniform1Location = -1;
    public int uniform2Location = -1;
    public final TextureUploader uploader = new TextureUploader(8);
    /**
     * Scratch for the state render saves: [0] draw framebuffer, [1..4] viewport, [5] program, [6]
     * active texture unit, [7] read framebuffer. compileShader also borrows element 0 for the
     * compile status, and render refills it before use.
     */
    public final int[] savedState = new int[8];
    /**
     * Texture bound to 2D on units 0, 1 and 2 before render.
     */
    public final int[] savedTextures = new int[3];
    /**
     * Color write mask from before render, four entries of 0 or 1.
     */
    public final int[] savedColorMask = new int[4];

    /** Full-screen triangle from gl_VertexID (GLES 3.0), so render needs no vertex buffer. */
    public static final String VERTEX_SHADER =
            "#version 300 es\n"
            + "out vec2 v_TexCoord;\n"
            + "void main() {\n"
            + "  vec2 corner = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));\n"
            + "  v_TexCoord = corner;\n"
            + "  gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);\n"
            + "}\n";
    /**
     * Writes the depth evidence in the layout of the depth texture (DEPTH16 millimetres, low byte
     * in r, high byte in g): with a fresh image pair (u_Fresh) the raw depth of unit 1 is kept only
     * where the confidence of unit 2 reaches one half, otherwise the uploaded depth of unit 0 is
     * passed on. Zero means no measurement.
     */
    public static final String FRAGMENT_SHADER =
            "#version 300 es\n"
            + "precision mediump float;\n"
            + "uniform sampler2D u_Depth;\n"
            + "uniform sampler2D u_RawDepth;\n"
            + "uniform sampler2D u_Confidence;\n"
            + "uniform int u_Fresh;\n"
            + "in vec2 v_TexCoord;\n"
            + "out vec4 o_Color;\n"
            + "void main() {\n"
            + "  vec2 depth = texture(u_Depth, v_TexCoord).rg;\n"
            + "  if (u_Fresh == 1) {\n"
            + "    float confidence = texture(u_Confidence, v_TexCoord).r;\n"
            + "    depth = confidence >= 0.5 ? texture(u_RawDepth, v_TexCoord).rg : vec2(0.0);\n"
            + "  }\n"
            + "  o_Color = vec4(depth, 0.0, 1.0);\n"
            + "}\n";

    /**
     * Creates the program, the three textures and the framebuffer on the GL thread. On a shader
     * failure program stays 0, and render then reports no evidence.
     */
    public final void init() {
        // Frees any earlier objects first, so a repeated init does not leak them.
        release();
        GLES20.glGenTextures(3, this.textures, 0);
        // Nearest filtering keeps the packed millimetre bytes from being blended between texels,
        // and clamping stops edge texels from wrapping.
        for (int texture : this.textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        int[] framebuffers = new int[1];
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        this.framebuffer = framebuffers[0];
        int vertexShader = compileShader(this, GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = compileShader(this, GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        if (vertexShader != 0 && fragmentShader != 0) {
            this.program = BackgroundRenderer.linkProgram("depth evidence", vertexShader, fragmentShader);
        }
        // Shaders are deleted after linking either way; a linked program keeps working after its
        // shaders are flagged for deletion.
        if (vertexShader != 0) {
            GLES20.glDeleteShader(vertexShader);
        }
        if (fragmentShader != 0) {
            GLES20.glDeleteShader(fragmentShader);
        }
        // Uniform locations are looked up only for a linked program and otherwise stay -1.
        if (this.program != 0) {
            this.uniform0Location = GLES20.glGetUniformLocation(this.program, "u_Depth");
            this.uniform1Location = GLES20.glGetUniformLocation(this.program, "u_RawDepth");
            this.uniform2Location = GLES20.glGetUniformLocation(this.program, "u_Confidence");
            this.flagUniform = GLES20.glGetUniformLocation(this.program, "u_Fresh");
        }
    }

    /**
     * GL ignores zero names in glDeleteTextures, so the texture call needs no guard before init or
     * after an earlier release.
     */
    public final void release() {
        int i = this.program;
        if (i != 0) {
            GLES20.glDeleteProgram(i);
        }

        int i2 = this.framebuffer;
        if (i2 != 0) {
            int[] framebuffers = new int[]{i2};
            GLES20.glDeleteFramebuffers(1, framebuffers, 0);
        }

        int[] textures = this.textures;
        GLES20.glDeleteTextures(3, textures, 0);
        Arrays.fill(textures, 0, textures.length, 0);
        this.program = 0;
        this.framebuffer = 0;
        // Zeroing the sizes makes the next render reallocate the target and the next update report
        // a size change.
        this.width = 0;
        this.height = 0;
        this.lastWidth = 0;
        this.lastHeight = 0;
    }

    /**
     * changed is true when the raw image size differs from the last upload. That includes the
     * first update after init, because the last size is then 0. Both uploads use the raw image's
     * size for this test.
     */
    public final void update(Image raw, Image confidence) {
        boolean changed = this.lastWidth != raw.getWidth() || this.lastHeight != raw.getHeight();
        this.uploader.upload(this.textures[0], raw, 2, changed);
        this.uploader.upload(this.textures[1], confidence, 1, changed);
        this.lastWidth = raw.getWidth();
        this.lastHeight = raw.getHeight();
    }

    /**
     * Returns true only when the program exists, the size is positive, the framebuffer is complete
     * and glGetError reports nothing after the draw. cameraTexture feeds u_Depth on unit 0, and
     * isArOpaque sets u_Fresh.
     */
    public final boolean render(int cameraTexture, int width, int height, boolean isArOpaque) {
        if (this.program != 0 && width > 0 && height > 0) {
            // Save the GL state touched below so it can be restored afterwards.
            int[] savedState = this.savedState;
            // 36006 is the framebuffer binding, 2978 the viewport (four ints into slots 1 to 4),
            // 35725 the current program, 34016 the active texture, 36010 the read framebuffer
            // binding and 3107 the color write mask.
            GLES20.glGetIntegerv(36006, savedState, 0);
            GLES20.glGetIntegerv(2978, savedState, 1);
            GLES20.glGetIntegerv(35725, savedState, 5);
            GLES20.glGetIntegerv(34016, savedState, 6);
            GLES20.glGetIntegerv(36010, savedState, 7);
            int[] savedColorMask = this.savedColorMask;
            GLES20.glGetIntegerv(3107, savedColorMask, 0);
            // Depth test (2929), blend (3042), scissor test (3089), cull face (2884) and dither
            // (3024) are recorded, so only those enabled before are re-enabled afterwards.
            boolean depthWasEnabled = GLES20.glIsEnabled(2929);
            boolean blendWasEnabled = GLES20.glIsEnabled(3042);
            boolean scissorWasEnabled = GLES20.glIsEnabled(3089);
            boolean cullWasEnabled = GLES20.glIsEnabled(2884);
            boolean ditherWasEnabled = GLES20.glIsEnabled(3024);
            int[] savedTextures = this.savedTextures;

            // 33984 is GL_TEXTURE0 and 32873 the 2D texture binding, read once per unit.
            for (int i = 0; i < 3; ++i) {
                GLES20.glActiveTexture(33984 + i);
                GLES20.glGetIntegerv(32873, savedTextures, i);
            }

            int[] textures = this.textures;
            try {
                GLES20.glActiveTexture(33984);
                // A target of the same size is reused. Otherwise TEXTURE_2D (3553) gets a new
                // RGBA8 (32856) image of RGBA unsigned bytes (6408, 5121) with no data, attached
                // as colour attachment 0 (36064) of the framebuffer (36160).
                if (this.width == width && this.height == height) {
                    GLES20.glBindFramebuffer(36160, this.framebuffer);
                } else {
                    GLES20.glBindTexture(3553, textures[2]);
                    GLES20.glTexImage2D(3553, 0, 32856, width, height, 0, 6408, 5121, null);
                    GLES20.glBindFramebuffer(36160, this.framebuffer);
                    GLES20.glFramebufferTexture2D(36160, 36064, 3553, textures[2], 0);
                    int status = GLES20.glCheckFramebufferStatus(36160);
                    // 36053 is FRAMEBUFFER_COMPLETE. On failure the stored size is not updated, so
                    // the next render tries the allocation again, and finally still restores the
                    // state.
                    if (status != 36053) {
                        return false;
                    }

                    this.width = width;
                    this.height = height;
                }

                GLES20.glViewport(0, 0, width, height);
                GLES20.glDisable(2929);
                GLES20.glDisable(3042);
                GLES20.glDisable(3089);
                GLES20.glDisable(2884);
                // The full-screen pass must write every pixel, so depth test, blending, scissor,
                // culling and dithering are switched off and all four colour channels are enabled.
                GLES20.glDisable(3024);
                GLES20.glColorMask(true, true, true, true);
                GLES20.glUseProgram(this.program);
                GLES20.glActiveTexture(33984);
                // Unit 0 samples cameraTexture as u_Depth, unit 1 the raw depth as u_RawDepth, and
                // unit 2 the confidence as u_Confidence.
                GLES20.glBindTexture(3553, cameraTexture);
                GLES20.glActiveTexture(33985);
                GLES20.glBindTexture(3553, textures[0]);
                GLES20.glActiveTexture(33986);
                GLES20.glBindTexture(3553, textures[1]);
                GLES20.glUniform1i(this.uniform0Location, 0);
                GLES20.glUniform1i(this.uniform1Location, 1);
                GLES20.glUniform1i(this.uniform2Location, 2);
                GLES20.glUniform1i(this.flagUniform, isArOpaque ? 1 : 0);
                // 4 is GL_TRIANGLES, and the three vertices are placed by gl_VertexID. Example:
                // IDs 0, 1 and 2 give corners (0,0), (2,0) and (0,2), which become clip positions
                // (-1,-1), (3,-1) and (-1,3): a triangle that covers the whole viewport.
                GLES20.glDrawArrays(4, 0, 3);
                return GLES20.glGetError() == 0;
            } finally {
                // 36009 and 36008 are the draw and read framebuffer targets, restored separately
                // from slots 0 and 7.
                GLES20.glBindFramebuffer(36009, savedState[0]);
                GLES20.glBindFramebuffer(36008, savedState[7]);
                GLES20.glViewport(savedState[1], savedState[2], savedState[3], savedState[4]);
                GLES20.glUseProgram(savedState[5]);

                for (int unit = 0; unit < 3; ++unit) {
                    GLES20.glActiveTexture(33984 + unit);
                    GLES20.glBindTexture(3553, savedTextures[unit]);
                }

                // The active unit is restored after the per-unit loop, because that loop changes
                // it.
                GLES20.glActiveTexture(savedState[6]);
                GLES20.glColorMask(savedColorMask[0] != 0, savedColorMask[1] != 0, savedColorMask[2] != 0, savedColorMask[3] != 0);
                if (depthWasEnabled) {
                    GLES20.glEnable(2929);
                }

                if (blendWasEnabled) {
                    GLES20.glEnable(3042);
                }

                if (scissorWasEnabled) {
                    GLES20.glEnable(3089);
                }

                if (cullWasEnabled) {
                    GLES20.glEnable(2884);
                }

                if (ditherWasEnabled) {
                    GLES20.glEnable(3024);
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the shader name. When 35713 (compile status) reads 0, it logs the info log, deletes
     * the shader and returns 0.
     */
    public static final int compileShader(DepthEvidenceRenderer renderer, int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        GLES20.glGetShaderiv(shader, 35713, renderer.savedState, 0);
        int status = renderer.savedState[0];
        if (status == 0) {
            Log.e("DepthEvidence", GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        } else {
            return shader;
        }
    }
}
