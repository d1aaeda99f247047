/*
 * Drives a zoom SeekBar with a range of 0 to 200 and a neutral midpoint of 100, together with its
 * label. The constructor sets up the bar and attaches a seek listener and an attach-state listener
 * that both receive this controller. reset runs on the main looper: it clears resetPending,
 * cancels any queued reset and returns the bar to 100.
 */
package app.ar3;

import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import controls.SeekBarListener;
import kotlin.jvm.functions.Function2;
import views.AttachStateListener;

public final class ZoomSeekBarController {

    public final SeekBar seekBar;

    public final TextView label;

    public final Function2 owner;

    public final Handler handler;

    public final Runnable resetRunnable;

    public long resetTime;

    public boolean resetPending;

    public ZoomSeekBarController(SeekBar seekBar, TextView label, Function2 owner) {
        this.seekBar = seekBar;
        this.label = label;
        this.owner = owner;
        // The handler uses the main looper, so the delayed reset runs on the UI thread where the
        // SeekBar may be changed.
        this.handler = new Handler(Looper.getMainLooper());
        // The delayed reset returns the bar to its neutral midpoint.
        this.resetRunnable = () -> reset();
        // The max is set before the progress so the midpoint of 100 is never clamped by an
        // earlier, smaller max.
        seekBar.setMax(200);
        seekBar.setProgress(100);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(1, this));
        seekBar.addOnAttachStateChangeListener(new AttachStateListener(3, this));
    }

    public final void reset() {
        resetPending = false;
        // Removing the queued runnable stops a delayed reset from firing again after an immediate
        // one.
        handler.removeCallbacks(resetRunnable);
        seekBar.setProgress(100);
    }
}
