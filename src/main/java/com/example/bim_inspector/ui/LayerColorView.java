/*
 * Draws a round pie with one equal slice per layer colour, starting at 12 o'clock and running
 * clockwise, then a thin outline ring. An empty list is drawn as a single full slice in a fixed
 * fallback colour, so the control is never blank.
 */
package com.example.bim_inspector.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import kotlin.collections.CollectionsKt;

import java.util.Collections;
import java.util.List;

/** Круговой индикатор цветов слоёв. */
public final class LayerColorView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public List<Integer> colors;

    public LayerColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        colors = Collections.emptyList();
        // The view is hidden from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void setColors(List<Integer> value) {
        colors = value;
        invalidate();
    }

    public List<Integer> getColors() {
        return colors;
    }

    @Override public void onDraw(Canvas canvas) {
        float dp = getResources().getDisplayMetrics().density;
        List<Integer> draw = colors.isEmpty() ? CollectionsKt.listOf(0xFF929DAA) : colors;
        paint.setStyle(Paint.Style.FILL);
        int index = 0;
        for (int color : draw) {
            paint.setColor(color);
            // For example, with three colours each slice spans 120°, and the slices start at −90°,
            // 30° and 150°.
            float start = -90f + 360f * index / draw.size();
            // A one-dp inset on every side keeps the slices and the outline stroke inside the view
            // bounds.
            canvas.drawArc(dp, dp, getWidth() - dp, getHeight() - dp, start, 360f / draw.size(), true, paint);
            index++;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp);
        paint.setColor(0x38405060);
        canvas.drawOval(dp, dp, getWidth() - dp, getHeight() - dp, paint);
    }
}
