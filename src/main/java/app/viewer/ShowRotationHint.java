/*
 * Runs on the UI thread after a pivot attempt and gives the user feedback. When animate is true,
 * it replaces any earlier crosshair on the hint's view overlay with a new one at the touch point,
 * fades it out over one second, triggers haptic feedback and makes an accessibility announcement.
 * When animate is false, nothing visible happens. The activity must still be alive and on the same
 * preview generation, or the whole run is skipped.
 */
package app.viewer;

import android.animation.ValueAnimator;
import android.opengl.GLSurfaceView;
import android.view.View;

import app.animation.AnimationUpdateHandler;
import app.ar3.CrosshairDrawable;
import app.ar3.OverlayAttachListener;
import app.ui.anim.AnimatorEndListener;

import com.example.bim_inspector.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class ShowRotationHint implements Runnable {
    public final MainActivity activity;
    public final int generation;
    public final boolean animate;
    public final OverlayAttachListener hint;
    public final float touchX;
    public final float touchY;
    public final GLSurfaceView surface;

    public ShowRotationHint(MainActivity activityRef,
                     int generation,
                     boolean animate,
                     OverlayAttachListener hint,
                     float touchX,
                     float touchY,
                     GLSurfaceView surfaceRef) {
        this.activity = activityRef;
        this.generation = generation;
        this.animate = animate;
        this.hint = hint;
        this.touchX = touchX;
        this.touchY = touchY;
        this.surface = surfaceRef;
    }

    public final void run() {
        OverlayAttachListener hint = this.hint;
        View target = hint.surface;
        boolean initialized = MainActivity.initialized;
        MainActivity activity = this.activity;
        // Drops the hint if the activity is closing or the preview has been replaced since the
        // tap.
        if (!activity.isFinishing() && !activity.isDestroyed() && activity.previewGeneration == this.generation) {
            boolean animate = this.animate;
            String message = "Центр вращения задан";
            if (animate) {
                // The previous animator is cancelled and its crosshair removed before a new one is
                // added, so repeated pivots through this path do not stack crosshairs.
                ValueAnimator current = hint.animator;
                if (current != null) {
                    current.cancel();
                }

                hint.animator = null;
                CrosshairDrawable old = hint.indicator;
                if (old != null) {
                    target.getOverlay().remove(old);
                }

                hint.indicator = null;
                // If the view is detached or not shown, no crosshair is added, but the haptic
                // feedback and the announcement below still happen.
                if (target.isAttachedToWindow() && target.isShown()) {
                    float density = target.getResources().getDisplayMetrics().density;
                    CrosshairDrawable indicator = new CrosshairDrawable(this.touchX, hint, this.touchY, density);
                    indicator.setBounds(0, 0, target.getWidth(), target.getHeight());
                    hint.indicator = indicator;
                    target.getOverlay().add(indicator);
                    // Three keyframes, 1, 1 and 0: the value stays at 1 for the first half of the
                    // animation's progress and falls to 0 in the second half, over 1000 ms in
                    // total.
                    ValueAnimator fade = ValueAnimator.ofFloat(1.0F, 1.0F, 0.0F);
                    fade.setDuration(1000L);
                    fade.addUpdateListener(new AnimationUpdateHandler(5, indicator));
                    fade.addListener(new AnimatorEndListener(hint, 3, indicator));
                    fade.start();
                    hint.animator = fade;
                }

                View surface = this.surface;
                // Constant 0 is HapticFeedbackConstants.LONG_PRESS.
                surface.performHapticFeedback(0);
                surface.announceForAccessibility("Центр вращения задан");
            }

            Intrinsics.checkNotNullParameter((!animate ? "Нажмите и удерживайте поверхность модели" : message).toString(), "message");
        }
    }
}
