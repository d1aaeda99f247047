/*
 * Runs one deferred action on the given ARPlacementActivity, chosen by the mode fixed at
 * construction. The actions are hiding the instruction, attempting or retrying placement, closing
 * the dialog, showing or hiding the loading overlay, finishing, refreshing UI, delivering a
 * result, tearing down session and renderer state, reloading the model, and redrawing the reticle.
 * Every branch reads the activity's fields when run() executes, not when the task was created.
 * Mode 10 is the full placement path: it checks tracking and bounds, resets the old anchor,
 * anchors at the camera and schedules ARPlacementTask follow-ups.
 */
package app.ar3;

import android.view.View;

import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.ARPlacementActivity;
import com.example.bim_inspector.ui.BoundingBox;
import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import java.util.Set;

import app.qr.TrackingLog;
import scene.LocalArSession;

public final class ArTaskRunnable implements Runnable {
    /** Metres ahead of the camera for the first placement (ModelAlignment keeps no distance); at least half the model size. */
    static final float PLACEMENT_DISTANCE = 1.5f;
    /**
     * Values 0 to 11 each have a case in run(); any other value falls to the default branch, which
     * hides the loading overlay.
     */
    public final int mode;
    public final ARPlacementActivity activity;

    public ArTaskRunnable(ARPlacementActivity aRPlacementActivity, int i) {
        this.mode = i;
        this.activity = aRPlacementActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ARPlacementActivity aRPlacementActivity = this.activity;
        switch (this.mode) {
            case 0:
                // The instruction is hidden only in placement mode, only after a plane is found
                // and only if the user has not pinned it; 8 is View.GONE, so it also stops taking
                // layout space.
                if (aRPlacementActivity.mode == PlacementMode.PLACEMENT && aRPlacementActivity.planeDetected && !aRPlacementActivity.instructionPinned) {
                    View view = aRPlacementActivity.tvInstruction;
                    view.setVisibility(8);
                    break;
                }
                break;
            case 1:
                aRPlacementActivity.attemptPlacement();
                break;
            case 2:
                android.app.Dialog loadingDialog = aRPlacementActivity.loadingDialog;
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // Cleared after dismissal, so a second run of this mode finds null and does
                // nothing more.
                aRPlacementActivity.loadingDialog = null;
                break;
            case 3:
                // The overlay is shown only while the activity is alive and loadingActive is still
                // set, so a request arriving after loading ended is dropped; controls are disabled
                // before the view is made visible (0 is View.VISIBLE).
                if (!aRPlacementActivity.isDestroyed() && aRPlacementActivity.loadingActive.get()) {
                    LoadingOverlay loadingOverlay = aRPlacementActivity.loadingOverlay;
                    if (loadingOverlay != null) {
                        loadingOverlay.setControlsEnabled(false);
                    }
                    aRPlacementActivity.findViewById(R.id.ar_loading).setVisibility(0);
                    break;
                }
                break;
            case 4:
                aRPlacementActivity.finish();
                break;
            case 5:
                // Unlike mode 1, which calls attemptPlacement unconditionally, this retry runs
                // only if placement was requested, nothing is placed yet and the render loop
                // reports ready.
                if (!aRPlacementActivity.modelPlaced && aRPlacementActivity.placementRequested && aRPlacementActivity.renderLoop.ready) {
                    aRPlacementActivity.attemptPlacement();
                    break;
                }
                break;
            case 6:
                aRPlacementActivity.updateUi();
                break;
            case 7:
                ResultListener resultListener = aRPlacementActivity.resultListener;
                if (resultListener != null) {
                    // The listener gets whatever lastResult holds when this runs; without a
                    // listener the result is not delivered.
                    resultListener.onResult(aRPlacementActivity.lastResult);
                    break;
                }
                break;
            case 8:
                // Teardown order: release the cloud session, stop the AR session and release the
                // background renderer, then reset the renderer's clip, section and highlight.
                LocalArSession localArSession = aRPlacementActivity.cloudSession;
                if (localArSession != null) {
                    localArSession.release();
                }
                // sessionRunning is cleared before stopping, so a second run skips both the stop
                // and the background renderer release; a failing setRunning(false) is swallowed
                // and the background renderer is still released.
                if (aRPlacementActivity.sessionRunning) {
                    aRPlacementActivity.sessionRunning = false;
                    try {
                        aRPlacementActivity.arSessionManager.setRunning(false);
                    } catch (Exception unused) {
                        // stopping the session is best effort
                    }
                    BackgroundRenderer backgroundRenderer = aRPlacementActivity.backgroundRenderer;
                    backgroundRenderer.release();
                }
                // ModelRenderer has no drag offset and no exploded view, so only the clip radius,
                // the section and the highlight are returned to their defaults.
                ModelRenderer arRenderer2 = aRPlacementActivity.modelRenderer;
                if (arRenderer2 != null && arRenderer2.clipRadius > 0.0f) {
                    arRenderer2.clipRadius = 0.0f;
                    // dirty tells the renderer to apply the cleared clip.
                    arRenderer2.dirty = true;
                }
                if (arRenderer2 != null) {
                    // The section is replaced only when it has a valid range, so a section without
                    // one keeps its current object.
                    if (arRenderer2.sectionState.hasValidRange()) {
                        arRenderer2.setSectionState(new PreviewSection());
                    }
                }
                // Highlight is switched off whenever a renderer exists, independent of the clip
                // and section checks above.
                ModelRenderer arRenderer3 = aRPlacementActivity.modelRenderer;
                if (arRenderer3 != null) {
                    arRenderer3.highlightMode = false;
                    arRenderer3.dirty = true;
                    break;
                }
                break;
            case 9:
                // The flag is cleared before the lifecycle check, so a later reload can still be
                // scheduled even when this one is skipped because the activity is finishing or
                // destroyed.
                aRPlacementActivity.reloadScheduled = false;
                if (!aRPlacementActivity.isDestroyed() && !aRPlacementActivity.isFinishing()) {
                    aRPlacementActivity.reloadModel();
                    break;
                }
                break;
            case 10:
                try {
                    // Places the model in front of the camera. Without tracking it retries after
                    // 500 ms. Any exception, including the two thrown below, schedules
                    // ARPlacementTask mode 15 after 500 ms.
                    if (!aRPlacementActivity.modelPlaced && aRPlacementActivity.mode == PlacementMode.PLACEMENT && !aRPlacementActivity.placementPaused && !aRPlacementActivity.isBusy()) {
                        // If the model is already placed, the mode is not PLACEMENT, placement is
                        // paused, the activity is busy or there is no session, the task ends with
                        // no retry scheduled.
                        Session session = aRPlacementActivity.arSessionManager.arSession;
                        if (session != null) {
                            // update() yields the current frame; its camera supplies both the
                            // tracking check and the pose the placement is computed from.
                            Frame frameUpdate = session.update();
                            Camera camera = frameUpdate.getCamera();
                            if (camera.getTrackingState() != TrackingState.TRACKING) {
                                aRPlacementActivity.handler.postDelayed(new ARPlacementTask(aRPlacementActivity, 14), 500L);
                            } else {
                                ModelRenderer arRenderer4 = aRPlacementActivity.modelRenderer;
                                BoundingBox bb;
                                if (arRenderer4 != null && (bb = arRenderer4.bounds) != null) {
                                    // The old anchor and alignment are dropped before the new
                                    // anchor exists, so a failed attempt leaves modelAnchor null
                                    // and modelPlaced false.
                                    Anchor anchor = aRPlacementActivity.modelAnchor;
                                    if (anchor != null) {
                                        anchor.detach();
                                    }
                                    aRPlacementActivity.modelAnchor = null;
                                    aRPlacementActivity.modelPlaced = false;
                                    ModelAlignment modelAlignment = aRPlacementActivity.modelSettings;
                                    // Yaw and both scale fields are zeroed and userAdjusted
                                    // cleared, discarding any earlier manual adjustment.
                                    modelAlignment.yawOffset = 0.0f;
                                    modelAlignment.scaleX = 0.0f;
                                    modelAlignment.scaleZ = 0.0f;
                                    aRPlacementActivity.userAdjusted = false;
                                    Pose pose = camera.getPose();
                                    aRPlacementActivity.updateCameraPose(pose);
                                    float f = PLACEMENT_DISTANCE;
                                    float[] fArr = aRPlacementActivity.placementOffset;
                                    float[] zAxis = pose.getZAxis();
                                    float[] xAxis = pose.getXAxis();
                                    // computePlacement takes the model bounds, the 1.5 m distance,
                                    // the stored placementOffset and the camera's Z and X axes;
                                    // its first three values become the translation registered
                                    // with the new anchor below.
                                    float[] fArrR = ColorUtils.computePlacement(bb, f, fArr, zAxis, xAxis);
                                    Pose poseMakeTranslation = Pose.makeTranslation(fArrR[0], fArrR[1], fArrR[2]);
                                    // Anchor at the camera position; the model is offset from it
                                    Anchor anchorCreateAnchor = session.createAnchor(Pose.makeTranslation(pose.tx(), pose.ty(), pose.tz()));
                                    // setReference decides success; on false the new anchor is
                                    // detached first so it does not stay attached, then the throw
                                    // sends control to the catch.
                                    if (aRPlacementActivity.anchorStore.setReference(anchorCreateAnchor, poseMakeTranslation)) {
                                        aRPlacementActivity.modelAnchor = anchorCreateAnchor;
                                        aRPlacementActivity.modelPlaced = true;
                                        // The first commit's placedOnce: the flag the frame loop draws the model by.
                                        aRPlacementActivity.targetFound = true;
                                        ModelAlignment modelAlignment2 = aRPlacementActivity.modelSettings;
                                        modelAlignment2.update();
                                        ModelRenderer arRenderer5 = aRPlacementActivity.modelRenderer;
                                        float[] fArrF = arRenderer5 != null ? arRenderer5.getAnchorMatrixCopy() : null;
                                        ((TrackingLog) aRPlacementActivity.lazyLogger.getValue()).log("placement zeroBelowCamera=" + (fArrF != null ? Float.valueOf(pose.ty() - fArrF[13]) : null) + " minY=" + bb.getMinY() + " maxY=" + bb.getMaxY());
                                        // Follow-ups are task 12 after 100 ms on the handler and
                                        // task 13 on the UI thread; placementRetries is reset only
                                        // on this success path.
                                        aRPlacementActivity.handler.postDelayed(new ARPlacementTask(aRPlacementActivity, 12), 100L);
                                        aRPlacementActivity.runOnUiThread(new ARPlacementTask(aRPlacementActivity, 13));
                                        aRPlacementActivity.placementRetries = 0;
                                        break;
                                    } else {
                                        anchorCreateAnchor.detach();
                                        throw new IllegalStateException("\u041f\u0440\u0438\u0432\u044f\u0437\u043a\u0430 \u043c\u043e\u0434\u0435\u043b\u0438 \u0435\u0449\u0451 \u043d\u0435 \u043e\u0442\u0441\u043b\u0435\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f");
                                    }
                                } else {
                                    throw new IllegalStateException("Model bounds are not ready");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    aRPlacementActivity.handler.postDelayed(new ARPlacementTask(aRPlacementActivity, 15), 500L);
                }
                break;
            case 11:
                // Forces the reticle view to redraw.
                aRPlacementActivity.findViewById(R.id.qr_scan_reticle).invalidate();
                break;
            default:
                // Mirror of mode 3: the overlay is hidden and its controls re-enabled only after
                // loadingActive has been cleared; with no overlay object only the view is hidden.
                if (!aRPlacementActivity.isDestroyed() && !aRPlacementActivity.loadingActive.get()) {
                    aRPlacementActivity.findViewById(R.id.ar_loading).setVisibility(8);
                    LoadingOverlay loadingOverlay2 = aRPlacementActivity.loadingOverlay;
                    if (loadingOverlay2 != null) {
                        loadingOverlay2.setControlsEnabled(true);
                        break;
                    }
                }
                break;
        }
    }
}
