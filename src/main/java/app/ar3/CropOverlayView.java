/*
 * Shows a captured bitmap scaled to fit the view and lets the user slide a crop window over it.
 * The crop rectangle comes from ArSessionHelper.computeCropRect, using the bitmap size, the
 * transform and cropPosition. Only the position, a Crop of two values kept within 0..1, is stored
 * here, and it changes by dragging or with the D-pad. Each change replaces cropPosition with a
 * clamped copy and invalidates, and onDraw then recomputes the rectangle and dims everything
 * outside it.
 */
package app.ar3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.example.bim_inspector.MainActivity;

import kotlin.Pair;
import kotlin.ranges.RangesKt;

/* ── Интерактивная рамка crop'а ───────────────────────────────────────────────
 * Показывает исходный capture + затемняет области за пределами
 * итогового crop-результата. Тап + drag двигает положение crop'а.
 * Итоговое (cropX, cropY) возвращает getCrop().
 *
 * Управление клавиатурой (D-pad): стрелки с шагом 0.05 в нормализо-
 * ванных координатах; focusable=true. */
public final class CropOverlayView extends View {

    public final Bitmap bitmap;
    public final PaperSetup transform;
    public Crop cropPosition;

    public float lastTouchX;
    public float lastTouchY;
    public final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint shadePaint = new Paint();
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropOverlayView(MainActivity context, Bitmap bitmap,
                           PaperSetup overlayTransform, Crop initialCrop) {
        super(context);
        this.bitmap = bitmap;
        this.transform = overlayTransform;
        this.cropPosition = initialCrop;
        shadePaint.setColor(0x99000000);
        borderPaint.setColor(0xFF6D36D9);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        setClickable(true);
        setFocusable(true);
        setContentDescription("Переместить рамку обрезки");
    }

    /**
     * Uniform scale that fits the whole bitmap inside the view. For example, a 2000×1000 bitmap in
     * a 1000×800 view gives min(0.5, 0.8) = 0.5. The floor of 0.001 keeps a view that is not yet
     * laid out from yielding a zero scale.
     */
    public final float getFitScale() {
        float w = getWidth(), h = getHeight();
        float s = Math.min(w / bitmap.getWidth(), h / bitmap.getHeight());
        return s < 0.001f ? 0.001f : s;
    }

    public final Crop getCrop() { return cropPosition; }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        float scale = getFitScale();
        float drawW = bitmap.getWidth() * scale;
        float drawH = bitmap.getHeight() * scale;
        // Centers the letterboxed image; in the example above, drawH is 500, so offsetY is (800 −
        // 500) / 2 = 150 and offsetX is 0.
        float offsetX = (getWidth() - drawW) / 2f;
        float offsetY = (getHeight() - drawH) / 2f;

        RectF dst = new RectF(offsetX, offsetY, offsetX + drawW, offsetY + drawH);
        canvas.drawBitmap(bitmap, null, dst, imagePaint);

        Rect crop = ArSessionHelper.computeCropRect(bitmap.getWidth(), bitmap.getHeight(),
                transform, cropPosition);
        // The crop rectangle is in bitmap pixels, so it is scaled and shifted into view
        // coordinates the same way as the image.
        RectF rect = new RectF(
                offsetX + crop.left * scale, offsetY + crop.top * scale,
                offsetX + crop.right * scale, offsetY + crop.bottom * scale);

        // The top and bottom bands span the full image width and the side bands only the crop's
        // height, so the four shades never overlap and the dimming stays even.
        canvas.drawRect(offsetX, offsetY, offsetX + drawW, rect.top, shadePaint);
        canvas.drawRect(offsetX, rect.bottom, offsetX + drawW, offsetY + drawH, shadePaint);
        canvas.drawRect(offsetX, rect.top, rect.left, rect.bottom, shadePaint);
        canvas.drawRect(rect.right, rect.top, offsetX + drawW, rect.bottom, shadePaint);

        canvas.drawRect(rect, borderPaint);
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                // Keeps a scrolling parent from taking over the drag; this is released on up or
                // cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE: {
                Bitmap bmp = bitmap;
                Rect crop = ArSessionHelper.computeCropRect(bmp.getWidth(), bmp.getHeight(),
                        transform, cropPosition);
                // Slack is how far the crop can travel inside the bitmap; a crop that spans the
                // whole width leaves 0, and that axis then does not move.
                float extraW = bmp.getWidth() - crop.width();
                float extraH = bmp.getHeight() - crop.height();
                float minScale = getFitScale();
                float dplX = extraW * minScale;
                float dplY = extraH * minScale;
                // Converts the drag to normalized units by dividing by the slack in view pixels,
                // so dragging across the full slack moves cropX from 0 to 1. For example, bitmap
                // width 2000, crop width 1200 and scale 0.5 give 400 px of slack, and a 40 px drag
                // adds 0.1.
                float dx = dplX > 0 ? (event.getX() - lastTouchX) / dplX : 0f;
                float dy = dplY > 0 ? (event.getY() - lastTouchY) / dplY : 0f;
                cropPosition = new Crop(
                        RangesKt.coerceIn(cropPosition.cropX + dx, 0f, 1f),
                        RangesKt.coerceIn(cropPosition.cropY + dy, 0f, 1f)
                );
                // Resetting the reference point on every move makes each step relative to the
                // previous event, not to the first touch.
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                // Reports the finished gesture as a click for accessibility, matching the
                // performClick override.
                super.performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                // All other actions, including extra pointers, are consumed so that this view
                // keeps the gesture.
                return true;
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each D-pad press moves 5% of the travel range on one axis; other keys go to the default
        // handler.
        float step = 0.05f;
        Pair<Float, Float> delta;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:  delta = new Pair<>(-step, 0f); break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: delta = new Pair<>(step,  0f); break;
            case KeyEvent.KEYCODE_DPAD_UP:    delta = new Pair<>(0f, -step); break;
            case KeyEvent.KEYCODE_DPAD_DOWN:  delta = new Pair<>(0f,  step); break;
            default: return super.onKeyDown(keyCode, event);
        }
        float dx = delta.getFirst(), dy = delta.getSecond();
        // Clamped as in a drag, so repeated presses at an edge leave the position at 0 or 1.
        cropPosition = new Crop(
                RangesKt.coerceIn(cropPosition.cropX + dx, 0f, 1f),
                RangesKt.coerceIn(cropPosition.cropY + dy, 0f, 1f));
        invalidate();
        return true;
    }
}
