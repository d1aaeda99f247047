/*
 * Serves three targets with one layout-change listener, chosen by kind: 0 an ArCaptureController,
 * 1 a FullscreenPreview, and any other value a QrScannerOverlayView. The target must match the
 * kind, or the cast throws.
 */
package app.ar3;

import android.view.View;

import com.example.bim_inspector.ui.ARVideoRecordingService;
import com.example.bim_inspector.ui.QrScannerOverlayView;

/** Forwards view layout changes back to the screen controller. */
public final class LayoutChangeDispatcher implements View.OnLayoutChangeListener {
    public final int kind;

    public final Object target;

    public LayoutChangeDispatcher(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.kind) {
            case 0:
                ArCaptureController controller = (ArCaptureController) this.target;
                // A pure move with unchanged width and height is ignored. A real resize while the
                // recording service is RECORDING stops the capture.
                if ((right - left == oldRight - oldLeft) && (bottom - top == oldBottom - oldTop)) {
                    return;
                } else if (ARVideoRecordingService.state == RecordingState.RECORDING) {
                    controller.stopVideoRecording();
                }
                return;
            case 1:
                FullscreenPreview fullscreenPreview = (FullscreenPreview) this.target;
                fullscreenPreview.fitContentHeight();
                return;
            default:
                QrScannerOverlayView qrScannerOverlayView = (QrScannerOverlayView) this.target;
                Number preferredSize = qrScannerOverlayView.preferredSize;
                // A stored preferred size is re-applied against the new bounds, and invalidate
                // redraws in either case.
                if (preferredSize != null) {
                    qrScannerOverlayView.setPreferredSize(preferredSize.floatValue());
                }
                qrScannerOverlayView.invalidate();
                return;
        }
    }
}
