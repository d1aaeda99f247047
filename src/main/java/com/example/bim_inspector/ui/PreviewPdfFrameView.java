/*
 * Overlays the area a PDF export would keep and dims everything outside it. Each draw reads the
 * paper size and orientation names from the "preview_pdf" preferences, falling back to A4 and AUTO
 * when a name is missing or unknown. It then asks ArSessionHelper.computeCropRect for a crop on a
 * preview size whose long side is capped at 2560, and scales that rectangle back to view pixels.
 * Four translucent bands cover the margins, and a one-dp stroke outlines the frame.
 */
package com.example.bim_inspector.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.ar3.Crop;
import app.ar3.PaperSetup;
import app.ar3.Orientation;
import app.ar3.PaperSize;
import app.ar3.ArSessionHelper;

/** Показывает кадр PDF поверх превью и затемняет область вне печатаемой зоны. */
public final class PreviewPdfFrameView extends View {
    public final SharedPreferences prefs;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PreviewPdfFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        prefs = context.getSharedPreferences("preview_pdf", Context.MODE_PRIVATE);
        setClickable(false);
        // The overlay does not take taps or focus, so input goes to the views beneath it.
        setFocusable(false);
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before layout there is no size to map the crop onto, so nothing is drawn.
        if (getWidth() == 0 || getHeight() == 0) return;

        PaperSize paperValue = null;
        for (PaperSize entry : PaperSize.values()) {
            // The stored string must match an enum constant's name exactly, including case, or the
            // default is used.
            if (entry.name().equals(prefs.getString("paper", "A4"))) {
                paperValue = entry;
                break;
            }
        }
        PaperSize paper = paperValue != null ? paperValue : PaperSize.A4;

        Orientation orientationValue = null;
        for (Orientation entry : Orientation.values()) {
            if (entry.name().equals(prefs.getString("orientation", "AUTO"))) {
                orientationValue = entry;
                break;
            }
        }
        Orientation orientation = orientationValue != null ? orientationValue : Orientation.AUTO;

        int maxSourceSide = 2560;
        int sourceLongSide = Math.max(1, Math.max(getWidth(), getHeight()));
        // Large views are scaled down and small ones keep scale 1. For example, a 1440x3120 view
        // gets a scale of 2560/3120 ≈ 0.82 and a preview of 1182x2560.
        float scale = Math.min(1f, maxSourceSide / (float) sourceLongSide);
        int previewWidth = Math.max(1, Math.round(getWidth() * scale));
        int previewHeight = Math.max(1, Math.round(getHeight() * scale));
        Rect crop = ArSessionHelper.computeCropRect(
                previewWidth,
                previewHeight,
                new PaperSetup(paper, orientation),
                new Crop()
        );
        // Each crop edge is multiplied back by view size over preview size, which undoes the
        // scaling; when scale is 1 the rectangle is unchanged.
        RectF frame = new RectF(
                (float) crop.left * getWidth() / previewWidth,
                (float) crop.top * getHeight() / previewHeight,
                (float) crop.right * getWidth() / previewWidth,
                (float) crop.bottom * getHeight() / previewHeight
        );

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x40000000);
        // The top and bottom bands span the full width, and the side bands fill only between them,
        // so no area is dimmed twice.
        canvas.drawRect(0, 0, getWidth(), frame.top, paint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF8351E8);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        canvas.drawRect(frame, paint);
    }
}
