/*
 * Kotlin function object running one of two capture actions on an ArCaptureController: action 0
 * starts screen recording through a MediaProjection capture intent, any other value copies a still
 * frame from the AR surface with PixelCopy. Both first ask launcherA whether an AR image is
 * available and show a message if not. Each sets a busy flag and refreshes the recording UI before
 * starting work, then clears the flag and refreshes again on every failure it catches, so an error
 * does not leave the buttons locked.
 */
package app.ar3;

import android.graphics.Bitmap;
import android.media.projection.MediaProjectionManager;
import android.view.PixelCopy;
import android.view.View;

import com.example.bim_inspector.ui.ARCaptureSurfaceView;

public final class CaptureTask implements kotlin.jvm.functions.Function0 {
    public final int action;

    public final ArCaptureController owner;

    public CaptureTask(ArCaptureController arCaptureController, int action) {
        this.action = action;
        this.owner = arCaptureController;
    }

    @Override
    public final Object invoke() {
        
        switch (action) {
            case 0:
                ArCaptureController controller = owner;
                if (!(Boolean) controller.launcherA.invoke()) {
                    controller.showMessage("Дождитесь изображения AR.");
                } else {
                    // Set before launching so a second tap cannot start another request; the catch
                    // resets it if the intent cannot be created or launched.
                    controller.recordingBlocked = true;
                    controller.updateRecordingUi();
                    try {
                        MediaProjectionManager projMgr = controller.activity.getSystemService(MediaProjectionManager.class);
                        android.content.Intent intent = projMgr.createScreenCaptureIntent();
                        controller.overlayLauncher.launch(intent);
                    } catch (Exception e) {
                        controller.recordingBlocked = false;
                        controller.updateRecordingUi();
                        controller.showMessage("Захват видео недоступен.");
                    }
                }
                return kotlin.Unit.INSTANCE;
                
            default:
                ArCaptureController c2 = owner;
                View root = c2.rootView;
                ARCaptureSurfaceView surf = c2.surface;
                // A tap while a snapshot is already in progress is ignored without any message.
                if (!c2.screenshotBusy) {
                    // The surface must be valid and have a non-zero size, since
                    // Bitmap.createBitmap throws for a zero width or height.
                    if ((Boolean) c2.launcherA.invoke() && surf.getHolder().getSurface().isValid() && surf.getWidth() > 0
                            && surf.getHeight() > 0) {
                        c2.screenshotBusy = true;
                        c2.updateRecordingUi();
                        Bitmap bitmap;
                        try {
                            // ARGB_8888 takes four bytes per pixel, so a 1080 by 2340 surface
                            // needs about 10 MB, which is why OutOfMemoryError is caught here.
                            bitmap = Bitmap.createBitmap(surf.getWidth(), surf.getHeight(), Bitmap.Config.ARGB_8888);
                        } catch (OutOfMemoryError e) {
                            c2.screenshotBusy = false;
                            c2.updateRecordingUi();
                            c2.showMessage("Недостаточно памяти для снимка.");
                            return kotlin.Unit.INSTANCE;
                        }
                        kotlin.jvm.internal.Intrinsics.checkNotNull(bitmap);
                        // Root size and the heading from launcherB are read now, so the callback
                        // works with the values current at the moment of the tap.
                        int width = root.getWidth();
                        int height = root.getHeight();
                        float heading = ((Number) c2.launcherB.invoke()).floatValue();
                        try {
                            // PixelCopy finishes asynchronously and reports to PixelCopyCallback
                            // on handler; on this path the busy flag stays set here and is not
                            // cleared in this method.
                            PixelCopy.request(surf, bitmap,
                                    new PixelCopyCallback(c2, width, height, heading, bitmap),
                                    c2.handler);
                        } catch (Exception e) {
                            // The bitmap is recycled only when the request itself throws, since no
                            // callback was registered to use it.
                            bitmap.recycle();
                            c2.screenshotBusy = false;
                            c2.updateRecordingUi();
                            c2.showMessage("Кадр ещё не готов. Повторите снимок.");
                        }
                    } else {
                        c2.showMessage("Дождитесь изображения AR.");
                    }
                }
                return kotlin.Unit.INSTANCE;
                
        }
    }
}
