/*
 * Runs one deferred action, chosen by an integer kind, on a target object and a payload, so a
 * single Runnable type can serve many callbacks posted to executors, handlers and UI threads.
 * Kinds 0 to 7 forward to WorkManager internals, font callbacks or constraint listeners, and the
 * rest drive the model viewer, AR placement, capture, recording and mesh work. Some kinds do
 * background work and then post a follow-up instance of this class: kind 14 posts kind 15 with the
 * save result, and kind 19 posts kind 20 with the built geometry. Each kind casts target and
 * payload to the types it expects, so the constructor arguments must match the chosen kind.
 */
package app.dispatch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.splashscreen.SplashScreenViewProvider;
import androidx.work.ListenableWorker;
import androidx.work.impl.Processor;
import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import app.ar.MediaStoreEntry;
import app.ar2.ArTools;
import app.ar3.ArCaptureController;
import app.ar3.ArPlacementCallback;
import app.ar3.ARPlacementTask;
import app.ar3.ArSessionHelper;
import app.ar3.DialogCancelListener;
import app.ar3.DialogShowListener;
import app.ar3.DismissHandler;
import app.ar3.InfoSheetDialog;
import app.ar3.MeshBvh;
import app.ar3.MeshCache;
import app.ar3.MeshProcessor;
import app.ar3.ModelAxisDialogs;
import app.ar3.ModelRenderer;
import app.ar3.OverlayLabelLayout;
import app.ar3.PlacementDialogListener;
import app.ar3.PlacementMode;
import app.ar3.PlanGeometry;
import app.ar3.PlanPanel;
import app.ar3.QrPreviewView;
import app.ar3.RecordingState;
import app.ar3.Solid;
import app.depth.ValueProvider;
import app.qr.Detection;
import app.qr.ModelType;
import app.qr.QrMarker;
import app.qr.TrackingLog;
import app.viewer.CallbackDispatcher;
import app.viewer.FilePickCallback;
import app.viewer.GlbMesh;
import app.viewer.GlbModel;
import app.viewer.ModelAxes;
import app.viewer.ModelCache;
import app.viewer.ModelEntry;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.ui.ARPlacementActivity;
import com.example.bim_inspector.ui.ARVideoRecordingService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;
import kotlin.text.Charsets;

import scene.LocalArSession;
import scene.LocalSceneMap;
import scene.SceneFileCache;

/** Runs one of several queued actions, selected by {@code kind}, on its target and payload. */
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run(); any value without its own case falls to the dialog-focus
     * branch.
     */
    public final int kind;
    /**
     * Second argument of the chosen action; its type depends on kind, and some kinds never read
     * it.
     */
    public final Object payload;
    /**
     * Object the chosen action works on; cast to a different type in each branch.
     */
    public final Object target;

    /**
     * Arguments come in the order target, kind, payload, which differs from the field order.
     */
    public DispatchRunnable(Object obj, int i, Object obj2) {
        this.kind = i;
        this.target = obj;
        this.payload = obj2;
    }

    @Override
    public final void run() {
        ModelEntry currentModel;
        int i = this.kind;
        boolean z = false;
        Object obj = this.target;
        Object obj2 = this.payload;
        // Each case returns on its own, so there is no fall-through between kinds.
        switch (i) {
            case 0:
                Processor processor = (Processor) obj;
                String workSpecId = (String) obj2;
                // The Processor's lock and outer-listener list are private; its public onExecuted
                // notifies every outer listener under that lock. Every listener receives the id
                // with false.
                processor.onExecuted(workSpecId, false);
                return;
            case 1:
                // obj is the WorkerWrapper's result future (a private field of the wrapper).
                ListenableFuture workerResultFuture = (ListenableFuture) obj;
                // Only a cancelled worker result propagates, with interruption, to the payload
                // future; a completed or running one leaves it untouched.
                if (workerResultFuture.isCancelled()) {
                    ((ListenableFuture) obj2).cancel(true);
                    return;
                }
                return;
            case 2:
                // Work timeout: obj is the Processor, obj2 the work-spec id.
                Processor timedOutProcessor = (Processor) obj;
                String timedOutId = (String) obj2;
                Intrinsics.checkNotNullParameter(timedOutProcessor, "this$0");
                Intrinsics.checkNotNullParameter(timedOutId, "$token");
                timedOutProcessor.stopWork(timedOutId);
                return;
            case 3:
                // obj schedules the next task of the serial executor (SerialExecutor.scheduleNext is
                // package-private).
                Runnable scheduleNext = (Runnable) obj;
                // scheduleNext runs in finally, so it happens even when the wrapped runnable throws.
                try {
                    ((Runnable) obj2).run();
                    return;
                } finally {
                    scheduleNext.run();
                }
            case 4:
                ((ResourcesCompat.FontCallback) obj).onFontRetrieved((Typeface) obj2);
                return;
            case 5:
                // Every listener in the list receives the same state object, in list order.
                List list = (List) obj;
                // obj2 is the tracker's current state (ConstraintTracker.mCurrentState is
                // package-private).
                Object currentState = obj2;
                Intrinsics.checkNotNullParameter(list, "$listenersList");
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    ((ConstraintListener) it.next()).onConstraintChanged(currentState);
                }
                return;
            case 6:
                // obj is the worker of the WorkForegroundRunnable (its fields are private).
                ListenableWorker foregroundWorker = (ListenableWorker) obj;
                SettableFuture resultFuture = (SettableFuture) obj2;
                // A stopped worker cancels the result future; otherwise the result future
                // follows the worker's foreground info.
                if (!foregroundWorker.isStopped()) {
                    resultFuture.setFuture(foregroundWorker.getForegroundInfoAsync());
                    return;
                } else {
                    resultFuture.cancel(true);
                    return;
                }
            case 7:
                // ConstraintTrackingWorker's lock, unmet flag and future are package-private: obj is
                // its result future and obj2 the delegate's future; the retry case when
                // constraints became unmet is left to the worker.
                SettableFuture constraintFuture = (SettableFuture) obj;
                ListenableFuture taskFuture = (ListenableFuture) obj2;
                constraintFuture.setFuture(taskFuture);
                return;
            case 8:
                Exception exc = (Exception) obj2;
                MainActivity mainActivity = (MainActivity) obj;
                // Which overlay is removed depends on overlayShown, so the model preview and the
                // loading view are not both hidden.
                if (mainActivity.overlayShown) {
                    mainActivity.hideModelPreview();
                } else {
                    mainActivity.hideLoading();
                }
                View view = mainActivity.btnLoadDemo;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("btnLoadDemo");
                    throw null;
                }
                // Re-enabling the demo button and clearing loading lets the user start another
                // load after the failure.
                view.setEnabled(true);
                mainActivity.loading = false;
                String errorText = "Ошибка: " + exc.getMessage();
                Intrinsics.checkNotNullParameter(errorText, "message");
                Intrinsics.checkNotNullParameter(errorText.toString(), "message");
                return;
            case 9:
                SplashScreenViewProvider splashScreenViewProvider = (SplashScreenViewProvider) obj;
                FilePickCallback filePickCallback = (FilePickCallback) obj2;
                Intrinsics.checkNotNullParameter(splashScreenViewProvider, "$splashScreenViewProvider");
                Intrinsics.checkNotNullParameter(filePickCallback, "$finalListener");
                // Bringing the splash view to the front keeps it above the content while
                // fadeOutAndDismiss animates it away.
                splashScreenViewProvider.getView().bringToFront();
                filePickCallback.fadeOutAndDismiss(splashScreenViewProvider);
                return;
            case 10:
                String str2 = (String) obj2;
                TrackingLog trackingLog = (TrackingLog) obj;
                // Any failure while rotating or appending is caught and kept inside this branch,
                // so a logging error never reaches the thread running this task.
                try {
                    File file = trackingLog.logFile;
                    // Keep one previous copy once the log grows past 128 KiB, then start over.
                    if (file.length() > 131072) {
                        // The copy replaces the previous one and is made before the live file is
                        // emptied, so older lines survive until the next rotation.
                        FilesKt.copyTo(file, new File(file.getParentFile(), "ar-tracking.previous.txt"), true, 8192);
                        FilesKt.writeText(file, "", Charsets.UTF_8);
                    }
                    Charset charset = Charsets.UTF_8;
                    Intrinsics.checkNotNullParameter(file, "<this>");
                    Intrinsics.checkNotNullParameter(str2, "text");
                    Intrinsics.checkNotNullParameter(charset, "charset");
                    // The true flag opens the log in append mode, so each entry is added after
                    // earlier ones, encoded as UTF-8.
                    FileOutputStream fileOutputStream = new FileOutputStream(file, true);
                    try {
                        fileOutputStream.write(str2.getBytes(charset));
                    } catch (Throwable th) {
                        // closeFinally closes the stream while keeping the write failure as the
                        // primary exception, which is then rethrown to the outer catch.
                        CloseableKt.closeFinally(fileOutputStream, th);
                        throw th;
                    }
                    fileOutputStream.close();
                    return;
                } catch (Throwable th2) {
                    ResultKt.createFailure(th2);
                    return;
                }
            case 11:
                ValueProvider valueProvider = (ValueProvider) obj;
                try {
                    // Only the exception's class name is logged on failure, not its message or
                    // stack trace.
                    valueProvider.write();
                    return;
                } catch (Exception e2) {
                    Log.w("DepthCapture", "Capture write failed: ".concat(e2.getClass().getSimpleName()));
                    return;
                }
            case 12:
                LocalArSession localArSession = (LocalArSession) obj;
                ArPlacementCallback arPlacementCallback = (ArPlacementCallback) obj2;
                String str3 = localArSession.sceneId;
                // The session is marked paused exactly when the store already has a saved scene
                // for this scene id; tracking is switched on either way.
                if (localArSession.sceneStore.loadScene(str3) != null) {
                    z = true;
                }
                localArSession.paused = z;
                localArSession.tracking = true;
                // A closed session skips the callback, so no result reaches a caller that has
                // already gone away.
                if (!localArSession.closed) {
                    arPlacementCallback.invoke(localArSession.paused);
                    return;
                }
                return;
            case 13:
                ((OverlayLabelLayout) obj).placeLabel((View) obj2);
                return;
            case 14:
                ArCaptureController arCaptureController = (ArCaptureController) obj;
                Context context = arCaptureController.appContext;
                Bitmap bitmap = (Bitmap) obj2;
                // Starts false and becomes true only after the PNG is fully written and published,
                // so kind 15 can tell success from failure.
                Ref.BooleanRef booleanRef = new Ref.BooleanRef();
                MediaStoreEntry mediaStoreEntry = null;
                try {
                    Intrinsics.checkNotNullExpressionValue(context, "app");
                    mediaStoreEntry = new MediaStoreEntry(context, false);
                    // Mode w opens the new media entry for writing; a null stream is turned into
                    // an exception so the cleanup path runs.
                    OutputStream openOutputStream = context.getContentResolver().openOutputStream((Uri) mediaStoreEntry.uri, "w");
                    if (openOutputStream == null) {
                        throw new IllegalStateException("Required value was null.");
                    }
                    try {
                        // PNG ignores the quality value; a false return from compress is treated
                        // as a failure, like an exception.
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, openOutputStream)) {
                            throw new IllegalStateException("Check failed.");
                        }
                    } catch (Throwable th3) {
                        CloseableKt.closeFinally(openOutputStream, th3);
                        throw th3;
                    }
                    openOutputStream.close();
                    mediaStoreEntry.publish();
                    booleanRef.element = true;
                } catch (Exception e3) {
                    // A failed save removes the half-written media entry; errors from that delete
                    // are ignored so the original failure is still logged.
                    if (mediaStoreEntry != null) {
                        try {
                            ((Context) mediaStoreEntry.context).getContentResolver().delete((Uri) mediaStoreEntry.uri, null, null);
                        } catch (Exception unused) {
                        }
                    }
                    Log.w("ARCapture", "Saving photo failed", e3);
                } finally {
                    // The bitmap is recycled on every path, so the caller must not use it after
                    // posting this task.
                    bitmap.recycle();
                }
                // The result is handed back through the controller's handler as kind 15, even
                // after a failure.
                arCaptureController.handler.post(new DispatchRunnable(arCaptureController, 15, booleanRef));
                return;
            case 15:
                ArCaptureController arCaptureController2 = (ArCaptureController) obj;
                Ref.BooleanRef booleanRef2 = (Ref.BooleanRef) obj2;
                // Nothing is touched after the controller is destroyed; otherwise the busy flag is
                // cleared first so another screenshot can be taken.
                if (!arCaptureController2.destroyed) {
                    arCaptureController2.screenshotBusy = false;
                    arCaptureController2.updateRecordingUi();
                    // The outcome message is shown only when hasPermission is set; the recording
                    // UI is refreshed regardless.
                    if (arCaptureController2.hasPermission) {
                        String messageText;
                        if (booleanRef2.element) {
                            messageText = "Скриншот сохранён в галерею · SAMPLE VIEWER";
                        } else {
                            messageText = "Не удалось сохранить снимок. Проверьте свободное место.";
                        }
                        arCaptureController2.showMessage(messageText);
                    }
                    return;
                }
                return;
            case 16:
                ARPlacementActivity aRPlacementActivity = (ARPlacementActivity) obj;
                Detection detection = (Detection) obj2;
                int i5 = ARPlacementActivity.DEFAULT_INDEX;
                // The dialog opens only while the activity is alive, in CALIBRATION mode, and this
                // detection is still the pending one; otherwise the detection is discarded.
                if (aRPlacementActivity.isFinishing() || aRPlacementActivity.isDestroyed() || aRPlacementActivity.mode != PlacementMode.CALIBRATION || aRPlacementActivity.pendingAnchor.get() != detection) {
                    AtomicReference atomicReference = aRPlacementActivity.pendingAnchor;
                    do {
                        // Clears the pending slot and detaches the anchor only if the slot still
                        // holds this detection; if another detection has replaced it, the loop
                        // exits and neither that detection nor its anchor is touched.
                        if (atomicReference.compareAndSet(detection, null)) {
                            detection.anchor.detach();
                            return;
                        }
                    } while (atomicReference.get() == detection);
                    return;
                }
                QrMarker qrMarker = detection.marker;
                ModelType modelType = detection.coordinateSystem;
                boolean z2 = aRPlacementActivity.qrEditing;
                QrPreviewView qrPreviewView = new QrPreviewView(aRPlacementActivity, qrMarker, modelType, z2);
                // Editing mode is consumed by this preview: the flag is cleared and the edit
                // button refreshed right after the view is built with it.
                aRPlacementActivity.qrEditing = false;
                aRPlacementActivity.updateQrEditButton();
                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(aRPlacementActivity);
                dialogBuilder.setTitle("Принять QR?");
                ScrollView scrollView = new ScrollView(aRPlacementActivity);
                scrollView.addView(qrPreviewView);
                dialogBuilder.setView(scrollView);
                // Both buttons get null listeners here; their behaviour comes from the show
                // listener, and the dismiss handler takes the detection for clean-up.
                dialogBuilder.setPositiveButton("Принять QR", null);
                dialogBuilder.setNegativeButton("Переснять", null);
                AlertDialog anchorHolder = dialogBuilder.create();
                anchorHolder.setOnShowListener(new DialogShowListener(anchorHolder, qrPreviewView, aRPlacementActivity));
                anchorHolder.setOnDismissListener(new DismissHandler(aRPlacementActivity, anchorHolder, detection, 0));
                // Keeping the dialog in sceneUpdater lets the activity reach the open dialog
                // later.
                aRPlacementActivity.sceneUpdater = anchorHolder;
                anchorHolder.show();
                return;
            case 17:
                ModelRenderer modelRenderer = (ModelRenderer) obj;
                ARPlacementActivity aRPlacementActivity2 = (ARPlacementActivity) obj2;
                int i6 = ARPlacementActivity.DEFAULT_INDEX;
                // When allVisibleHidden() reports true the selection is removed from hiddenIds,
                // otherwise it is added; with hiddenIds {1} and selection {2,3} the result is {1}
                // or {1,2,3}.
                if (modelRenderer.allVisibleHidden()) {
                    modelRenderer.hiddenIds = SetsKt.minus(modelRenderer.hiddenIds, modelRenderer.selection);
                } else {
                    modelRenderer.hiddenIds = SetsKt.plus(modelRenderer.hiddenIds, modelRenderer.selection);
                }
                // Marking the renderer dirty makes it redraw with the new hidden set; the
                // preferences are saved before task 24 updates the UI.
                modelRenderer.dirty = true;
                aRPlacementActivity2.modelBinder.persistPrefs();
                aRPlacementActivity2.runOnUiThread(new ARPlacementTask(aRPlacementActivity2, 24));
                return;
            case 18:
                ARPlacementActivity aRPlacementActivity3 = (ARPlacementActivity) obj;
                Exception exc2 = (Exception) obj2;
                // The error dialog appears only in CALIBRATION mode; in any other mode the failure
                // is dropped without notice.
                if (aRPlacementActivity3.mode == PlacementMode.CALIBRATION) {
                    MaterialAlertDialogBuilder dialogBuilder2 = new MaterialAlertDialogBuilder(aRPlacementActivity3);
                    dialogBuilder2.setTitle("Высота не изменена");
                    String message = exc2.getMessage();
                    // A null exception message falls back to a fixed prompt asking for the height
                    // QR codes to be scanned again.
                    if (message == null) {
                        message = "Переснимите высотные QR";
                    }
                    dialogBuilder2.setMessage(message);
                    dialogBuilder2.setPositiveButton("Переснять", new PlacementDialogListener(aRPlacementActivity3, 0));
                    dialogBuilder2.setNegativeButton("Отмена", new PlacementDialogListener(aRPlacementActivity3, 1));
                    dialogBuilder2.setOnCancelListener(new DialogCancelListener(aRPlacementActivity3, 0));
                    dialogBuilder2.show();
                    return;
                }
                return;
            case 19:
                GlbModel glbModel = (GlbModel) obj;
                ARPlacementActivity aRPlacementActivity4 = (ARPlacementActivity) obj2;
                int i7 = ARPlacementActivity.DEFAULT_INDEX;
                try {
                    // Geometry is built on the calling thread and only the result crosses to the
                    // UI thread as kind 20; a failure is logged and no plan update is posted.
                    PlanGeometry geometry = ModelAxisDialogs.prepareMeshData(glbModel);
                    PlanGeometry faceGeometry = (PlanGeometry) geometry.faceIndex.getValue();
                    aRPlacementActivity4.runOnUiThread(new DispatchRunnable(aRPlacementActivity4, 20, geometry));
                    return;
                } catch (Exception e4) {
                    Log.w("ARPlacement", "Plan geometry unavailable", e4);
                    return;
                }
            case 20:
                ARPlacementActivity aRPlacementActivity5 = (ARPlacementActivity) obj;
                PlanGeometry planGeometry = (PlanGeometry) obj2;
                int i8 = ARPlacementActivity.DEFAULT_INDEX;
                // A destroyed activity ignores late geometry; a live one must already have
                // planController set, or an uninitialized-property exception is thrown.
                if (!aRPlacementActivity5.isDestroyed()) {
                    PlanPanel planPanel = aRPlacementActivity5.planController;
                    if (planPanel != null) {
                        planPanel.updateStatus(true);
                        planPanel.modelView.setGeometry(planGeometry);
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("planController");
                        throw null;
                    }
                }
                return;
            case 21:
                ARPlacementActivity aRPlacementActivity6 = (ARPlacementActivity) obj;
                String str4 = (String) obj2;
                // The hint is stored and shown only while the activity is neither destroyed nor
                // finishing.
                if (!aRPlacementActivity6.isDestroyed() && !aRPlacementActivity6.isFinishing()) {
                    aRPlacementActivity6.trackingHint = str4;
                    aRPlacementActivity6.updateTrackingHint();
                    return;
                }
                return;
            case 22:
                ARPlacementActivity aRPlacementActivity7 = (ARPlacementActivity) obj;
                ArTools arTools2 = (ArTools) obj2;
                // The plane search restarts, with frameCounter reset to zero, only when no target
                // has been found and no cloud session is active.
                if (!aRPlacementActivity7.isDestroyed() && !aRPlacementActivity7.isFinishing() && !((ARPlacementActivity) arTools2.target).targetFound && !aRPlacementActivity7.isCloudActive()) {
                    aRPlacementActivity7.frameCounter = 0;
                    aRPlacementActivity7.requestInitialPlane();
                    return;
                }
                return;
            case 23:
                ARVideoRecordingService aRVideoRecordingService = (ARVideoRecordingService) obj;
                Intent intent = (Intent) obj2;
                RecordingState recordingState = ARVideoRecordingService.state;
                try {
                    // Any exception from starting the recording is routed to onRecordingError
                    // instead of escaping the service thread.
                    aRVideoRecordingService.startRecording(intent);
                    return;
                } catch (Exception e5) {
                    aRVideoRecordingService.onRecordingError(e5);
                    return;
                }
            case 24:
                Exception exc3 = (Exception) obj2;
                ARVideoRecordingService aRVideoRecordingService2 = (ARVideoRecordingService) obj;
                RecordingState recordingState2 = ARVideoRecordingService.state;
                aRVideoRecordingService2.onRecordingError(exc3);
                return;
            case 25:
                MeshProcessor meshProcessor = (MeshProcessor) obj;
                float[] fArr = (float[]) obj2;
                try {
                    List list2 = meshProcessor.pendingMeshes;
                    // The per-mesh BVH list is built on the first run and reused through
                    // pendingMeshes, with one MeshBvh per mesh in the same order, so indices match
                    // the mesh list.
                    if (list2 == null) {
                        Iterable meshes = meshProcessor.meshes;
                        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(meshes, 10));
                        Iterator it2 = meshes.iterator();
                        while (it2.hasNext()) {
                            arrayList.add(new MeshBvh((GlbMesh) it2.next()));
                        }
                        meshProcessor.pendingMeshes = arrayList;
                        list2 = arrayList;
                    }
                    // Collects the index of each mesh for which isClosedVolume reports true for
                    // the given point array.
                    IntRange indices = CollectionsKt.getIndices(list2);
                    HashSet hashSet = new HashSet();
                    Iterator indexIterator = indices.iterator();
                    while (true) {
                        Iterator progressionIterator = indexIterator;
                        if (!progressionIterator.hasNext()) {
                            break;
                        }
                        Object next = progressionIterator.next();
                        if (((MeshBvh) list2.get(((Number) next).intValue())).isClosedVolume(fArr)) {
                            hashSet.add(next);
                        }
                    }
                    if (!meshProcessor.closed) {
                        // state changes only when two runs in a row give the same set: with
                        // loadedIds {0,2}, a result of {0,2} sets state and makes loading true,
                        // while {1} leaves state alone, makes loading false and stores {1} for the
                        // next comparison.
                        if (hashSet.equals(meshProcessor.loadedIds)) {
                            meshProcessor.state = hashSet;
                        }
                        meshProcessor.loading = hashSet.equals(meshProcessor.loadedIds);
                        meshProcessor.loadedIds = hashSet;
                        return;
                    }
                    return;
                } catch (Exception e) {
                    // Non-interrupt exceptions are rethrown; an interrupt restores the thread's
                    // interrupt flag and ends quietly.
                    if (!(e instanceof InterruptedException)) {
                        throw e;
                    }
                    Thread.currentThread().interrupt();
                    return;
                } finally {
                    // Clearing running in finally lets the next run be started even after an
                    // exception.
                    meshProcessor.running.set(false);
                }
            case 26:
                MainActivity mainActivity2 = (MainActivity) obj;
                CallbackDispatcher callbackDispatcher = (CallbackDispatcher) obj2;
                try {
                    Context applicationContext = mainActivity2.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    // Any failure to read the current model is treated as having no model, so the
                    // UI callback still runs.
                    currentModel = new ModelCache(applicationContext).findCurrentModelEntry();
                } catch (Exception unused3) {
                    currentModel = null;
                }
                String sceneKey;
                if (currentModel != null) {
                    ModelAxes modelAxes = currentModel.axes;
                    // The key joins the model hash with the up and forward axes, so a hash h with
                    // up Y and forward Z gives h_Y_Z; changing either axis looks up a different
                    // saved scene.
                    sceneKey = currentModel.hash + "_" + modelAxes.up + "_" + modelAxes.forward;
                } else {
                    sceneKey = null;
                }
                Object fileNamePattern = SceneFileCache.FILE_NAME_PATTERN;
                File file2 = new File(mainActivity2.getFilesDir(), "local_ar_scenes");
                SceneFileCache sceneFileCache = new SceneFileCache(file2);
                // Without a current model no scene file is read and the map stays null; the lookup
                // happens on this thread and the result is posted to the UI thread.
                LocalSceneMap localSceneMap = sceneKey != null ? sceneFileCache.loadScene(sceneKey) : null;
                mainActivity2.runOnUiThread(new TaskRunnable(mainActivity2, localSceneMap, callbackDispatcher, sceneKey, 2));
                return;
            case 27:
                MeshCache meshCache = (MeshCache) obj;
                Set set2 = (Set) obj2;
                try {
                    Object solids = meshCache.lock;
                    // First pass: collects every solid that has at least one part id in the
                    // requested selection.
                    ArrayList arrayList2 = new ArrayList();
                    for (Object obj3 : (Iterable) solids) {
                        List list6 = ((Solid) obj3).parts;
                        if (list6 == null || !list6.isEmpty()) {
                            Iterator it3 = list6.iterator();
                            while (it3.hasNext()) {
                                if (set2.contains(((Number) it3.next()).intValue())) {
                                    arrayList2.add(obj3);
                                    break;
                                }
                            }
                        }
                    }
                    // Starts from the selected ids; parts of solids enclosed by a selected solid
                    // are added below.
                    Set containedParts = CollectionsKt.toMutableSet(set2);
                    Iterator it4 = ((List) meshCache.lock).iterator();
                    solidLoop:
                    while (it4.hasNext()) {
                        Solid solid = (Solid) it4.next();
                        // Every solid re-checks that the cache is still open and the selection
                        // still equals the requested set; if either fails, the work stops and
                        // nothing is cached.
                        if (!meshCache.closed && Intrinsics.areEqual(meshCache.selection, set2)) {
                            List list7 = solid.parts;
                            if (list7 == null || !list7.isEmpty()) {
                                Iterator it5 = list7.iterator();
                                while (it5.hasNext()) {
                                    // Solids that already touch the selection are skipped, since
                                    // their parts are either in the set or not meant to be added.
                                    if (set2.contains(((Number) it5.next()).intValue())) {
                                        continue solidLoop;
                                    }
                                }
                            }
                            if (arrayList2.isEmpty()) {
                                continue;
                            }
                            Iterator it6 = arrayList2.iterator();
                            while (it6.hasNext()) {
                                Solid solid2 = (Solid) it6.next();
                                // A cheap bounding-box test with a small negative tolerance comes
                                // before the mesh containment test; with selection {5}, solid A
                                // holding part 5 and solid B holding part 7 inside A, the result
                                // is {5,7}.
                                if (ArSessionHelper.containsBox(solid2.bounds, solid.bounds, -1.0E-5d) && meshCache.getOrCreateMesh(solid2).containsMesh(meshCache.getOrCreateMesh(solid))) {
                                    containedParts.addAll(solid.parts);
                                    break;
                                }
                            }
                        } else {
                            return;
                        }
                    }
                    // The result is stored together with the selection it was computed for, so
                    // readers can check it against the current selection.
                    if (!meshCache.closed && Intrinsics.areEqual(meshCache.selection, set2)) {
                        Set partSet = CollectionsKt.toSet(containedParts);
                        meshCache.selectionCache = new Pair(set2, partSet);
                        return;
                    }
                    return;
                } catch (Exception e6) {
                    // A failure leaves the previous cache unchanged and only logs a warning.
                    Log.w("SectionSolids", "Section containment unavailable", e6);
                    return;
                }
            default:
                InfoSheetDialog infoSheetDialog = (InfoSheetDialog) obj;
                View textInput = (TextInputEditText) obj2;
                if (infoSheetDialog.isShowing()) {
                    infoSheetDialog.show();
                }
                // The input field gets focus whether or not the dialog was showing.
                textInput.requestFocus();
                return;
        }
    }
}
