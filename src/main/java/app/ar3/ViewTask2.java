/*
 * Runnable with three jobs on a MeasureTool, chosen by action. Action 0 handles a long press: with
 * a pending press and an active license it finds the dimension endpoint or anchor nearest the
 * touch on the current plane, selects it, moves the touch onto it and recomputes snapping; without
 * a license it shows a pro-feature dialog. Action 1 loops until pendingResult is empty or the
 * thread is interrupted, hit-testing each Request against a MeshIndex and posting each result to
 * the view. Any other action calls scheduleCompute.
 */
package app.ar3;

import android.content.Context;
import android.view.View;

import app.dispatch.SwitchTask;
import app.license.LicenseManager;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ViewTask2 implements Runnable {
    public final int action;

    public final MeasureTool owner;

    public ViewTask2(MeasureTool measureTool, int action) {
        this.action = action;
        this.owner = measureTool;
    }

    @Override
    public final void run() {
        int v = this.action;
        MeasureTool measureTool = this.owner;
        switch (v) {
            case 0: {
                boolean pending = measureTool.pending;
                List<PlanDimension> list = measureTool.segments;
                ModelView modelView = measureTool.view;
                // Acts only while the press is still pending, point identification is off and a
                // view state exists.
                if (pending && !modelView.getPointIdentification() && modelView.createViewState() != null) {
                    Context context = modelView.getContext();
                    Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
                    // The license is checked on each long press, not cached.
                    if (new LicenseManager(context).getLicenseStatus().active) {
                        measureTool.moved = true;
                        modelView.performHapticFeedback(0);
                        MeasureState viewTransform = modelView.createViewState();
                        Intrinsics.checkNotNull(viewTransform);
                        ModelElement type = viewTransform.projection;
                        float rawX = measureTool.touchX;
                        float rawY = measureTool.touchY;
                        // The touch radius is 24 density-independent pixels, e.g. 72 px at density
                        // 3; nearest shrinks with each hit, so the closest endpoint wins.
                        float nearest = 24 * viewTransform.density;
                        Iterator<PlanDimension> it = list.iterator();
                        Integer hitIndex = null;
                        // Nearest endpoint of a dimension on the current plane within the touch radius
                        for (int i = 0; it.hasNext(); ++i) {
                            PlanDimension line = it.next();
                            // Dimensions on a different projection are skipped.
                            if (line.projection == type) {
                                for (int end = 0; end < 2; ++end) {
                                    float[] point = (end == 0) ? line.start : line.end;
                                    float hypot = (float) Math.hypot(viewTransform.toScreenX(point[type.horizontalAxis]) - rawX, viewTransform.toScreenY(point[type.verticalAxis]) - rawY);
                                    if (hypot < nearest) {
                                        // Endpoints are numbered two per dimension, start even and
                                        // end odd, so index 5 is the end of dimension 2.
                                        hitIndex = (i * 2) + end;
                                        nearest = hypot;
                                    }
                                }
                            }
                        }
                        float[] anchorPoint = measureTool.anchorPoint;
                        if (anchorPoint != null) {
                            // An anchor set under another projection is ignored.
                            if (measureTool.anchorMode != type) {
                                anchorPoint = null;
                            }
                            if (anchorPoint != null) {
                                float dx = viewTransform.toScreenX(anchorPoint[type.horizontalAxis]) - rawX;
                                float dy = viewTransform.toScreenY(anchorPoint[type.verticalAxis]) - rawY;
                                // The anchor wins only if it is closer than the best endpoint
                                // found, and is then recorded as -1.
                                if ((float) Math.hypot(dx, dy) < nearest) {
                                    hitIndex = -1;
                                }
                            }
                        }

                        // selectedIndex becomes the hit index, -1 when the anchor was hit, or with
                        // no hit -2 when an anchor exists on this plane and -1 otherwise.
                        measureTool.selectedIndex = (hitIndex != null) ? hitIndex : ((measureTool.anchorPoint != null && measureTool.anchorMode == type) ? -2 : -1);
                        if (hitIndex != null) {
                            float[] selected = null;
                            if (hitIndex.intValue() < 0) {
                                selected = measureTool.anchorPoint;
                            } else {
                                // getOrNull returns null for an index past the list instead of
                                // throwing.
                                PlanDimension line2 = (PlanDimension) CollectionsKt.getOrNull(list, hitIndex.intValue() / 2);
                                if (line2 != null) {
                                    selected = (hitIndex.intValue() % 2 == 0) ? line2.start : line2.end;
                                }
                            }

                            if (selected != null) {
                                // The offset from touch to selected point is stored in rawY and
                                // tolerance, then the touch is moved onto the point, e.g. touch
                                // (100, 200) with endpoint (110, 195) stores 10 and -5 and moves
                                // the touch to (110, 195).
                                float offsetX = viewTransform.toScreenX(selected[type.horizontalAxis]) - rawX;
                                measureTool.rawY = offsetX;
                                float offsetY = viewTransform.toScreenY(selected[type.verticalAxis]) - rawY;
                                measureTool.tolerance = offsetY;
                                measureTool.touchX = rawX + offsetX;
                                measureTool.touchY = rawY + offsetY;
                            }
                        }

                        LineSnapper snapper = measureTool.snapper;
                        // Both snap slots are cleared before computeSnap, so no snap from earlier
                        // state carries into the new selection.
                        snapper.activeSnap = null;
                        snapper.pendingSnap = null;
                        measureTool.computeSnap();
                        modelView.requestRedraw();
                    } else {
                        ModelAxisDialogs.showProFeatureDialog(context, "Размеры с привязками", false);
                        // Clearing pending means a later run of this action does nothing for the
                        // same press, since the first check requires it.
                        measureTool.pending = false;
                    }
                }
                break;
            }
            case 1: {
                AtomicBoolean scheduled = measureTool.scheduled;
                View hostView = measureTool.view;
                AtomicReference pendingResult = measureTool.pendingResult;
                try {
                    // Each pass takes the newest request and empties the single slot atomically,
                    // so requests replaced in the slot before being taken are skipped.
                    while (!Thread.currentThread().isInterrupted()) {
                        HitResult3 result = null;
                        Request request = (Request) pendingResult.getAndSet(null);
                        if (request == null) {
                            return;
                        }
                        MeasureState currentMesh = request.view;
                        PlanGeometry affected = currentMesh.geometry;
                        // The MeshIndex is rebuilt only when the geometry object changes, checked
                        // by reference.
                        if (measureTool.sessionState != affected) {
                            measureTool.renderState = new MeshIndex(affected);
                            measureTool.sessionState = affected;
                        }
                        HitResult2 hit;
                        // allowSnap selects MeshIndex.hitTest, which also receives the blocked
                        // segment; otherwise pickSurface gets only the point and mode.
                        if (request.allowSnap) {
                            MeshIndex snapState = measureTool.renderState;
                            Intrinsics.checkNotNull(snapState);
                            hit = MeshIndex.hitTest(snapState, currentMesh, request.screenX, request.screenY, request.mode, request.blocked);
                        } else {
                            MeshIndex snapState = measureTool.renderState;
                            Intrinsics.checkNotNull(snapState);
                            hit = snapState.pickSurface(currentMesh, request.screenX, request.screenY, request.mode);
                        }
                        // A miss leaves result null, which is still posted, so every request taken
                        // gets an answer.
                        if (hit != null) {
                            result = ArSessionHelper.resolve(currentMesh, request.anchor, hit, request.orthogonal);
                        }

                        // post runs the SwitchTask on the view's UI thread.
                        hostView.post(new SwitchTask(request, measureTool, result, 8));
                    }
                    return;
                } finally {
                    // scheduled is reset even when the loop ends by interrupt or exception.
                    scheduled.set(false);
                    // A request stored after the last getAndSet but before scheduled was cleared
                    // would otherwise sit unprocessed; action 2 calls scheduleCompute to pick it
                    // up.
                    if (pendingResult.get() != null) {
                        hostView.post(new ViewTask2(measureTool, 2));
                    }
                }
            }
            default:
                measureTool.scheduleCompute();
                break;
        }
    }
}
