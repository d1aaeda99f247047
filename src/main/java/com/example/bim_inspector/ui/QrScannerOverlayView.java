/*
 * Draws the QR scanner viewfinder: a translucent mask over the whole view with a rounded square
 * hole, a thin frame outline and four thick corner brackets. The square is sized and centered in
 * the free band between the top_panel and bottom_panel views, which are looked up in the
 * grandparent, and it is capped by preferredSize or a 270dp default. Each draw records the frame
 * geometry in scanRegion. Size changes and detach clear it, so it stays null until the next
 * onDraw. Layout changes of the surrounding panels are observed through one shared listener,
 * registered on attach and removed on detach.
 */
package com.example.bim_inspector.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import com.example.bim_inspector.R;

import app.ar3.LayoutChangeDispatcher;
import app.qr.QrScanRegion;
import kotlin.collections.ArraysKt;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Iterator;

public final class QrScannerOverlayView extends View {
    
    /**
     * Shared by all three drawing passes in onDraw. Each pass sets the style, width and color it
     * needs before drawing.
     */
    public final Paint overlayPaint = new Paint(1);
    public final Path maskPath = new Path();
    public final Path cornerPath = new Path();
    public final RectF frameRect = new RectF();
    public final ArrayList<View> watchedViews = new ArrayList<>();
    /**
     * Volatile, so a write made while drawing becomes visible to reads from other threads. Null
     * means no frame has been drawn for the current size.
     */
    public volatile QrScanRegion scanRegion;
    public final LayoutChangeDispatcher layoutListener = new LayoutChangeDispatcher(2, this);
    /**
     * Null until setPreferredSize accepts a value. Afterwards it holds only finite positive sizes
     * in pixels.
     */
    public Float preferredSize;
    
    public QrScannerOverlayView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
    
    public final float dpToPx(float dp) {
        return getResources().getDisplayMetrics().density * dp;
    }
    
    public final void setPreferredSize(float sizePx) {
        // Math.abs of NaN or of an infinity fails the MAX_VALUE test, so those are rejected along
        // with zero and negative sizes. The previous preference stays in place.
        if (!(Math.abs(sizePx) <= Float.MAX_VALUE) || sizePx <= 0.0f) {
            return;
        }
        this.preferredSize = Float.valueOf(sizePx);
        // Before the first layout there is nothing to redraw; onSizeChanged re-applies the stored
        // size later.
        if (getWidth() > 0 && getHeight() > 0) {
            invalidate();
        }
    }
    
    public final QrScanRegion getScanRegion$app_release() {
        return this.scanRegion;
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        View root = null;
        // The panels are looked up from two levels up. If either ancestor is not a View, nothing
        // is watched.
        View parentView = parent instanceof View ? (View) parent : null;
        ViewParent grandParent = parentView != null ? parentView.getParent() : null;
        if (grandParent instanceof View) {
            root = (View) grandParent;
        }
        if (root != null) {
            // Redraw the frame whenever the surrounding panels change their layout
            for (int id : ArraysKt.asList(new Integer[]{Integer.valueOf(R.id.tv_instruction), 
                    Integer.valueOf(R.id.qr_scan_options), 
                    Integer.valueOf(R.id.top_panel), 
                    Integer.valueOf(R.id.bottom_panel)})) {
                View watched = root.findViewById(id);
                if (watched != null) {
                    // Kept so that detach can remove the listener from exactly the views it was
                    // added to.
                    this.watchedViews.add(watched);
                    watched.addOnLayoutChangeListener(this.layoutListener);
                }
            }
        }
    }
    
    @Override
    public void onDetachedFromWindow() {
        this.scanRegion = null;
        Iterator iterator = this.watchedViews.iterator();
        while (iterator.hasNext()) {
            ((View) iterator.next()).removeOnLayoutChangeListener(this.layoutListener);
        }
        // Clearing prevents a later attach from listing the same panel twice.
        this.watchedViews.clear();
        super.onDetachedFromWindow();
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        View bottomPanel;
        View topPanel;
        super.onDraw(canvas);
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        ViewParent parent = getParent();
        View view = null;
        View parentView = parent instanceof View ? (View) parent : null;
        ViewParent grandParent = parentView != null ? parentView.getParent() : null;
        if (grandParent instanceof View) {
            view = (View) grandParent;
        }
        View root = view;
        // Without a top panel the free band starts at the view's top, and without a bottom panel
        // it ends at the view's height. A 12dp margin is kept from each edge.
        float bottom = (root == null || (topPanel = root.findViewById(R.id.top_panel)) == null) ? 0.0f : topPanel.getBottom();
        float topLimit = bottom + dpToPx(12.0f);
        float top = (root == null || (bottomPanel = root.findViewById(R.id.bottom_panel)) == null) ? getHeight() : bottomPanel.getTop();
        float bottomLimit = top - dpToPx(12.0f);
        Number upper = Float.valueOf(topLimit);
        Number lower = Float.valueOf(bottomLimit);
        // The frame must fit the width less 56dp of side margin, the view height, and the free
        // band. Example: at density 2 on a 1080x1920 view, with the top panel ending at 200 and
        // the bottom panel starting at 1600, the band is 224..1576. So min is min(968, 1352) =
        // 968, and the 540px default is smaller and wins.
        float min = Math.min(getWidth() - dpToPx(56.0f), Math.min(getHeight(), lower.floatValue() - upper.floatValue()));
        // Floored to one pixel so that a crowded layout still yields a drawable frame.
        if (min < 1.0f) {
            min = 1.0f;
        }
        Float preferred = this.preferredSize;
        float frameSize = Math.min(min, preferred != null ? preferred.floatValue() : dpToPx(270.0f));
        float centerX = getWidth() / 2.0f;
        float halfSize = frameSize / 2.0f;
        // Centers the frame in the band (900 in the example above) but keeps it inside the view.
        // frameSize never exceeds the height, so the range is never inverted.
        float centerY = RangesKt.coerceIn((lower.floatValue() + upper.floatValue()) / 2.0f, halfSize, getHeight() - halfSize);
        this.frameRect.set(centerX - halfSize, centerY - halfSize, centerX + halfSize, centerY + halfSize);
        float maxCornerRadius = dpToPx(8.0f);
        float cornerRadius = frameSize / 8.0f;
        // Caps the radius at 8dp, so the 540px frame gets 16px rather than 540/8 = 67.5.
        if (!(maxCornerRadius > cornerRadius)) {
            cornerRadius = maxCornerRadius;
        }
        // Published after the rectangle and radius are final, together with the view size.
        this.scanRegion = new QrScanRegion(this.frameRect.left, this.frameRect.top, this.frameRect.right, this.frameRect.bottom, cornerRadius, getWidth(), getHeight());
        // Dim everything outside the scan frame
        this.maskPath.reset();
        // With the even-odd rule the inner rounded rectangle cancels the outer one, so the frame
        // area stays unpainted.
        this.maskPath.setFillType(Path.FillType.EVEN_ODD);
        this.maskPath.addRect(0.0f, 0.0f, getWidth(), getHeight(), Path.Direction.CW);
        this.maskPath.addRoundRect(this.frameRect, cornerRadius, cornerRadius, Path.Direction.CW);
        this.overlayPaint.setStyle(Paint.Style.FILL);
        this.overlayPaint.setColor(1493569819);
        canvas.drawPath(this.maskPath, this.overlayPaint);
        this.overlayPaint.setStyle(Paint.Style.STROKE);
        this.overlayPaint.setStrokeWidth(dpToPx(1.0f));
        this.overlayPaint.setColor(1090519039);
        canvas.drawRoundRect(this.frameRect, cornerRadius, cornerRadius, this.overlayPaint);
        // Bracket arms are 44dp long but no more than 24% of the side: 88px rather than 129.6px in
        // the example.
        float cornerLength = Math.min(dpToPx(44.0f), frameSize * 0.24f);
        this.overlayPaint.setStrokeWidth(dpToPx(3.0f));
        this.overlayPaint.setStrokeCap(Paint.Cap.ROUND);
        this.overlayPaint.setStrokeJoin(Paint.Join.ROUND);
        this.overlayPaint.setColor(-1);
        // Draw the top-left corner bracket and rotate it to the other three corners
        for (int i = 0; i < 4; i++) {
            canvas.save();
            // The frame is square and centered on (centerX, centerY), so each quarter turn maps
            // the top-left bracket onto the next corner.
            canvas.rotate(i * 90.0f, centerX, centerY);
            this.cornerPath.reset();
            this.cornerPath.moveTo(this.frameRect.left, this.frameRect.top + cornerLength);
            this.cornerPath.lineTo(this.frameRect.left, this.frameRect.top + cornerRadius);
            // The bend uses the same radius as the frame outline, so the bracket follows the
            // rounded corner.
            this.cornerPath.quadTo(this.frameRect.left, this.frameRect.top, this.frameRect.left + cornerRadius, this.frameRect.top);
            this.cornerPath.lineTo(this.frameRect.left + cornerLength, this.frameRect.top);
            canvas.drawPath(this.cornerPath, this.overlayPaint);
            // Restoring inside the loop keeps each rotation relative to the unrotated canvas.
            canvas.restore();
        }
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The stored region belongs to the old size, so it is dropped until the next draw.
        this.scanRegion = null;
        super.onSizeChanged(w, h, oldw, oldh);
        Number number = this.preferredSize;
        if (number != null) {
            // Re-running the setter requests a redraw for the new size; it invalidates only when
            // both width and height are positive.
            setPreferredSize(number.floatValue());
        }
    }
}
