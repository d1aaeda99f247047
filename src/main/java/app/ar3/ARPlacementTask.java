/*
 * Runs one of many small actions on an ARPlacementActivity, chosen by the integer given at
 * construction, so one Runnable class can fill runOnUiThread, animator end actions and similar
 * slots. Several actions change activity state and then post a follow-up through runOnUiThread: 0
 * to 19, 5 to 22, 6 to 23, 7 to 20, 8 to 18 and 9 to 21, while 4 chains to 17 when its fade ends.
 * Actions 0, 7 and the default branch form an adjust cycle: 0 saves ModelAlignment into a
 * PlanState, 7 commits and drops it, and the default branch restores it. Action 16 fits model
 * heights to tracked anchors.
 */
package app.ar3;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ar.SupportUtils;
import app.dispatch.DispatchRunnable;
import app.dispatch.SwitchTask;
import app.qr.Detection;
import app.qr.ModelFitResult;
import app.qr.QrMarker;
import scene.LocalArSession;

import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.ARPlacementActivity;
import com.google.ar.core.TrackingState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import androidx.lifecycle.Lifecycle;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ARPlacementTask implements Runnable {
    /**
     * Selects the switch branch in run(). 14 and 15 share a branch, and 3 and 10 do the same
     * thing. Any value outside 0 to 28, including negatives, falls to the default restore branch.
     */
    public final int action;
    public final ARPlacementActivity activity;

    public ARPlacementTask(ARPlacementActivity aRPlacementActivity, int i) {
        this.action = i;
        this.activity = aRPlacementActivity;
    }

    @Override
    public final void run() {
        ARPlacementActivity aRPlacementActivity = this.activity;
        switch (this.action) {
            case 0:
                // The snapshot is taken only while a target is found in placement mode; in every
                // other case the controls are still refreshed through action 19.
                if (aRPlacementActivity.targetFound && aRPlacementActivity.mode == PlacementMode.PLACEMENT) {
                    ModelAlignment modelAlignment = aRPlacementActivity.modelSettings;
                    float f = modelAlignment.offsetY;
                    float f2 = modelAlignment.scale;
                    float f3 = modelAlignment.yawBase;
                    float f4 = modelAlignment.yawOffset;
                    Float f5 = modelAlignment.cachedAngle;
                    float[] fArr = modelAlignment.baseMatrix;
                    float f6 = modelAlignment.scaleX;
                    float f7 = modelAlignment.scaleZ;
                    // The matrix is copied so later edits to modelSettings.baseMatrix cannot
                    // change the saved snapshot; a null matrix stays null.
                    float[] copyOf = fArr != null ? Arrays.copyOf(fArr, fArr.length) : null;
                    // This PlanState is what the default branch writes back on cancel and what
                    // action 7 throws away on commit.
                    aRPlacementActivity.modelManager = new PlanState(f, f2, f3, f4, f5, copyOf, f6, f7);
                    aRPlacementActivity.isAdjusting = true;
                    aRPlacementActivity.modelSettings.active = true;
                }
                aRPlacementActivity.runOnUiThread(new ARPlacementTask(aRPlacementActivity, 19));
                break;
            case 1:
                ModelRenderer simpleArRenderer = aRPlacementActivity.modelRenderer;
                if (simpleArRenderer != null) {
                    // Passes zero and null to the renderer's section settings; when no renderer
                    // exists yet the action does nothing.
                    simpleArRenderer.setSectionSettings(0.0f, null);
                    break;
                }
                break;
            case 2:
                // Full placement reset: the found target, alignment offsets, recorded and live
                // anchors, frame counter, base matrix, cached angle and scales are cleared before
                // any view is touched.
                aRPlacementActivity.targetFound = false;
                aRPlacementActivity.modelSettings.active = false;
                ModelAlignment modelAlignment2 = aRPlacementActivity.modelSettings;
                modelAlignment2.offsetY = 0.0f;
                modelAlignment2.yawBase = 0.0f;
                modelAlignment2.yawOffset = 0.0f;
                aRPlacementActivity.qrAnchorMatrix = null;
                aRPlacementActivity.clearRecordedAnchors();
                aRPlacementActivity.detachAllAnchors();
                aRPlacementActivity.frameCounter = 0;
                ModelAlignment modelAlignment3 = aRPlacementActivity.modelSettings;
                modelAlignment3.baseMatrix = null;
                modelAlignment3.cachedAngle = null;
                modelAlignment3.scaleX = 0.0f;
                modelAlignment3.scaleZ = 0.0f;
                View view = aRPlacementActivity.joystickContainer;
                // Each lateinit view is checked before use; an unassigned one throws Kotlin's
                // uninitialized-property exception, and by then the state fields above are already
                // reset.
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("joystickContainer");
                    throw null;
                }
                // 0 is View.VISIBLE and 8 is View.GONE.
                view.setVisibility(0);
                View view2 = aRPlacementActivity.btnPlace;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("btnPlace");
                    throw null;
                }
                view2.setEnabled(true);
                View view3 = aRPlacementActivity.btnPlace;
                if (view3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("btnPlace");
                    throw null;
                }
                view3.setAlpha(1.0f);
                View view4 = aRPlacementActivity.tvInstruction;
                if (view4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tvInstruction");
                    throw null;
                }
                view4.setVisibility(8);
                View view5 = aRPlacementActivity.targetOverlay;
                if (view5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("targetOverlay");
                    throw null;
                }
                view5.setVisibility(8);
                View view6 = aRPlacementActivity.btnResetModel;
                if (view6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("btnResetModel");
                    throw null;
                }
                // The reset button is disabled and dimmed to 40 percent opacity to match.
                view6.setEnabled(false);
                View view7 = aRPlacementActivity.btnResetModel;
                if (view7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("btnResetModel");
                    throw null;
                }
                view7.setAlpha(0.4f);
                ((SeekBar) aRPlacementActivity.findViewById(R.id.initial_height)).setProgress(100);
                // Runs after every field and view is set, so the control states reflect the reset.
                aRPlacementActivity.updateControlStates();
                break;
            case 3:
                aRPlacementActivity.positionDoubleTapHint();
                break;
            case 4:
                // Gesture tracking goes back to NONE at once, while the hint fades over 300 ms;
                // action 17 then sets it GONE so it stops taking layout space.
                aRPlacementActivity.tapGesture = CalibrationStep.NONE;
                aRPlacementActivity.previousTapGesture = CalibrationStep.NONE;
                View view8 = aRPlacementActivity.tvDoubleTapHint;
                if (view8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tvDoubleTapHint");
                    throw null;
                }
                view8.animate().alpha(0.0f).setDuration(300L).withEndAction(new ARPlacementTask(aRPlacementActivity, 17)).start();
                break;
            case 5:
                LocalArSession localArSession = aRPlacementActivity.cloudSession;
                // Only a running session is finalized; action 22 shows the restore prompt in both
                // cases.
                if (localArSession != null && localArSession.running) {
                    localArSession.finalizeSession();
                }
                aRPlacementActivity.runOnUiThread(new ARPlacementTask(aRPlacementActivity, 22));
                break;
            case 6:
                // Action 23 then refreshes QR options and the hint, but only in calibration mode.
                aRPlacementActivity.detachAllAnchors();
                aRPlacementActivity.planeAssisted = false;
                aRPlacementActivity.runOnUiThread(new ARPlacementTask(aRPlacementActivity, 23));
                break;
            case 7:
                // Commit path: applies the current alignment and discards the action 0 snapshot,
                // so a later default action has nothing to restore and only clears the flags.
                aRPlacementActivity.modelSettings.update();
                aRPlacementActivity.modelManager = null;
                aRPlacementActivity.modelPlaced = true;
                aRPlacementActivity.isAdjusting = false;
                aRPlacementActivity.modelSettings.active = false;
                aRPlacementActivity.runOnUiThread(new ARPlacementTask(aRPlacementActivity, 20));
                break;
            case 8:
                LocalArSession localArSession2 = aRPlacementActivity.cloudSession;
                // A restart is requested only for a passive session that is neither released nor
                // running; any pending result is dropped along with it.
                if (localArSession2 != null && !localArSession2.released && !localArSession2.running && localArSession2.isPassive()) {
                    localArSession2.resetState();
                    localArSession2.restartPending = true;
                    localArSession2.pendingResult.set(null);
                }
                aRPlacementActivity.runOnUiThread(new ARPlacementTask(aRPlacementActivity, 18));
                break;
            case 9:
                LocalArSession localArSession3 = aRPlacementActivity.cloudSession;
                // A non-passive restart needs the provider to return true, the session to be
                // unreleased, not running and ready; it also unpauses and asks for a full restart.
                // A null from the provider throws when unboxed.
                if (localArSession3 != null && (Boolean) localArSession3.enabledProvider.invoke() && !localArSession3.released && !localArSession3.running && localArSession3.ready && !localArSession3.isPassive()) {
                    localArSession3.resetState();
                    localArSession3.paused = false;
                    localArSession3.restartPending = true;
                    localArSession3.fullRestart = true;
                }
                aRPlacementActivity.runOnUiThread(new ARPlacementTask(aRPlacementActivity, 21));
                break;
            case 10:
                aRPlacementActivity.positionDoubleTapHint();
                break;
            case 11:
                aRPlacementActivity.updateControlStates();
                TextView textView = aRPlacementActivity.tvInstruction;
                if (textView != null) {
                    // Sets the element-based binding instruction after the controls are refreshed.
                    textView.setText("Привязка по элементам");
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("tvInstruction");
                    throw null;
                }
            case 12:
                aRPlacementActivity.hasPose = false;
                break;
            case 13:
                aRPlacementActivity.updateControlStates();
                // Cancels the placement animation, if one exists, after the controls are
                // refreshed.
                ValueAnimator valueAnimator = aRPlacementActivity.placementInProgress;
                if (valueAnimator != null) {
                    valueAnimator.cancel();
                    break;
                }
                break;
            case 14:
            case 15:
                aRPlacementActivity.requestInitialPlane();
                break;
            case 16:
                // Height calibration runs only with pro access, height mode on, calibration mode
                // and a found target; otherwise this action does nothing.
                if (aRPlacementActivity.proAccess && aRPlacementActivity.heightMode && aRPlacementActivity.mode == PlacementMode.CALIBRATION && aRPlacementActivity.targetFound) {
                    try {
                        // toList takes a snapshot, so clearing placedAnchors further down leaves
                        // this list intact for the fit and for SwitchTask.
                        List list = CollectionsKt.toList(aRPlacementActivity.placedAnchors);
                        // Every anchor must be TRACKING; a single one that is not aborts through
                        // the catch below with its message. An empty list passes this check and
                        // goes on.
                        if (!list.isEmpty()) {
                            Iterator it = list.iterator();
                            while (it.hasNext()) {
                                if (((Detection) it.next()).anchor.getTrackingState() != TrackingState.TRACKING) {
                                    throw new IllegalArgumentException("Восстановите отслеживание высотных меток и повторите");
                                }
                            }
                        }
                        aRPlacementActivity.modelSettings.update();
                        ModelRenderer simpleArRenderer2 = aRPlacementActivity.modelRenderer;
                        // A missing renderer and a missing anchor matrix both abort with the same
                        // wait message.
                        if (simpleArRenderer2 == null) {
                            throw new IllegalStateException("Дождитесь восстановления модели");
                        }
                        float[] anchorMatrixCopy = simpleArRenderer2.getAnchorMatrixCopy();
                        if (anchorMatrixCopy == null) {
                            throw new IllegalStateException("Дождитесь восстановления модели");
                        }
                        List<Detection> list2 = list;
                        // Two parallel lists built in the same anchor order, each sized to the
                        // list: model-space Y of each QR marker, and world Y from each anchor's
                        // current pose. Index i in both refers to the same detection.
                        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list2, 10));
                        Iterator it2 = list2.iterator();
                        while (it2.hasNext()) {
                            arrayList.add(Float.valueOf(((Detection) it2.next()).marker.y));
                        }
                        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(list2, 10));
                        Iterator it3 = list2.iterator();
                        while (it3.hasNext()) {
                            arrayList2.add(Float.valueOf(((Detection) it3.next()).anchor.getPose().ty()));
                        }
                        // fitHeight receives the paired heights and the renderer's matrix. Its
                        // modelToAr must be accepted by setBaseMatrix, or the calibration aborts.
                        ModelFitResult calibrateHeightMatrix = SupportUtils.fitHeight(arrayList, arrayList2, anchorMatrixCopy);
                        if (!aRPlacementActivity.modelSettings.setBaseMatrix(calibrateHeightMatrix.modelToAr)) {
                            throw new IllegalStateException("Дождитесь восстановления отслеживания модели");
                        }
                        // Old observations are replaced with one CalibrationObservation per
                        // detection, holding the marker id, its x, y and z, and the anchor;
                        // placedAnchors is then emptied.
                        aRPlacementActivity.clearActiveAnchors();
                        ArrayList arrayList3 = new ArrayList(CollectionsKt.collectionSizeOrDefault(list2, 10));
                        for (Detection detection : list2) {
                            QrMarker qrMarker = detection.marker;
                            arrayList3.add(new CalibrationObservation(new Marker(qrMarker.id, new float[]{qrMarker.x, qrMarker.y, qrMarker.z}), detection.anchor));
                        }
                        aRPlacementActivity.activeAnchors = arrayList3;
                        aRPlacementActivity.placedAnchors.clear();
                        // An existing QR anchor matrix is rebuilt as the inverse of modelToAr read
                        // as a column-major yaw rotation (cosine at 0, sine at 8) plus a
                        // translation at 12 to 14. All other entries are ignored. Example: cosine
                        // 1, sine 0 and translation (2, 3, 4) give translation (-2, -3, -4).
                        if (aRPlacementActivity.qrAnchorMatrix != null) {
                            float[] fArr = calibrateHeightMatrix.modelToAr;
                            float f = fArr[0];
                            float f2 = fArr[8];
                            float f3 = -f2;
                            float f4 = fArr[12];
                            float f5 = fArr[14];
                            aRPlacementActivity.qrAnchorMatrix = new float[]{f, 0.0f, f2, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, f3, 0.0f, f, 0.0f, (f2 * f5) + (-f * f4), -fArr[13], (f4 * f3) - (f5 * f), 1.0f};
                        }
                        // On success, wide anchor search is turned on, adjustment ends and the
                        // model counts as placed before SwitchTask action 4 receives the anchor
                        // snapshot and the fit result.
                        aRPlacementActivity.wideAnchorSearch = true;
                        aRPlacementActivity.modelSettings.active = false;
                        aRPlacementActivity.modelPlaced = true;
                        aRPlacementActivity.isAdjusting = false;
                        aRPlacementActivity.runOnUiThread(new SwitchTask(aRPlacementActivity, list, calibrateHeightMatrix, 4));
                    } catch (Exception e) {
                        aRPlacementActivity.detachAllAnchors();
                        aRPlacementActivity.runOnUiThread(new DispatchRunnable(aRPlacementActivity, 18, e));
                    }
                }
                break;
            case 17:
                View view9 = aRPlacementActivity.tvDoubleTapHint;
                if (view9 != null) {
                    view9.setVisibility(8);
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("tvDoubleTapHint");
                    throw null;
                }
            case 18:
                // The saving flag is cleared even when the activity is finishing or destroyed;
                // only the button refresh is skipped then.
                aRPlacementActivity.isSavingScene = false;
                if (!aRPlacementActivity.isFinishing() && !aRPlacementActivity.isDestroyed()) {
                    aRPlacementActivity.updateRecordButton();
                    break;
                }
                break;
            case 19:
                // placementPending is cleared before the liveness check, so it is reset even for a
                // dying activity.
                aRPlacementActivity.placementPending = false;
                if (!aRPlacementActivity.isDestroyed() && !aRPlacementActivity.isFinishing()) {
                    aRPlacementActivity.updateControlStates();
                    break;
                }
                break;
            case 20:
                aRPlacementActivity.placementPending = false;
                if (!aRPlacementActivity.isDestroyed() && !aRPlacementActivity.isFinishing()) {
                    // Posted by action 7: once the model is committed, the joystick, instruction
                    // and target overlay are hidden.
                    View view10 = aRPlacementActivity.joystickContainer;
                    if (view10 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("joystickContainer");
                        throw null;
                    }
                    view10.setVisibility(8);
                    View view11 = aRPlacementActivity.tvInstruction;
                    if (view11 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tvInstruction");
                        throw null;
                    }
                    view11.setVisibility(8);
                    View view12 = aRPlacementActivity.targetOverlay;
                    if (view12 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("targetOverlay");
                        throw null;
                    }
                    view12.setVisibility(8);
                    aRPlacementActivity.updateControlStates();
                    break;
                }
                break;
            case 21:
                if (!aRPlacementActivity.isFinishing() && !aRPlacementActivity.isDestroyed()) {
                    aRPlacementActivity.updateRecordButton();
                    break;
                }
                break;
            case 22:
                PlacementSavePanel placementSavePanel = aRPlacementActivity.scanController;
                if (placementSavePanel != null) {
                    placementSavePanel.showRestorePrompt();
                }
                aRPlacementActivity.updateControlStates();
                break;
            case 23:
                // Posted by action 6; QR options and the hint refresh only in calibration mode.
                if (aRPlacementActivity.mode == PlacementMode.CALIBRATION) {
                    aRPlacementActivity.updateQrScanOptions();
                    aRPlacementActivity.showCalibrationHint();
                    break;
                }
                break;
            case 24:
                // Only the destroyed state is checked here, while actions 18 to 21 also skip a
                // finishing activity.
                if (!aRPlacementActivity.isDestroyed()) {
                    aRPlacementActivity.updateHideButton();
                    break;
                }
                break;
            case 25:
                // The tracking-lost message appears only in calibration mode while the lifecycle
                // is at least RESUMED; in any other state nothing happens.
                if (aRPlacementActivity.mode == PlacementMode.CALIBRATION && aRPlacementActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    aRPlacementActivity.showCalibrationHint();
                    TextView textView2 = aRPlacementActivity.tvInstruction;
                    if (textView2 != null) {
                        textView2.setText("Отслеживание метки потеряно. Повторите считывание QR");
                        break;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("tvInstruction");
                        throw null;
                    }
                }
                break;
            case 26:
                if (aRPlacementActivity.mode == PlacementMode.CALIBRATION) {
                    aRPlacementActivity.showCalibrationHint();
                    break;
                }
                break;
            case 27:
                // Shows the hint with a message asking for one more QR marker.
                if (aRPlacementActivity.mode == PlacementMode.CALIBRATION) {
                    aRPlacementActivity.showCalibrationHint();
                    TextView textView3 = aRPlacementActivity.tvInstruction;
                    if (textView3 != null) {
                        textView3.setText("Для надёжного уточнения нужна ещё одна QR-метка");
                        break;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("tvInstruction");
                        throw null;
                    }
                }
                break;
            case 28:
                // The flag is cleared before pauseScene, so running this action twice pauses the
                // scene only once.
                if (aRPlacementActivity.awaitingMediaConsent) {
                    aRPlacementActivity.awaitingMediaConsent = false;
                    aRPlacementActivity.pauseScene();
                    break;
                }
                break;
            default:
                // Cancel path: writes back every field saved by action 0, copying the matrix again
                // so the snapshot and the live alignment do not share an array, then applies it.
                PlanState planState = aRPlacementActivity.modelManager;
                if (planState != null) {
                    ModelAlignment modelAlignment = aRPlacementActivity.modelSettings;
                    modelAlignment.getClass();
                    modelAlignment.offsetY = planState.altitude;
                    modelAlignment.scale = planState.baseScale;
                    modelAlignment.yawBase = planState.rotation;
                    modelAlignment.yawOffset = planState.selfRotation;
                    modelAlignment.cachedAngle = planState.initialYaw;
                    float[] fArr2 = planState.calibration;
                    modelAlignment.baseMatrix = fArr2 != null ? Arrays.copyOf(fArr2, fArr2.length) : null;
                    modelAlignment.scaleX = planState.offsetX;
                    modelAlignment.scaleZ = planState.offsetZ;
                    modelAlignment.update();
                }
                // The snapshot, adjusting flag and active state are cleared even when no snapshot
                // existed; ArTaskRunnable action 9 then runs on the UI thread.
                aRPlacementActivity.modelManager = null;
                aRPlacementActivity.isAdjusting = false;
                aRPlacementActivity.modelSettings.active = false;
                aRPlacementActivity.runOnUiThread(new ArTaskRunnable(aRPlacementActivity, 9));
                break;
        }
    }
}
