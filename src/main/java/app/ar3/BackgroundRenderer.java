package app.ar3;

import android.media.Image;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import app.ar.DepthTextureHolder;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Renders the AR camera background and the depth occlusion pass drawn over it.
 */
public final class BackgroundRenderer {
  // Programs and background shader locations
  public int backgroundProgram;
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
  public int depthEnabledUniform = -1;
  public int depthOcclusionUniform = -1;
  public int depthMeterUniform = -1;
  public int depthRatioUniform = -1;
  public int depthUnitUniform = -1;
  public int depthFlagUniform = -1;

  // Geometry buffers
  public FloatBuffer quadVertices;
  public FloatBuffer cameraTexCoords;
  public FloatBuffer virtualTexCoords;

  // Texture ids and dimensions
  public int cameraTextureId = -1;
  public int depthTextureId = -1;
  public int depthWidth = 0;
  public int depthHeight = 0;

  // Depth texture management
  public final DepthTextureHolder depthTextureHolder = new DepthTextureHolder(8);
  public final DepthEvidenceRenderer depthEvidenceHelper = new DepthEvidenceRenderer();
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

  public final float[] transformedTexCoords = new float[8];
  public final float[] cameraQuadCoords = {
      -1f, -1f,
      1f,  -1f,
      -1f,  1f,
      1f,   1f
  };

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
    // Without a linked depth program this falls back to the plain camera background, so callers
    // can always call this one method.
    if (!initialized || depthProgram == 0) {
      drawBackground();
      return;
    }

    // Depth test stays on, but the depth mask is off so the full-screen quad never writes depth
    // and cannot hide later geometry.
    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    GLES20.glDepthMask(false);

    // Read once so the uniform matches the texture state at draw time.
    boolean hasMeasuredDepth = depthTextureReady;

    // Enable blending for occlusion post-pass
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    GLES20.glUseProgram(depthProgram);
    GLES20.glUniform1i(depthEnabledUniform, enableDepthOcclusion ? 1 : 0);
    GLES20.glUniform1i(depthOcclusionUniform, hasMeasuredDepth ? 1 : 0);
    GLES20.glUniform1i(depthMeterUniform, depthEvidenceValid ? 1 : 0);
    // The ratio reaches the shader clamped to 0..1.
    GLES20.glUniform1f(depthRatioUniform, RangesKt.coerceIn(ratio, 0.0f, 1.0f));
    // NaN and infinities fail the range test and become 1.0; finite values are clamped to 0..1.
    GLES20.glUniform1f(depthUnitUniform,
            Math.abs(rawUnit) <= Float.MAX_VALUE
                    ? RangesKt.coerceIn(rawUnit, 0f, 1.0f) : 1.0f);

    // Depth texture, or the converted depth evidence while it is valid
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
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
    GLES20.glUniform1f(depthFarUniform, 150.0f);
    GLES20.glUniform1i(depthFlagUniform, 1);

    // Pass reciprocal depth texture size to the shader so depth lookups can sample per texel.
    float depthTexelWidth = depthTexWidth > 0 ? 1.0f / (float) depthTexWidth : 0.0f;
    float depthTexelHeight = depthTexHeight > 0 ? 1.0f / (float) depthTexHeight : 0.0f;
    GLES20.glUniform2f(depthSizeUniform, depthTexelWidth, depthTexelHeight);

    GLES20.glEnableVertexAttribArray(occlusionPositionAttrib);
    // Buffers are rewound before each attribute pointer because GL reads from the current
    // position.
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

    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

    GLES20.glDisableVertexAttribArray(occlusionPositionAttrib);
    GLES20.glDisableVertexAttribArray(occlusionCameraTexCoordAttrib);
    GLES20.glDisableVertexAttribArray(occlusionVirtualTexCoordAttrib);

    // Restores depth mask, blending and active unit; depth test is left enabled.
    GLES20.glUseProgram(0);
    GLES20.glDepthMask(true);
    GLES20.glDisable(GLES20.GL_BLEND);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
  }

  public void drawBackground() {
    // Draws nothing until the camera texture exists.
    if (!initialized || backgroundProgram == 0 || getCameraTextureId() == -1) {
      return;
    }

    // Depth test is off so the background quad is never rejected; it is re-enabled before
    // returning.
    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    GLES20.glDepthMask(false);

    GLES20.glUseProgram(backgroundProgram);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    // The camera image is an external OES texture, so the background shader must sample it through
    // samplerExternalOES.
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

    GLES20.glDepthMask(true);
    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
  }

  /**
   * Releases OpenGL resources created by this renderer.
   */
  public void release() {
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
    // All state flags are reset so a later initialization starts without stale depth or geometry.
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
    depthTextureReady = false;
    depthEvidenceValid = false;
    lastDepthTimestamp = 0;
    lastDepthUpdateTime = 0;
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    // Shrink the depth texture to a 1x1 placeholder.
    GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, depthTextureId);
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
    // Zero sizes make drawOcclusion send a zero texel size.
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

      if (imgWidth <= 0 || imgHeight <= 0) {
        return false;
      }
      // Set before the upload, so after a failed upload these may differ from
      // depthWidth/depthHeight, which keep the last successful size.
      depthTexWidth = imgWidth;
      depthTexHeight = imgHeight;
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      depthTextureHolder.upload(
          depthTextureId,
          depthImage,
          2,
          imgWidth != depthWidth || imgHeight != depthHeight);
  
      int err = GLES20.glGetError();
      if (err != GLES20.GL_NO_ERROR) {
        // Routed to the catch block so depthTextureReady ends false.
        throw new IllegalStateException("Depth texture upload failed");
      }
      depthWidth = imgWidth;
      depthHeight = imgHeight;
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

      // Evidence converted from the previous depth image no longer matches the texture.
      depthEvidenceValid = false;
      depthTextureReady = true;
      return true;
    } catch (Exception e) {
      Log.e("BackgroundRenderer", "Failed to update depth texture", e);
      depthTextureReady = false;
      return false;
    }
  }

  public void updateDepth(Image depthImage, Image confidenceImage, long cameraTimestampNs) {
    // Cleared first so an early return or an exception leaves evidence marked invalid.
    depthEvidenceValid = false;
    if (!depthTextureReady || !depthTrackingActive) {
      return;
    }
    try {
      // New images are accepted only when both match the uploaded depth texture size and the
      // confidence image carries the current camera timestamp.
      boolean hasImagePair = depthImage != null && confidenceImage != null
          && depthImage.getWidth() == depthTexWidth
          && depthImage.getHeight() == depthTexHeight
          && confidenceImage.getWidth() == depthTexWidth
          && confidenceImage.getHeight() == depthTexHeight
          && confidenceImage.getTimestamp() == cameraTimestampNs;
      if (hasImagePair) {
        depthEvidenceHelper.update(depthImage, confidenceImage);
      }
      // Runs even without a matching pair; validity comes solely from its result.
      depthEvidenceValid = depthEvidenceHelper.render(depthTextureId, depthTexWidth, depthTexHeight, hasImagePair);
    } catch (Exception failure) {
      android.util.Log.w("BackgroundRenderer", "Depth evidence unavailable", failure);
    }
  }

  /** Refreshes and caches the frame's display transform before rendering. */
  public void updateDisplayGeometry(Frame frame) {
    // Recomputed on the first call and afterwards only when ARCore reports a display geometry
    // change.
    if (!initialized || displayGeometryReady && !frame.hasDisplayGeometryChanged()) {
      return;
    }
    try {
      // cameraQuadCoords lists the NDC corners in the same order as quadPositions, so each output
      // pair lines up with a quad vertex.
      frame.transformCoordinates2d(
          Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
          cameraQuadCoords,
          Coordinates2d.TEXTURE_NORMALIZED,
          transformedTexCoords);
      // The buffer must hold at least 8 floats.
      cameraTexCoords.clear();
      cameraTexCoords.put(transformedTexCoords);
      cameraTexCoords.position(0);
      displayGeometryReady = true;
    } catch (Exception e) {
      Log.e("BackgroundRenderer", "Failed to update display geometry", e);
    }
  }

  /**
   * Returns 0 when creation or compilation fails; a failed shader is deleted here.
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
   * Returns 0 on failure. The shaders are not deleted here; the caller keeps ownership of them.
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
