/*
 * Custom view that draws a plan silhouette of a measurement's geometry, together with the current
 * section line and header labels. refreshSilhouette describes the wanted picture as a RenderKey
 * and, when the key changes, drops the old bitmap and submits a TaskRunnable to a single-thread
 * executor. onDraw stretches whatever bitmap is present into plotRect and, once a bitmap exists,
 * maps the section value onto it through computeMapping. Attach, detach and size changes trigger
 * refreshes; the executor is shut down on detach and rebuilt on the next attach.
 */
package app.ar3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.example.bim_inspector.R;

import app.qr.NamedThreadFactory;

import app.worker.TaskRunnable;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kotlin.jvm.internal.Intrinsics;

public final class MeasureView extends View
{
    public final TextPaint textPaint;
    /**
     * Shared by every stroke in onDraw, so its colour and width are set again before each group of
     * lines.
     */
    public final Paint linePaint;
    public final float density = getResources().getDisplayMetrics().density;

    /**
     * A single thread, so render tasks run one at a time in submission order.
     */
    public ExecutorService executor;
    public MeasureState measurement;
    public Bitmap silhouette;
    /**
     * Describes the bitmap that is present or being rendered; null makes the next refresh render
     * again.
     */
    public RenderKey silhouetteKey;
    /**
     * Raised for every new render request and on detach, so the requestId given to an earlier task
     * no longer equals it.
     */
    public int generation;
    public Future renderFuture;

    public MeasureView(Context context) {
        super(context);
        final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // An 11sp text size, converted to pixels.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, getResources().getDisplayMetrics()));
        Typeface loaded = ResourcesCompat.getFont(context, R.font.inter_semibold);
        // The font resource is required; if it cannot be loaded, construction fails with
        // IllegalArgumentException.
        if (loaded == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        textPaint.setTypeface(loaded);
        this.textPaint = textPaint;
        this.linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(13));
        setBackgroundColor(Color.WHITE);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    public final RectF plotRect() {
        // The plot area starts 56dp from the left and below a header of 8dp plus one text line
        // (descent minus ascent) plus 12dp. It ends 18dp from the right and 12dp from the bottom.
        final RectF rectF = new RectF((density * (float) 56), density * (float) 8 + (textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent + density * (float) 12), getWidth() - density * (float) 18, getHeight() - density * (float) 12);
        // On a very narrow or short view, right is held at least 1 px right of left and bottom is
        // held at least 1 px below top.
        if (rectF.right < rectF.left + (float) 1) {
            rectF.right = rectF.left + (float) 1;
        }
        if (rectF.bottom < rectF.top + (float) 1) {
            rectF.bottom = rectF.top + (float) 1;
        }
        return rectF;
    }

    public final void refreshSilhouette() {
        final MeasureState measurement = this.measurement;
        if (measurement == null) {
            return;
        }
        // Nothing can be rendered before layout or while detached; onAttachedToWindow and
        // onSizeChanged call this method again later.
        if (getWidth() <= 0 || getHeight() <= 0 || !isAttachedToWindow()) {
            return;
        }
        final RectF plotRect = plotRect();
        // Caps the bitmap width at 768 px and keeps the aspect ratio. A 1536x600 plot gives a
        // factor of 0.5 and a 768x300 bitmap, while a 500-wide plot keeps a factor of 1.0.
        final float min = Math.min(1.0f, 768.0f / (float) plotRect.width());
        int width = (int) (plotRect.width() * min);
        if (width < 1) {
            width = 1;
        }
        int height = (int) (plotRect.height() * min);
        if (height < 1) {
            height = 1;
        }
        final RenderKey renderKey = new RenderKey(measurement.geometry, ArSessionHelper.axesFor(measurement.projection), width, height);
        // An equal key means the present or pending bitmap already matches, so nothing is
        // resubmitted.
        if (!renderKey.equals(silhouetteKey)) {
            // The key is stored before the task finishes, so repeated calls while rendering do not
            // start duplicate tasks.
            silhouetteKey = renderKey;
            final int requestId = ++generation;
            final Future renderFuture = this.renderFuture;
            if (renderFuture != null) {
                // cancel(true) interrupts a render still in progress for the old key.
                renderFuture.cancel(true);
            }
            final Bitmap silhouette = this.silhouette;
            if (silhouette != null) {
                silhouette.recycle();
            }
            this.silhouette = null;
            // Redraws right away without the stale silhouette.
            invalidate();
            this.renderFuture = executor.submit(new TaskRunnable(this, renderKey, requestId, 4));
        }
    }

    public final boolean getSilhouetteReady$app_release() {
        return silhouette != null;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detach shuts the executor down, so a reattached view needs a new one before it can
        // submit work.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(14));
        }
        refreshSilhouette();
    }

    @Override
    public final void onDetachedFromWindow() {
        // The generation is raised before cancelling, so a task that is already running holds an
        // outdated id.
        generation++;
        final Future renderFuture = this.renderFuture;
        if (renderFuture != null) {
            renderFuture.cancel(true);
        }
        executor.shutdownNow();
        // Clearing the key makes the next attach render again, even at the same size.
        silhouetteKey = null;
        final Bitmap silhouette = this.silhouette;
        if (silhouette != null) {
            silhouette.recycle();
        }
        this.silhouette = null;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Size is part of RenderKey, so a resize yields a new key and a new render.
        refreshSilhouette();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        final Paint linePaint = this.linePaint;
        linePaint.setColor(-2104344);
        linePaint.setStrokeWidth(1.0f * density);
        // The top divider is drawn even when there is no measurement.
        canvas.drawLine(0.0f, 0.0f, (float) getWidth(), 0.0f, linePaint);
        final MeasureState measurement = this.measurement;
        if (measurement == null) {
            return;
        }
        final float value = measurement.sectionHeight;
        final Axes axes = ArSessionHelper.axesFor(measurement.projection);
        final int h = axes.h;
        final float verticalDirection = axes.verticalDirection;
        final int v = axes.v;
        final String titleText = axes.title;
        final String buildString;
        // This check fails for NaN and infinities, which mean there is no section; a fixed label
        // is shown instead and no line is drawn.
        if (!(Math.abs(value) <= Float.MAX_VALUE)) {
            buildString = "Без среза";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(ArSessionHelper.unitLabels[measurement.depthAxis()]);
            sb.append(' ');
            // Depth axis 2 flips the sign, so a value of 1.234 on that axis is shown as -1.23.
            final float unitIndex = (measurement.depthAxis() == 2 ? -1.0f : 1.0f) * value;
            // adding 0.0f turns -0.0 into 0.0 so no "-0.00" is shown
            sb.append(String.format(Locale.getDefault(), "%.2f", Arrays.copyOf(new Object[]{Float.valueOf(0.0f + unitIndex)}, 1)));
            sb.append(" м");
            buildString = sb.toString();
        }
        // Baseline 10dp from the top; ascent is negative, so subtracting it moves the text fully
        // below that line.
        final float v2 = density * (float) 10 - textPaint.getFontMetrics().ascent;
        final TextPaint textPaint = this.textPaint;
        textPaint.setColor(-9997955);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // The title is left-aligned and limited to 43% of the width. The value is right-aligned
        // 18dp from the right edge and limited to 47%, so the two labels do not overlap.
        canvas.drawText(TextUtils.ellipsize(titleText, textPaint, getWidth() * 0.43f, TextUtils.TruncateAt.END).toString(), density * (float) 18, v2, textPaint);
        textPaint.setColor(Math.abs(value) <= Float.MAX_VALUE ? -9619751 : -9997955);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(TextUtils.ellipsize(buildString, textPaint, getWidth() * 0.47f, TextUtils.TruncateAt.END).toString(), getWidth() - density * (float) 18, v2, textPaint);
        final RectF plotRect = plotRect();
        final Bitmap silhouette = this.silhouette;
        if (silhouette != null) {
            // The bitmap may be smaller than plotRect because of the 768 px cap, and is stretched
            // to fill it.
            canvas.drawBitmap(silhouette, null, plotRect, linePaint);
        }
        // The line needs a finite value and a bitmap. It is mapped in the key's bitmap size, so it
        // lines up with the silhouette drawn from that key.
        if (!(Math.abs(value) <= Float.MAX_VALUE) || !getSilhouetteReady$app_release()) {
            return;
        }
        final RenderKey silhouetteKey = this.silhouetteKey;
        if (silhouetteKey == null) {
            return;
        }
        final int height = silhouetteKey.height;
        final int width = silhouetteKey.width;
        final PlanGeometry geometry = measurement.geometry;
        final float fw = width;
        final float fh = height;
        final float[] computeMapping = computeMapping(geometry, axes, fw, fh);
        final float scale = computeMapping[0];
        final float mapX = computeMapping[1];
        final float mapY = computeMapping[2];
        // When the depth axis is the plot's vertical axis, the section is a horizontal line at
        // height pointPx; otherwise it is a vertical line at x = pointPx.
        final boolean alongU = measurement.depthAxis() == v;
        float pointPx;
        if (alongU) {
            // Offset from the bitmap centre, with the sign flipped for axis 2 and multiplied by
            // verticalDirection, then scaled from bitmap rows to plotRect.
            pointPx = plotRect.height() * (0.5f * fh - (v == 2 ? -1.0f : 1.0f) * verticalDirection * ((value - mapY) * scale)) / fh + plotRect.top;
        } else {
            // Example: with bounds 0..10 on h and fw 504, spanX is 10, availW is 500, the scale is
            // 50 (if the vertical axis is not tighter) and the centre is 5. A value of 7 on an h
            // other than 2 maps to (7 - 5) * 50 + 252 = 352 bitmap px, which a 1008-wide plotRect
            // places at left + 704.
            pointPx = plotRect.left + ((h == 2 ? -1.0f : 1.0f) * ((value - mapX) * scale) + fw * 0.5f) * plotRect.width() / fw;
        }
        final float startX = alongU ? plotRect.left : pointPx;
        final float startY = alongU ? pointPx : plotRect.top;
        final float endX = alongU ? plotRect.right : pointPx;
        final float endY = alongU ? pointPx : plotRect.bottom;
        // An 8dp stroke is drawn first, then a 2dp stroke over it, with 2.5dp dots at both ends.
        linePaint.setColor(577582809);
        linePaint.setStrokeWidth((float) 8 * density);
        canvas.drawLine(startX, startY, endX, endY, linePaint);
        linePaint.setColor(-9619751);
        linePaint.setStrokeWidth((float) 2 * density);
        canvas.drawLine(startX, startY, endX, endY, linePaint);
        canvas.drawCircle(startX, startY, density * 2.5f, linePaint);
        canvas.drawCircle(endX, endY, density * 2.5f, linePaint);
        // (dirX, dirY) is the unit direction of the arrow, across the section line. The arrow tip
        // sits 16dp in from the right end of a horizontal line or from the top of a vertical line.
        final float dirX = alongU ? 0.0f : -(h == 2 ? -1.0f : 1.0f);
        final float dirY = alongU ? (v == 2 ? -1.0f : 1.0f) * verticalDirection : 0.0f;
        final float tipX = alongU ? plotRect.right - density * (float) 16 : pointPx;
        final float tipY = alongU ? pointPx : plotRect.top + density * (float) 16;
        // A 14dp shaft that ends at the tip.
        canvas.drawLine(tipX - dirX * 14 * density, tipY - dirY * 14 * density, tipX, tipY, linePaint);
        final float arrowLen = 5;
        final float arrowHalf = 3.5f;
        // Each arrowhead stroke goes 5dp back along the direction and 3.5dp to one side.
        canvas.drawLine(tipX, tipY, tipX - dirX * arrowLen * density + dirY * arrowHalf * density, tipY - dirY * arrowLen * density - dirX * arrowHalf * density, linePaint);
        canvas.drawLine(tipX, tipY, tipX - dirX * arrowLen * density - dirY * arrowHalf * density, tipY - dirY * arrowLen * density + dirX * arrowHalf * density, linePaint);
    }

    // Returns {scale, centre on the horizontal axis, centre on the vertical axis} fitting the geometry into width x height.
    public static float[] computeMapping(PlanGeometry geometry, Axes axes, float width, float height) {
        final int h = axes.h;
        final int v = axes.v;
        float spanX = geometry.maximum[h] - geometry.minimum[h];
        // Spans are floored at 0.01, so flat geometry does not divide by zero.
        if (spanX < 0.01f) {
            spanX = 0.01f;
        }
        float spanY = geometry.maximum[v] - geometry.minimum[v];
        if (spanY < 0.01f) {
            spanY = 0.01f;
        }
        // A 4 px total margin is left; the available size never drops below 1.
        final float margin = 4;
        float availW = width - margin;
        if (availW < 1.0f) {
            availW = 1.0f;
        }
        float availH = height - margin;
        if (availH < 1.0f) {
            availH = 1.0f;
        }
        // One scale for both axes, taken from the tighter axis, keeps the proportions. The centres
        // are the midpoints of the bounds.
        return new float[]{Math.min(availW / spanX, availH / spanY), geometry.minimum[h] + spanX * 0.5f, geometry.minimum[v] + spanY * 0.5f};
    }
}
