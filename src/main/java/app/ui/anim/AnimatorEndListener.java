package app.ui.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.core.splashscreen.SplashScreenViewProvider;

import app.ar3.CrosshairDrawable;
import app.ar3.OverlayAttachListener;
import kotlin.jvm.internal.Ref;

/**
 * Cleanup at the end (or cancel) of a fade. Kind 2: removes the splash screen view once, guarded
 * by the BooleanRef (state) shared with the fade. Kind 3: removes the pivot crosshair (target)
 * from the overlay of the rotation hint (state), if it is still the current one.
 */
public final class AnimatorEndListener extends AnimatorListenerAdapter {
    public final Object state;
    public final int kind;
    public final Object target;

    public AnimatorEndListener(Object state, int kind, Object target) {
        this.state = state;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        finish();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        finish();
    }

    private void finish() {
        switch (kind) {
            case 2: {
                Ref.BooleanRef dismissed = (Ref.BooleanRef) state;
                if (!dismissed.element) {
                    dismissed.element = true;
                    ((SplashScreenViewProvider) target).remove();
                }
                return;
            }
            case 3: {
                OverlayAttachListener hint = (OverlayAttachListener) state;
                CrosshairDrawable indicator = (CrosshairDrawable) target;
                // A newer crosshair may already have replaced this one; it is left alone.
                if (hint.indicator == indicator) {
                    hint.surface.getOverlay().remove(indicator);
                    hint.indicator = null;
                    hint.animator = null;
                }
                return;
            }
            default:
                throw new IllegalStateException("unknown kind " + kind);
        }
    }
}
