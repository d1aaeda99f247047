/*
 * Implements press-and-hold for an AR position button. A press applies one step of the four stored
 * values through ARPositionControls.dispatchStep at once and schedules a ControlsRepeatTask after
 * 400 ms. Lifting, cancelling or sliding off the button stops the repeat through
 * cancelPendingPress, and pendingPress and pressedView on controls are shared with that task.
 */
package app.ar3;

import android.view.MotionEvent;
import android.view.View;

import com.example.bim_inspector.ui.ARPositionControls;

public final class TouchDragListener implements View.OnTouchListener {
    public final ARPositionControls controls;
    public final float startX;
    public final float startY;
    public final float startZ;
    public final float startAngle;

    public TouchDragListener(float touchX, float touchY, float current, float current2, ARPositionControls controls) {
        this.controls = controls;
        this.startX = touchX;
        this.startY = touchY;
        this.startZ = current;
        this.startAngle = current2;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        ARPositionControls controls = this.controls;
        // Masked actions 0 to 3 are ACTION_DOWN, UP, MOVE and CANCEL. Every action returns true,
        // so the view receives the whole gesture.
        switch (action) {
            case 0:
                // Any repeat left from an earlier press is cancelled before the new one is
                // scheduled.
                controls.cancelPendingPress();
                controls.pressedView = v;
                v.setPressed(true);
                ARPositionControls.dispatchStep(this.startX, this.startY, this.startZ, this.startAngle, controls);
                ControlsRepeatTask task = new ControlsRepeatTask(controls, v, this.startX, this.startY, this.startZ, this.startAngle);
                controls.handler.postDelayed(task, 400L);
                controls.pendingPress = task;
                return true;
            case 1:
                // Read before cancelPendingPress runs. A click is performed only if this view is
                // still the pressed one.
                boolean wasKeyboard = controls.pressedView == v;
                controls.cancelPendingPress();
                if (wasKeyboard) {
                    // adjusting is true only while performClick runs.
                    controls.adjusting = true;
                    v.performClick();
                    controls.adjusting = false;
                }
                return true;
            case 2:
                float width = v.getWidth();
                float x = event.getX();
                // Staying inside the bounds keeps the repeat alive. For example, x 30 on a
                // 100-px-wide view keeps it, while x −1 or 101 falls through to the cancel.
                if (0.0f <= x && x <= width) {
                    float height = v.getHeight();
                    float y = event.getY();
                    if (0.0f <= y && y <= height) {
                        return true;
                    }
                }
                controls.cancelPendingPress();
                return true;
            case 3:
                controls.cancelPendingPress();
                return true;
            default:
                return true;
        }
    }
}
