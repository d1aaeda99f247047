/*
 * Renders the model preview into a GLSurfaceView and captures one small thumbnail from it.
 * onSurfaceCreated resets state and sets up GL. It then picks a model (the cached raw form, then
 * the saved GLB file, then the demo cube), gives it a source id, pushes it into the activity's
 * ModelRenderer with preference-driven settings and fits the orbit camera to its bounds before
 * setting ready. onSurfaceChanged sizes the offscreen depth buffer and the aspect ratio.
 * onDrawFrame draws through that buffer with reversed depth, blits the colour to the screen, and
 * on the first error-free frame renders a separate thumbnail and queues it with the request id.
 * All three callbacks run on the GL thread and share the ready, model, camera and depth buffer
 * fields.
 */
package app.viewer;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import android.view.View;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.RawGlbModel;
import com.example.bim_inspector.RawMesh;
import com.example.bim_inspector.ui.BoundingBox;

import app.ar.BimModelStore;
import app.ar.MatrixBuffers;
import app.ar3.ColorHelper;
import app.ar3.ModelRenderer;
import app.ar3.OrbitCamera;
import app.ar3.PreviewDepthBuffer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.io.CloseableKt;
import androidx.preference.PreferenceManager;

public final class PreviewRenderer implements GLSurfaceView.Renderer {
   /**
    * Set true only as the last step of onSurfaceCreated, and cleared again when the offscreen
    * buffer cannot be allocated; while false, frames only clear the screen.
    */
   public boolean ready;
   /**
    * Reset on each surface creation and set before the thumbnail attempt, so at most one capture
    * is tried per surface, even if that attempt fails.
    */
   public boolean thumbnailCaptured;
   /**
    * Holds the model chosen in onSurfaceCreated before any cube texture is applied; the renderer
    * receives the textured copy, and drawing is skipped while this is null.
    */
   public GlbModel model;
   public final MainActivity activity;
   public final int requestId;
   public final OrbitCamera camera;
   public final GLSurfaceView surfaceView;
   /**
    * Both matrices are reused every frame, so drawing allocates no new arrays for them.
    */
   public final float[] projectionMatrix;
   public final float[] mvpMatrix;
   /**
    * Width over height, each clamped to at least 1; stays 1 until the first surface change.
    */
   public float aspectRatio;
   /**
    * Offscreen target for every frame; replaced on each surface creation and sized in
    * onSurfaceChanged.
    */
   public PreviewDepthBuffer depthBuffer;

   public PreviewRenderer(MainActivity activity, int requestId, OrbitCamera camera, GLSurfaceView surfaceView) {
      this.activity = activity;
      this.requestId = requestId;
      this.camera = camera;
      this.surfaceView = surfaceView;
      this.projectionMatrix = new float[16];
      this.mvpMatrix = new float[16];
      this.aspectRatio = 1.0F;
      this.depthBuffer = new PreviewDepthBuffer();
   }

   @Override
   public final void onDrawFrame(GL10 gl) {
      // The default framebuffer is cleared every frame (16640 is the colour plus depth bits), so
      // until ready the surface shows only the white clear colour set in onSurfaceCreated.
      GLES20.glClear(16640);
      if(this.ready) {
         MainActivity activity = this.activity;
         if(activity.modelRenderer != null && this.model != null) {
            PreviewDepthBuffer depthBuffer = this.depthBuffer;
            int framebuffer = depthBuffer.framebuffer;
            // A zero id means no offscreen framebuffer exists yet, so the frame fails instead of
            // drawing into the default framebuffer.
            if(framebuffer == 0) {
               throw new IllegalStateException("Check failed.");
            }

            // Reversed depth: clear to 0 and keep fragments with greater-or-equal depth
            GLES20.glBindFramebuffer(36160, framebuffer);
            // The viewport follows the offscreen buffer size, which onSurfaceChanged clamps to at
            // least 1x1.
            GLES20.glViewport(0, 0, depthBuffer.width, depthBuffer.height);
            GLES20.glDepthMask(true);
            GLES20.glClearDepthf(0.0F);
            GLES20.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
            GLES20.glClear(16640);
            GLES20.glEnable(2929);
            GLES20.glDepthFunc(518);
            OrbitCamera camera = this.camera;
            double posX = camera.posX;
            double sideX = camera.sideX;
            double distance = camera.distance;
            // The eye sits distance units from the orbit target along the side vector; with target
            // (0,0,0), side (0,0,1) and distance 5 it lands at (0,0,5).
            double eyeX = sideX * distance + posX;
            double posY = camera.posY;
            double sideY = camera.sideY;
            double eyeY = sideY * distance + posY;
            double posZ = camera.posZ;
            double sideZ = camera.sideZ;
            double eyeZ = distance * sideZ + posZ;
            // The camera's scratch arrays are filled in place; eyeBuffer is later copied into the
            // renderer's camera position.
            MatrixBuffers buffers = camera.samples;
            float[] eye = (float[])buffers.eyeBuffer;
            float[] view = (float[])buffers.viewBuffer;
            eye[0] = (float)eyeX;
            eye[1] = (float)eyeY;
            eye[2] = (float)eyeZ;
            float[] position = (float[])buffers.positionBuffer;
            position[0] = (float)posX;
            position[1] = (float)posY;
            position[2] = (float)posZ;
            float[] up = (float[])buffers.upBuffer;
            double viewZ = camera.viewZ;
            float up0 = up[0] = (float)viewZ;
            double upX = camera.upX;
            float up1 = up[1] = (float)upX;
            double upY = camera.upY;
            float up2 = up[2] = (float)upY;
            double viewX = camera.viewX;
            // The view matrix is column-major, so indices 0, 4 and 8 form its first row; the three
            // rows are (viewX, 0, viewY), (viewZ, upX, upY) and (sideX, sideY, sideZ).
            view[0] = (float)viewX;
            view[4] = (float)0.0;
            double viewY = camera.viewY;
            view[8] = (float)viewY;
            view[1] = up0;
            view[5] = up1;
            view[9] = up2;
            view[2] = (float)sideX;
            view[6] = (float)sideY;
            view[10] = (float)sideZ;
            view[3] = 0.0F;
            view[7] = 0.0F;
            view[11] = 0.0F;
            view[15] = 1.0F;
            // Each translation entry is minus the dot product of its row with the eye, which moves
            // the eye to the origin.
            view[12] = (float)(-viewX * eyeX - 0.0 * eyeY - viewY * eyeZ);
            view[13] = (float)(-viewZ * eyeX - upX * eyeY - upY * eyeZ);
            view[14] = (float)(-sideX * eyeX - sideY * eyeY - sideZ * eyeZ);
            double dxSquared = Math.pow(eyeX - camera.bounds.getCenterX(), 2.0);
            double dxySquared = Math.pow(eyeY - camera.bounds.getCenterY(), 2.0) + dxSquared;
            double centerDistance = Math.sqrt(Math.pow(eyeZ - camera.bounds.getCenterZ(), 2.0) + dxySquared);
            // Near is a quarter of the gap between the eye and the bounding sphere, but never
            // below 0.1% of the radius or 1e-5; far reaches 10% of the radius plus 0.01 beyond the
            // sphere. Example: radius 2 and centre distance 10 give near max(0.002, 2) = 2 and far
            // 2.2 + 10 + 0.01 = 12.21.
            float near = (float)Math.max(Math.max((double)camera.radius * 0.001, 1.0E-5), (centerDistance - (double)camera.radius) * 0.25);
            float far = (float)((double)camera.radius * 1.1 + centerDistance + 0.01);
            float[] projection = this.projectionMatrix;
            Matrix.perspectiveM(projection, 0, 45.0F, this.aspectRatio, near, far);

            // Negate the z row so that near maps to the far end of the reversed depth range
            for(int column = 0; column < 4; column++) {
               // column * 4 + 2 picks row 2 of each column, that is entries 2, 6, 10 and 14.
               int index = column * 4 + 2;
               projection[index] = -projection[index];
            }

            ModelRenderer renderer = activity.modelRenderer;
            if(renderer != null) {
               System.arraycopy((float[])buffers.eyeBuffer, 0, renderer.cameraPosition, 0, 3);
            }

            renderer = activity.modelRenderer;
            if(renderer != null && renderer.sectionActive) {
               // With sectionActive set, fixed key and fill vectors are passed through the current
               // view matrix into the renderer's light direction fields.
               ModelRenderer.transformPoint(view, 0.4F, -0.8F, -0.5F, renderer.keyLightDirection);
               ModelRenderer.transformPoint(view, -0.6F, 0.4F, 0.3F, renderer.fillLightDirection);
            }

            float[] mvp = this.mvpMatrix;
            // There is no model matrix: the MVP is projection times view, so the model is drawn in
            // its own coordinates.
            Matrix.multiplyMM(mvp, 0, projection, 0, view, 0);
            renderer = activity.modelRenderer;
            if(renderer != null) {
               // Draws into the offscreen framebuffer bound above, under the reversed depth state.
               renderer.draw(mvp, renderer.bounds);
            }

            // Copy the offscreen color buffer to the default framebuffer
            depthBuffer = this.depthBuffer;
            GLES20.glBindFramebuffer(36008, depthBuffer.framebuffer);
            GLES20.glBindFramebuffer(36009, 0);
            int bufferWidth = depthBuffer.width;
            int bufferHeight = depthBuffer.height;
            // Copies only the colour buffer (16384) with nearest filtering at equal source and
            // target size, so no scaling happens.
            GLES30.glBlitFramebuffer(0, 0, bufferWidth, bufferHeight, 0, 0, bufferWidth, bufferHeight, 16384, 9728);
            int[] attachments = depthBuffer.attachments;
            // Invalidating the read framebuffer's attachments after the blit tells the driver that
            // their contents need not be preserved.
            GLES30.glInvalidateFramebuffer(36008, attachments.length, attachments, 0);
            GLES20.glBindFramebuffer(36160, 0);
            // Restores the default framebuffer and the standard depth conventions (clear to 1,
            // GL_LEQUAL) that onSurfaceCreated set up.
            GLES20.glClearDepthf(1.0F);
            GLES20.glDepthFunc(515);
            int error = GLES20.glGetError();
            // A frame with a GL error returns before the capture step, so the thumbnail waits for
            // a later error-free frame.
            if(error != 0) {
               Log.e("StructVision", "OpenGL error in preview onDrawFrame: 0x" + Integer.toHexString(error));
               return;
            }

            if(!this.thumbnailCaptured) {
               this.thumbnailCaptured = true;
               View surface = this.surfaceView;
               int width = surface.getWidth();
               int height = surface.getHeight();
               DragCommand drawScene = new DragCommand(activity, 2, this);
               Bitmap thumbnail = null;
               if(width > 0 && height > 0) {
                  // Scales the longest side to 256 px. Example: a 1080x1920 surface gives scale
                  // 0.1333 and a 144x256 thumbnail; each side is kept at least 1.
                  float scale = 256.0F / (float)Math.max(width, height);
                  int thumbWidth = MathKt.roundToInt((float)width * scale);
                  if(thumbWidth < 1) {
                     thumbWidth = 1;
                  }

                  int thumbHeight = MathKt.roundToInt((float)height * scale);
                  if(thumbHeight < 1) {
                     thumbHeight = 1;
                  }

                  // A separate temporary framebuffer and two renderbuffers are created here and
                  // always deleted in the finally block.
                  int[] framebuffers = new int[1];
                  int[] renderbuffers = new int[2];

                  try {
                     GLES20.glGenFramebuffers(1, framebuffers, 0);
                     GLES20.glGenRenderbuffers(2, renderbuffers, 0);
                     GLES20.glBindFramebuffer(36160, framebuffers[0]);
                     // (renderbuffer index, storage format, attachment): RGBA8 color and 32-bit float depth
                     Triple colorAttachment = new Triple(0, 32856, 36064);
                     for(Triple attachment : (List<Triple>)ArraysKt.asList(new Triple[]{colorAttachment, new Triple(1, 36012, 36096)})) {
                        int index = ((Number)attachment.getFirst()).intValue();
                        int format = ((Number)attachment.getSecond()).intValue();
                        int attachmentPoint = ((Number)attachment.getThird()).intValue();
                        GLES20.glBindRenderbuffer(36161, renderbuffers[index]);
                        GLES20.glRenderbufferStorage(36161, format, thumbWidth, thumbHeight);
                        GLES20.glFramebufferRenderbuffer(36160, attachmentPoint, 36161, renderbuffers[index]);
                     }

                     // 36053 is GL_FRAMEBUFFER_COMPLETE; any other status jumps to the catch and
                     // leaves the thumbnail null.
                     if(GLES20.glCheckFramebufferStatus(36160) != 36053) {
                        throw new IllegalStateException("Check failed.");
                     }

                     GLES20.glViewport(0, 0, thumbWidth, thumbHeight);
                     GLES20.glDepthMask(true);
                     GLES20.glClearDepthf(0.0F);
                     // The transparent clear leaves pixels that the model does not cover at alpha
                     // 0 in the bitmap.
                     GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                     GLES20.glClear(16640);
                     GLES20.glEnable(2929);
                     GLES20.glDepthFunc(518);
                     // Runs once with the thumbnail framebuffer bound, cleared and set for
                     // reversed depth.
                     drawScene.invoke();
                     int pixelCount = thumbWidth * thumbHeight;
                     // glReadPixels writes RGBA unsigned bytes, 4 per pixel, into this direct
                     // buffer.
                     ByteBuffer buffer = ByteBuffer.allocateDirect(pixelCount * 4);
                     GLES20.glReadPixels(0, 0, thumbWidth, thumbHeight, 6408, 5121, buffer);
                     if(GLES20.glGetError() != 0) {
                        throw new IllegalStateException("Check failed.");
                     }

                     // Convert bottom-up RGBA rows into top-down ARGB pixels
                     int[] pixels = new int[pixelCount];
                     for(int row = 0; row < thumbHeight; row++) {
                        for(int column = 0; column < thumbWidth; column++) {
                           int offset = (row * thumbWidth + column) * 4;
                           int alpha = buffer.get(offset + 3) & 255;
                           // GL rows start at the bottom, so with height 256, row 0 lands in
                           // bitmap row 255. Alpha goes into the top byte, followed by the red,
                           // green and blue values from unpremultiplyChannel.
                           pixels[(thumbHeight - 1 - row) * thumbWidth + column] = alpha << 24
                                 | ColorHelper.unpremultiplyChannel(alpha, buffer, offset, 0) << 16
                                 | ColorHelper.unpremultiplyChannel(alpha, buffer, offset, 1) << 8
                                 | ColorHelper.unpremultiplyChannel(alpha, buffer, offset, 2);
                        }
                     }

                     thumbnail = Bitmap.createBitmap(pixels, thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
                  } catch (Exception e) {
                     // Failures are only logged; the thumbnail stays null but is still queued
                     // below.
                     Log.w("PreviewThumbnail", "Could not render thumbnail", e);
                  } finally {
                     // Runs whether or not the capture worked: it releases the temporary objects
                     // and restores the surface viewport plus the white clear, depth 1 and
                     // GL_LEQUAL state.
                     GLES20.glBindFramebuffer(36160, 0);
                     GLES20.glBindRenderbuffer(36161, 0);
                     GLES20.glDeleteFramebuffers(1, framebuffers, 0);
                     GLES20.glDeleteRenderbuffers(2, renderbuffers, 0);
                     GLES20.glViewport(0, 0, width, height);
                     GLES20.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
                     GLES20.glClearDepthf(1.0F);
                     GLES20.glDepthFunc(515);
                  }
               }

               GLSurfaceView previewView = this.surfaceView;
               // queueEvent runs ViewerTask on the GL thread. The thumbnail is null when the
               // surface has zero size or the capture failed.
               previewView.queueEvent(new ViewerTask(previewView, activity, this.requestId, thumbnail, this));
            }
         }
      }
   }

   @Override
   public final void onSurfaceChanged(GL10 gl, int width, int height) {
      GLES20.glViewport(0, 0, width, height);
      // The clamp avoids division by zero: a 1080x0 surface gives 1080 / 1 = 1080.
      this.aspectRatio = (float)(width < 1 ? 1 : width) / (float)(height < 1 ? 1 : height);
      this.camera.resize(width, height);

      try {
         this.depthBuffer.allocate(width < 1 ? 1 : width, height < 1 ? 1 : height);
      } catch (Exception e) {
         // An allocation failure turns drawing off and posts a UiUpdateTask with code 1 to the UI
         // thread; later frames then only clear the screen.
         this.ready = false;
         Log.e("StructVision", "Cannot create preview framebuffer", e);
         MainActivity activity = this.activity;
         activity.runOnUiThread(new UiUpdateTask(activity, this.requestId, 1));
      }
   }

   @Override
   public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
      try {
         // onSurfaceCreated runs for each new EGL context, and GL objects from an earlier context
         // are lost, so a fresh depth buffer object is made.
         this.depthBuffer = new PreviewDepthBuffer();
         this.ready = false;
         this.thumbnailCaptured = false;
         MainActivity activity = this.activity;
         // Posts a UiUpdateTask with code 2 to the UI thread before loading begins.
         activity.runOnUiThread(new UiUpdateTask(activity, this.requestId, 2));
         GLES20.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
         GLES20.glEnable(2929);
         GLES20.glDepthFunc(515);
         // Standard alpha blending (770, 771 = SRC_ALPHA, ONE_MINUS_SRC_ALPHA) with face culling
         // (2884) disabled.
         GLES20.glEnable(3042);
         GLES20.glBlendFunc(770, 771);
         GLES20.glDisable(2884);
         ModelRenderer renderer = activity.modelRenderer;
         if(renderer != null) {
            renderer.initGlResources();
         }

         renderer = activity.modelRenderer;
         if(renderer != null) {
            renderer.sectionActive = true;
         }

         // The loader's texture is uploaded first because its id is passed to convertModel.
         GlbModelLoader loader = new GlbModelLoader(activity);
         loader.uploadTexture();
         GlbModel model = null;

         try {
            BimModelStore store = activity.modelLoader;
            RawGlbModel rawModel;
            if(store != null) {
               rawModel = store.loadRawModel();
            } else {
               rawModel = null;
            }

            // The cached raw model is used only if it has elements and every mesh has a positive
            // vertex stride. The first bad mesh deletes the cache and leaves the model null.
            if(rawModel != null && !rawModel.getElements().isEmpty()) {
               List<RawMesh> elements = rawModel.getElements();
               boolean valid = true;
               for(RawMesh mesh : elements) {
                  if(mesh.getVertexStride() > 0) {
                     mesh.getHasNormals();
                     continue;
                  }

                  Log.w("StructVision", "RAW model has invalid data, using fallback");
                  BimModelStore invalidStore = activity.modelLoader;
                  if(invalidStore != null) {
                     invalidStore.deleteRawModel();
                  }

                  valid = false;
                  break;
               }

               if(valid) {
                  model = loader.convertModel(rawModel, loader.textureId);
               }
            }
         } catch (Exception e) {
            // Any exception also deletes the cached raw model, so the next creation falls through
            // to the file path.
            Log.e("StructVision", "RAW method failed: " + e.getMessage(), e);
            BimModelStore store = activity.modelLoader;
            if(store != null) {
               store.deleteRawModel();
            }
         }

         // Fallback order: the demo flag wins, then the GLB file when it is flagged and exists,
         // and otherwise the demo cube.
         if(model == null) {
            SharedPreferences prefs = activity.getSharedPreferences("app_prefs", 0);
            boolean isDemoModel = prefs.getBoolean("is_demo_model", false);
            boolean isGlbModel = prefs.getBoolean("is_glb_model", false);
            File modelFile = new File(activity.getFilesDir(), "bim_models/current_model.glb");
            if(isDemoModel) {
               model = loader.createReinforcedCube();
            } else if(isGlbModel && modelFile.exists()) {
               modelFile.getAbsolutePath();
               model = loader.loadGlbFile(modelFile);
               if(model == null) {
                  Log.w("StructVision", "Failed to load GLB, using demo");
                  model = loader.createReinforcedCube();
               } else {
                  try {
                     // A successfully parsed GLB is saved as the raw model, which the next
                     // creation tries first; a save failure is only logged.
                     RawGlbModel rawModel = GlbModelLoader.toRawModel(model);
                     BimModelStore store = activity.modelLoader;
                     if(store != null) {
                        store.saveRawModel(rawModel);
                     }
                  } catch (Exception e) {
                     Log.e("StructVision", "Failed to update RAW model", e);
                  }
               }
            } else {
               model = loader.createReinforcedCube();
            }
         }

         // Models other than the demo cube get the SHA-256 of the model file as source id
         if(StringsKt.isBlank(model.sourceId)) {
            List elements = model.elements;
            boolean isDemoCube = false;
            Iterator iterator = elements.iterator();
            while(iterator.hasNext()) {
               if(Intrinsics.areEqual(((GlbMesh)iterator.next()).meshId, "cube_center")) {
                  isDemoCube = true;
                  break;
               }
            }

            // The demo cube is recognised by a mesh with id "cube_center". If the model file is
            // missing, the source id stays blank.
            if(!isDemoCube) {
               File currentFile = new File(activity.getFilesDir(), "bim_models/current_model.glb");
               if(currentFile.isFile()) {
                  MessageDigest digest = MessageDigest.getInstance("SHA-256");
                  FileInputStream fileInput = new FileInputStream(currentFile);
                  BufferedInputStream input = new BufferedInputStream(fileInput, 8192);

                  try {
                     // Reads 64 KiB chunks through an 8 KiB buffered stream until read returns -1.
                     byte[] chunk = new byte[65536];

                     while(true) {
                        int read = input.read(chunk);
                        if(read < 0) {
                           break;
                        }

                        digest.update(chunk, 0, read);
                     }
                  } catch (Throwable t) {
                     // On failure, closeFinally closes the stream while keeping the original error
                     // primary, and the error then escapes through the outer catch; on success the
                     // stream is closed just below.
                     try {
                        throw t;
                     } finally {
                        CloseableKt.closeFinally(input, t);
                     }
                  }

                  input.close();
                  byte[] hash = digest.digest();
                  // The digest bytes are joined with no separator, each mapped by
                  // MappingFunction(1), and the result becomes the source id of the copied model.
                  model = GlbModel.copy(model, null, ArraysKt.joinToString(hash, "", "", "", -1, "...", new MappingFunction(1)), 7);
               }
            }
         }

         this.model = model;
         List meshes = model.elements;
         boolean hasCubeCenter = false;
         Iterator meshIterator = meshes.iterator();
         while(meshIterator.hasNext()) {
            if(Intrinsics.areEqual(((GlbMesh)meshIterator.next()).meshId, "cube_center")) {
               hasCubeCenter = true;
               break;
            }
         }

         // The demo cube gets a texture applied; the renderer and the settings receive that copy,
         // not the stored field value.
         if(hasCubeCenter) {
            model = loader.applyCubeTexture(model);
         }

         renderer = activity.modelRenderer;
         if(renderer != null) {
            renderer.loadModel(model);
         }

         activity.getSettings().loadModel(model);
         renderer = activity.modelRenderer;
         if(renderer != null) {
            // previewStyle 1 enables textures and 2 enables highlight mode; the raw style is also
            // stored as displayStyle, and the rebuild and dirty flags are set.
            renderer.texturesEnabled = activity.previewStyle == 1;
         }

         if(renderer != null) {
            renderer.highlightMode = activity.previewStyle == 2;
            renderer.needsRebuild = true;
            renderer.dirty = true;
         }

         if(renderer != null) {
            renderer.displayStyle = activity.previewStyle;
         }

         if(renderer != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            // One-time migration: the first run switches the depth API off and records
            // depth_choice_v2 so this never repeats.
            if(!settings.getBoolean("depth_choice_v2", false)) {
               settings.edit().putBoolean("depth_api_enabled", false).putBoolean("depth_choice_v2", true).apply();
            }

            // Opacity is written only when missing. It is 100 minus the older transparency value
            // after that value is coerced into 0..100.
            if(!settings.contains("ar_default_opacity")) {
               // Example: transparency 25 gives opacity 75, transparency 130 is coerced to 100 and
               // gives 0, and a missing value gives 100.
               settings.edit().putInt("ar_default_opacity", 100 - RangesKt.coerceIn(settings.getInt("ar_default_transparency", 0), 0, 100)).apply();
            }

            // double_sided_rendering defaults to true; this block copies it into cullSuppressed,
            // and the next block sets cullEnabled to its negation.
            renderer.cullSuppressed = settings.getBoolean("double_sided_rendering", true);
         }

         renderer = activity.modelRenderer;
         if(renderer != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            // apply() updates the in-memory preferences at once, so by this point both keys are
            // already present and nothing is written again.
            if(!settings.getBoolean("depth_choice_v2", false)) {
               settings.edit().putBoolean("depth_api_enabled", false).putBoolean("depth_choice_v2", true).apply();
            }

            if(!settings.contains("ar_default_opacity")) {
               settings.edit().putInt("ar_default_opacity", 100 - RangesKt.coerceIn(settings.getInt("ar_default_transparency", 0), 0, 100)).apply();
            }

            renderer.cullEnabled = !settings.getBoolean("double_sided_rendering", true);
         }

         renderer = activity.modelRenderer;
         if(renderer != null) {
            // Sets the renderer's default alpha to 1, fully opaque.
            renderer.setDefaultAlpha(1.0F);
         }

         renderer = activity.modelRenderer;
         if(renderer != null) {
            renderer.sectionActive = true;
         }

         if(renderer != null) {
            // Set alongside the reversed depth state (clear to 0, GL_GEQUAL) that onDrawFrame
            // uses.
            renderer.reverseDepth = true;
         }

         if(renderer != null) {
            BoundingBox bounds = renderer.bounds;
            if(bounds != null) {
               OrbitCamera camera = this.camera;
               camera.bounds = bounds;
               double sizeXSquared = Math.pow(bounds.getSizeX(), 2.0);
               double sizeXYSquared = Math.pow(bounds.getSizeY(), 2.0) + sizeXSquared;
               // The radius is half the box diagonal: sizes 3, 4 and 12 give diagonal 13 and
               // radius 6.5. It is floored at 0.001, and reset runs only after the bounds and
               // radius are in place.
               float radius = (float)(Math.sqrt(Math.pow(bounds.getSizeZ(), 2.0) + sizeXYSquared) * 0.5);
               camera.radius = radius < 0.001F ? 0.001F : radius;
               camera.reset();
            }
         }

         // ready turns true only after every step above, so onDrawFrame never draws a half-loaded
         // model. A later GL error is only logged.
         this.ready = true;
         int error = GLES20.glGetError();
         if(error != 0) {
            Log.e("StructVision", "OpenGL error after onSurfaceCreated: " + error);
         }
      } catch (Throwable t) {
         // Any throwable, including checked ones from hashing the model file, leaves the callback
         // unchanged.
         throw rethrowUnchecked(t);
      }
   }

   // Rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // The cast targets an erased type, so no check happens and the original throwable
      // propagates. The return type lets callers write throw before the call.
      throw (T)thrown;
   }
}
