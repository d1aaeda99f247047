/*
 * Renders a 2048 by 2048 depth map of a model as seen from a light direction, for use as a shadow
 * map. renderShadowMap is the entry point: it builds the GL program, texture and framebuffer
 * lazily through initShadowMap, re-renders only when the direction changes or dirty is set, and
 * saves and restores the GL state it touches. The scene itself is drawn by the caller's callback
 * while the light matrix is bound. After any exception the resources are released and failed stays
 * set, so later calls return false without touching GL until releaseShadowMap is called.
 */
package app.ar3;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.util.Log;

import app.viewer.SheetDragListener;
import com.example.bim_inspector.ui.BoundingBox;

import java.util.Arrays;

import kotlin.collections.ArraysKt;

public final class ShadowMap {
   /**
    * Light projection times light view, filled on each re-render and uploaded as uLightMatrix.
    */
   public final float[] lightViewProjection = new float[16];
   /**
    * Starts true so the first call renders; cleared only after drawScene returns without throwing.
    */
   public boolean dirty = true;
   public int framebufferId;
   public int textureId;
   public int programId;
   /**
    * Uniform locations stay at -1 until a program links.
    */
   public int sectionPlaneLocation = -1;
   public int sectionEnabledLocation = -1;
   public Boolean lastSectionEnabled;
   /**
    * Reset to NaN each time the program is rebuilt.
    */
   public final float[] cachedPlane;
   public final int[] savedViewport;
   public final float[] lightView;
   public final float[] lightProjection;
   /**
    * Starts as NaN, which fails the finiteness test in renderShadowMap, so the first call always
    * copies the direction and marks the map dirty.
    */
   public final float[] lastDirection;
   /**
    * Once true, renderShadowMap returns false at once; only releaseShadowMap clears it.
    */
   public boolean failed;

   public ShadowMap() {
      this.cachedPlane = new float[]{Float.NaN, Float.NaN, Float.NaN, Float.NaN};
      this.savedViewport = new int[4];
      this.lightView = new float[16];
      this.lightProjection = new float[16];
      this.lastDirection = new float[]{Float.NaN, Float.NaN, Float.NaN};
   }

   /**
    * Creates, sets the source of and compiles a shader of the given type; when the queried status
    * is zero the info log becomes the exception message and the shader is deleted first.
    */
   public static final int compileShader(String source, int shaderType) {
      int shader = GLES20.glCreateShader(shaderType);
      GLES20.glShaderSource(shader, source);
      GLES20.glCompileShader(shader);
      int[] status = new int[1];
      GLES20.glGetShaderiv(shader, 35713, status, 0);
      if (status[0] == 0) {
         String log = GLES20.glGetShaderInfoLog(shader);
         GLES20.glDeleteShader(shader);
         throw new IllegalStateException(log.toString());
      } else {
         return shader;
      }
   }

   /**
    * Builds the depth-only program, then the depth texture and a framebuffer that uses it; a link
    * failure or an incomplete framebuffer throws IllegalStateException, which renderShadowMap
    * catches.
    */
   public final void initShadowMap() {
      String vertexSource = "#version 300 es\n"
         + "layout(location=0) in vec3 aPosition;\n"
         + "uniform mat4 uLightMatrix;\n"
         + "out vec3 vPosition;\n"
         + "void main() { vPosition=aPosition;gl_Position = uLightMatrix * vec4(aPosition, 1.0); }";
      int vertexShader = compileShader(vertexSource, 35633);

      try {
         int[] linkStatus = new int[1];
         String fragmentSource = "#version 300 es\n"
            + "precision highp float;\n"
            + "in vec3 vPosition;\n"
            + "uniform vec4 uSectionPlane;\n"
            + "uniform bool uSectionEnabled;\n"
            + "void main() { if(uSectionEnabled && dot(vec4(vPosition,1.0),uSectionPlane)<0.0) discard; }";
         int fragmentShader = compileShader(fragmentSource, 35632);

         try {
            this.programId = GLES20.glCreateProgram();
            GLES20.glAttachShader(this.programId, vertexShader);
            GLES20.glAttachShader(this.programId, fragmentShader);
            GLES20.glLinkProgram(this.programId);
            GLES20.glGetProgramiv(this.programId, 35714, linkStatus, 0);
            if (linkStatus[0] == 0) {
               String log = GLES20.glGetProgramInfoLog(this.programId);
               throw new IllegalStateException(log.toString());
            }

            // The fragment shader discards fragments on the negative side of uSectionPlane when
            // uSectionEnabled is set, so sectioned geometry casts no shadow.
            this.sectionPlaneLocation = GLES20.glGetUniformLocation(this.programId, "uSectionPlane");
            this.sectionEnabledLocation = GLES20.glGetUniformLocation(this.programId, "uSectionEnabled");
            this.lastSectionEnabled = null;
            float[] plane = this.cachedPlane;
            int length = plane.length;
            Arrays.fill(plane, 0, length, Float.NaN);
         } finally {
            // Shaders are deleted in finally blocks once linking is done; GL keeps them alive
            // while they stay attached to the program.
            GLES20.glDeleteShader(fragmentShader);
         }
      } finally {
         GLES20.glDeleteShader(vertexShader);
      }

      int[] ids = new int[1];
      GLES20.glGenTextures(1, ids, 0);
      this.textureId = ids[0];
      GLES20.glActiveTexture(33985);
      GLES20.glBindTexture(3553, this.textureId);
      // Allocates the 2048 by 2048 depth texture with no initial data; the same size is used as
      // the viewport when rendering.
      GLES20.glTexImage2D(3553, 0, 33190, 2048, 2048, 0, 6402, 5125, null);
      GLES20.glTexParameteri(3553, 10241, 9729);
      GLES20.glTexParameteri(3553, 10240, 9729);
      GLES20.glTexParameteri(3553, 10242, 33071);
      GLES20.glTexParameteri(3553, 10243, 33071);
      GLES20.glTexParameteri(3553, 34892, 34894);
      GLES20.glTexParameteri(3553, 34893, 515);
      GLES20.glGenFramebuffers(1, ids, 0);
      this.framebufferId = ids[0];
      GLES20.glBindFramebuffer(36160, this.framebufferId);
      GLES20.glFramebufferTexture2D(36160, 36096, 3553, this.textureId, 0);
      int[] drawBuffers = new int[]{0};
      // One draw buffer and the read buffer are set to 0, so the framebuffer takes only depth, and
      // the status check that follows must pass before the map is used.
      GLES30.glDrawBuffers(1, drawBuffers, 0);
      GLES30.glReadBuffer(0);
      if (GLES20.glCheckFramebufferStatus(36160) != 36053) {
         throw new IllegalStateException("Check failed.");
      }
   }

   /**
    * Deletes only the handles that are non-zero, then zeroes them so the next renderShadowMap call
    * rebuilds everything through initShadowMap; it also clears failed, so callers that need failed
    * set must set it afterwards.
    */
   public final void releaseShadowMap() {
      if (this.textureId != 0) {
         GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
      }

      if (this.framebufferId != 0) {
         GLES20.glDeleteFramebuffers(1, new int[]{this.framebufferId}, 0);
      }

      if (this.programId != 0) {
         GLES20.glDeleteProgram(this.programId);
      }

      this.textureId = 0;
      this.framebufferId = 0;
      this.programId = 0;
      this.dirty = true;
      this.failed = false;
   }

   /**
    * Returns true when the map is current or was just redrawn, and false when shadows failed now
    * or earlier.
    */
   public final boolean renderShadowMap(BoundingBox bounds, float[] direction, SheetDragListener drawScene) {
      if (this.failed) {
         return false;
      } else {
         // Re-render when the stored light direction is not finite or has moved
         for (int axis = 0; axis <= 2; axis++) {
            float previous = this.lastDirection[axis];
            // The first test is false for NaN or infinity; otherwise a change above 0.001 in any
            // axis copies the whole new direction and stops the loop.
            if (!(Math.abs(previous) <= Float.MAX_VALUE) || Math.abs(previous - direction[axis]) > 0.001F) {
               ArraysKt.copyInto(direction, this.lastDirection, 0, 0, direction.length);
               this.dirty = true;
               break;
            }
         }

         // A zero textureId means nothing was built yet, so the map is rendered even when dirty is
         // false.
         if (this.dirty || this.textureId == 0) {
            // Framebuffer bindings, depth function, blend, cull, depth test, depth mask, clear
            // depth and viewport are saved here so the finally block can put them back.
            int[] values = new int[1];
            GLES20.glGetIntegerv(36010, values, 0);
            final int previousReadFramebuffer = values[0];
            GLES20.glGetIntegerv(36006, values, 0);
            final int previousDrawFramebuffer = values[0];
            GLES20.glGetIntegerv(2932, values, 0);
            final int previousDepthFunc = values[0];
            final boolean previousBlend = GLES20.glIsEnabled(3042);
            final boolean previousCullFace = GLES20.glIsEnabled(2884);
            final boolean previousDepthTest = GLES20.glIsEnabled(2929);
            final boolean[] previousDepthMask = new boolean[1];
            GLES20.glGetBooleanv(2930, previousDepthMask, 0);
            final float[] clearDepth = new float[1];
            GLES20.glGetFloatv(2931, clearDepth, 0);
            final float previousClearDepth = clearDepth[0];
            int[] viewport = this.savedViewport;
            GLES20.glGetIntegerv(2978, viewport, 0);

            try {
               if (this.textureId == 0) {
                  this.initShadowMap();
               }

               // Example: a box of size 2, 2 and 1 gives sumSq 9 and a radius of 1.5; the light
               // eye then sits 3 away and the orthographic depth range runs from 0.75 to 5.25,
               // covering the sphere from 1.5 to 4.5 along the view.
               float sumSq = bounds.getSizeX() * bounds.getSizeX() + bounds.getSizeY() * bounds.getSizeY() + bounds.getSizeZ() * bounds.getSizeZ();
               float modelRadius = (float)Math.sqrt(sumSq) * 0.5F;
               if (modelRadius < 0.05F) {
                  modelRadius = 0.05F;
               }

               float lightDistance = 2.0F * modelRadius;
               double lenSq = 0.0;

               for(float component : this.lastDirection) {
                  lenSq += (double)(component * component);
               }

               float length = (float)Math.sqrt(lenSq);
               // Clamping keeps a zero or tiny direction vector from dividing by zero below.
               if (length < 0.001F) {
                  length = 0.001F;
               }

               // Switch the up vector when the light points almost straight up or down
               boolean vertical = Math.abs(this.lastDirection[1] / length) > 0.97F;
               // The eye is placed lightDistance back from the bounds centre, against the
               // normalised light direction, and looks at the centre.
               float eyeX = bounds.getCenterX() - this.lastDirection[0] * lightDistance / length;
               float eyeY = bounds.getCenterY() - this.lastDirection[1] * lightDistance / length;
               float eyeZ = bounds.getCenterZ() - this.lastDirection[2] * lightDistance / length;
               float centerX = bounds.getCenterX();
               float centerY = bounds.getCenterY();
               float centerZ = bounds.getCenterZ();
               // The up vector is (0, 1, 0) normally and (0, 0, 1) when the light is near
               // vertical, so it never lies along the view direction.
               Matrix.setLookAtM(this.lightView, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, 0.0F, vertical ? 0.0F : 1.0F, vertical ? 1.0F : 0.0F);
               Matrix.orthoM(
                  this.lightProjection, 0, -modelRadius, modelRadius, -modelRadius, modelRadius, modelRadius * 0.5F, modelRadius * 3.5F
               );
               Matrix.multiplyMM(this.lightViewProjection, 0, this.lightProjection, 0, this.lightView, 0);
               // The shadow texture's unit is unbound before the framebuffer that writes into it
               // is bound, and the active unit is switched back afterwards.
               GLES20.glActiveTexture(33985);
               GLES20.glBindTexture(3553, 0);
               GLES20.glActiveTexture(33984);
               GLES20.glBindFramebuffer(36160, this.framebufferId);
               GLES20.glViewport(0, 0, 2048, 2048);
               GLES20.glDisable(3042);
               GLES20.glDisable(2884);
               GLES20.glEnable(2929);
               GLES20.glDepthMask(true);
               GLES20.glDepthFunc(513);
               GLES20.glClearDepthf(1.0F);
               GLES20.glClear(256);
               GLES20.glEnable(32823);
               // Depth bias for the capability enabled just above; the finally block disables it
               // again.
               GLES20.glPolygonOffset(1.5F, 3.0F);
               GLES20.glUseProgram(this.programId);
               GLES20.glUniformMatrix4fv(
                  GLES20.glGetUniformLocation(this.programId, "uLightMatrix"), 1, false, this.lightViewProjection, 0
               );
               // The callback must draw the geometry with positions at attribute location 0, the
               // only input the vertex shader declares.
               drawScene.invoke();
               this.dirty = false;
            } catch (Exception e) {
               Log.w("PreviewShadows", "Shadows unavailable", e);
               this.releaseShadowMap();
               this.failed = true;
               return false;
            } finally {
               // Runs on success and on failure, restoring the saved state; the program binding is
               // set to 0 rather than to a saved value.
               GLES20.glDisable(32823);
               GLES20.glBindFramebuffer(36008, previousReadFramebuffer);
               GLES20.glBindFramebuffer(36009, previousDrawFramebuffer);
               GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
               GLES20.glClearDepthf(previousClearDepth);
               GLES20.glDepthFunc(previousDepthFunc);
               GLES20.glDepthMask(previousDepthMask[0]);
               if (previousDepthTest) {
                  GLES20.glEnable(2929);
               } else {
                  GLES20.glDisable(2929);
               }
               if (previousBlend) {
                  GLES20.glEnable(3042);
               } else {
                  GLES20.glDisable(3042);
               }

               if (previousCullFace) {
                  GLES20.glEnable(2884);
               } else {
                  GLES20.glDisable(2884);
               }

               GLES20.glUseProgram(0);
            }

            // Reached only after a successful draw, since the catch block returns false.
            return true;
         } else {
            return true;
         }
      }
   }
}
