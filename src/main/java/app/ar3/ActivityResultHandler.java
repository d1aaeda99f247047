package app.ar3;

import android.content.Intent;

/**
 * Case 0 handles a permission result; any other i handles an activity result.
 */
public final class ActivityResultHandler implements d.b_2 {
    public final int i;
    public final ArCaptureController owner;

    public ActivityResultHandler(ArCaptureController arCaptureController, int i) {
        this.i = i;
        this.owner = arCaptureController;
    }

    @Override
    public final void a(Object obj) {
        switch (this.i) {
            case 0:
                final Boolean granted = (Boolean) obj;
                final ArCaptureController controller = this.owner;
                final d6.a_2 permissionCallback = controller.permissionCallback;
                // The callback is cleared before it runs so a result can trigger it at most once.
                controller.permissionCallback = null;
                if (granted && !controller.destroyed) {
                    if (permissionCallback != null) {
                        permissionCallback.b();
                        return;
                    }
                    return;
                }
                // A denial shows the message only while the controller is alive.
                if (!controller.destroyed) {
                    controller.showMessage("\u0414\u043b\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u044f \u043d\u0443\u0436\u0435\u043d \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0444\u0430\u0439\u043b\u0430\u043c.");
                    return;
                }
                return;
            default:
                final d.a_2 result = (d.a_2) obj;
                final ArCaptureController controller2 = this.owner;
                // Cleared for every result, including cancellation.
                controller2.recordingBlocked = false;
                // -1 is the value of Activity.RESULT_OK.
                if (result.b == -1) {
                    final Intent intent = result.c;
                    if (intent != null) {
                        final boolean destroyed = controller2.destroyed;
                        if (!destroyed) {
                            controller2.pendingIntent = intent;
                            if (controller2.hasPermission && !destroyed) {
                                // Recording start is posted to the next animation frame, and only
                                // once permission is already held.
                                controller2.rootView.postOnAnimation(new RecordingStarter(controller2, 0));
                            }
                        }
                    }
                }
                // The recording UI refreshes whatever the outcome.
                controller2.updateRecordingUi();
                return;
        }
    }
}
