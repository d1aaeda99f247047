/*
 * Gesture callback for a plan view. It accepts every down event. On a long press that began
 * without movement or a second finger, on a surface that is shown, it blocks dragging and passes
 * the press point, scaled to 0..1 of the view size, to the owner's drag handler.
 */
package app.ar3;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;
import app.viewer.GlPointerHandler;

public final class PlanGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final PlanTouchListener owner;

    public PlanGestureListener(PlanTouchListener planTouchListener) {
        this.owner = planTouchListener;
    }

    @Override
    public final boolean onDown(MotionEvent motionEvent) {
        Intrinsics.checkNotNull(motionEvent, "e");
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent motionEvent) {
        Intrinsics.checkNotNull(motionEvent, "e");
        PlanTouchListener planTouchListener = this.owner;
        View surface = planTouchListener.surface;
        // Ignores long presses after the finger has moved, while a second pointer is down, or when
        // the surface is not shown.
        if (!planTouchListener.moved && planTouchListener.secondaryPointer < 0 && surface.isShown()) {
            planTouchListener.dragBlocked = true;
            GlPointerHandler handler = planTouchListener.dragListener;
            // Pass the press position normalized to the view size
            float x = motionEvent.getX();
            // Width and height are clamped to at least 1 so a view that has not been laid out does
            // not cause a division by zero. With a real size, x = 540 on a 1080-pixel width gives
            // 0.5.
            int width = surface.getWidth();
            if (width < 1) {
                width = 1;
            }
            Float relativeX = Float.valueOf(x / width);
            float y = motionEvent.getY();
            int height = surface.getHeight();
            if (height < 1) {
                height = 1;
            }
            handler.invoke(relativeX, Float.valueOf(y / height));
        }
    }
}
