/*
 * Handles the capture screen's buttons, with kind choosing the action. Kind 0 asks for storage
 * permission and then runs a capture task. Any other kind toggles video recording through the
 * recording service's shared state.
 */
package app.ar3;

import android.view.View;

import com.example.bim_inspector.ui.ARVideoRecordingService;

public final class RecordClickListener implements View.OnClickListener {
    public final int kind;
    public final ArCaptureController controller;

    public RecordClickListener(ArCaptureController arCaptureController, int i) {
        this.kind = i;
        this.controller = arCaptureController;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ArCaptureController arCaptureController = this.controller;
                // CaptureTask 1 runs after the permission request. Kind 1 below passes CaptureTask
                // 0.
                arCaptureController.requestStoragePermission(new CaptureTask(arCaptureController, 1));
                return;
            default:
                ArCaptureController arCaptureController2 = this.controller;
                RecordingState state = ARVideoRecordingService.state;
                // A recording that is not idle, or a paused controller, is treated as active, so
                // the click stops it.
                if (ARVideoRecordingService.state != RecordingState.IDLE || arCaptureController2.paused) {
                    arCaptureController2.stopVideoRecording();
                    return;
                } else {
                    // While recordingBlocked is set, the click does nothing.
                    if (arCaptureController2.recordingBlocked) return;
                    arCaptureController2.requestStoragePermission(new CaptureTask(arCaptureController2, 0));
                    return;
                }
        }
    }
}
