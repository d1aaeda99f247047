/*
 * Handles the options of a sheet dialog on the main activity, chosen by the action code. Each
 * branch dismisses the dialog first. Code 0 clears the loaded model and resets the screen to its
 * load state, codes 2 and 4 open the license page in a browser, and every other code opens the
 * settings screen.
 */
package app.viewer;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.ui.SettingsActivity;

import java.io.File;

import app.ar.BimModelStore;
import app.ar3.InfoSheetDialog;
import app.ar3.ModelRenderer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class DialogOptionAction implements Function0 {
    public final int action;
    public final InfoSheetDialog dialog;
    public final MainActivity activity;

    public DialogOptionAction(InfoSheetDialog infoSheetDialog, MainActivity mainActivity, int i) {
        this.action = i;
        this.dialog = infoSheetDialog;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        int i = this.action;
        Unit unit = Unit.INSTANCE;
        MainActivity mainActivity = this.activity;
        Dialog dialog = this.dialog;
        switch (i) {
            case 0:
                boolean initialized = MainActivity.initialized;
                dialog.dismiss();
                // Removes the three model-related flags from app_prefs. apply writes them
                // asynchronously, so the method does not wait for the disk.
                mainActivity.getSharedPreferences("app_prefs", 0).edit().remove("is_glb_model").remove("is_demo_model").remove("bundled_demo_asset").apply();
                BimModelStore modelStore = mainActivity.modelLoader;
                if (modelStore != null) {
                    // The stored model file and the raw model are deleted only when a model store
                    // exists. Without one, only the preference and UI parts of the reset happen.
                    File file = new File((File) modelStore.root, "current_model.bim");
                    if (file.exists()) {
                        file.delete();
                    }
                }
                BimModelStore modelStore2 = mainActivity.modelLoader;
                if (modelStore2 != null) {
                    modelStore2.deleteRawModel();
                }
                // Each layout field is checked before use and throws an uninitialized-property
                // exception naming the field when it is unset. This branch therefore needs the
                // activity's views to be built already.
                View view = mainActivity.modelPreviewLayout;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("modelPreviewLayout");
                    throw null;
                }
                // 8 is View.GONE and 0 is View.VISIBLE: the preview and the action buttons hide,
                // and the load buttons show.
                view.setVisibility(8);
                ModelRenderer renderer = mainActivity.modelRenderer;
                // GPU resources are released through the renderer before the activity's renderer
                // and current-model references are cleared.
                if (renderer != null) {
                    renderer.releaseGpuResources();
                }
                mainActivity.modelRenderer = null;
                mainActivity.currentModel = null;
                View view2 = mainActivity.layoutLoadButtons;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("layoutLoadButtons");
                    throw null;
                }
                view2.setVisibility(0);
                View view3 = mainActivity.actionButtonsLayout;
                if (view3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("actionButtonsLayout");
                    throw null;
                }
                view3.setVisibility(8);
                mainActivity.refreshRecentModels();
                return unit;
            case 1:
                boolean initialized2 = MainActivity.initialized;
                dialog.dismiss();
                mainActivity.startActivity(new Intent(mainActivity, SettingsActivity.class));
                return unit;
            case 2:
                boolean initialized3 = MainActivity.initialized;
                dialog.dismiss();
                try {
                    // If no app can handle the view intent, a dialog asks the user to open the
                    // license address in a browser instead.
                    mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://exampleapp.example/license/?from=android")));
                    return unit;
                } catch (ActivityNotFoundException unused) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mainActivity);
                    builder.setMessage("Откройте exampleapp.example/license/ в браузере.");
                    builder.setPositiveButton("Понятно", null);
                    builder.show();
                    return unit;
                }
            case 3:
                dialog.dismiss();
                mainActivity.startActivity(new Intent(mainActivity, SettingsActivity.class));
                return unit;
            case 4:
                dialog.dismiss();
                try {
                    mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://exampleapp.example/license/?from=android")));
                    return unit;
                } catch (ActivityNotFoundException unused2) {
                    MaterialAlertDialogBuilder builder2 = new MaterialAlertDialogBuilder(mainActivity);
                    builder2.setMessage("Откройте exampleapp.example/license/ в браузере.");
                    builder2.setPositiveButton("Понятно", null);
                    builder2.show();
                    return unit;
                }
            default:
                dialog.dismiss();
                mainActivity.startActivity(new Intent(mainActivity, SettingsActivity.class));
                return unit;
        }
    }
}
