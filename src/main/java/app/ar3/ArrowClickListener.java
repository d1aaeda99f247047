/*
 * Forwards a click on a position arrow to ARPositionControls.dispatchStep, passing the four floats
 * captured at construction together with the controls.
 */
package app.ar3;

import android.view.View;

import com.example.bim_inspector.ui.ARPositionControls;

public final class ArrowClickListener implements View.OnClickListener {
    public final float originX;
    public final float originY;
    public final float extentX;
    public final float extentY;

    public final ARPositionControls controls;

    public ArrowClickListener(float f, float f2, float f3, float f4, ARPositionControls aRPositionControls) {
        this.controls = aRPositionControls;
        this.originX = f;
        this.originY = f2;
        this.extentX = f3;
        this.extentY = f4;
    }

    @Override
    public final void onClick(View view) {
        ARPositionControls controls = this.controls;
        // A click that arrives while adjusting is set is dropped, not queued, so rapid taps during
        // an adjustment do nothing.
        if (!controls.adjusting) {
            ARPositionControls.dispatchStep(originX, originY, extentX, extentY, controls);
        }
    }
}
