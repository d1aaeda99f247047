package views;

import android.view.View;

import app.ar3.ZoomSeekBarController;

/** Drops the zoom bar's pending reset when the bar leaves the window (kind 3). */
public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final int kind;
    public final ZoomSeekBarController controller;

    public AttachStateListener(int kind, ZoomSeekBarController controller) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        controller.resetPending = false;
        controller.handler.removeCallbacks(controller.resetRunnable);
    }
}
