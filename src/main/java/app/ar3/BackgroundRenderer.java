/*
 * Draws the ARCore camera image as a full-screen quad and then composites an offscreen virtual
 * model over it, fading model pixels that lie behind the measured real-world depth. init creates
 * the camera and depth textures, the quad buffers and two GL programs. updateDisplayGeometry
 * rewrites the camera texture coordinates whenever the display transform changes.
 * updateDepthTexture uploads each depth image, and updateDepth may then replace it with a
 * converted texture from the evidence helper. drawOcclusion reads the flags those calls leave
 * (depthTextureReady, depthEvidenceValid) to pick which depth texture to sample. Every method
 * issues GL calls, so all of them must run on the thread that owns the GL context.
 */
package app.ar3;

import android.media.Image;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.ar.TextureUploader;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Renders the AR camera background and the depth occlusion pass drawn over it.
 */
public final class BackgroundRenderer {
  // Programs and background shader locations
  public int backgroundProgram;
  /**
   * Stays 0 when the occlusion program fails to build; drawOcclusion checks this and draws only
   * the background instead.
   */
  public int depthProgram;
  public int backgroundPositionAttrib;
  public int backgroundTexCoordAttrib;
  public int cameraTextureUniform;

  // Depth-occlusion shader attributes/uniforms
  public int occlusionPositionAttrib;
  public int occlusionCameraTexCoordAttrib;
  public int occlusionVirtualTexCoordAttrib;
  public int virtualTextureUniform;
  public int virtualDepthTextureUniform;
  public int depthTextureUniform;
  public int depthNearUniform;
  public int depthFarUniform;
  public int depthSizeUniform;
  /**
   * These start at -1, the location GL reports for an unknown uniform, and glUniform calls on -1
   * are ignored. init binds depthOcclusionUniform to u_DepthAvailable, depthMeterUniform to
   * u_DepthEvidence, depthRatioUniform to u_OccludedAlpha, depthUnitUniform to u_ModelAlpha and
   * depthFlagUniform to u_ReverseDepth.
   */
  public int depthEnabledUniform = -1;
  public int depthOcclusionUniform = -1;
  public int depthMeterUniform = -1;
  public int depthRatioUniform = -1;
  public int depthUnitUniform = -1;
  public int depthFlagUniform = -1;

  // Geometry buffers
  public FloatBuffer quadVertices;
  /**
   * cameraTexCoords is overwritten in place by updateDisplayGeometry. virtualTexCoords keeps the
   * default 0..1 mapping, so the offscreen model textures are sampled one to one with the screen.
   */
  public FloatBuffer cameraTexCoords;
  public FloatBuffer virtualTexCoords;

  // Texture ids and dimensions
  public int cameraTextureId = -1;
  /**
   * -1 means no texture exists; release restores this value, and drawBackground refuses to draw
   * while the camera id is -1.
   */
  public int depthTextureId = -1;
  /**
   * Size of the last successful depth upload. updateDepthTexture compares each new image against
   * it to tell the uploader whether the size changed.
   */
  public int depthWidth = 0;
  public int depthHeight = 0;

  // Depth texture management
  public final TextureUploader depthTextureHolder = new TextureUploader(8);
  public final DepthEvidenceRenderer depthEvidenceHelper = new DepthEvidenceRenderer();
  /**
   * True only after updateDepth has rendered evidence for the texture currently uploaded; every
   * new upload clears it.
   */
  public boolean depthEvidenceValid = false;
  public boolean displayGeometryReady = false;
  public boolean initialized = false;
  public long lastDepthTimestamp = 0;
  public boolean depthTextureReady = false;
  /**
   * Whether {@link #updateDepth} computes depth evidence for the uploaded depth texture.
   */
  public boolean depthTrackingActive = false;
  public long lastDepthUpdateTime = 0;

  // Depth texture dims reported from depth image
  public int depthTexWidth = 1;
  public int depthTexHeight = 1;

  // Geometry for full-screen quad
  public final float[] quadPositions = {
      -1f, -1f,  // bottom-left
      1f,  -1f,  // bottom-right
      -1f,  1f,  // top-left
      1f,   1f   // top-right
  };

  // Default texture coordinates for background
  public final float[] quadTexCoords = {
      0f, 0f,
      1f, 0f,
      0f, 1f,
      1f, 1f
  };

  /**
   * Output of transformCoordinates2d: four vertices times two texture coordinates.
   */
  public final float[] transformedTexCoords = new float[8];
  /**
   * Same corner order as quadPositions, so each transformed coordinate lands on the matching strip
   * vertex.
   */
  public final float[] cameraQuadCoords = {
      -1f, -1f,
      1f,  -1f,
      -1f,  1f,
      1f,   1f
  };

  // Camera background: the external OES camera texture drawn over the whole screen.
  public static final String BACKGROUND_VERTEX_SHADER =
      "attribute vec4 a_Position;\n"
      + "attribute vec2 a_TexCoord;\n"
      + "varying vec2 v_TexCoord;\n"
      + "void main() {\n"
      + "  gl_Position = a_Position;\n"
      + "  v_TexCoord = a_TexCoord;\n"
      + "}\n";
  /**
   * The camera frame arrives as an external OES texture, which needs this extension and the
   * samplerExternalOES type rather than sampler2D.
   */
  public static final String BACKGROUND_FRAGMENT_SHADER =
      "#extension GL_OES_EGL_image_external : require\n"
      + "precision mediump float;\n"
      + "uniform samplerExternalOES u_CameraTexture;\n"
      + "varying vec2 v_TexCoord;\n"
      + "void main() {\n"
      + "  gl_FragColor = texture2D(u_CameraTexture, v_TexCoord);\n"
      + "}\n";
  /**
   * Passes both coordinate sets through unchanged: camera coordinates address the depth texture,
   * and virtual coordinates address the offscreen model colour and depth.
   */
  public static final String OCCLUSION_VERTEX_SHADER =
      "attribute vec4 a_Position;\n"
      + "attribute vec2 a_CameraTexCoord;\n"
      + "attribute vec2 a_VirtualTexCoord;\n"
      + "varying vec2 v_CameraTexCoord;\n"
      + "varying vec2 v_VirtualTexCoord;\n"
      + "void main() {\n"
      + "  gl_Position = a_Position;\n"
      + "  v_CameraTexCoord = a_CameraTexCoord;\n"
      + "  v_VirtualTexCoord = a_VirtualTexCoord;\n"
      + "}\n";
  /**
   * Composites the offscreen model (premultiplied by the blend state of drawOcclusion) over the
   * camera image. The ARCore depth texture holds DEPTH16 millimetres as two bytes (low byte in r);
   * the model depth is the reversed-depth window value of the offscreen pass. Model fragments
   * behind the measured surface (by more than a 5 cm margin) keep only u_OccludedAlpha of their
   * opacity; u_ModelAlpha scales the whole model.
   */
  public static final String OCCLUSION_FRAGMENT_SHADER =
      "precision mediump float;\n"
      + "uniform sampler2D u_DepthTexture;\n"
      + "uniform sampler2D u_VirtualTexture;\n"
      + "uniform sampler2D u_VirtualDepthTexture;\n"
      + "uniform int u_DepthEnabled;\n"
      + "uniform int u_DepthAvailable;\n"
      + "uniform int u_DepthEvidence;\n"
      + "uniform int u_ReverseDepth;\n"
      + "uniform float u_OccludedAlpha;\n"
      + "uniform float u_ModelAlpha;\n"
      + "uniform float u_Near;\n"
      + "uniform float u_Far;\n"
      + "uniform vec2 u_DepthTexelSize;\n"
      + "varying vec2 v_CameraTexCoord;\n"
      + "varying vec2 v_VirtualTexCoord;\n"
      + "float measuredDepth(vec2 uv) {\n"
      + "  vec2 rg = texture2D(u_DepthTexture, uv).rg;\n"
      + "  return (rg.r * 255.0 + rg.g * 255.0 * 256.0) * 0.001;\n"
      + "}\n"
      + "float modelDepth(vec2 uv) {\n"
      + "  float d = texture2D(u_VirtualDepthTexture, uv).r;\n"
      + "  float ndc = u_ReverseDepth == 1 ? 1.0 - 2.0 * d : 2.0 * d - 1.0;\n"
      + "  return 2.0 * u_Near * u_Far / (u_Far + u_Near - ndc * (u_Far - u_Near));\n"
      + "}\n"
      + "void main() {\n"
      + "  vec4 color = texture2D(u_VirtualTexture, v_VirtualTexCoord);\n"
      + "  if (color.a <= 0.0) discard;\n"
      + "  float visibility = 1.0;\n"
      + "  if (u_DepthEnabled == 1 && (u_DepthAvailable == 1 || u_DepthEvidence == 1)) {\n"
      + "    float model = modelDepth(v_VirtualTexCoord);\n"
      + "    float hidden = 0.0;\n"
      + "    float samples = 0.0;\n"
      + "    for (int x = -1; x <= 1; x++) {\n"
      + "      for (int y = -1; y <= 1; y++) {\n"
      + "        float real = measuredDepth(v_CameraTexCoord + vec2(float(x), float(y)) * u_DepthTexelSize);\n"
      + "        if (real > 0.0) {\n"
      + "          hidden += step(real + 0.05, model);\n"
      + "          samples += 1.0;\n"
      + "        }\n"
      + "      }\n"
      + "    }\n"
      + "    float occlusion = samples > 0.0 ? hidden / samples : 0.0;\n"
      + "    visibility = mix(1.0, u_OccludedAlpha, occlusion);\n"
      + "  }\n"
      + "  gl_FragColor = color * (visibility * u_ModelAlpha);\n"
      + "}\n";

  /**
   * Creates the GL objects on the GL thread: the external camera texture, the depth texture (a 1x1
   * placeholder until the first upload), the quad buffers and both programs. A program that fails
   * to build stays 0: without the background program nothing is drawn, and without the depth
   * program drawOcclusion falls back to drawBackground. Calling it again rebuilds everything.
   */
  public void init() {
    // Deleting the old textures and programs first keeps a second init from leaking them.
    if (initialized) {
      release();
    }
    // Index 0 becomes the external camera texture and index 1 the 2D depth texture.
    int[] textures = new int[2];
    GLES20.glGenTextures(2, textures, 0);
    cameraTextureId = textures[0];
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    depthTextureId = textures[1];
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, depthTextureId);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    // NEAREST filtering is required because each texel packs millimetres into two bytes.
    // Interpolating r and g separately between neighbouring texels would produce distances that
    // were never measured.
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

    quadVertices = floatBuffer(quadPositions);
    // The two coordinate buffers must be separate objects, because updateDisplayGeometry rewrites
    // only the camera one.
    cameraTexCoords = floatBuffer(quadTexCoords);
    virtualTexCoords = floatBuffer(quadTexCoords);

    backgroundProgram = buildProgram("background", BACKGROUND_VERTEX_SHADER, BACKGROUND_FRAGMENT_SHADER);
    // Locations are queried only for a program that linked. After a failure the previous values
    // remain, but the draw methods never use them.
    if (backgroundProgram != 0) {
      backgroundPositionAttrib = GLES20.glGetAttribLocation(backgroundProgram, "a_Position");
      backgroundTexCoordAttrib = GLES20.glGetAttribLocation(backgroundProgram, "a_TexCoord");
      cameraTextureUniform = GLES20.glGetUniformLocation(backgroundProgram, "u_CameraTexture");
    }
    depthProgram = buildProgram("occlusion", OCCLUSION_VERTEX_SHADER, OCCLUSION_FRAGMENT_SHADER);
    if (depthProgram != 0) {
      occlusionPositionAttrib = GLES20.glGetAttribLocation(depthProgram, "a_Position");
      occlusionCameraTexCoordAttrib = GLES20.glGetAttribLocation(depthProgram, "a_CameraTexCoord");
      occlusionVirtualTexCoordAttrib = GLES20.glGetAttribLocation(depthProgram, "a_VirtualTexCoord");
      depthTextureUniform = GLES20.glGetUniformLocation(depthProgram, "u_DepthTexture");
      virtualTextureUniform = GLES20.glGetUniformLocation(depthProgram, "u_VirtualTexture");
      virtualDepthTextureUniform = GLES20.glGetUniformLocation(depthProgram, "u_VirtualDepthTexture");
      depthEnabledUniform = GLES20.glGetUniformLocation(depthProgram, "u_DepthEnabled");
      depthOcclusionUniform = GLES20.glGetUniformLocation(depthProgram, "u_DepthAvailable");
      depthMeterUniform = GLES20.glGetUniformLocation(depthProgram, "u_DepthEvidence");
      depthRatioUniform = GLES20.glGetUniformLocation(depthProgram, "u_OccludedAlpha");
      depthUnitUniform = GLES20.glGetUniformLocation(depthProgram, "u_ModelAlpha");
      depthNearUniform = GLES20.glGetUniformLocation(depthProgram, "u_Near");
      depthFarUniform = GLES20.glGetUniformLocation(depthProgram, "u_Far");
      depthFlagUniform = GLES20.glGetUniformLocation(depthProgram, "u_ReverseDepth");
      depthSizeUniform = GLES20.glGetUniformLocation(depthProgram, "u_DepthTexelSize");
    }
    depthEvidenceHelper.init();
    initialized = true;
  }

  /** Compiles both shaders and links them; the shaders are deleted once linked (or on failure). */
  public static int buildProgram(String name, String vertexSource, String fragmentSource) {
    // Both shaders are compiled even if the first fails. Once the program is linked it keeps the
    // compiled code, so deleting the shader objects afterwards is allowed.
    int vertexShader = compileShader(vertexSource, GLES20.GL_VERTEX_SHADER);
    int fragmentShader = compileShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
    int program = 0;
    if (vertexShader != 0 && fragmentShader != 0) {
      program = linkProgram(name, vertexShader, fragmentShader);
    }
    if (vertexShader != 0) {
      GLES20.glDeleteShader(vertexShader);
    }
    if (fragmentShader != 0) {
      GLES20.glDeleteShader(fragmentShader);
    }
    return program;
  }

  public static FloatBuffer floatBuffer(float[] values) {
    // glVertexAttribPointer needs a direct buffer in native byte order; each float takes four
    // bytes.
    FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    buffer.put(values);
    // Rewinds the buffer so GL reads from the first vertex.
    buffer.position(0);
    return buffer;
  }

  public int getCameraTextureId() {
    return cameraTextureId;
  }

  /**
   * Draws the depth occlusion pass, or only the camera background when the depth program is
   * unavailable.
   * @param virtualTexture Texture bound to unit 1
   * @param virtualDepthTexture Texture bound to unit 2
   * @param enableDepthOcclusion Whether to enable depth-based occlusion
   */
  public void drawOcclusion(int virtualTexture,
                            int virtualDepthTexture,
                            boolean enableDepthOcclusion,
                            float ratio,
                            float rawUnit) {
    if (!initialized || depthProgram == 0) {
      drawBackground();
      return;
    }

    // The quad is depth-tested against the current depth buffer, but with writes masked it leaves
    // that buffer unchanged for later passes.
    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    GLES20.glDepthMask(false);

    boolean hasMeasuredDepth = depthTextureReady;

    // Enable blending for occlusion post-pass
    GLES20.glEnable(GLES20.GL_BLEND);
    // Premultiplied blending. For example, a model colour of (0.8,0,0,0.8) at visibility 0.5 is
    // written as (0.4,0,0,0.4), and the camera pixel beneath keeps 0.6 of its weight.
    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    GLES20.glUseProgram(depthProgram);
    GLES20.glUniform1i(depthEnabledUniform, enableDepthOcclusion ? 1 : 0);
    // u_DepthAvailable reflects the last upload. The shader tests depth when either this flag or
    // u_DepthEvidence is set, and only when u_DepthEnabled is 1.
    GLES20.glUniform1i(depthOcclusionUniform, hasMeasuredDepth ? 1 : 0);
    GLES20.glUniform1i(depthMeterUniform, depthEvidenceValid ? 1 : 0);
    // Occluded alpha is clamped to 0..1. With ratio 0.3, if 4 of 9 valid taps are hidden,
    // occlusion is 0.444 and visibility is mix(1, 0.3, 0.444) = 0.689.
    GLES20.glUniform1f(depthRatioUniform, RangesKt.coerceIn(ratio, 0.0f, 1.0f));
    // NaN and both infinities fail the abs check and fall back to full opacity 1.0. Finite values
    // are clamped, so 1.7 becomes 1.0 and -0.2 becomes 0.
    GLES20.glUniform1f(depthUnitUniform,
            Math.abs(rawUnit) <= Float.MAX_VALUE
                    ? RangesKt.coerceIn(rawUnit, 0f, 1.0f) : 1.0f);

    // Depth texture, or the converted depth evidence while it is valid
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    // While evidence is valid, unit 0 samples the helper's third texture instead of the raw
    // upload; both are read through the same two-byte millimetre decode.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
            depthEvidenceValid ? depthEvidenceHelper.textures[2] : depthTextureId);
    GLES20.glUniform1i(depthTextureUniform, 0);

    // Virtual scene textures
    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, virtualTexture);
    GLES20.glUniform1i(virtualTextureUniform, 1);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, virtualDepthTexture);
    GLES20.glUniform1i(virtualDepthTextureUniform, 2);

    // Depth range
    GLES20.glUniform1f(depthNearUniform, 0.1f);
    // The shader converts offscreen window depth back to metres with these planes. With the
    // reverse flag set, d = 1 gives 0.1 m and d = 0 gives 30 / 0.2 = 150 m.
    GLES20.glUniform1f(depthFarUniform, 150.0f);
    // 1 selects the reversed mapping ndc = 1 - 2d in the shader's modelDepth.
    GLES20.glUniform1i(depthFlagUniform, 1);

    // Pass reciprocal depth texture size to the shader so depth lookups can sample per texel.
    float depthTexelWidth = depthTexWidth > 0 ? 1.0f / (float) depthTexWidth : 0.0f;
    float depthTexelHeight = depthTexHeight > 0 ? 1.0f / (float) depthTexHeight : 0.0f;
    GLES20.glUniform2f(depthSizeUniform, depthTexelWidth, depthTexelHeight);

    GLES20.glEnableVertexAttribArray(occlusionPositionAttrib);
    // Each buffer is rewound before it is handed to GL, because a buffer's position decides where
    // GL starts reading.
    quadVertices.position(0);
    GLES20.glVertexAttribPointer(
            occlusionPositionAttrib, 2, GLES20.GL_FLOAT, false, 0, quadVertices);

    GLES20.glEnableVertexAttribArray(occlusionCameraTexCoordAttrib);
    cameraTexCoords.position(0);
    GLES20.glVertexAttribPointer(
            occlusionCameraTexCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, cameraTexCoords);

    GLES20.glEnableVertexAttribArray(occlusionVirtualTexCoordAttrib);
    virtualTexCoords.position(0);
    GLES20.glVertexAttribPointer(
            occlusionVirtualTexCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, virtualTexCoords);

    // Four vertices in a strip make two triangles covering the screen.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

    GLES20.glDisableVertexAttribArray(occlusionPositionAttrib);
    GLES20.glDisableVertexAttribArray(occlusionCameraTexCoordAttrib);
    GLES20.glDisableVertexAttribArray(occlusionVirtualTexCoordAttrib);

    // Restores depth writes and disables blending, and leaves unit 0 active. The depth test
    // enabled above stays on.
    GLES20.glUseProgram(0);
    GLES20.glDepthMask(true);
    GLES20.glDisable(GLES20.GL_BLEND);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
  }

  public void drawBackground() {
    // The camera id is -1 after release, and the background program is 0 after a failed build.
    if (!initialized || backgroundProgram == 0 || getCameraTextureId() == -1) {
      return;
    }

    // The background neither tests nor writes depth, so it can never hide geometry drawn after it.
    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    GLES20.glDepthMask(false);

    GLES20.glUseProgram(backgroundProgram);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, getCameraTextureId());
    GLES20.glUniform1i(cameraTextureUniform, 0);

    GLES20.glEnableVertexAttribArray(backgroundPositionAttrib);
    quadVertices.position(0);
    GLES20.glVertexAttribPointer(
            backgroundPositionAttrib, 2, GLES20.GL_FLOAT, false, 0, quadVertices);

    GLES20.glEnableVertexAttribArray(backgroundTexCoordAttrib);
    cameraTexCoords.position(0);
    GLES20.glVertexAttribPointer(
            backgroundTexCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, cameraTexCoords);

    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

    GLES20.glDisableVertexAttribArray(backgroundPositionAttrib);
    GLES20.glDisableVertexAttribArray(backgroundTexCoordAttrib);
    GLES20.glUseProgram(0);

    // Re-enables depth writes and testing for the passes that follow.
    GLES20.glDepthMask(true);
    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
  }

  /**
   * Releases OpenGL resources created by this renderer.
   */
  public void release() {
    // Each handle is reset after deletion, so calling release twice skips the GL deletes.
    depthEvidenceHelper.release();
    if (cameraTextureId != -1) {
      GLES20.glDeleteTextures(1, new int[]{cameraTextureId}, 0);
      cameraTextureId = -1;
    }
    if (depthTextureId != -1) {
      GLES20.glDeleteTextures(1, new int[]{depthTextureId}, 0);
      depthTextureId = -1;
    }
    if (backgroundProgram != 0) {
      GLES20.glDeleteProgram(backgroundProgram);
      backgroundProgram = 0;
    }
    if (depthProgram != 0) {
      GLES20.glDeleteProgram(depthProgram);
      depthProgram = 0;
    }
    // With initialized false, drawBackground returns at once and drawOcclusion falls back to it,
    // so init must run again before anything is drawn.
    depthWidth = 0;
    depthHeight = 0;
    depthTextureReady = false;
    depthEvidenceValid = false;
    displayGeometryReady = false;
    depthTrackingActive = false;
    lastDepthTimestamp = 0;
    lastDepthUpdateTime = 0;
    initialized = false;
  }

  /** Clears the cached depth texture. */
  public void clearDepthTexture() {
    // Clearing the flags sends u_DepthAvailable and u_DepthEvidence as 0 at the next draw, so the
    // shader skips occlusion entirely.
    depthTextureReady = false;
    depthEvidenceValid = false;
    lastDepthTimestamp = 0;
    lastDepthUpdateTime = 0;
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    // Shrink the depth texture to a 1x1 placeholder.
    GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, depthTextureId);
    // The direct two-byte buffer is zero-filled, so any sample reads a depth of 0, which the
    // shader's real > 0.0 test ignores. GL_RG8 is an OpenGL ES 3 format.
    GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D,
            0,
            GLES30.GL_RG8,
            1,
            1,
            0,
            GLES30.GL_RG,
            GLES20.GL_UNSIGNED_BYTE,
            java.nio.ByteBuffer.allocateDirect(2));
    depthWidth = 0;
    depthHeight = 0;
    // Setting these to 0 also makes updateDepth's size check fail until the next successful upload
    // sets them again.
    depthTexWidth = 0;
    depthTexHeight = 0;
  }

  /**
   * Refreshes the cached depth texture from the current [Image].
   *
   * @param depthImage ARCore depth image
   */
  public boolean updateDepthTexture(Image depthImage) {
    if (!initialized) {
      return false;
    }
    try {
      int imgWidth = depthImage.getWidth();
      int imgHeight = depthImage.getHeight();

      // An empty image is rejected before any texture state changes.
      if (imgWidth <= 0 || imgHeight <= 0) {
        return false;
      }
      // These are set before the upload, while depthWidth and depthHeight change only on success.
      // After a failed upload the two pairs differ, so the next upload is flagged as a size
      // change.
      depthTexWidth = imgWidth;
      depthTexHeight = imgHeight;
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      // The last argument is true when the image size differs from the last successful upload.
      depthTextureHolder.upload(
          depthTextureId,
          depthImage,
          2,
          imgWidth != depthWidth || imgHeight != depthHeight);
  
      // glGetError returns any error still pending, including one raised before this call. The
      // exception is caught below and turned into a false return.
      int err = GLES20.glGetError();
      if (err != GLES20.GL_NO_ERROR) {
        throw new IllegalStateException("Depth texture upload failed");
      }
      depthWidth = imgWidth;
      depthHeight = imgHeight;
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

      // Evidence converted from the previous depth image no longer matches the texture.
      depthEvidenceValid = false;
      // A true result lets drawOcclusion report measured depth as available to the shader.
      depthTextureReady = true;
      return true;
    } catch (Exception e) {
      Log.e("BackgroundRenderer", "Failed to update depth texture", e);
      depthTextureReady = false;
      return false;
    }
  }

  /**
   * Must follow a successful updateDepthTexture for the same frame. The images are accepted only
   * when their sizes match the texture and the confidence timestamp equals cameraTimestampNs.
   */
  public void updateDepth(Image depthImage, Image confidenceImage, long cameraTimestampNs) {
    // Cleared first, so an early return or an exception leaves drawOcclusion sampling the raw
    // depth texture.
    depthEvidenceValid = false;
    if (!depthTextureReady || !depthTrackingActive) {
      return;
    }
    try {
      // For example, a confidence image left over from the previous frame fails the timestamp
      // test. The helper then renders without being fed new images.
      boolean hasImagePair = depthImage != null && confidenceImage != null
          && depthImage.getWidth() == depthTexWidth
          && depthImage.getHeight() == depthTexHeight
          && confidenceImage.getWidth() == depthTexWidth
          && confidenceImage.getHeight() == depthTexHeight
          && confidenceImage.getTimestamp() == cameraTimestampNs;
      if (hasImagePair) {
        depthEvidenceHelper.update(depthImage, confidenceImage);
      }
      // render is still called when the pair was rejected, with hasImagePair false; its result
      // alone decides whether evidence is used.
      depthEvidenceValid = depthEvidenceHelper.render(depthTextureId, depthTexWidth, depthTexHeight, hasImagePair);
    } catch (Exception failure) {
      android.util.Log.w("BackgroundRenderer", "Depth evidence unavailable", failure);
    }
  }

  /** Refreshes and caches the frame's display transform before rendering. */
  public void updateDisplayGeometry(Frame frame) {
    // Reads as !initialized || (ready && unchanged), so the first call after init always computes
    // the coordinates.
    if (!initialized || displayGeometryReady && !frame.hasDisplayGeometryChanged()) {
      return;
    }
    try {
      // Maps the screen's corner coordinates to camera texture coordinates, taking the display's
      // rotation and crop into account.
      frame.transformCoordinates2d(
          Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
          cameraQuadCoords,
          Coordinates2d.TEXTURE_NORMALIZED,
          transformedTexCoords);
      // clear resets the position and limit so the eight floats overwrite the buffer from the
      // start.
      cameraTexCoords.clear();
      cameraTexCoords.put(transformedTexCoords);
      cameraTexCoords.position(0);
      displayGeometryReady = true;
    } catch (Exception e) {
      // On failure displayGeometryReady keeps its previous value. If it was false, the next frame
      // retries.
      Log.e("BackgroundRenderer", "Failed to update display geometry", e);
    }
  }

  /**
   * Returns a shader handle, or 0 after logging and deleting a shader that failed to compile.
   * trimIndent removes common indentation and blank first and last lines, so the extension
   * directive stays on the first line.
   */
  public static int compileShader(String source, int type) {
    int shader = GLES20.glCreateShader(type);
    if (shader == 0) {
      Log.e("BackgroundRenderer", "glCreateShader failed for type " + type);
      return 0;
    }
    GLES20.glShaderSource(shader, StringsKt.trimIndent(source));
    GLES20.glCompileShader(shader);

    int[] compileStatus = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
    if (compileStatus[0] == 0) {
      Log.e("BackgroundRenderer",
              "Shader compile error: " + GLES20.glGetShaderInfoLog(shader));
      GLES20.glDeleteShader(shader);
      shader = 0;
    }
    return shader;
  }

  /**
   * Returns the linked program, or 0 after logging the info log and deleting it. The caller owns
   * and deletes the shaders.
   */
  public static int linkProgram(String name, int vertexShader, int fragmentShader) {
    int program = GLES20.glCreateProgram();
    if (program == 0) {
      Log.e("BackgroundRenderer", "Failed to create " + name + " program");
      return 0;
    }
    GLES20.glAttachShader(program, vertexShader);
    GLES20.glAttachShader(program, fragmentShader);
    GLES20.glLinkProgram(program);

    int[] linkStatus = new int[1];
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
    if (linkStatus[0] == 0) {
      Log.e("BackgroundRenderer",
              name + " program link failed: " + GLES20.glGetProgramInfoLog(program));
      GLES20.glDeleteProgram(program);
      program = 0;
    }
    return program;
  }
}
