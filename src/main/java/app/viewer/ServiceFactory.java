/*
 * Maps an integer kind, fixed at construction, to a result built from or read out of the activity
 * each time invoke() runs, so callers can hold deferred lookups and actions as Function0 values.
 * Several kinds share a branch, and any unlisted kind builds a LayerPanel.
 */
package app.viewer;

import android.opengl.GLSurfaceView;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.R;

import app.ar3.ExportSession;
import app.ar3.FullscreenPreview;
import app.ar3.LayerPanel;
import app.ar3.PreviewLayersController;
import app.update.UpdateNotifier;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Produces one value per kind when invoke() is called. Action kinds run their side effect and return
 * the unit value.
 */
public final class ServiceFactory implements Function0 {
   /**
    * Selects the switch branch; it is not validated, so out-of-range values take the default
    * branch.
    */
   public final int kind;
   public final MainActivity activity;

   public ServiceFactory(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final Object invoke() {
      int kind = this.kind;
      boolean result = false;
      Unit unit = Unit.INSTANCE;
      MainActivity activity = this.activity;
      switch(kind) {
      case 0:
         return new PreviewLayersController(activity, activity.getSettings());
      case 1:
      case 6:
         return activity.modelRenderer;
      case 2:
         // Each full-screen switch closes an open layers sheet, keeping its changes
         // (setSheetEnabled(true) dismisses the sheet with keepChanges = true).
         activity.getSettings().setSheetEnabled(true);
         return unit;
      case 3:
         activity.updateLicenseStatus();
         return unit;
      case 4:
         // An open layers sheet pauses the height fitting.
         if(activity.getSettings().sheet != null) {
            result = true;
         }

         return Boolean.valueOf(result);
      case 5:
      case 7:
         GLSurfaceView view = activity.modelPreviewGL;
         if(view == null) {
            // This call throws for the uninitialised property, so the throw null after it is never
            // reached.
            Intrinsics.throwUninitializedPropertyAccessException("modelPreviewGL");
            throw null;
         }

         return view;
      case 8:
         FullscreenPreview fullscreenPreview = activity.fullscreenController;
         if(fullscreenPreview == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fullscreenController");
            throw null;
         }

         // True only when full screen is on, a renderer exists, loading has finished and the
         // preview loading view is not VISIBLE (0).
         if(fullscreenPreview.getFullscreen()) {
            if(activity.modelRenderer != null) {
               if(!activity.loading) {
                  if(activity.findViewById(R.id.preview_loading).getVisibility() != 0) {
                     result = true;
                  }
               }
            }
         }

         return Boolean.valueOf(result);
      case 9:
         return activity.modelRenderer;
      case 10:
         // The file picker is opened with a filter that accepts any MIME type.
         activity.filePicker.launch(new String[]{"*/*"});
         return unit;
      case 11:
         // Returns the usable bytes in the cache directory, boxed as a Long.
         return activity.getCacheDir().getUsableSpace();
      case 12:
      case 13:
         activity.showArConsentDialog();
         return unit;
      case 14:
         return new UpdateNotifier(activity);
      case 15:
         return new ExportSession(activity, new CallbackDispatcher(activity, 0));
      default:
         // The panel gets a fresh factory of kind 1, which returns the current modelRenderer on
         // each call.
         return new LayerPanel(activity, new ServiceFactory(activity, 1), new MainActionHandler(activity, 0));
      }
   }
}
