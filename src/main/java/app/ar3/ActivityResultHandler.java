/*
 * Handles two kinds of activity results for an ArCaptureController, chosen by i. A value of 0
 * means a permission request that delivers a Boolean; any other value means an activity that
 * returns an ActivityResult. The permission path runs or drops a callback that the controller
 * stored beforehand. The activity path stores the returned Intent, may start recording on the next
 * animation frame, and then refreshes the recording UI.
 */
package app.ar3;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import kotlin.jvm.functions.Function0;

public final class ActivityResultHandler implements ActivityResultCallback {
    public final int i;
    public final ArCaptureController owner;

    public ActivityResultHandler(ArCaptureController arCaptureController, int i) {
        this.i = i;
        this.owner = arCaptureController;
    }

    @Override
    public final void onActivityResult(Object obj) {
        switch (this.i) {
            case 0:
                final Boolean granted = (Boolean) obj;
                final ArCaptureController controller = this.owner;
                // The stored callback is taken and cleared before the grant is checked, so it runs
                // at most once and no callback is left behind after a denial.
                final Function0 permissionCallback = controller.permissionCallback;
                controller.permissionCallback = null;
                if (granted && !controller.destroyed) {
                    if (permissionCallback != null) {
                        permissionCallback.invoke();
                        return;
                    }
                    return;
                }
                // On denial, the message is shown only while the controller has not been
                // destroyed.
                if (!controller.destroyed) {
                    controller.showMessage("\u0414\u043b\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u044f \u043d\u0443\u0436\u0435\u043d \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0444\u0430\u0439\u043b\u0430\u043c.");
                    return;
                }
                return;
            default:
                final ActivityResult result = (ActivityResult) obj;
                final ArCaptureController controller2 = this.owner;
                // This flag is cleared on every result, including a cancelled one.
                controller2.recordingBlocked = false;
                // -1 is Activity.RESULT_OK. Any other code, or a result without data, goes
                // straight to the UI refresh.
                if (result.getResultCode() == -1) {
                    final Intent intent = result.getData();
                    if (intent != null) {
                        final boolean destroyed = controller2.destroyed;
                        if (!destroyed) {
                            controller2.pendingIntent = intent;
                            // Recording is posted only when permission is already held; otherwise
                            // the Intent is just kept in pendingIntent.
                            if (controller2.hasPermission && !destroyed) {
                                controller2.rootView.postOnAnimation(new RecordingStarter(controller2, 0));
                            }
                        }
                    }
                }
                controller2.updateRecordingUi();
                return;
        }
    }
}
