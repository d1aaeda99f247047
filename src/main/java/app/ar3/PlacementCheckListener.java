/*
 * Reacts to one of two placement checkboxes on ARPlacementActivity, chosen by mode: mode 0 stores
 * an ignore-height flag and any other mode switches height mode. Both ignore changes made while
 * updatingQrChecks is set, and both then refresh the QR scan options.
 */
package app.ar3;

import android.opengl.GLSurfaceView;
import android.widget.CompoundButton;

import com.example.bim_inspector.ui.ARPlacementActivity;

import kotlin.jvm.internal.Intrinsics;

public final class PlacementCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final ARPlacementActivity activity;

    public PlacementCheckListener(ARPlacementActivity aRPlacementActivity, int i) {
        this.mode = i;
        this.activity = aRPlacementActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (this.mode) {
            case 0:
                if (!this.activity.updatingQrChecks) {
                    this.activity.ignoreHeight = isChecked;
                    this.activity.updateQrScanOptions();
                    break;
                }
                break;
            default:
                // Height mode switches only during calibration with a target found; otherwise the
                // box changes state but nothing else happens.
                if (!this.activity.updatingQrChecks && this.activity.mode == PlacementMode.CALIBRATION && this.activity.targetFound) {
                    this.activity.resetPlacementState();
                    this.activity.heightMode = isChecked;
                    this.activity.updateQrScanOptions();
                    GLSurfaceView glSurfaceView = this.activity.glSurfaceView;
                    if (glSurfaceView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("glSurfaceView");
                        throw null;
                    }
                    // Runs ARPlacementTask 6 on the renderer thread through queueEvent, after the
                    // placement state has been reset; an unassigned surface throws instead.
                    glSurfaceView.queueEvent(new ARPlacementTask(this.activity, 6));
                    break;
                }
                break;
        }
    }
}
