/*
 * Runnable posted by ArCaptureController. Mode 0 starts AR screen recording from a stored consent
 * intent; any other mode checks later whether recording began and reports a failure if not. Mode 0
 * passes the screen size, the root view's on-screen rectangle and a rotation to
 * ARVideoRecordingService, sets paused, then posts the mode-1 check 5000 ms later.
 */
package app.ar3;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;

import com.example.bim_inspector.ui.ARVideoRecordingService;

import androidx.core.content.ContextCompat;

import kotlin.math.MathKt;

public final class RecordingStarter implements Runnable {
    public final int mode;

    public final ArCaptureController owner;

    public RecordingStarter(ArCaptureController arCaptureController, int mode) {
        this.mode = mode;
        this.owner = arCaptureController;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int mode = this.mode;
        final ArCaptureController arCaptureController = this.owner;
        switch (mode) {
            case 0:
                // Needs permission, no block and a stored consent intent. The intent is cleared
                // right away, so each consent is used at most once.
                if (!arCaptureController.hasPermission || arCaptureController.recordingBlocked || arCaptureController.pendingIntent == null) {
                    return;
                }
                Intent intent = arCaptureController.pendingIntent;
                arCaptureController.pendingIntent = null;
                int[] location = new int[2];
                arCaptureController.rootView.getLocationOnScreen(location);
                int left = location[0];
                int top = location[1];
                // Screen rectangle of rootView: the location gives left and top, and adding width
                // and height gives right and bottom.
                Rect rect = new Rect(left, top, arCaptureController.rootView.getWidth() + left, arCaptureController.rootView.getHeight() + location[1]);
                int sdkInt = Build.VERSION.SDK_INT;
                Point point;
                // From API 30 the maximum window bounds give the screen size; earlier versions
                // read the display's real size.
                if (sdkInt >= 30) {
                    android.graphics.Rect bounds = arCaptureController.activity.getWindowManager().getMaximumWindowMetrics().getBounds();
                    point = new Point(bounds.width(), bounds.height());
                } else {
                    point = new Point();
                    arCaptureController.activity.getWindowManager().getDefaultDisplay().getRealSize(point);
                }
                // Recording is refused when the view rectangle is empty or not fully inside the
                // screen rectangle.
                if (rect.isEmpty() || !new Rect(0, 0, point.x, point.y).contains(rect)) {
                    arCaptureController.showMessage("Не удалось определить область AR.");
                    return;
                }
                // Rotation is 360 minus the rounded launcherB value, normalised to 0..359. For
                // example, 90.4 rounds to 90 and gives 270; -90 gives 450, and 450 % 360 = 90.
                final Intent service = new Intent(arCaptureController.activity, (Class<?>) ARVideoRecordingService.class).putExtra("consent", intent).putExtra("width", point.x).putExtra("height", point.y).putExtra("left", rect.left).putExtra("top", rect.top).putExtra("right", rect.right).putExtra("bottom", rect.bottom).putExtra("rotation", ((((360 - MathKt.roundToInt(((Number) arCaptureController.launcherB.invoke()).floatValue())) % 360) + 360) % 360));
                try {
                    // paused is set before the start call so the UI update and the delayed check
                    // treat recording as pending; a thrown exception resets it.
                    arCaptureController.paused = true;
                    // From API 26 the start goes through ContextCompat.startForegroundService; older versions call startService
                    // directly.
                    if (sdkInt >= 26) {
                        ContextCompat.startForegroundService(arCaptureController.activity, service);
                    } else {
                        arCaptureController.activity.startService(service);
                    }
                    arCaptureController.updateRecordingUi();
                    arCaptureController.handler.postDelayed(new RecordingStarter(arCaptureController, 1), 5000L);
                    return;
                } catch (Exception e) {
                    arCaptureController.paused = false;
                    arCaptureController.updateRecordingUi();
                    arCaptureController.showMessage("Не удалось начать видеозапись.");
                    return;
                }
            default:
                // If paused is still set but the service state is IDLE five seconds later, the
                // start is treated as failed and the flag is cleared.
                if (arCaptureController.paused && ARVideoRecordingService.state == RecordingState.IDLE) {
                    arCaptureController.paused = false;
                    arCaptureController.updateRecordingUi();
                    arCaptureController.showMessage("Не удалось начать видеозапись.");
                    return;
                }
                return;
        }
    }
}
