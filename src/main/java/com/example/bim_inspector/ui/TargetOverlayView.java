/*
 * Draws a centered target reticle whose look depends on the mode set through setMode, which also
 * triggers the redraw. onSizeChanged keeps the center at the middle of the view and the radius at
 * 12% of the shorter side, for example 129.6px on a 1080x1920 view. The three handled mode
 * ordinals draw, in turn: a white ring with a white center dot; the ring with a translucent green
 * disk and dot; or a green ring with a stronger green fill.
 */
package com.example.bim_inspector.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.ar3.PlaneState;

import kotlin.NoWhenBranchMatchedException;

public final class TargetOverlayView extends View {
    
    public float centerY;
    public float radius;
    public final Paint outlinePaint;
    public float centerX;
    public PlaneState mode;
    public final Paint fillPaint;
    
    public TargetOverlayView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        this.mode = PlaneState.PLANE_SEARCH;
        // Used until the first size change replaces it.
        this.radius = 60.0f;
        Paint outline = new Paint(1);
        outline.setColor(-1);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(4.0f);
        this.outlinePaint = outline;
        Paint fill = new Paint(1);
        fill.setColor(Color.parseColor("#4CAF50"));
        fill.setStyle(Paint.Style.FILL);
        this.fillPaint = fill;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Branches on the enum ordinal, so reordering the PlaneState constants changes which look
        // each state gets. An ordinal above 2 throws.
        switch (this.mode.ordinal()) {
            case 0:
                canvas.drawCircle(this.centerX, this.centerY, this.radius, this.outlinePaint);
                canvas.drawCircle(this.centerX, this.centerY, 4.0f, this.outlinePaint);
                return;
            case 1:
                canvas.drawCircle(this.centerX, this.centerY, this.radius, this.outlinePaint);
                // Alpha 80 of 255 here and 100 in the next case. The last alpha set stays on the
                // shared paint, so every branch that fills sets it first.
                this.fillPaint.setAlpha(80);
                // The fill is inset by the 4px stroke width so that it sits inside the ring.
                canvas.drawCircle(this.centerX, this.centerY, this.radius - 4.0f, this.fillPaint);
                canvas.drawCircle(this.centerX, this.centerY, 4.0f, this.fillPaint);
                return;
            case 2:
                this.outlinePaint.setColor(Color.parseColor("#4CAF50"));
                canvas.drawCircle(this.centerX, this.centerY, this.radius, this.outlinePaint);
                this.fillPaint.setAlpha(100);
                canvas.drawCircle(this.centerX, this.centerY, this.radius - 4.0f, this.fillPaint);
                canvas.drawCircle(this.centerX, this.centerY, 4.0f, this.fillPaint);
                // The outline paint is shared across draws, so white is restored for the other
                // modes.
                this.outlinePaint.setColor(-1);
                return;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.centerX = w / 2.0f;
        this.centerY = h / 2.0f;
        this.radius = Math.min(w, h) * 0.12f;
    }
    
    public final void setMode(PlaneState planeStateEnum) {
        this.mode = planeStateEnum;
        invalidate();
    }
}
