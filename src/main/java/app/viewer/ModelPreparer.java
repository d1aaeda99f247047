/*
 * Runnable that finishes one model load request once its spatial index has been prepared. It first
 * hands the prepared ElementSpatialIndex to the renderer, or closes it when it is no longer
 * wanted. Then it checks that the request is still current and, if so, asks the renderer to pick
 * at the stored origin. It passes on a SheetHideListener that carries the same request data.
 */
package app.viewer;

import android.opengl.GLSurfaceView;

import com.example.bim_inspector.MainActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import app.ar3.ElementSpatialIndex;
import app.ar3.ModelRenderer;
import app.ar3.OrbitCamera;
import app.ar3.OverlayAttachListener;
import kotlin.jvm.internal.Intrinsics;

public final class ModelPreparer implements Runnable {
   /**
    * Compared by reference with renderer.elements to tell whether the renderer still shows the
    * list this index was built for.
    */
   public final List expectedList;
   public final GLSurfaceView surfaceView;
   public final MainActivity activity;
   public final OverlayAttachListener callback;
   /**
    * Shared with other requests; the request stays valid only while counter still equals version.
    */
   public final AtomicLong counter;
   public final int requestId;
   public final ElementSpatialIndex prepared;
   public final ModelRenderer renderer;
   public final OrbitCamera modelState;
   public final long stamp;
   public final long version;
   public final float originX;
   public final float originY;

   public ModelPreparer(ModelRenderer renderer, List expectedList, ElementSpatialIndex prepared, MainActivity activity, int requestId, OrbitCamera modelState, long stamp, AtomicLong counter, long version, float originX, float originY, GLSurfaceView surfaceView, OverlayAttachListener callback) {
      this.renderer = renderer;
      this.expectedList = expectedList;
      this.prepared = prepared;
      this.activity = activity;
      this.requestId = requestId;
      this.modelState = modelState;
      this.stamp = stamp;
      this.counter = counter;
      this.version = version;
      this.originX = originX;
      this.originY = originY;
      this.surfaceView = surfaceView;
      this.callback = callback;
   }

   @Override
   public final void run() {
      ModelRenderer renderer = this.renderer;
      List expectedList = this.expectedList;
      ElementSpatialIndex prepared = this.prepared;
      MainActivity activity = this.activity;
      int requestId = this.requestId;
      OrbitCamera modelState = this.modelState;
      long stamp = this.stamp;
      AtomicLong counter = this.counter;
      long version = this.version;
      float originX = this.originX;
      float originY = this.originY;
      GLSurfaceView surfaceView = this.surfaceView;
      OverlayAttachListener callback = this.callback;
      Intrinsics.checkNotNullParameter(prepared, "prepared");
      // Keep the prepared index only while the renderer still expects this element list
      if (renderer.elements == expectedList && renderer.spatialIndex == null) {
         renderer.spatialIndex = prepared;
      } else {
         // A rejected index is closed here because nothing else holds it after this point.
         prepared.close();
      }
      // Continue only if this load request is still the current one
      if (renderer == activity.modelRenderer && activity.previewGeneration == requestId && modelState.version == stamp && counter.get() == version) {
         // The listener receives every request field again, so it can repeat the same freshness
         // checks when it runs later.
         renderer.pickAt(originX, originY, new SheetHideListener(surfaceView, renderer, activity, requestId, modelState, stamp, counter, version, callback, originX, originY));
      }
   }
}
