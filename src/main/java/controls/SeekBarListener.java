package controls;

import android.os.SystemClock;
import android.widget.SeekBar;

import java.util.Locale;

import app.ar3.ZoomSeekBarController;

/**
 * The zoom seek bar (kind 1). Progress 0..200 maps to a zoom factor of 0.5..2 (100 = ×1), shown
 * in the label and sent to the owner as ("zoom", factor) while the user drags. Releasing the bar
 * schedules the controller's reset to the neutral midpoint.
 */
public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    /** Delay between releasing the bar and its return to the midpoint. */
    private static final long RESET_DELAY_MS = 600L;

    public final int kind;
    public final ZoomSeekBarController controller;

    public SeekBarListener(int kind, ZoomSeekBarController controller) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        float factor = (float) Math.pow(2.0, (progress - 100) / 100.0);
        controller.label.setText(String.format(Locale.ROOT, "×%.2f", factor));
        if (fromUser) {
            controller.owner.invoke("zoom", factor);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // A new drag cancels a reset scheduled by the previous release.
        controller.resetPending = false;
        controller.handler.removeCallbacks(controller.resetRunnable);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        controller.handler.removeCallbacks(controller.resetRunnable);
        controller.resetPending = true;
        controller.resetTime = SystemClock.uptimeMillis() + RESET_DELAY_MS;
        controller.handler.postAtTime(controller.resetRunnable, controller.resetTime);
    }
}
