/*
 * Runnable that applies an asynchronous result only if the screen it was made for is still
 * current, with the behaviour chosen by kind. Kind 0 delivers a rendered model preview bitmap to
 * MainActivity. It updates the preview section's toggle and loading state, then saves the bitmap
 * as a thumbnail beside the matching cached model on the IO dispatcher and recycles it. Kind 1
 * forwards a surface hit to the AR callout controller as an element selection. Both compare a
 * captured generation number with the target's current one, so results from an older request are
 * discarded.
 */
package app.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageButton;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.R;

import app.ar3.ArCalloutController;
import app.ar3.ModelRenderer;
import app.ar3.PreviewSection;
import app.ar3.SurfaceHit;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import androidx.lifecycle.LifecycleOwnerKt;
import android.util.AtomicFile;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import kotlin.Unit;
import kotlinx.coroutines.Dispatchers;

public final class PreviewUpdater implements Runnable {
    public final int kind;
    public final Object payload;
    public final Object target;
    public final Object extra;
    /**
     * Generation captured when the work was queued, compared with the target's counter at run
     * time.
     */
    public final int generation;

    public PreviewUpdater(int generation, ArCalloutController target, ModelRenderer payload, SurfaceHit extra) {
        this.kind = 1;
        this.generation = generation;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    public PreviewUpdater(MainActivity target, int generation, Bitmap payload, PreviewRenderer extra) {
        this.kind = 0;
        this.target = target;
        this.generation = generation;
        this.payload = payload;
        this.extra = extra;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Object extra = this.extra;
        Object payload = this.payload;
        Object target = this.target;
        switch (kind) {
            case 0:
                final MainActivity mainActivity = (MainActivity) target;
                int currentGeneration = this.generation;
                final Bitmap bitmap = (Bitmap) payload;
                PreviewRenderer previewRenderer = (PreviewRenderer) extra;
                // A stale preview is dropped and its bitmap released
                if (mainActivity.isFinishing() || mainActivity.isDestroyed() || mainActivity.previewGeneration != currentGeneration) {
                    if (bitmap != null) {
                        bitmap.recycle();
                        return;
                    }
                    return;
                }
                // 8 is View.GONE, which hides the loading indicator once a current preview
                // arrives.
                mainActivity.findViewById(R.id.preview_loading).setVisibility(8);
                ui.PreviewSection panel = mainActivity.previewSection;
                if (panel == null) {
                    // previewSection is a late-initialised property; if it is still unset this
                    // call throws, so the throw after it is never reached.
                    Intrinsics.throwUninitializedPropertyAccessException("previewSection");
                    throw null;
                }
                ImageButton imageButton = (ImageButton) panel.toggleButton;
                ModelRenderer modelRenderer = (ModelRenderer) panel.factory.invoke();
                PreviewSection previewSection = modelRenderer != null ? modelRenderer.sectionState : null;
                // The toggle is selected only when a renderer exists and its section state reports
                // a valid range, and the colour filter then follows that selected state.
                imageButton.setSelected(previewSection != null && previewSection.hasValidRange());
                ImageButton imageButton2 = (ImageButton) panel.toggleButton;
                imageButton2.setColorFilter(imageButton2.isSelected() ? -9619751 : -9997955);
                if (mainActivity.overlayShown) {
                    mainActivity.hideLoading();
                }
                if (bitmap != null) {
                    GlbModel glbModel = previewRenderer.model;
                    // A missing model or source id is replaced with an empty string, so the hash
                    // comparison below always gets a non-null value.
                    String sourceId = glbModel != null ? glbModel.sourceId : null;
                    if (sourceId == null) {
                        sourceId = "";
                    }
                    String modelSourceId = sourceId;
                    // The check carries the same generation and is evaluated again on the IO
                    // thread before each write, since the activity can finish or start a newer
                    // preview while the coroutine waits.
                    final ValidityCheck validityCheck = new ValidityCheck(currentGeneration, 0, mainActivity);
                    Context applicationContext = mainActivity.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    final ModelCache modelCache = new ModelCache(applicationContext);
                    // Stores the thumbnail as "<hash>.png" of the matching recent entry on the IO
                    // dispatcher, only while the check holds. A failed write keeps the old file.
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), Dispatchers.getIO(), CoroutineStart.DEFAULT, (scope, continuation) -> {
                        for (ModelEntry entry : modelCache.readEntries()) {
                            if (entry.hash.equals(modelSourceId) && (Boolean) validityCheck.invoke()) {
                                // The file is the entry hash plus .png in the cache's model
                                // directory; AtomicFile writes to a side file and replaces the
                                // real one only in finishWrite.
                                AtomicFile file = new AtomicFile(new File(modelCache.modelDir, entry.hash + ".png"));
                                FileOutputStream output = null;
                                try {
                                    output = file.startWrite();
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                                    file.finishWrite(output);
                                } catch (IOException e) {
                                    file.failWrite(output);
                                }
                            }
                        }
                        // Recycling comes after the loop so every compress call still has the
                        // bitmap, and it happens whether or not any entry matched.
                        bitmap.recycle();
                        return Unit.INSTANCE;
                    });
                    return;
                }
                return;
            default:
                int expectedGeneration = this.generation;
                ArCalloutController arCalloutController = (ArCalloutController) target;
                ModelRenderer hitRenderer = (ModelRenderer) payload;
                SurfaceHit surfaceHit = (SurfaceHit) extra;
                // The tap is handled only if the generation is the same, the activity is not
                // destroyed, the parent provider reports true, the view provider still returns the
                // renderer that was hit, and the hit is non-null.
                if (expectedGeneration != arCalloutController.generation || arCalloutController.activity.isDestroyed() || !((Boolean) arCalloutController.parentProvider.invoke()).booleanValue() || arCalloutController.viewProvider.invoke() != hitRenderer || surfaceHit == null) {
                    return;
                }
                // Passes the hit's element index and point to the controller's selection handler.
                arCalloutController.onElementSelected(hitRenderer, surfaceHit.index, surfaceHit.point);
                return;
        }
    }
}
