/*
 * Draws an anti-aliased vertical marker line with a ring at its centre, placed at a fraction of
 * the host surface's width and height. It draws twice: first a wider white stroke, then a narrower
 * coloured stroke on top, which leaves a white outline. OverlayAttachListener owns the surface and
 * removes this drawable from the surface's overlay on detach.
 */
package app.ar3;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public final class CrosshairDrawable extends Drawable {
    public int alpha;
    public final Paint paint;
    public final float strokeScale;
    public final OverlayAttachListener host;
    public final float xFraction;
    public final float yFraction;

    /**
     * Every length is multiplied by strokeScale. With a scale of 2, the line extends 64 px above
     * and 64 px below the centre, and the outer ring radius is 10 px.
     */
    public CrosshairDrawable(float f, OverlayAttachListener overlayAttachListener, float f2, float f3) {
        this.xFraction = f;
        this.host = overlayAttachListener;
        this.yFraction = f2;
        this.strokeScale = f3;
        Paint paint = new Paint(1);
        paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint = paint;
        this.alpha = 255;
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(canvas, "canvas");
        OverlayAttachListener overlayAttachListener = this.host;
        // The position is recomputed on each draw from the surface's current size, so the marker
        // follows resizes without being rebuilt.
        float width = overlayAttachListener.surface.getWidth() * this.xFraction;
        float height = overlayAttachListener.surface.getHeight() * this.yFraction;
        float f = this.strokeScale;
        Paint paint = this.paint;
        paint.setColor(-1);
        // setColor replaces the alpha channel too, so the stored alpha is applied again after each
        // colour change.
        paint.setAlpha(this.alpha);
        paint.setStrokeWidth(f * 4.0f);
        canvas.drawLine(width, height - (f * 32), width, height + (f * 32), paint);
        canvas.drawCircle(width, height, 5 * f, paint);
        paint.setColor(-9619751);
        paint.setAlpha(this.alpha);
        paint.setStrokeWidth(f * 2.0f);
        canvas.drawLine(width, height - (f * 32), width, height + (f * 32), paint);
        canvas.drawCircle(width, height, f * 3.0f, paint);
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, because parts of the bounds stay undrawn and alpha can
        // vary.
        return -3;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int i) {
        // invalidateSelf forces a redraw so alpha animations take effect immediately.
        this.alpha = i;
        invalidateSelf();
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
    }
}
