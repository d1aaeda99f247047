/*
 * Relays MediaProjection events to the recording service. A content resize either keeps the
 * existing crop, switches to a full-frame crop, or stops recording with a message, then resizes
 * the renderer crop and the virtual display. Loss of visibility and projection stop both end
 * recording without a message.
 */
package app.ar3;

import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;

import com.example.bim_inspector.ui.ARVideoRecordingService;

public final class ScreenCaptureCallback extends MediaProjection.Callback {
    public final ARVideoRecordingService service;

    public ScreenCaptureCallback(ARVideoRecordingService aRVideoRecordingService) {
        this.service = aRVideoRecordingService;
    }

    @Override // android.media.projection.MediaProjection.Callback
    public final void onCapturedContentResize(int width, int height) {
        ARVideoRecordingService aRVideoRecordingService = this.service;
        // Resizes are ignored while the service is stopping or when no GL renderer exists.
        if (aRVideoRecordingService.isStopping || aRVideoRecordingService.glRenderer == null) {
            return;
        }
        try {
            Rect rect;
            ARVideoRecordingService aRVideoRecordingService2 = this.service;
            // Example: video 1080x2400 with cropRect 1080x2280; a resize to 1080x2400 keeps
            // cropRect, 1080x2280 becomes a full-frame crop at the origin, and any other size
            // stops recording.
            if (width != aRVideoRecordingService2.videoWidth || height != aRVideoRecordingService2.videoHeight) {
                if (width == aRVideoRecordingService2.cropRect.width() && height == this.service.cropRect.height()) {
                    rect = new Rect(0, 0, width, height);
                } else {
                    this.service.stopRecording("Размер экрана изменился. Видео сохранено; начните новую запись.");
                    return;
                }
            } else {
                rect = this.service.cropRect;
            }
            SurfaceTextureRenderer surfaceTextureRenderer = this.service.glRenderer;
            if (surfaceTextureRenderer != null) {
                // Renderer and virtual display are read from the service again and each is
                // null-guarded before use.
                surfaceTextureRenderer.setCrop(width, height, rect);
            }
            VirtualDisplay virtualDisplay = this.service.virtualDisplay;
            if (virtualDisplay != null) {
                // The virtual display follows the captured size at the service's stored density.
                virtualDisplay.resize(width, height, aRVideoRecordingService2.screenDensityDpi);
            }
        } catch (Exception e) {
            // Any failure while cropping or resizing goes to onRecordingError instead of escaping
            // the callback.
            this.service.onRecordingError(e);
        }
    }

    @Override // android.media.projection.MediaProjection.Callback
    public final void onCapturedContentVisibilityChanged(boolean isVisible) {
        // Only becoming invisible stops recording; becoming visible is ignored.
        if (isVisible) {
            return;
        }
        ARVideoRecordingService aRVideoRecordingService = this.service;
        RecordingState recordingState = ARVideoRecordingService.state;
        aRVideoRecordingService.stopRecording(null);
    }

    @Override // android.media.projection.MediaProjection.Callback
    public final void onStop() {
        ARVideoRecordingService aRVideoRecordingService = this.service;
        RecordingState recordingState = ARVideoRecordingService.state;
        // Projection stop ends recording with no message, the same as losing visibility.
        aRVideoRecordingService.stopRecording(null);
    }
}
