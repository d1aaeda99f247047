/*
 * A GLSurfaceView that shows a given bitmap in place of its normal content during a software
 * capture. captureView sets overlayBitmap, draws the requested view hierarchy onto a canvas backed
 * by a new bitmap, then clears the field. While the field is set, draw and dispatchDraw paint the
 * bitmap stretched over this view's bounds instead of calling the superclass. The field is
 * non-null only for the duration of one captureView call.
 */
package com.example.bim_inspector.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.View;

public final class ARCaptureSurfaceView extends GLSurfaceView {
    public Bitmap overlayBitmap;
    /**
     * Flag 2 is Paint.FILTER_BITMAP_FLAG, which smooths the overlay when it is scaled to the view
     * size.
     */
    public final Paint paint = new Paint(2);

    public ARCaptureSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Renders the given view hierarchy into a new bitmap while this surface
     * draws {@code overlay} in place of its GL content.
     */
    public final Bitmap captureView(View view, Bitmap overlay) {
        // overlayBitmap is set only inside a capture, so a nested call throws here before anything
        // is allocated.
        if (this.overlayBitmap != null) {
            throw new IllegalStateException("Check failed.");
        }
        // The size comes from the captured view, not from this surface. The bitmap is created
        // before the field is set, so a failure here leaves the field null.
        Bitmap output = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        this.overlayBitmap = overlay;
        try {
            Canvas canvas = new Canvas(output);
            view.draw(canvas);
            return output;
        } catch (Throwable th) {
            // The partly drawn bitmap is released before the error is rethrown. The finally block
            // then resets the field on both the success and failure paths.
            output.recycle();
            throw th;
        } finally {
            this.overlayBitmap = null;
        }
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        Bitmap markerBitmap = this.overlayBitmap;
        if (markerBitmap == null) {
            super.dispatchDraw(canvas);
            return;
        }
        // A null source rect draws the whole overlay, scaled to fill this view's current width and
        // height.
        canvas.drawBitmap(markerBitmap, null, new Rect(0, 0, getWidth(), getHeight()), paint);
    }

    @Override
    public final void draw(Canvas canvas) {
        Bitmap markerBitmap = this.overlayBitmap;
        if (markerBitmap == null) {
            super.draw(canvas);
            return;
        }
        canvas.drawBitmap(markerBitmap, null, new Rect(0, 0, getWidth(), getHeight()), paint);
    }
}
