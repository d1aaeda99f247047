/*
 * Wraps many small callbacks in one Function0. The constructor stores a target, an int kind and a
 * payload, and invoke() casts target and payload to the types that kind's branch expects, then
 * runs that action. The branches reset the camera on the GL thread, delete converted files, draw a
 * preview with no overrides, handle conversion and alignment dialogs, toggle plan-panel buttons,
 * draw recording frames, manage PDF frame dialogs and start a licence sync. All three fields are
 * final, so each instance always runs the same branch. The nested DeactivateRequest is the
 * suspending request that the default branch passes to startLicenseSync.
 */
package app.viewer;

import android.app.Dialog;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.ui.ARVideoRecordingService;
import com.example.bim_inspector.ui.BoundingBox;
import com.example.bim_inspector.ui.LayerListView;
import app.license.LicenseActionContinuationKt;
import com.example.bim_inspector.ui.SettingsActivity;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.ar3.ArCalloutController;
import app.ar3.ArSessionHelper;
import app.ar3.DisplayMode;
import app.ar3.ElementAlignmentController;
import app.ar3.InfoSheetDialog;
import app.ar3.ModelAxisDialogs;
import app.ar3.ModelElement;
import app.ar3.ModelRenderer;
import app.ar3.OrbitCamera;
import app.ar3.PlanPanel;
import app.ar3.PreviewSection;
import app.ar3.RecordingState;
import app.ar3.SurfaceTextureRenderer;
import app.ar3.TypeBadgeSpan;
import app.ar3.ViewTask;
import app.ifc.ConversionController;
import app.ifc.ShowIfShowingRunnable;
import app.license.LicenseManager;
import scene.InitTask;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

/**
 * Runs one of several UI or renderer actions chosen by kind. The types of target and payload
 * depend on kind, so a mismatched pair throws ClassCastException in invoke(). Unless an exception is
 * thrown, every path returns Unit.INSTANCE.
 */
public final class DragCommand implements Function0 {
    /**
     * Selects the branch in invoke(). Values 0 to 17 each have their own case, and every other
     * value, including 18, falls into the default licence-sync branch.
     */
    public final int kind;
    /**
     * Holds a different type for each kind. For example, kind 0 expects a GLSurfaceView target and
     * an OrbitCamera payload, and kind 15 expects a File target and a PdfPreviewPanel payload.
     */
    public final Object target;
    public final Object payload;
    /**
     * The parameters come in the order target, kind, payload, which differs from the field order,
     * so callers must pass them in that order.
     */
    public DragCommand(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

@Override public final Object invoke() {
    switch (kind) {
        case 0: {
            boolean initialized = MainActivity.initialized;
            OrbitCamera camera = (OrbitCamera) payload;
            // camera.reset is wrapped as a Runnable and handed to queueEvent, so the reset runs on
            // the GLSurfaceView rendering thread rather than on the calling thread.
            Runnable task = camera::reset;
            ((GLSurfaceView) target).queueEvent(task);
            break;
        }
        case 1: {
            MainActivity activity = (MainActivity) target;
            File glbFile = (File) payload;
            // Kind 1 deletes the given converted file through the activity's sessionHelper,
            // passing true as the second argument.
            ConversionController conversionController = activity.sessionHelper;
            // If sessionHelper is unset, throwUninitializedPropertyAccessException throws, so
            // nothing is deleted.
            if (conversionController != null) {
                conversionController.deleteConvertedFile(glbFile, true);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("sessionHelper");
                throw null;
            }
            break;
        }
        case 2: {
            MainActivity activity = (MainActivity) target;
            PreviewRenderer preview = (PreviewRenderer) payload;
            // When modelRenderer is null, kind 2 draws nothing and still returns Unit.
            ModelRenderer modelRenderer = activity.modelRenderer;
            if (modelRenderer != null) {
                // Each field that the override-free draw replaces is saved first, by reference, so
                // the finally block can put back the exact objects that were there before.
                float[] mvp = preview.mvpMatrix;
                BoundingBox bounds = modelRenderer.bounds;
                Set<String> savedCategories = modelRenderer.hiddenCategories;
                Set<Integer> savedHiddenIds = modelRenderer.hiddenIds;
                Map<Integer, Float> savedOpacity = modelRenderer.opacityOverrides;
                Set<Integer> savedPinned = modelRenderer.pinnedIds;
                boolean savedIsolated = modelRenderer.isolated;
                HashSet<Integer> savedSelection = modelRenderer.selection;
                Map<Integer, Float> savedAlpha = modelRenderer.alphaOverrides;
                float defaultAlpha = modelRenderer.defaultAlpha;
                PreviewSection previewSection = modelRenderer.sectionState;
                try {
                    // render the preview with all visibility and styling overrides cleared
                    modelRenderer.hiddenCategories = SetsKt.emptySet();
                    modelRenderer.hiddenIds = SetsKt.emptySet();
                    modelRenderer.opacityOverrides = MapsKt.emptyMap();
                    modelRenderer.pinnedIds = SetsKt.emptySet();
                    modelRenderer.isolated = false;
                    modelRenderer.dirty = true;
                    modelRenderer.needsRebuild = true;
                    modelRenderer.selection = null;
                    modelRenderer.alphaOverrides = MapsKt.emptyMap();
                    modelRenderer.defaultAlpha = 1.0f;
                    // A fresh PreviewSection replaces the current section state for this draw
                    // only.
                    modelRenderer.sectionState = new PreviewSection();
                    // The draw uses the preview's MVP matrix together with the renderer's own
                    // bounds.
                    modelRenderer.draw(mvp, bounds);
                } finally {
                    // The finally block restores every saved value even when draw throws, so the
                    // main view never keeps the cleared state; any exception still propagates to
                    // the caller.
                    modelRenderer.hiddenCategories = savedCategories;
                    modelRenderer.hiddenIds = savedHiddenIds;
                    modelRenderer.opacityOverrides = savedOpacity;
                    modelRenderer.pinnedIds = savedPinned;
                    modelRenderer.isolated = savedIsolated;
                    // dirty and needsRebuild are set to true again after restoring, so whatever
                    // they trigger works from the restored sets and maps, not the cleared ones.
                    modelRenderer.dirty = true;
                    modelRenderer.needsRebuild = true;
                    modelRenderer.selection = savedSelection;
                    modelRenderer.alphaOverrides = savedAlpha;
                    modelRenderer.defaultAlpha = defaultAlpha;
                    modelRenderer.sectionState = previewSection;
                }
            }
            return Unit.INSTANCE;
        }
        case 3: {
            ConversionController controller = (ConversionController) target;
            InfoSheetDialog dialog = (InfoSheetDialog) payload;
            // The conversion is cancelled before the dialog is dismissed.
            controller.cancelConversion();
            dialog.dismiss();
            break;
        }
        case 4: {
            ElementAlignmentController controller = (ElementAlignmentController) target;
            Exception error = (Exception) payload;
            // Alignment is stopped before the error dialog appears. The dialog has a fixed title,
            // and its message is the exception's message, or a fixed fallback text when
            // getMessage() returns null.
            controller.stopAlignment();
            int i = InfoSheetDialog.ZERO_VALUE;
            ArSessionHelper.showErrorDialog(controller.activity, "\u041f\u0440\u0438\u0432\u044f\u0437\u043a\u0430 \u043f\u043e \u044d\u043b\u0435\u043c\u0435\u043d\u0442\u0430\u043c", error.getMessage() == null ? "Depth \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d" : error.getMessage());
            break;
        }
        case 5: {
            // Kotlin's default for the index is the current targetIndex.
            ElementAlignmentController controller = (ElementAlignmentController) target;
            controller.showAnchorPrompt((String) payload, controller.targetIndex);
            break;
        }
        case 6: {
            ArCalloutController controller = (ArCalloutController) target;
            ModelRenderer model = (ModelRenderer) payload;
            // This is an identity comparison. Isolation is toggled only while the provider still
            // returns this same renderer, so a callback made for a renderer that has since been
            // replaced does nothing.
            if (controller.viewProvider.invoke() == model) {
                model.toggleIsolation();
                // runOnUiThread runs ViewTask(controller, 0) at once when already on the UI thread
                // and otherwise queues it there.
                controller.activity.runOnUiThread(new ViewTask(controller, 0));
            }
            return Unit.INSTANCE;
        }
        case 7: {
            LayerListView listView = (LayerListView) target;
            View view = (View) payload;
            // Both the list and the given view request a new layout pass.
            listView.requestLayout();
            view.requestLayout();
            break;
        }
        case 8: {
            PlanPanel panel = (PlanPanel) target;
            ModelElement element = (ModelElement) payload;
            // Applies the projection first, then redraws the toggle state of every projection
            // button.
            panel.modelView.setProjection(element);
            Set entries = panel.projectionButtons.entrySet();
            for (Object item : entries) {
                Map.Entry entry = (Map.Entry) item;
                ModelElement projection = (ModelElement) entry.getKey();
                Button button = (Button) entry.getValue();
                // Only the button whose key is the same object as element is marked active; every
                // other button is set inactive.
                boolean active = projection == element;
                // MapsKt.getValue throws NoSuchElementException when projectionIcons has no entry
                // for a button's key, so projectionIcons needs an entry for every key in
                // projectionButtons.
                int iconRes = ((Number) MapsKt.getValue((Map) panel.projectionIcons, projection)).intValue();
                panel.updateToggleState(button, active, iconRes, true);
            }
            return Unit.INSTANCE;
        }
        case 9: {
            AppCompatButton label = (AppCompatButton) target;
            PlanPanel panel = (PlanPanel) payload;
            AppCompatActivity context = panel.activity;
            // Example: 3 measured segments give the fixed title followed by " · 3"; 0 segments
            // give the title alone.
            int count = panel.modelView.getMeasurements$app_release().segments.size();
            Number number = count > 0 ? Integer.valueOf(count) : null;
            String string = "\u0420\u0430\u0437\u043c\u0435\u0440\u044b" + (number != null ? " \u00b7 " + number.intValue() : "");
            // The licence status is read through a new LicenseManager on every call.
            boolean pro = new LicenseManager(context).getLicenseStatus().getHasProAccess();
            CharSequence title = string;
            if (!pro) {
                // mark the title with a "PRO" badge on its last three characters
                SpannableString badged = new SpannableString(string.concat("  PRO"));
                // For a title of n characters, the badged string has n + 5. The span covers n + 2
                // to n + 5, so the two spaces stay unstyled. The flag value 33 is
                // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
                badged.setSpan(new TypeBadgeSpan(context, "PRO", 10.0f), badged.length() - 3, badged.length(), 33);
                title = badged;
            }
            label.setText(title);
            break;
        }
        case 10: {
            PlanPanel panel = (PlanPanel) target;
            InfoSheetDialog dialog = (InfoSheetDialog) payload;
            // Measurements are cleared before the dialog is dismissed.
            panel.modelView.getMeasurements$app_release().clear();
            dialog.dismiss();
            break;
        }
        case 11: {
            DisplayMode mode = (DisplayMode) payload;
            PlanPanel panel = (PlanPanel) target;
            // Sets the display mode and passes an empty string to showCoordinate. It then updates
            // the mode buttons the same way kind 8 updates the projection buttons, except that
            // updateToggleState receives false as its last argument here.
            panel.modelView.setDisplayMode(mode);
            panel.showCoordinate("");
            Set entries = panel.modeButtons.entrySet();
            for (Object item : entries) {
                Map.Entry entry = (Map.Entry) item;
                DisplayMode displayMode = (DisplayMode) entry.getKey();
                Button button = (Button) entry.getValue();
                boolean active = displayMode == mode;
                // As in kind 8, modeIcons needs an icon for every key of modeButtons, or getValue
                // throws.
                int iconRes = ((Number) MapsKt.getValue((Map) panel.modeIcons, displayMode)).intValue();
                panel.updateToggleState(button, active, iconRes, false);
            }
            return Unit.INSTANCE;
        }
        case 12: {
            PlanPanel panel = (PlanPanel) target;
            Function0 action = (Function0) payload;
            AppCompatActivity context = panel.activity;
            // The coroutine runs in the activity's lifecycleScope, so it is cancelled when that
            // lifecycle is destroyed. h0_2 receives the activity, the action, null and 5.
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(context), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new androidx.lifecycle.h0_2(context, action, null, 5));
            break;
        }
        case 13: {
            ARVideoRecordingService service = (ARVideoRecordingService) target;
            SurfaceTextureRenderer textureRenderer = (SurfaceTextureRenderer) payload;
            // A frame is drawn only while the service is not stopping and the static recording
            // state is RECORDING; in any other state the call does nothing.
            if (!service.isStopping) {
                RecordingState recordingState = ARVideoRecordingService.state;
                RecordingState recording = RecordingState.RECORDING;
                if (recordingState == recording) {
                    try {
                        textureRenderer.drawFrame();
                    } catch (Exception e) {
                        // A failure while drawing is passed to onRecordingError instead of
                        // propagating to the caller.
                        service.onRecordingError(e);
                    }
                }
            }
            return Unit.INSTANCE;
        }
        case 14: {
            Dialog dialog = (Dialog) target;
            app.previewpdf.PdfPreviewPanel panel = (app.previewpdf.PdfPreviewPanel) payload;
            // The current dialog closes before the frame dialog is shown again.
            dialog.dismiss();
            panel.showFrameDialog();
            break;
        }
        case 15: {
            File frameFile = (File) target;
            app.previewpdf.PdfPreviewPanel panel = (app.previewpdf.PdfPreviewPanel) payload;
            // If delete() returns false, the user sees a fixed message. The preview button is
            // refreshed and the frame dialog reopened in either case.
            if (!frameFile.delete()) {
                panel.notifyUser("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u043a\u0430\u0434\u0440");
            }
            panel.refreshPreviewButton();
            panel.showFrameDialog();
            break;
        }
        case 16: {
            InfoSheetDialog dialog = (InfoSheetDialog) target;
            Context context = (Context) payload;
            dialog.dismiss();
            // The dialog is dismissed before the tariffs screen is opened with the payload
            // context.
            ModelAxisDialogs.openTariffs(context);
            break;
        }
        case 17: {
            LinearLayout filesContent = (LinearLayout) target;
            InfoSheetDialog dialog = (InfoSheetDialog) payload;
            // 0 is View.VISIBLE and 8 is View.GONE, so each call flips the files section between
            // shown and removed from the layout.
            filesContent.setVisibility(filesContent.getVisibility() == 0 ? 8 : 0);
            // Posting to contentLayout defers ShowIfShowingRunnable until the UI thread's queue
            // reaches it, after this visibility change.
            dialog.contentLayout.post(new ShowIfShowingRunnable(dialog, 2));
            break;
        }
        default: {
            // Kind 18 and any other unlisted kind land here. The dialog is dismissed, then
            // startLicenseSync receives a fixed message, InitTask(1), MappingFunction(13), which
            // answers false for any non-null exception, and DeactivateRequest.
            InfoSheetDialog dialog = (InfoSheetDialog) target;
            SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment) payload;
            dialog.dismiss();
            fragment.startLicenseSync("\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e \u043e\u0441\u0432\u043e\u0431\u043e\u0436\u0434\u0435\u043d\u043e", (Function0) new InitTask(1), new MappingFunction(13), new DeactivateRequest());
            break;
        }
    }
    return Unit.INSTANCE;
}

/**
 * The licence-sync request of kind 18 (`suspend (LicenseManager) -> Boolean`): releases this
 * device with deactivateLicense(). It answers true once the call returns; a failure is passed on,
 * so startLicenseSync hands it to onError and shows its message.
 */
static final class DeactivateRequest implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    @Override public Object invoke(Object manager, Object completion) {
        final kotlin.coroutines.Continuation<Object> outer = (kotlin.coroutines.Continuation<Object>) completion;
        // deactivateLicense receives a wrapper continuation that shares the caller's context and
        // forwards to the caller's continuation.
        Object result = LicenseActionContinuationKt.deactivateLicense((LicenseManager) manager, new kotlin.coroutines.Continuation<Object>() {
            @Override public kotlin.coroutines.CoroutineContext getContext() { return outer.getContext(); }
            // A resumed failure is a kotlin.Result.Failure instance; the caller goes on through its own dispatcher.
            @Override public void resumeWith(Object value) { kotlin.coroutines.intrinsics.IntrinsicsKt.intercepted(outer).resumeWith(value instanceof kotlin.Result.Failure ? value : Boolean.TRUE); }
        });
        // If deactivateLicense suspends, the COROUTINE_SUSPENDED marker is returned so the caller
        // suspends too and is later resumed through the wrapper. If it finishes without
        // suspending, true is returned at once. An exception thrown synchronously propagates out
        // of invoke.
        return result == kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Boolean.TRUE;
    }
}

}
