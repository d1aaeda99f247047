package app.ar3;

import android.graphics.SurfaceTexture;
import app.viewer.CallbackDispatcher2;

/**
 * Forwards every frame-available signal to the dispatcher, on whatever thread SurfaceTexture uses
 * for the callback.
 */
public final class FrameCallback implements SurfaceTexture.OnFrameAvailableListener {
    public final CallbackDispatcher2 dispatcher;

    public FrameCallback(CallbackDispatcher2 callbackDispatcher2) {
        this.dispatcher = callbackDispatcher2;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        this.dispatcher.call();
    }
}
