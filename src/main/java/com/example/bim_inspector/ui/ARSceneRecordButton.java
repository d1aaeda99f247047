package com.example.bim_inspector.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * The "Место" (save place) button of the AR toolbar. While the place is being recorded it shows a
 * red dot in its top corner.
 */
public class ARSceneRecordButton extends ToolIconButton {

    /** Set by the AR screen while the place is being recorded. */
    public boolean recording;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ARSceneRecordButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        dotPaint.setColor(0xFFE53935);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!recording) return;
        float density = getResources().getDisplayMetrics().density;
        canvas.drawCircle(getWidth() - 10 * density, 8 * density, 3.5f * density, dotPaint);
    }
}
