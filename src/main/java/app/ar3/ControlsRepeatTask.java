/*
 * Implements auto-repeat for a held position control. Each run applies one step through
 * ARPositionControls.dispatchStep, then re-posts itself on the controls' handler every 120 ms.
 * Repeating stops, and the pending press is cancelled, once another view is pressed, the controls
 * are hidden or the anchor view is disabled.
 */
package app.ar3;

import android.view.View;

import com.example.bim_inspector.ui.ARPositionControls;

public final class ControlsRepeatTask implements Runnable {
    public final View anchorView;
    public final float offsetX;
    public final float offsetY;
    public final float rotation;
    public final float scale;
    public final ARPositionControls controls;

    /**
     * The third argument is stored as scale and the fourth as rotation. They reach dispatchStep in
     * that same order, after the two offsets.
     */
    public ControlsRepeatTask(ARPositionControls aRPositionControls, View view, float f, float f2, float f3, float f4) {
        this.controls = aRPositionControls;
        this.anchorView = view;
        this.offsetX = f;
        this.offsetY = f2;
        this.scale = f3;
        this.rotation = f4;
    }

    @Override
    public final void run() {
        ARPositionControls aRPositionControls = this.controls;
        // All three conditions are rechecked on every tick, so releasing or disabling the button
        // ends the loop within one 120 ms period.
        if (aRPositionControls.pressedView == this.anchorView && aRPositionControls.isShown() && this.anchorView.isEnabled()) {
            float f = this.scale;
            float f2 = this.rotation;
            ARPositionControls.dispatchStep(this.offsetX, this.offsetY, f, f2, this.controls);
            this.controls.handler.postDelayed(this, 120L);
            return;
        }
        this.controls.cancelPendingPress();
    }
}
