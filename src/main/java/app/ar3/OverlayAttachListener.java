/*
 * Watches the surface's attachment and cleans up when the surface leaves its window. On detach it
 * cancels the animator, removes the indicator drawable from the surface's overlay and clears both
 * fields. Attaching does nothing. CrosshairDrawable reads this surface's size on every draw.
 */
package app.ar3;

import android.animation.ValueAnimator;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class OverlayAttachListener implements View.OnAttachStateChangeListener {
    public ValueAnimator animator;
    public CrosshairDrawable indicator;
    public final View surface;

    public OverlayAttachListener(View view) {
        Intrinsics.checkNotNullParameter(view, "surface");
        this.surface = view;
        // Registers itself in the constructor, so creating a second listener for the same view
        // adds a second registration.
        view.addOnAttachStateChangeListener(this);
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewAttachedToWindow(View view) {
        Intrinsics.checkNotNullParameter(view, "v");
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewDetachedFromWindow(View view) {
        Intrinsics.checkNotNullParameter(view, "v");
        ValueAnimator valueAnimator = this.animator;
        if (valueAnimator != null) {
            // The animator is cancelled before the drawable is removed, so no animation update
            // touches the drawable during removal.
            valueAnimator.cancel();
        }
        this.animator = null;
        CrosshairDrawable crosshairDrawable = this.indicator;
        if (crosshairDrawable != null) {
            this.surface.getOverlay().remove(crosshairDrawable);
        }
        this.indicator = null;
    }
}
