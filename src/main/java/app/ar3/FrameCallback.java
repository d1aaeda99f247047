/*
 * Forwards every SurfaceTexture new-frame notification to a drag command by invoking it on the
 * thread that delivers the callback.
 */
package app.ar3;

import android.graphics.SurfaceTexture;
import app.viewer.DragCommand;

public final class FrameCallback implements SurfaceTexture.OnFrameAvailableListener {
    public final DragCommand dispatcher;

    public FrameCallback(DragCommand dragCommand) {
        this.dispatcher = dragCommand;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        this.dispatcher.invoke();
    }
}
