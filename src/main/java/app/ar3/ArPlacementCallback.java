/*
 * Exposes ARPlacementActivity hooks to other components. They toggle occlusion, interior
 * transparency and depth clipping, append log lines, set the flash icon, and queue caller actions
 * on the GL thread. Mode 9 builds a ScenePlacement snapshot from the renderer's anchor matrix, the
 * tracked model anchor and up to 100 calibration observations, all passed through a
 * caller-supplied inverse. Mode 12 turns an accepted QR-derived matrix into the activity's anchor
 * and placement state, and mode 11 swaps or resets the preview matrix. Most modes return Unit;
 * mode 9 returns the snapshot or null, and mode 12 returns a Boolean.
 */
package app.ar3;

import android.opengl.GLSurfaceView;
import android.widget.ImageView;

import com.example.bim_inspector.ui.ARPlacementActivity;
import com.google.ar.core.Anchor;
import depth.DepthSettings;
import app.qr.TrackingLog;
import scene.SceneMarker;
import scene.ScenePlacement;
import app.util.AppHelpers;
import app.viewer.ActivityRunnable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * One callback class covers many activity hooks, and mode selects which one runs. Hooks that touch
 * render state are queued with glSurfaceView.queueEvent so they run on the GL thread. A null
 * glSurfaceView, depthSettings or btnFlash ends in an uninitialized-property exception, so those
 * fields must be set before callbacks arrive.
 */
public final class ArPlacementCallback implements Function1 {
    /**
     * Chosen at construction. Values 0 to 15 have their own case, and any other value falls to the
     * default, which queues its action as ActivityRunnable kind 6.
     */
    public final int mode;
    /**
     * Every hook reads or writes this activity's fields; nothing else is held here.
     */
    public final ARPlacementActivity activity;

    public ArPlacementCallback(ARPlacementActivity aRPlacementActivity, int i) {
        this.mode = i;
        this.activity = aRPlacementActivity;
    }

    /**
     * Kind 11 (the element alignment's depthSource) under the name PreviewTask uses: the solved
     * model matrix replaces the renderer's anchor matrix.
     */
    public final Object applyTransform(float[] matrix) {
        // invoke casts the argument according to the current mode, so this call matches its name
        // only in mode 11; under a mode that expects a Boolean, Float, String, Integer or
        // Function0, the cast throws ClassCastException.
        return invoke(matrix);
    }

    /** Kind 11 with no matrix (ProbeAction's full reset): the model settings are reset. */
    public final Object clear(Object ignored) {
        // Always passes null. In mode 11 that resets the model settings, while modes that unbox or
        // null-check their argument throw instead.
        return invoke(null);
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Object obj2 = null;
        switch (this.mode) {
            case 0:
                ARPlacementActivity aRPlacementActivity = this.activity;
                // Mode 0: the Boolean is handed to the UI thread inside an ArPlacementTask2 of
                // kind 4.
                aRPlacementActivity.runOnUiThread(new ArPlacementTask2(aRPlacementActivity, ((Boolean) obj).booleanValue(), 4));
                return kotlin.Unit.INSTANCE;
            case 1:
                ARPlacementActivity aRPlacementActivity2 = this.activity;
                boolean zBooleanValue = ((Boolean) obj).booleanValue();
                boolean z = aRPlacementActivity2.unusedFlag;
                // Mode 1: occluded parts become visible only when the request, unusedFlag and
                // proAccess are all true; a true request without pro access stores false.
                aRPlacementActivity2.occludedPartsVisible = zBooleanValue && z && aRPlacementActivity2.proAccess;
                return kotlin.Unit.INSTANCE;
            case 2:
                ARPlacementActivity aRPlacementActivity3 = this.activity;
                boolean zBooleanValue2 = ((Boolean) obj).booleanValue();
                // Mode 2: the flag is stored on the activity at once, and the render-side change
                // is queued for the GL thread as ArPlacementTask2 kind 2 with the same value.
                aRPlacementActivity3.transparentInterior = zBooleanValue2;
                GLSurfaceView gLSurfaceView = aRPlacementActivity3.glSurfaceView;
                if (gLSurfaceView != null) {
                    gLSurfaceView.queueEvent(new ArPlacementTask2(aRPlacementActivity3, zBooleanValue2, 2));
                    return kotlin.Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("glSurfaceView");
                throw null;
            case 3:
                ARPlacementActivity aRPlacementActivity4 = this.activity;
                Function0 action = (Function0) obj;
                int i = ARPlacementActivity.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(action, "action");
                GLSurfaceView gLSurfaceView2 = aRPlacementActivity4.glSurfaceView;
                if (gLSurfaceView2 != null) {
                    // Modes 3, 7, 10, 14, 15 and the default differ only in the ActivityRunnable
                    // kind wrapped around the action: 5, 4, 2, 3, 1 and 6 respectively.
                    gLSurfaceView2.queueEvent(new ActivityRunnable(5, action));
                    return kotlin.Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("glSurfaceView");
                throw null;
            case 4:
                ARPlacementActivity aRPlacementActivity5 = this.activity;
                boolean zBooleanValue3 = ((Boolean) obj).booleanValue();
                DepthSettings depthSettings = aRPlacementActivity5.depthSettings;
                if (depthSettings == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("depthSettings");
                    throw null;
                }
                // Mode 4 acts only when the request differs from the current depth state and
                // proAccess is set; a repeated request, or any request without pro access, changes
                // nothing.
                if (zBooleanValue3 != depthSettings.enabled && aRPlacementActivity5.proAccess) {
                    depthSettings = aRPlacementActivity5.depthSettings;
                    if (depthSettings == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("depthSettings");
                        throw null;
                    }
                    boolean z2 = depthSettings.enabled;
                    // The state is toggled, not copied from the request: on goes to off, and off
                    // goes to on only when depth is supported. Example: with supported false,
                    // enabled false and a request of true, enabled stays false.
                    depthSettings.enabled = !z2 && depthSettings.supported;
                    ModelRenderer modelRenderer = aRPlacementActivity5.modelRenderer;
                    if (modelRenderer != null) {
                        if (depthSettings == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("depthSettings");
                            throw null;
                        }
                        // The clip radius follows the previous state: it becomes 0 when depth was
                        // on and 10 when it was off, even if the toggle above left depth off on an
                        // unsupported device.
                        modelRenderer.clipRadius = (z2 || Math.abs(10.0f) > Float.MAX_VALUE) ? 0.0f : 10.0f;
                    }
                    String str;
                    // The text also follows the previous state: the model hides beyond 10 m when
                    // depth was off, and it is always visible when depth was on.
                    if (!z2) {
                        if (aRPlacementActivity5.depthSettings == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("depthSettings");
                            throw null;
                        }
                        str = "Модель скрывается дальше 10.0м";
                    } else {
                        str = "Модель всегда видна";
                    }
                    Intrinsics.checkNotNullParameter(str.toString(), "message");
                }
                return kotlin.Unit.INSTANCE;
            case 5:
                ARPlacementActivity aRPlacementActivity6 = this.activity;
                float fFloatValue = ((Float) obj).floatValue();
                GLSurfaceView gLSurfaceView3 = aRPlacementActivity6.glSurfaceView;
                if (gLSurfaceView3 != null) {
                    // Mode 5: the Float is queued for the GL thread in an ActivityUiTask of kind
                    // 1.
                    gLSurfaceView3.queueEvent(new ActivityUiTask(aRPlacementActivity6, fFloatValue, 1));
                    return kotlin.Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("glSurfaceView");
                throw null;
            case 6:
                ARPlacementActivity aRPlacementActivity7 = this.activity;
                String str2 = (String) obj;
                int i2 = ARPlacementActivity.DEFAULT_INDEX;
                // Modes 6 and 13 do the same thing: they append the string to the TrackingLog
                // taken from lazyLogger.
                Intrinsics.checkNotNullParameter(str2, "line");
                ((TrackingLog) aRPlacementActivity7.lazyLogger.getValue()).log(str2);
                return kotlin.Unit.INSTANCE;
            case 7:
                ARPlacementActivity aRPlacementActivity8 = this.activity;
                Function0 action2 = (Function0) obj;
                int i3 = ARPlacementActivity.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(action2, "action");
                GLSurfaceView gLSurfaceView4 = aRPlacementActivity8.glSurfaceView;
                if (gLSurfaceView4 != null) {
                    gLSurfaceView4.queueEvent(new ActivityRunnable(4, action2));
                    return kotlin.Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("glSurfaceView");
                throw null;
            case 8:
                ARPlacementActivity aRPlacementActivity9 = this.activity;
                int iIntValue = ((Integer) obj).intValue();
                ImageView imageView = aRPlacementActivity9.btnFlash;
                if (imageView != null) {
                    // Mode 8: the Integer is used as a drawable resource id for the flash button
                    // icon.
                    imageView.setImageResource(iIntValue);
                    return kotlin.Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("btnFlash");
                throw null;
            case 9:
                ARPlacementActivity aRPlacementActivity10 = this.activity;
                float[] inverse = (float[]) obj;
                int i4 = ARPlacementActivity.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(inverse, "inverse");
                ModelRenderer modelRenderer2 = aRPlacementActivity10.modelRenderer;
                // Mode 9 needs both a copy of the renderer's anchor matrix and the tracked matrix
                // of modelAnchor; when there is no renderer or findTracked gives null, it returns
                // null and builds nothing.
                float[] anchorMatrixCopy = modelRenderer2 != null ? modelRenderer2.getAnchorMatrixCopy() : null;
                AnchorTracker anchorTracker = aRPlacementActivity10.anchorStore;
                Anchor anchor2 = aRPlacementActivity10.modelAnchor;
                boolean z3 = false;
                float[] fArrLookupMatrix = anchorTracker.findTracked(anchor2);
                if (anchorMatrixCopy != null && fArrLookupMatrix != null) {
                    // The inverted model anchor matrix combined with the renderer's anchor matrix;
                    // it becomes the fifth ScenePlacement argument.
                    float[] fArrMultiplyMatricesColumns = AppHelpers.multiplyMatrices(AppHelpers.invertTransform(fArrLookupMatrix), anchorMatrixCopy);
                    List<CalibrationObservation> list = aRPlacementActivity10.recordedAnchors;
                    ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        arrayList.add(new Pair((CalibrationObservation) it.next(), Boolean.FALSE));
                    }
                    List<CalibrationObservation> list2 = aRPlacementActivity10.activeAnchors;
                    ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(list2, 10));
                    Iterator it2 = list2.iterator();
                    while (it2.hasNext()) {
                        arrayList2.add(new Pair((CalibrationObservation) it2.next(), Boolean.TRUE));
                    }
                    // Recorded observations (tagged false) come before active ones (tagged true),
                    // and the joined list is cut to its first 100, so active ones are dropped
                    // first. Example: 80 recorded and 50 active keep all 80 recorded and the first
                    // 20 active.
                    Iterable<Pair> iterableTake = CollectionsKt.take(CollectionsKt.plus((java.util.Collection) arrayList, (Iterable) arrayList2), 100);
                    ArrayList arrayList3 = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterableTake, 10));
                    for (Pair pair : iterableTake) {
                        CalibrationObservation calibrationObservation = (CalibrationObservation) pair.getFirst();
                        boolean zBooleanValue4 = ((Boolean) pair.getSecond()).booleanValue();
                        Marker marker = calibrationObservation.marker;
                        String id = marker.id;
                        float[] point = marker.point;
                        // The marker point is copied so the snapshot keeps its own array.
                        float[] fArrCopyOf = Arrays.copyOf(point, point.length);
                        Intrinsics.checkNotNullExpressionValue(fArrCopyOf, "copyOf(...)");
                        // Each observation's pose is read through getPose at call time, so the
                        // point reflects the anchor's current estimate.
                        float[] translation = calibrationObservation.anchor.getPose().getTranslation();
                        Intrinsics.checkNotNullExpressionValue(translation, "getTranslation(...)");
                        float[] fArr = new float[3];
                        for (int i5 = 0; i5 < 3; i5++) {
                            // Applies the column-major 4x4 inverse to the anchor translation as a
                            // point with w = 1: the rotation columns start at 0, 4 and 8, and the
                            // translation at 12. With an identity inverse the point comes out
                            // unchanged.
                            fArr[i5] = (inverse[i5 + 8] * translation[2]) + ((inverse[i5 + 4] * translation[1]) + (inverse[i5] * translation[0])) + inverse[i5 + 12];
                        }
                        arrayList3.add(new SceneMarker(id, fArrCopyOf, fArr, zBooleanValue4));
                    }
                    float[] fArrMultiplyMatricesColumns2 = AppHelpers.multiplyMatrices(inverse, anchorMatrixCopy);
                    // qrAnchorMatrix is set by mode 12 below; the snapshot records only whether it
                    // exists, alongside wideAnchorSearch.
                    if (aRPlacementActivity10.qrAnchorMatrix != null) {
                        z3 = true;
                    }
                    boolean zIsWideAnchor = aRPlacementActivity10.wideAnchorSearch;
                    // The tracked model anchor matrix combined with the same inverse; it becomes
                    // the last ScenePlacement argument.
                    float[] fArrMultiplyMatricesColumns3 = AppHelpers.multiplyMatrices(inverse, fArrLookupMatrix);
                    obj2 = new ScenePlacement(fArrMultiplyMatricesColumns2, arrayList3, z3, zIsWideAnchor, fArrMultiplyMatricesColumns, fArrMultiplyMatricesColumns3);
                }
                return obj2;
            case 10:
                ARPlacementActivity aRPlacementActivity11 = this.activity;
                Function0 action3 = (Function0) obj;
                int i6 = ARPlacementActivity.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(action3, "action");
                GLSurfaceView gLSurfaceView5 = aRPlacementActivity11.glSurfaceView;
                if (gLSurfaceView5 != null) {
                    gLSurfaceView5.queueEvent(new ActivityRunnable(2, action3));
                    return kotlin.Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("glSurfaceView");
                throw null;
            case 11:
                ARPlacementActivity aRPlacementActivity12 = this.activity;
                float[] fArr2 = (float[]) obj;
                // A null matrix drops the preview: the model is drawn from its settings again. A
                // non-null one replaces the renderer's anchor matrix and is dropped when there is
                // no renderer.
                if (fArr2 == null) {
                    aRPlacementActivity12.modelSettings.reset();
                } else {
                    ModelRenderer modelRenderer3 = aRPlacementActivity12.modelRenderer;
                    if (modelRenderer3 != null) {
                        modelRenderer3.setAnchorMatrix(fArr2);
                    }
                }
                return kotlin.Unit.INSTANCE;
            case 12:
                ARPlacementActivity aRPlacementActivity13 = this.activity;
                float[] matrix = (float[]) obj;
                int i7 = ARPlacementActivity.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(matrix, "matrix");
                boolean z4 = false;
                // Mode 12 accepts the matrix only if a target was found, no cloud session is
                // active, the render loop is ready and modelSettings accepts it; otherwise it
                // returns false and changes nothing.
                if (aRPlacementActivity13.targetFound && !aRPlacementActivity13.isCloudActive() && aRPlacementActivity13.renderLoop.ready && aRPlacementActivity13.modelSettings.accepts(matrix)) {
                    // Earlier recorded observations and attached anchors are cleared before the
                    // new anchor matrix is stored.
                    aRPlacementActivity13.clearRecordedAnchors();
                    aRPlacementActivity13.detachAllAnchors();
                    float f2 = matrix[0];
                    float f3 = matrix[8];
                    float f4 = -f3;
                    float f5 = matrix[12];
                    float f6 = matrix[14];
                    // Inverts the yaw-and-translation part of the input: only m0 (cosine) and m8
                    // (sine) of the rotation are read, the rotation is transposed, and the
                    // translation is rotated back and negated. Example: no rotation with
                    // translation (1, 2, 3) gives the identity rotation with translation (-1, -2,
                    // -3).
                    aRPlacementActivity13.qrAnchorMatrix = new float[]{f2, 0.0f, f3, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, f4, 0.0f, f2, 0.0f, (f3 * f6) + ((-f2) * f5), -matrix[13], (f5 * f4) - (f6 * f2), 1.0f};
                    aRPlacementActivity13.wideAnchorSearch = true;
                    aRPlacementActivity13.modelSettings.pendingUpdate = false;
                    aRPlacementActivity13.modelPlaced = true;
                    aRPlacementActivity13.isAdjusting = false;
                    // The UI refresh, ARPlacementTask kind 11, is posted only after all the state
                    // above is set.
                    aRPlacementActivity13.runOnUiThread(new ARPlacementTask(aRPlacementActivity13, 11));
                    z4 = true;
                }
                // True only when the matrix was accepted and applied.
                return Boolean.valueOf(z4);
            case 13:
                ARPlacementActivity aRPlacementActivity14 = this.activity;
                String str3 = (String) obj;
                int i8 = ARPlacementActivity.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(str3, "it");
                ((TrackingLog) aRPlacementActivity14.lazyLogger.getValue()).log(str3);
                return kotlin.Unit.INSTANCE;
            case 14:
                ARPlacementActivity aRPlacementActivity15 = this.activity;
                Function0 action4 = (Function0) obj;
                int i9 = ARPlacementActivity.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(action4, "action");
                GLSurfaceView gLSurfaceView6 = aRPlacementActivity15.glSurfaceView;
                if (gLSurfaceView6 != null) {
                    gLSurfaceView6.queueEvent(new ActivityRunnable(3, action4));
                    return kotlin.Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("glSurfaceView");
                throw null;
            case 15:
                ARPlacementActivity aRPlacementActivity16 = this.activity;
                Function0 action5 = (Function0) obj;
                int i10 = ARPlacementActivity.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(action5, "action");
                GLSurfaceView gLSurfaceView7 = aRPlacementActivity16.glSurfaceView;
                if (gLSurfaceView7 != null) {
                    gLSurfaceView7.queueEvent(new ActivityRunnable(1, action5));
                    return kotlin.Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("glSurfaceView");
                throw null;
            default:
                ARPlacementActivity aRPlacementActivity17 = this.activity;
                Function0 action6 = (Function0) obj;
                int i11 = ARPlacementActivity.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(action6, "action");
                GLSurfaceView gLSurfaceView8 = aRPlacementActivity17.glSurfaceView;
                if (gLSurfaceView8 != null) {
                    gLSurfaceView8.queueEvent(new ActivityRunnable(6, action6));
                    return kotlin.Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("glSurfaceView");
                throw null;
        }
    }
}
