/*
 * Reacts to MediaRecorder errors by posting the service's kind-0 ServiceTask to the service's
 * worker handler, so the reaction runs on the worker thread. The what and extra codes are not
 * used.
 */
package app.ar3;

import android.media.MediaRecorder;
import android.os.Handler;

import kotlin.jvm.internal.Intrinsics;
import com.example.bim_inspector.ui.ARVideoRecordingService;

public final class RecorderErrorListener implements MediaRecorder.OnErrorListener {
    public final ARVideoRecordingService service;

    public RecorderErrorListener(ARVideoRecordingService aRVideoRecordingService) {
        this.service = aRVideoRecordingService;
    }

    @Override
    public final void onError(MediaRecorder mediaRecorder, int what, int extra) {
        ARVideoRecordingService aRVideoRecordingService = this.service;
        Handler handler = aRVideoRecordingService.workerHandler;
        if (handler != null) {
            handler.post(new ServiceTask(aRVideoRecordingService, 0));
        } else {
            // A null handler means the worker was never set up, which is reported as access to an
            // uninitialized "worker" property.
            Intrinsics.throwUninitializedPropertyAccessException("worker");
            throw null;
        }
    }
}
