/*
 * Runs one of several deferred callbacks chosen by an integer kind, each of which casts its three
 * untyped arguments to the types it needs and then acts on them. Kind 0 waits on a work future and
 * reports the outcome to a WorkManager Processor. Kinds 2 through 6 update the viewer and AR
 * placement screens after model loading, depth changes or QR calibration. Kinds 7 and 8 apply
 * point-pick and measurement hits only if those hits still match the current view. Any other kind
 * hands a section state to a renderer. Callers must pass arguments whose runtime types match the
 * chosen kind, or run() fails with ClassCastException.
 */
package app.dispatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.ViewGroup;

import androidx.work.impl.Processor;

import app.ar3.ArPanel;
import app.ar3.ArSessionHelper;
import app.ar3.DialogCancelListener;
import app.ar3.DisplayMode;
import app.ar3.FloatArrayMapper;
import app.ar3.HitResult2;
import app.ar3.HitResult3;
import app.ar3.LineSnapper;
import app.ar3.MeasureState;
import app.ar3.MeasureTool;
import app.ar3.ModelRenderer;
import app.ar3.ModelView;
import app.ar3.PanelClickListener2;
import app.ar3.PlacementDialogListener;
import app.ar3.PlacementMode;
import app.ar3.PointCoordinateMapper;
import app.ar3.PickRequest;
import app.ar3.PreviewSection;
import app.ar3.Request;
import app.qr.Detection;
import app.qr.ModelFitResult;
import app.viewer.MainActivityTask;
import app.viewer.ModelCache;
import app.viewer.ServiceFactory;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.ARPlacementActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Instances hold no state beyond the four final fields set in the constructor, and run() reads
 * them without changing them.
 */
public final class SwitchTask implements Runnable {
    // Selects which deferred callback run() performs; the three refs are that callback's arguments.
    public final int caseId;
    public final Object contextRef;
    public final Object dataRef;
    public final Object extraRef;

    /**
     * The argument order differs from the field order: the kind comes last, and the three objects
     * map to contextRef, dataRef and extraRef in that order. Nothing is checked here, so a wrong
     * type only shows up when run() casts it.
     */
    public SwitchTask(Object obj, Object obj2, Object obj3, int i) {
        this.caseId = i;
        this.contextRef = obj;
        this.dataRef = obj2;
        this.extraRef = obj3;
    }

    @Override
    public final void run() {
        // Only kind 0 uses this; it holds the Boolean taken from the future.
        boolean success;
        switch (this.caseId) {
            case 0:
                Processor processor = (Processor) this.contextRef;
                Future resultFuture = (Future) this.dataRef;
                String workSpecId = (String) this.extraRef;
                try {
                    // get() blocks the running thread until the future finishes, and the Boolean
                    // it yields is passed on unchanged; unboxing a null result would throw
                    // NullPointerException.
                    success = ((Boolean) resultFuture.get()).booleanValue();
                } catch (InterruptedException | ExecutionException e) {
                    // An interrupted wait or a task that threw is reported as true instead of
                    // being propagated, so onExecuted is still reached for this work id.
                    success = true;
                }
                // Processor.onExecuted removes the worker entry and notifies the outer listeners
                // together under the Processor's lock (its lock, worker map and listener list are
                // private).
                processor.onExecuted(workSpecId, success);
                return;
            case 1:
                // EmojiCompat's background metadata loader (library code, moved to
                // SwitchTaskLibraryParts); no app code creates kind 1.
                throw new IllegalStateException("SwitchTask kind 1 is a library part");
            case 2:
                MainActivity mainActivity = (MainActivity) this.contextRef;
                File file = (File) this.dataRef;
                SharedPreferences startupPrefs = (SharedPreferences) this.extraRef;
                try {
                    // A new ModelCache is built on each run, and demo entries are removed before
                    // the code decides whether to keep the current file.
                    ModelCache modelCache = new ModelCache(mainActivity);
                    modelCache.removeDemoModels();
                    // The file is kept only if it exists as a regular file and the startup
                    // preferences do not flag it as a demo model; a missing flag counts as false.
                    if (file.isFile() && !startupPrefs.getBoolean("is_demo_model", false)) {
                        // The cache is seeded only while its preferences lack an entries key; once
                        // any list has been stored, this step is skipped.
                        if (!modelCache.prefs.contains("entries")) {
                            String modelName = startupPrefs.getString("current_model_name", null);
                            if (modelName == null) {
                                // Fixed fallback display name, used when no current model name was
                                // saved.
                                modelName = "\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f GLB-\u043c\u043e\u0434\u0435\u043b\u044c.glb";
                            }
                            modelCache.addModel(file, modelName);
                        }
                    }
                    // The follow-up UI task is posted only on the success path; if anything above
                    // throws, the handler logs a warning and returns without posting it.
                    mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 4));
                    return;
                } catch (Exception e) {
                    Log.w("StructVision", "Could not retain existing model", e);
                }
                return;
            case 3:
                MainActivity loadingActivity = (MainActivity) this.contextRef;
                Exception loadError = (Exception) this.dataRef;
                Function0 onComplete = (Function0) this.extraRef;
                // The progress UI is closed the way it was opened, either the preview overlay if
                // it is showing or the plain loading indicator, before the error dialog appears.
                if (loadingActivity.overlayShown) {
                    loadingActivity.hideModelPreview();
                } else {
                    loadingActivity.hideLoading();
                }
                String message = loadError.getMessage();
                // An exception without a message falls back to a fixed hint text instead of
                // passing null.
                ArSessionHelper.showErrorDialog(loadingActivity, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u043c\u043e\u0434\u0435\u043b\u044c", message == null ? "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0444\u0430\u0439\u043b GLB" : message);
                // onComplete is optional; when present it runs after the dialog is requested, even
                // though the load failed.
                if (onComplete != null) {
                    onComplete.invoke();
                }
                return;
            case 4:
                ARPlacementActivity placementActivity = (ARPlacementActivity) this.contextRef;
                List acceptedWorld = (List) this.dataRef;
                ModelFitResult fit = (ModelFitResult) this.extraRef;
                // The fit is dropped if the activity is no longer in calibration mode when this
                // runs, so a late result does not reopen the panel.
                if (placementActivity.mode == PlacementMode.CALIBRATION) {
                    placementActivity.exitQrMode();
                    ((MaterialCheckBox) placementActivity.findViewById(R.id.qr_ignore_height)).setChecked(true);
                    int size = acceptedWorld.size();
                    // Both values are in meters; the panel prints the correction with a sign and
                    // three decimals, so 0.05 becomes +0.050.
                    float zCorrectionMeters = fit.correction;
                    float residualMeters = fit.residual;
                    ArPanel dialog = new ArPanel(placementActivity, 62);
                    // With exactly one accepted marker a fixed sentence replaces the residual
                    // line; otherwise the residual is converted to millimetres and rounded to a
                    // whole number, so 0.0042 m gives 4.
                    String deviationText = size == 1 ? "\u041e\u0434\u043d\u0430 \u043c\u0435\u0442\u043a\u0430: \u0432\u0437\u0430\u0438\u043c\u043d\u0443\u044e \u043d\u0435\u0432\u044f\u0437\u043a\u0443 \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043d\u0435\u043b\u044c\u0437\u044f. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0441\u043e\u0432\u043f\u0430\u0434\u0435\u043d\u0438\u0435 \u043f\u043e \u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e\u0439 \u043f\u043e\u0432\u0435\u0440\u0445\u043d\u043e\u0441\u0442\u0438." : String.format("\u041c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u043e\u0435 \u043e\u0442\u043a\u043b\u043e\u043d\u0435\u043d\u0438\u0435 \u043e\u0442 \u0441\u0440\u0435\u0434\u043d\u0435\u0439 \u043f\u043e\u043f\u0440\u0430\u0432\u043a\u0438: %.0f \u043c\u043c.", Arrays.copyOf(new Object[]{Float.valueOf(residualMeters * 1000)}, 1));
                    // The marker count is joined into the format pattern before formatting; being
                    // an int, it adds no format specifiers. String.format uses the device's
                    // default locale, so the decimal separator may be a comma.
                    ViewGroup view = ArSessionHelper.createPanelContent(placementActivity, "\u0412\u044b\u0441\u043e\u0442\u0430 \u0443\u0442\u043e\u0447\u043d\u0435\u043d\u0430", String.format("\u041f\u0440\u0438\u043d\u044f\u0442\u043e \u043c\u0435\u0442\u043e\u043a: " + size + ". \u041f\u043e\u043f\u0440\u0430\u0432\u043a\u0430: %+.3f \u043c.\n\n%s\n\nX/Y, \u043f\u043e\u0432\u043e\u0440\u043e\u0442 \u0438 \u043c\u0430\u0441\u0448\u0442\u0430\u0431 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u044b. \u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439 \u0434\u043e\u0441\u044a\u0451\u043c \u0432 \u043f\u043b\u0430\u043d\u0435 \u043d\u0435 \u0438\u0437\u043c\u0435\u043d\u0438\u0442 \u044d\u0442\u0443 \u0432\u044b\u0441\u043e\u0442\u0443, \u043f\u043e\u043a\u0430 \u0432\u043a\u043b\u044e\u0447\u0451\u043d \u0444\u043b\u0430\u0436\u043e\u043a \u00ab\u041d\u0435 \u0443\u0447\u0438\u0442\u044b\u0432\u0430\u0442\u044c \u0432\u044b\u0441\u043e\u0442\u0443\u00bb.", Arrays.copyOf(new Object[]{Float.valueOf(zCorrectionMeters), deviationText}, 2)));
                    MaterialButton button = new MaterialButton(placementActivity, null);
                    button.setText("\u0413\u043e\u0442\u043e\u0432\u043e");
                    button.setAllCaps(false);
                    button.setBackgroundTintList(ColorStateList.valueOf(-14671063));
                    button.setTextColor(-1);
                    button.setOnClickListener(new PanelClickListener2(dialog, 2));
                    // The button is added as the last child, after the content built by
                    // createPanelContent, and only then is the view set as the panel content.
                    view.addView(button);
                    dialog.setContent(view);
                    dialog.show();
                    return;
                }
                return;
            case 5:
                Function1 onResult = (Function1) this.contextRef;
                ARPlacementActivity depthActivity = (ARPlacementActivity) this.dataRef;
                Exception error = (Exception) this.extraRef;
                // The callback receives false before the dialog is shown; an exception without a
                // message uses a fixed fallback text in the dialog.
                onResult.invoke(Boolean.FALSE);
                String depthMessage = error.getMessage();
                ArSessionHelper.showErrorDialog(depthActivity, "Depth API", depthMessage == null ? "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c Depth API" : depthMessage);
                return;
            case 6:
                ARPlacementActivity calibrationActivity = (ARPlacementActivity) this.contextRef;
                Exception bindingError = (Exception) this.dataRef;
                Detection markers = (Detection) this.extraRef;
                // As with kind 4, a binding failure is shown only while the activity is still
                // calibrating; otherwise it is ignored.
                if (calibrationActivity.mode == PlacementMode.CALIBRATION) {
                    MaterialAlertDialogBuilder errorDialog = new MaterialAlertDialogBuilder(calibrationActivity);
                    errorDialog.setTitle("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u043f\u0440\u0438\u0432\u044f\u0437\u043a\u0443");
                    String bindingMessage = bindingError.getMessage();
                    // A non-null detection appends a second paragraph to the message; with null
                    // markers the suffix is empty and the message is just the error text or its
                    // fallback.
                    errorDialog.setMessage((bindingMessage == null ? "\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u0441\u043a\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 QR-\u043c\u0430\u0440\u043a\u0435\u0440\u043e\u0432. \u041f\u0440\u0435\u0436\u043d\u044f\u044f \u043f\u0440\u0438\u0432\u044f\u0437\u043a\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430" : bindingMessage).concat(markers != null ? "\n\n\u041f\u0435\u0440\u0432\u0430\u044f \u043c\u0435\u0442\u043a\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430. \u041f\u043e\u0432\u0442\u043e\u0440\u043d\u043e \u0441\u043d\u0438\u043c\u0438\u0442\u0435 \u0432\u0442\u043e\u0440\u0443\u044e \u0438\u043b\u0438 \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u00ab\u041e\u0431\u0435 \u0437\u0430\u043d\u043e\u0432\u043e\u00bb." : ""));
                    // Each of the three buttons gets its own PlacementDialogListener kind, and
                    // cancelling the dialog is routed to a separate cancel listener.
                    errorDialog.setPositiveButton("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c", new PlacementDialogListener(calibrationActivity, 2));
                    PlacementDialogListener restartListener = new PlacementDialogListener(calibrationActivity, 3);
                    errorDialog.setNeutralButton("\u041e\u0431\u0435 \u0437\u0430\u043d\u043e\u0432\u043e", restartListener);
                    errorDialog.setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0430", new PlacementDialogListener(calibrationActivity, 4));
                    errorDialog.setOnCancelListener(new DialogCancelListener(calibrationActivity, 1));
                    errorDialog.show();
                    return;
                }
                return;
            case 7:
                PickRequest pickRequest = (PickRequest) this.contextRef;
                ModelView modelView = (ModelView) this.dataRef;
                HitResult2 anchor = (HitResult2) this.extraRef;
                long requestGeneration = pickRequest.generation;
                MeasureState drawState = pickRequest.view;
                // A pick is applied only if it belongs to the view's current generation, point
                // identification is still on, the view is attached and the view is not paused;
                // otherwise the stale result is dropped without any effect.
                if (requestGeneration == modelView.generation && modelView.pointIdentification && modelView.isAttachedToWindow() && !modelView.paused) {
                    Pair position = modelView.pointTool.offset;
                    // With no stored offset pair, nothing is snapped or shown.
                    if (position != null) {
                        // The offset pair gives the coordinates to snap near, the last two
                        // arguments give the recorded touch position, and the two mappers wrap the
                        // same draw state with different kinds.
                        HitResult2 snap = modelView.cursor.snapTo(anchor, ((Number) position.getFirst()).floatValue(), ((Number) position.getSecond()).floatValue(), modelView.density, new FloatArrayMapper(drawState, 1), new FloatArrayMapper(drawState, 2), modelView.touchX, modelView.touchY);
                        if (snap != null) {
                            anchor = snap;
                        } else if (anchor != null && anchor.snapped) {
                            AtomicReference pending = modelView.pendingResult;
                            long generation = pickRequest.generation;
                            float[] blockedSegment = pickRequest.blockedSegment;
                            DisplayMode displayMode = pickRequest.mode;
                            pending.set(new PickRequest(generation, drawState, pickRequest.x, pickRequest.y, displayMode, blockedSegment, false));
                            modelView.scheduleLoad();
                            return;
                        }
                        // Reached with the snapped hit, or with the original anchor when snapping
                        // found nothing and the anchor was null or not snapped.
                        modelView.showCoordinate(anchor);
                        modelView.requestRedraw();
                    }
                }
                return;
            case 8:
                Request loadRequest = (Request) this.contextRef;
                MeasureTool measureTool = (MeasureTool) this.dataRef;
                HitResult3 result = (HitResult3) this.extraRef;
                long loadGeneration = loadRequest.generation;
                MeasureState requestState = loadRequest.view;
                long toolVersion = measureTool.version;
                ModelView targetView = measureTool.view;
                // The result is applied only if the tool's version still equals the request's
                // generation and the view still holds the very same geometry and projection
                // objects, compared by reference. A result for an older model or camera is
                // discarded, and so is a null result.
                if (loadGeneration == toolVersion && requestState.geometry == targetView.getGeometry() && requestState.projection == targetView.getProjection() && result != null) {
                    HitResult2 hit = result.hit;
                    String label = result.label;
                    // A non-empty label clears both the active and the pending snap before
                    // snapping is tried again.
                    if (label.length() > 0) {
                        measureTool.snapper.activeSnap = null;
                        measureTool.snapper.pendingSnap = null;
                    }
                    LineSnapper lineSnapper = measureTool.snapper;
                    HitResult2 resultHit = result.hit;
                    float screenX = loadRequest.screenX;
                    float screenY = loadRequest.screenY;
                    // The request's screen position is passed both as the point to snap near and
                    // as the touch position.
                    HitResult2 snappedHit = lineSnapper.snapTo(resultHit, screenX, screenY, requestState.density, new PointCoordinateMapper(loadRequest, 0), new PointCoordinateMapper(loadRequest, 1), screenX, screenY);
                    if (snappedHit != null) {
                        hit = snappedHit;
                    } else if (hit.snapped && label.length() == 0 && loadRequest.allowSnap) {
                        AtomicReference pendingRequests = measureTool.pendingResult;
                        long pendingGeneration = loadRequest.generation;
                        float pendingX = loadRequest.screenX;
                        float pendingY = loadRequest.screenY;
                        float[] blocked = loadRequest.blocked;
                        float[] anchorPoint = loadRequest.anchor;
                        DisplayMode requestMode = loadRequest.mode;
                        pendingRequests.set(new Request(pendingGeneration, requestState, pendingX, pendingY, anchorPoint, requestMode, loadRequest.orthogonal, blocked, false));
                        measureTool.scheduleCompute();
                        return;
                    }
                    // The tool receives the snapped hit if one was found, else the raw hit,
                    // together with the label.
                    measureTool.updatePoint(hit, label);
                    return;
                }
                return;
            default:
                // Any case id not listed above, including negative values, lands here.
                Ref.ObjectRef holder = (Ref.ObjectRef) this.contextRef;
                ModelRenderer renderer = (ModelRenderer) this.dataRef;
                PreviewSection state = (PreviewSection) this.extraRef;
                // The section state is applied only if this renderer is still the activity's
                // current one; a renderer that has since been replaced is left unchanged.
                if (((ServiceFactory) holder.element).activity.modelRenderer == renderer) {
                    renderer.setSectionState(state);
                    return;
                }
                return;
        }
    }
}
