package app.viewer;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.example.bim_inspector.ui.ARPlacementActivity;

import app.qr.Detection;
import app.worker.TaskRunnable;

/**
 * "Принять QR" in the QR accept dialog (kind 3). The pending detection is taken out of
 * pendingAnchor before the dialog closes, so the dismiss handler does not detach its anchor, and
 * the calibration step (TaskRunnable kind 2) is queued on the GL thread with the current detach
 * generation.
 */
public final class DialogButtonListener implements View.OnClickListener {
    public final View sheet;
    public final ARPlacementActivity activity;
    public final AlertDialog dialog;
    public final int kind;

    public DialogButtonListener(View sheet, ARPlacementActivity activity, AlertDialog dialog, int kind) {
        this.sheet = sheet;
        this.activity = activity;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        ARPlacementActivity activity = this.activity;
        Detection detection = activity.pendingAnchor.get();
        if (detection != null && activity.pendingAnchor.compareAndSet(detection, null)) {
            int generation = activity.detachGeneration.get();
            activity.glSurfaceView.queueEvent(new TaskRunnable(generation, activity, detection, 2));
        }
        dialog.dismiss();
    }
}
