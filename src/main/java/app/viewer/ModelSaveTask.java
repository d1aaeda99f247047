/*
 * Commits a loaded GlbModel as the current model. It hides the loading UI, stores a scene snapshot
 * and, when it can, the raw model, records name and triangle count in app_prefs, then refreshes
 * the activity's model views and calls the optional callback. Only the raw-model save catches
 * exceptions, so its failure is logged and the other steps still run.
 */
package app.viewer;

import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.RawGlbModel;

import java.util.Iterator;
import java.util.List;

import app.ar.BimModelStore;
import kotlin.jvm.functions.Function0;

public final class ModelSaveTask
implements Runnable {
    public final MainActivity activity;
    public final GlbModel source;
    public final String name;
    public final Uri uri;
    public final String demoAsset;
    /**
     * Optional; invoked last, after the prefs are applied and the activity refreshed.
     */
    public final Function0 callback;

    public ModelSaveTask(MainActivity activity, GlbModel source, String name, Uri uri, String demoAsset, Function0 callback) {
        this.activity = activity;
        this.source = source;
        this.name = name;
        this.uri = uri;
        this.demoAsset = demoAsset;
        this.callback = callback;
    }

    @Override
    public final void run() {
        boolean staticFlag = MainActivity.initialized;
        MainActivity activity = this.activity;
        boolean previewVisible = activity.overlayShown;
        // The load overlay is hidden (and the load buttons enabled again) before the new model
        // is shown; a load without the overlay clears the old preview instead.
        if (previewVisible) {
            activity.hideLoading();
        } else {
            activity.hideModelPreview();
        }
        GlbModel source = this.source;
        List meshes = source.elements;
        // The same snapshot is saved to the store and later passed to updateModelInfo.
        BIModel snapshot = source.toSceneModel();
        BimModelStore store = activity.modelLoader;
        if (store != null) {
            BimModelStore.saveCurrentModel(store, snapshot);
        }
        try {
            RawGlbModel model;
            // The raw model is built only when an importer is present, and saved only when a store
            // is present as well.
            if (activity.modelImporter != null) {
                model = GlbModelLoader.toRawModel(source);
            } else {
                model = null;
            }
            if (model != null) {
                BimModelStore rawStore = activity.modelLoader;
                if (rawStore != null) {
                    rawStore.saveRawModel(model);
                }
            }
        } catch (Exception e) {
            Log.e("StructVision", "Failed to save raw model (non-critical)", e);
        }
        SharedPreferences.Editor editor = activity.getSharedPreferences("app_prefs", 0).edit();
        String name = this.name;
        // The name falls back from the given name to the file name resolved from uri, then to a
        // fixed default.
        if (name == null) {
            name = activity.resolveFileName(uri);
            if (name == null) {
                name = "Модель.glb";
            }
        }
        SharedPreferences.Editor nameEditor = editor.putString("current_model_name", name);
        Iterator iterator = meshes.iterator();
        long triangles = 0L;
        while (iterator.hasNext()) {
            // Integer division per mesh: index counts 7 and 5 give 2 + 1 = 3, not 12 / 3 = 4.
            triangles += ((GlbMesh) iterator.next()).indexCount / 3L;
        }
        // apply() makes the values visible to readers in this process at once and writes them to
        // disk asynchronously.
        nameEditor.putLong("current_model_triangles", triangles).putBoolean("is_glb_model", true)
                .putBoolean("is_demo_model", false).putString("bundled_demo_asset", demoAsset).apply();
        activity.updateModelInfo(snapshot);
        activity.clearPreview();
        activity.refreshModelState();
        Function0 callback = this.callback;
        if (callback != null) {
            callback.invoke();
        }
        String message = "Загружено " + MainActivity.formatElementCount(meshes.size());
    }
}
