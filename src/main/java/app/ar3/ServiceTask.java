/*
 * Stops the ARVideoRecordingService in one of three ways chosen by index: 0 stops with a fixed
 * message string, 1 stops with null, and any other value also calls quitSafely on the service's
 * handler thread after stopping.
 */
package app.ar3;

import com.example.bim_inspector.ui.ARVideoRecordingService;

public final class ServiceTask implements Runnable {

    public final int index;

    public final ARVideoRecordingService service;

    public ServiceTask(ARVideoRecordingService service, int index) {
        this.index = index;
        this.service = service;
    }

    @Override
    public void run() {
        switch (index) {
            case 0 -> {
                service.stopRecording("Не удалось продолжить видеозапись.");
            }
            case 1 -> {
                service.stopRecording(null);
            }
            default -> {
                service.stopRecording(null);
                // quitSafely lets messages already due be handled before the looper exits.
                service.handlerThread.quitSafely();
            }
        }
    }
}
