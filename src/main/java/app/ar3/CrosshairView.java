/*
 * Draws an outlined framing rectangle with a small plus sign at its centre over the view. It draws
 * only while the controller reports started and not processing. All stroke, radius and arm lengths
 * pass through controller.toPixels.
 */
package app.ar3;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public final class CrosshairView extends View {
    public final ElementAlignmentController controller;
    public final Paint paint;

    public CrosshairView(ElementAlignmentController elementAlignmentController, androidx.appcompat.app.AppCompatActivity hostActivity) {
        super(hostActivity);
        this.controller = elementAlignmentController;
        Paint paint = new Paint(1);
        paint.setColor(-1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(elementAlignmentController.toPixels(2));
        // A black shadow with zero offset keeps the white stroke visible against bright
        // backgrounds.
        paint.setShadowLayer(elementAlignmentController.toPixels(2), 0.0f, 0.0f, -16777216);
        this.paint = paint;
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(canvas, "canvas");
        // onDraw only reads these flags, so the view has to be invalidated whenever they change
        // for the frame to appear or disappear.
        if (this.controller.started && !this.controller.processing) {
            // The frame covers 26%–74% of the width and 30%–53% of the height. In a 1000×2000 view
            // it spans x 260–740 and y 600–1060, centred at (500, 830).
            float width = getWidth() * 0.26f;
            float width2 = getWidth() * 0.74f;
            float height = getHeight() * 0.3f;
            float height2 = getHeight() * 0.53f;
            float f = (width + width2) / 2.0f;
            float f2 = (height + height2) / 2.0f;
            canvas.drawRoundRect(width, height, width2, height2, this.controller.toPixels(8), this.controller.toPixels(8), this.paint);
            canvas.drawLine(f - this.controller.toPixels(8), f2, this.controller.toPixels(8) + f, f2, this.paint);
            canvas.drawLine(f, f2 - this.controller.toPixels(8), f, this.controller.toPixels(8) + f2, this.paint);
        }
    }
}
