/*
 * Handles pinch gestures for one of two owners, chosen by the kind flag. For a ModelView (kind not
 * 0), a pinch clears the measurements and resets the point tool when it begins, then zooms the
 * view state around the pinch focus. For a PlacementGestureController (kind 0), a pinch is
 * accepted only while the controller allows it. Each scale step is turned into an alignment task
 * and handed to the controller's host. The controller's scaleActive flag marks the span between
 * begin and end.
 */
package app.ar3;

import android.view.ScaleGestureDetector;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    // 0: owner is a PlacementGestureController, otherwise a ModelView
    public final int kind; public ScaleListener(int k, Object owner) { this.kind = k; this.owner = owner; }
    public final Object owner;

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (kind != 0) {
            Intrinsics.checkNotNullParameter(detector, "detector");
            ModelView modelView = (ModelView)this.owner;
            MeasureState state = modelView.createViewState();
            // With no current view state, the gesture is still consumed but nothing changes.
            if (state == null) {
                return true;
            } else {
                final float scaleFactor = detector.getScaleFactor();
                final float focusX = detector.getFocusX();
                final float focusY = detector.getFocusY();
                final float scale = state.scale;
                // Rejects NaN, infinite and non-positive factors; such steps leave the state
                // unchanged, though it is still applied below.
                if (Math.abs(scaleFactor) <= Float.MAX_VALUE && !(scaleFactor <= 0.0F)) {
                    final float newScale = RangesKt.coerceIn(scaleFactor * scale, 0.2F, state.maxScale);
                    final float ratio = newScale / scale;
                    // Example: with width 1000, focusX 700, panX 0 and scale going from 1 to 1.5,
                    // the offset is 200 and newPanX is 200 - 200*1.5 = -100, so the content under
                    // the fingers stays put.
                    final float panX = state.panX;
                    // keep the focus point fixed on screen while zooming
                    final float newPanX = focusX - state.width / 2.0F - (focusX - state.width / 2.0F - panX) * ratio;
                    final float panY = state.panY;
                    final float offsetY = focusY - state.height / 2.0F;
                    state = MeasureState.copy(
                        state,
                        newScale,
                        newPanX,
                        offsetY - (offsetY - panY) * (newScale / scale),
                        state.sectionLocked ? state.sectionOffset : null,
                        543
                    );
                }

                modelView.applyViewState(state);
                return true;
            }
        } else {
            Intrinsics.checkNotNullParameter(detector, "detector");
            PlacementGestureController controller = (PlacementGestureController)this.owner;
            if (((TransitionValue)controller.lazyScaleDetector.getValue()).state == GestureState.PINCH) {
                // A factor of 1.2 gives a delta of -0.1, so spreading the fingers yields negative
                // deltas and pinching in yields positive ones.
                final float delta = (1.0F - detector.getScaleFactor()) * 0.5F;
                final kotlin.jvm.functions.Function0 task = new SectionAlignTask(controller, delta, 2);
                controller.scaleHost.invoke(task);
            }

            return true;
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (kind != 0) {
            Intrinsics.checkNotNullParameter(detector, "detector");
            ModelView modelView = (ModelView)this.owner;
            modelView.getMeasurements$app_release().clear();
            modelView.getPointTool$app_release().reset();
            modelView.moved = true;
            modelView.requestRedraw();
            return true;
        } else {
            Intrinsics.checkNotNullParameter(detector, "detector");
            PlacementGestureController controller = (PlacementGestureController)this.owner;
            // Returning false makes the detector ignore the rest of this gesture.
            if ((Boolean) controller.longPressListener.invoke() && controller.getSettings().active && controller.isActive()) {
                controller.scaleActive = true;
                return true;
            }
            return false;
        }
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (kind != 0) {
            super.onScaleEnd(detector);
            return;
        }
        Intrinsics.checkNotNullParameter(detector, "detector");
        ((PlacementGestureController)this.owner).scaleActive = false;
    }
}
