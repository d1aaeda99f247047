package app.animation;

import android.animation.ValueAnimator;

import app.ar3.CrosshairDrawable;

/** Fades the pivot crosshair: the animated value (1 = opaque, 0 = gone) becomes its alpha. */
public final class AnimationUpdateHandler implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final CrosshairDrawable target;

    public AnimationUpdateHandler(int kind, CrosshairDrawable target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = ((Number) animation.getAnimatedValue()).floatValue();
        int alpha = Math.round(Math.max(0f, Math.min(1f, value)) * 255f);
        // setAlpha invalidates the drawable, which redraws the overlay.
        target.setAlpha(alpha);
    }
}
