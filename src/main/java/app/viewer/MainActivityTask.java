/*
 * A Runnable whose taskId selects one MainActivity chore. Id 0 migrates and applies preferences, 1
 * sizes the two model cards from the window width, 2 resumes the preview GL surface, 3 enters
 * fullscreen while the preview is visible, and 4 refreshes the recent-models list. Id 5 builds and
 * stores the demo model, and any other id resets the UI after a demo build produced nothing. Task
 * 5 is started on its own thread by MainActionHandler and hands results back through
 * runOnUiThread, posting either TaskRunnable, this class with id 6, or DispatchRunnable on error.
 */
package app.viewer;

import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.ar.BimModelStore;
import app.ar3.FullscreenPreview;
import app.ar3.ModelRenderer;
import app.dispatch.DispatchRunnable;
import app.dispatch.TaskRunnable;
import com.example.bim_inspector.MainActivity;
import kotlin.jvm.internal.Intrinsics;
import androidx.preference.PreferenceManager;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.ranges.RangesKt;

import java.util.Iterator;

public final class MainActivityTask implements Runnable {
    public final int taskId;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                MainActivity mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "context");
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
                // A one-time migration: while depth_choice_v2 is unset, depth_api_enabled is
                // forced off and the marker is written, so later runs leave the user's depth
                // choice alone.
                if (!sharedPreferences.getBoolean("depth_choice_v2", false)) {
                    sharedPreferences.edit().putBoolean("depth_api_enabled", false).putBoolean("depth_choice_v2", true).apply();
                }
                if (!sharedPreferences.contains("ar_default_opacity")) {
                    // Derives opacity from the older transparency setting only while no opacity is
                    // stored. Transparency 30 gives opacity 70, an out-of-range 150 is clamped to
                    // 100 and gives 0, and with neither key set the default 0 gives 100.
                    int transparency = sharedPreferences.getInt("ar_default_transparency", 0);
                    sharedPreferences.edit().putInt("ar_default_opacity", 100 - RangesKt.coerceIn(transparency, 0, 100)).apply();
                }
                // Double-sided rendering defaults to on, which sets cullSuppressed and clears
                // cullEnabled. The renderer may not exist yet, hence the null checks.
                boolean doubleSided = sharedPreferences.getBoolean("double_sided_rendering", true);
                ModelRenderer modelRenderer = mainActivity.modelRenderer;
                if (modelRenderer != null) {
                    modelRenderer.cullSuppressed = doubleSided;
                }
                if (modelRenderer != null) {
                    modelRenderer.cullEnabled = !doubleSided;
                }
                // Runs after the migration writes above; apply() updates the in-memory preferences
                // at once, so the settings see the migrated keys.
                mainActivity.getSettings().applyPrefs();
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                if (mainActivity2.loadModelCard != null && mainActivity2.placeModelCard != null) {
                    float density = mainActivity2.getResources().getDisplayMetrics().density;
                    // Card width is the window width minus 40dp, at least 1px and capped at 600dp.
                    // At density 2.0 and a 1000px window that is min(1200, 920) = 920px, and a
                    // 50px window gives max(1, -30) = 1px.
                    int availableWidth = (int) (mainActivity2.getWindow().getDecorView().getWidth() - (40.0f * density));
                    int clampedWidth = Math.max(1, availableWidth);
                    final int cardWidth = Math.min((int) (600.0f * density), clampedWidth);
                    View loadCard = mainActivity2.loadModelCard;
                    final String loadCardName = "loadModelCard";
                    if (loadCard == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("loadModelCard");
                        loadCard = null;
                    }
                    Pair loadPair = new Pair(loadCard, 84);
                    View placeCard = mainActivity2.placeModelCard;
                    if (placeCard == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("placeModelCard");
                        placeCard = null;
                    }
                    final float cardDensity = density;
                    final MainActivity cardActivity = mainActivity2;
                    Iterator it = ArraysKt.asList(new Pair[]{loadPair, new Pair(placeCard, 56)}).iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            return;
                        }
                        Pair cardPair = (Pair) it.next();
                        View card = (View) cardPair.getFirst();
                        // Heights are given in dp, 84 for the load card and 56 for the place card,
                        // and converted to pixels below; for example, 84 * 2.0 = 168px.
                        int heightDp = ((Number) cardPair.getSecond()).intValue();
                        ViewGroup.LayoutParams layoutParams = card.getLayoutParams();
                        View currentLoadCard = cardActivity.loadModelCard;
                        if (currentLoadCard == null) {
                            Intrinsics.throwUninitializedPropertyAccessException(loadCardName);
                            currentLoadCard = null;
                        }
                        // The load card spans the full width; the others are capped.
                        layoutParams.width = card == currentLoadCard ? -1 : cardWidth;
                        layoutParams.height = (int) (heightDp * cardDensity);
                        // Handing the params back makes the view request a new layout with the
                        // changed size.
                        card.setLayoutParams(layoutParams);
                    }
                } else {
                    return;
                }
            case 2:
                MainActivity mainActivity4 = this.activity;
                View previewView = mainActivity4.modelPreviewGL;
                if (previewView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("modelPreviewGL");
                    previewView = null;
                }
                previewView.getVisibility();
                View attachedView = mainActivity4.modelPreviewGL;
                if (attachedView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("modelPreviewGL");
                    attachedView = null;
                }
                attachedView.isAttachedToWindow();
                GLSurfaceView previewSurface = mainActivity4.modelPreviewGL;
                if (previewSurface == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("modelPreviewGL");
                    previewSurface = null;
                }
                // Resumes the preview surface's render thread. Like every read of modelPreviewGL
                // here, it throws if the view was never assigned.
                previewSurface.onResume();
                return;
            case 3:
                MainActivity mainActivity5 = this.activity;
                View previewLayout = mainActivity5.modelPreviewLayout;
                if (previewLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("modelPreviewLayout");
                    previewLayout = null;
                }
                // 0 is View.VISIBLE, so fullscreen is entered only while the preview layout is
                // shown.
                if (previewLayout.getVisibility() == 0) {
                    FullscreenPreview fullscreenPreview = mainActivity5.fullscreenController;
                    if (fullscreenPreview == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("fullscreenController");
                        fullscreenPreview = null;
                    }
                    fullscreenPreview.enterFullscreen();
                }
                return;
            case 4:
                MainActivity mainActivity7 = this.activity;
                // Skips the refresh when the activity is already destroyed.
                if (!mainActivity7.isDestroyed()) {
                    mainActivity7.refreshRecentModels();
                    return;
                }
                return;
            case 5:
                MainActivity mainActivity8 = this.activity;
                try {
                    // The stored raw model is deleted first; then the demo cube is built,
                    // converted to a BIModel and saved as the current model through BimModelStore.
                    BimModelStore modelStore = mainActivity8.modelLoader;
                    if (modelStore != null) {
                        modelStore.deleteRawModel();
                    }
                    GlbModelLoader glbModelLoader = mainActivity8.modelImporter;
                    GlbModel demoModel = glbModelLoader != null ? glbModelLoader.createReinforcedCube() : null;
                    if (demoModel != null) {
                        BIModel sceneModel = demoModel.toSceneModel();
                        BimModelStore currentStore = mainActivity8.modelLoader;
                        if (currentStore != null) {
                            BimModelStore.saveCurrentModel(currentStore, sceneModel);
                        }
                        try {
                            if (mainActivity8.modelImporter != null) {
                                // A failure in this step is only logged and does not stop the demo
                                // from loading.
                                GlbModelLoader.toRawModel(demoModel);
                            }
                        } catch (Exception e) {
                            Log.e("StructVision", "Failed to save raw model (non-critical)", e);
                        }
                        SharedPreferences appPrefs = mainActivity8.getSharedPreferences("app_prefs", 0);
                        // Marks the stored model as a GLB demo and removes bundled_demo_asset,
                        // then posts TaskRunnable to the UI thread with the prefs, the GLB model
                        // and the scene model.
                        appPrefs.edit().putBoolean("is_glb_model", true).putBoolean("is_demo_model", true).remove("bundled_demo_asset").apply();
                        mainActivity8.runOnUiThread(new TaskRunnable(mainActivity8, appPrefs, demoModel, sceneModel, 1));
                    } else {
                        // With no importer there is no demo model; task 6, the default branch,
                        // restores the UI on the main thread.
                        mainActivity8.runOnUiThread(new MainActivityTask(mainActivity8, 6));
                    }
                } catch (Exception e) {
                    Log.e("StructVision", "Error loading demo model", e);
                    // Any exception from the steps above is logged and reported on the UI thread
                    // through DispatchRunnable, which receives the exception.
                    mainActivity8.runOnUiThread(new DispatchRunnable(mainActivity8, 8, e));
                }
                return;
            default:
                MainActivity mainActivity9 = this.activity;
                // Undoes the demo-load state: it hides whichever overlay is showing, re-enables
                // the demo button and clears loading, so that MainActionHandler accepts the next
                // request.
                if (mainActivity9.overlayShown) {
                    mainActivity9.hideModelPreview();
                } else {
                    mainActivity9.hideLoading();
                }
                View button = mainActivity9.btnLoadDemo;
                if (button == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("btnLoadDemo");
                    button = null;
                }
                button.setEnabled(true);
                mainActivity9.loading = false;
                return;
        }
    }
}
