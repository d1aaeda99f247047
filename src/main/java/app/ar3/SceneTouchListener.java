/*
 * Routes touches by mode. In mode 0 the controller's longPressListener gates all handling. When it
 * is enabled, a timer turns a still press into a drag; otherwise two-finger moves are classified
 * once as pinch or horizontal orbit, every event goes to the platform scale detector, and
 * one-finger horizontal moves pan. Movement reaches the controller through scaleHost as
 * SectionAlignTask objects, and all gesture state lives in the controller's fields between events.
 * Mode 1 resets a placed model on a down event, and other modes toggle a dropdown.
 */
package app.ar3;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AutoCompleteTextView;

import com.example.bim_inspector.ui.ARPlacementActivity;

/**
 * One listener whose mode picks how target is cast. Mode 0 drives a PlacementGestureController,
 * mode 1 an ARPlacementActivity, and any other value an AutoCompleteTextView (the Material
 * exposed-dropdown touch behaviour).
 */
public final class SceneTouchListener implements View.OnTouchListener {
    public final int mode;
    public final Object target;

    public SceneTouchListener(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        boolean zOnTouchEvent;
        int i = this.mode;
        Object obj = this.target;
        switch (i) {
            case 0:
                GestureState gestureState = GestureState.ORBIT;
                PlacementGestureController placementGestureController = (PlacementGestureController) obj;
                // Starting true means the event is consumed both when handling is disabled and
                // while a drag is under way.
                zOnTouchEvent = true;
                if (!((Boolean) placementGestureController.longPressListener.invoke()).booleanValue()) {
                    // Disabled handling cancels the pending timer and clears the pan, zoom and
                    // scale flags, so a later enabled gesture starts clean.
                    placementGestureController.cancelPendingHide();
                    placementGestureController.panEnabled = false;
                    placementGestureController.zoomEnabled = false;
                    placementGestureController.scaleActive = false;
                } else {
                    switch (motionEvent.getActionMasked()) {
                        case 0:
                            placementGestureController.cancelPendingHide();
                            // dragging is cleared on every down, so a drag lasts only until the
                            // next gesture; the down point is the reference for the movement check
                            // on later moves.
                            placementGestureController.dragging = false;
                            placementGestureController.lastFocusX = motionEvent.getX();
                            placementGestureController.lastFocusY = motionEvent.getY();
                            if (placementGestureController.isActive()) {
                                // After the long-press timeout the rest of the gesture becomes a
                                // drag, and the long-press action runs once.
                                Runnable c0Var = () -> {
                                    placementGestureController.pendingHide = null;
                                    placementGestureController.dragging = true;
                                    placementGestureController.tapListener.invoke();
                                };
                                placementGestureController.pendingHide = c0Var;
                                placementGestureController.mainHandler.postDelayed(c0Var, ViewConfiguration.getLongPressTimeout());
                                break;
                            }
                            break;
                        // Up, cancel and a second pointer going down (1, 3, 5) all cancel the
                        // long-press timer, so a drag can only start from a single finger held
                        // still.
                        case 1:
                        case 3:
                        case 5:
                            placementGestureController.cancelPendingHide();
                            break;
                        case 2:
                            // A move farther from the down point than the lazyTapDetector value
                            // cancels the timer; e.g. with a value of 16, moving 10 right and 15
                            // down gives about 18.0 and cancels.
                            float fHypot = (float) Math.hypot(motionEvent.getX() - placementGestureController.lastFocusX, motionEvent.getY() - placementGestureController.lastFocusY);
                            float fIntValue = ((Number) placementGestureController.lazyTapDetector.getValue()).intValue();
                            if (fHypot > fIntValue) {
                                placementGestureController.cancelPendingHide();
                                break;
                            }
                            break;
                    }
                    // Once the timer has fired, dragging stays true and everything below is
                    // skipped until the next down.
                    if (!placementGestureController.dragging) {
                        if (placementGestureController.getSettings().active && placementGestureController.isActive()) {
                            // Two-finger gestures: decide between pinch and horizontal orbit
                            if (motionEvent.getPointerCount() >= 2) {
                                // Focus is the midpoint of the first two pointers and fHypot2 is
                                // their distance.
                                float x = (motionEvent.getX(0) + motionEvent.getX(1)) / 2.0f;
                                float y = (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0f;
                                float fHypot2 = (float) Math.hypot(motionEvent.getX(1) - motionEvent.getX(0), motionEvent.getY(1) - motionEvent.getY(0));
                                // A second pointer going down (5) primes the detector: focus, span
                                // clamped to at least 1 so the ratio below never divides by zero,
                                // and PENDING; pinchStartScale holds the focus x here.
                                if (motionEvent.getActionMasked() == 5) {
                                    TransitionValue transitionValue = (TransitionValue) placementGestureController.lazyScaleDetector.getValue();
                                    transitionValue.focusX = x;
                                    transitionValue.focusY = y;
                                    transitionValue.span = fHypot2 < 1.0f ? 1.0f : fHypot2;
                                    transitionValue.state = GestureState.PENDING;
                                    placementGestureController.pinchStartScale = x;
                                } else if (motionEvent.getActionMasked() == 2) {
                                    TransitionValue transitionValue2 = (TransitionValue) placementGestureController.lazyScaleDetector.getValue();
                                    if (transitionValue2.state == GestureState.PENDING) {
                                        // While PENDING, a span change over 4% picks PINCH, e.g.
                                        // span 200 to 210 gives ratio 1.05; otherwise a focus
                                        // shift in x beyond slop and larger than the y shift picks
                                        // ORBIT. The choice holds until the next pointer-down
                                        // primes it again.
                                        float f = fHypot2 / transitionValue2.span;
                                        if (Math.abs(1.0f - f) > 0.04f) {
                                            transitionValue2.state = GestureState.PINCH;
                                        } else {
                                            if (Math.abs(x - transitionValue2.focusX) > transitionValue2.slop && Math.abs(x - transitionValue2.focusX) > Math.abs(y - transitionValue2.focusY)) {
                                                transitionValue2.state = gestureState;
                                            }
                                        }
                                    }
                                    if (transitionValue2.state == gestureState) {
                                        // In ORBIT, each move sends a tenth of the focus x change
                                        // since the last move, with kind 0; moving the focus 30 px
                                        // right sends 3.0.
                                        float f2 = (x - placementGestureController.pinchStartScale) * 0.1f;
                                        placementGestureController.scaleHost.invoke(new SectionAlignTask(placementGestureController, f2, 0));
                                    }
                                    // Updated on every two-finger move, so the next delta is
                                    // measured from this event.
                                    placementGestureController.pinchStartScale = x;
                                }
                            }
                            ScaleGestureDetector scaleGestureDetector = placementGestureController.scaleDetector;
                            if (scaleGestureDetector != null) {
                                // The platform scale detector sees every event in this branch,
                                // whatever state was chosen above.
                                scaleGestureDetector.onTouchEvent(motionEvent);
                            }
                            // From here the event is consumed only in the action cases below that
                            // set it back to true; others are left to the view.
                            zOnTouchEvent = false;
                            switch (motionEvent.getActionMasked()) {
                                case 0:
                                    if (motionEvent.getPointerCount() == 1) {
                                        // scaleFactor holds the last x used for one-finger pan.
                                        placementGestureController.scaleFactor = motionEvent.getX();
                                        placementGestureController.panEnabled = true;
                                        placementGestureController.zoomEnabled = false;
                                        zOnTouchEvent = true;
                                    }
                                    break;
                                case 1:
                                case 3:
                                    placementGestureController.panEnabled = false;
                                    placementGestureController.zoomEnabled = false;
                                    placementGestureController.scaleActive = false;
                                    zOnTouchEvent = true;
                                    break;
                                case 2:
                                    // Moves during an active scale or a two-finger zoom are
                                    // consumed without panning.
                                    if (placementGestureController.scaleActive || (placementGestureController.zoomEnabled && motionEvent.getPointerCount() >= 2)) {
                                        zOnTouchEvent = true;
                                    } else if (placementGestureController.panEnabled && motionEvent.getPointerCount() == 1 && !placementGestureController.scaleActive && !placementGestureController.zoomEnabled) {
                                        // One-finger pan sends the x change with kind 1 once it
                                        // exceeds 3 px, then resets the reference; from x 100,
                                        // moving to 102 sends nothing and keeps 100, and moving on
                                        // to 104 sends 4.0, so slow moves still add up.
                                        float xComponent = motionEvent.getX() - placementGestureController.scaleFactor;
                                        if (Math.abs(xComponent) > 3.0f) {
                                            placementGestureController.scaleHost.invoke(new SectionAlignTask(placementGestureController, xComponent, 1));
                                            placementGestureController.scaleFactor = motionEvent.getX();
                                        }
                                        zOnTouchEvent = true;
                                    }
                                    break;
                                case 5:
                                    // A second finger switches from pan to zoom and takes the
                                    // two-finger midpoint x as the start.
                                    if (motionEvent.getPointerCount() == 2) {
                                        placementGestureController.panEnabled = false;
                                        placementGestureController.zoomEnabled = true;
                                        placementGestureController.pinchStartScale = (motionEvent.getX(1) + motionEvent.getX(0)) / 2.0f;
                                        zOnTouchEvent = true;
                                    }
                                    break;
                                case 6:
                                    // The count still includes the lifting pointer, so dropping
                                    // back to one finger ends zoom; pan does not resume until the
                                    // next down.
                                    if (motionEvent.getPointerCount() <= 2) {
                                        placementGestureController.zoomEnabled = false;
                                    }
                                    zOnTouchEvent = true;
                                    break;
                            }
                        } else {
                            // With settings inactive or the controller inactive, only the scale
                            // detector runs, and the event is consumed only if isActive() is true.
                            ScaleGestureDetector scaleGestureDetector2 = placementGestureController.scaleDetector;
                            if (scaleGestureDetector2 != null) {
                                scaleGestureDetector2.onTouchEvent(motionEvent);
                            }
                            zOnTouchEvent = placementGestureController.isActive();
                        }
                    }
                }
                return zOnTouchEvent;
            case 1:
                ARPlacementActivity aRPlacementActivity = (ARPlacementActivity) obj;
                // A first-finger down (action 0) while a placed model is idle in placement mode
                // runs RESET_MODEL; every event is consumed either way.
                if (aRPlacementActivity.modelPlaced && !aRPlacementActivity.isBusy() && !aRPlacementActivity.placementPaused && aRPlacementActivity.mode == PlacementMode.PLACEMENT && motionEvent.getAction() == 0) {
                    aRPlacementActivity.handleAction(CalibrationStep.RESET_MODEL);
                }
                return true;
            default:
                AutoCompleteTextView dropdownView = (AutoCompleteTextView) obj;
                if (motionEvent.getAction() == 1) {
                    // A tap shows or hides the dropdown through the view's public API (the Material
                    // delegate's own state is private). Returning false lets the view handle the
                    // touch too.
                    if (dropdownView.isPopupShowing()) {
                        dropdownView.dismissDropDown();
                    } else {
                        dropdownView.showDropDown();
                    }
                }
                return false;
        }
    }
}
