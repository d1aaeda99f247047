/*
 * Draws an animated placeholder while a model is being prepared, with the message text underneath.
 * In normal mode the figure is a wireframe cube crossed by a moving diamond; in plan mode it is a
 * gridded outline swept by a horizontal line. Attach and both visibility callbacks call
 * updateAnimation, which keeps one endless 2.2 s animator running only while the view is attached,
 * shown, its window is visible and system animations are on. The animator writes progress in 0..1
 * and invalidates the view, and onDraw turns progress into a cosine position, so the motion eases
 * back and forth.
 */
package com.example.bim_inspector.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.res.ResourcesCompat;

import com.example.bim_inspector.R;

/** Простая заставка подготовки модели без процента загрузки. */
public final class ArLoadingView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public ValueAnimator animator;
    /**
     * Fraction of the current 2.2 s cycle in 0..1. Cancelling the animator does not reset it, so a
     * stopped view keeps its last frame instead of jumping back to the start.
     */
    public float progress;
    /**
     * Also used as the initial content description, so accessibility services read the same text
     * that is drawn.
     */
    public String message = "Подготовка модели…";
    public boolean planMode;

    public ArLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface inter = ResourcesCompat.getFont(context, R.font.inter_semibold);
        // Construction fails outright if the Inter semibold font cannot be loaded, rather than
        // falling back to a default typeface.
        if (inter == null) {
            throw new IllegalArgumentException("Required value was null.");
        }

        paint.setTypeface(inter);
        setContentDescription(message);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    public void setMessage(String value) {
        message = value;
        // The content description follows the text so spoken feedback never lags behind the drawn
        // message.
        setContentDescription(value);
        invalidate();
    }

    public String getMessage() {
        return message;
    }

    public void setPlanMode(boolean enabled) {
        planMode = enabled;
        invalidate();
    }

    public boolean getPlanMode() {
        return planMode;
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    @Override public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateAnimation();
    }

    @Override public void onDetachedFromWindow() {
        ValueAnimator current = animator;
        // Stops the update listener from invalidating a view that is no longer in a window, and
        // clears the field so that a later attach builds a fresh animator.
        if (current != null) current.cancel();
        animator = null;
        super.onDetachedFromWindow();
    }

    public void updateAnimation() {
        // ValueAnimator.areAnimatorsEnabled exists only from API 26, so older devices are treated
        // as having animations on.
        boolean animationsOn = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled();
        if (!isAttachedToWindow() || !isShown() || getWindowVisibility() != View.VISIBLE || !animationsOn) {
            ValueAnimator current = animator;
            if (current != null) current.cancel();
            animator = null;
            return;
        }
        // The three lifecycle callbacks can fire in a row, and this guard keeps a second animator
        // from starting alongside the first.
        if (animator != null) return;

        ValueAnimator next = ValueAnimator.ofFloat(0f, 1f);
        next.setDuration(2200);
        next.setRepeatCount(ValueAnimator.INFINITE);
        next.setInterpolator(new LinearInterpolator());
        next.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        next.start();
        animator = next;
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xFF171A20);
        float dp = getResources().getDisplayMetrics().density;
        // Caps the figure at 42 dp and otherwise uses a fifth of the smaller side. For example, at
        // density 2 on a 1080x1920 view this is min(84, 216, 384) = 84 px.
        float size = Math.min(42f * dp, Math.min(getWidth() / 5f, getHeight() / 5f));
        float cx = getWidth() / 2f;
        // Lifts the figure 18 dp above centre to leave room for the text drawn below it.
        float cy = getHeight() / 2f - 18f * dp;

        if (planMode) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStrokeWidth(dp);
            paint.setColor(0xFF302C3C);
            // i from -3 to 3 gives seven vertical and seven horizontal lines, 0.4·size apart, each
            // spanning ±1.2·size around the centre.
            for (int i = -3; i <= 3; ++i) {
                canvas.drawLine(cx + i * size * .4f, cy - size * 1.2f, cx + i * size * .4f, cy + size * 1.2f, paint);
                canvas.drawLine(cx - size * 1.2f, cy + i * size * .4f, cx + size * 1.2f, cy + i * size * .4f, paint);
            }
            paint.setColor(0xFFA77AFF);
            paint.setStrokeWidth(2f * dp);
            canvas.drawRect(cx - size, cy - size, cx + size, cy + size, paint);
            canvas.drawLine(cx + size * .2f, cy - size, cx + size * .2f, cy + size * .1f, paint);
            canvas.drawLine(cx + size * .2f, cy + size * .5f, cx + size * .2f, cy + size, paint);
            canvas.drawLine(cx + size * .2f, cy - size * .2f, cx + size, cy - size * .2f, paint);
            // At progress 0 the line sits at cy + 0.9·size, at 0.5 it reaches cy − 0.9·size, and
            // at 1 it is back at the bottom.
            float revealY = cy + size * .9f * (float) Math.cos(progress * 2f * Math.PI);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x1A8B4DFF);
            // Fills from the top of the outline down to the sweep line, so the shaded part grows
            // and shrinks with it.
            canvas.drawRect(cx - size, cy - size, cx + size, revealY, paint);
            paint.setColor(0xFFFF653F);
            paint.setStrokeWidth(2f * dp);
            canvas.drawLine(cx - size * 1.15f, revealY, cx + size * 1.15f, revealY, paint);
            canvas.drawCircle(cx - size * 1.15f, revealY, 3f * dp, paint);
            canvas.drawCircle(cx + size * 1.15f, revealY, 3f * dp, paint);
            paint.setColor(0xFFFFFFFF);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(14f * getResources().getDisplayMetrics().scaledDensity);
            canvas.drawText(message, cx, cy + size * 1.15f + 36f * dp, paint);
            // Plan mode draws its own text and returns here, so none of the cube drawing below
            // applies.
            return;
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * dp);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF8B4DFF);
        // The first six segments trace the hexagonal outline, and the next three join the front
        // corners at (0, −0.15).
        drawSegment(canvas, cx, size, cy, this, 0, -1.15f, 1, -.65f);
        drawSegment(canvas, cx, size, cy, this, 1, -.65f, 1, .65f);
        drawSegment(canvas, cx, size, cy, this, 1, .65f, 0, 1.15f);
        drawSegment(canvas, cx, size, cy, this, 0, 1.15f, -1, .65f);
        drawSegment(canvas, cx, size, cy, this, -1, .65f, -1, -.65f);
        drawSegment(canvas, cx, size, cy, this, -1, -.65f, 0, -1.15f);
        drawSegment(canvas, cx, size, cy, this, -1, -.65f, 0, -.15f);
        drawSegment(canvas, cx, size, cy, this, 1, -.65f, 0, -.15f);
        drawSegment(canvas, cx, size, cy, this, 0, -.15f, 0, 1.15f);
        // The three back edges meet at (0, 0.15) and are drawn in a second colour so they read as
        // hidden.
        paint.setColor(0xFF41364E);
        drawSegment(canvas, cx, size, cy, this, -1, .65f, 0, .15f);
        drawSegment(canvas, cx, size, cy, this, 0, .15f, 1, .65f);
        drawSegment(canvas, cx, size, cy, this, 0, .15f, 0, -1.15f);

        // The cosine maps progress 0 to −0.65, progress 0.5 to +0.65 and progress 1 back to −0.65,
        // which moves the diamond between the upper and lower side corners of the cube.
        float normalized = -.65f + .65f * (1f - (float) Math.cos(progress * 2f * Math.PI));
        path.reset();
        // The left and right points sit on the moving level; the top and bottom points sit
        // 0.5·size above and below it.
        path.moveTo(cx - size, cy + normalized * size);
        path.lineTo(cx, cy + (normalized - .5f) * size);
        path.lineTo(cx + size, cy + normalized * size);
        path.lineTo(cx, cy + (normalized + .5f) * size);
        path.close();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x338B4DFF);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFF653F);
        paint.setStrokeWidth(2f * dp);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        // Dots mark where the diamond touches the cube's side edges.
        canvas.drawCircle(cx - size, cy + normalized * size, 3f * dp, paint);
        canvas.drawCircle(cx + size, cy + normalized * size, 3f * dp, paint);

        paint.setColor(0xFFFFFFFF);
        paint.setTextAlign(Paint.Align.CENTER);
        // scaledDensity applies the user's font scale on top of density.
        paint.setTextSize(14f * getResources().getDisplayMetrics().scaledDensity);
        canvas.drawText(message, cx, cy + size * 1.15f + 36f * dp, paint);
    }

    /**
     * Maps unit coordinates scaled by size around (cx, cy) and draws with the view's shared paint,
     * so whatever colour and stroke were set last apply to the segment.
     */
    public static void drawSegment(Canvas canvas, float cx, float size, float cy, ArLoadingView view, float ax, float ay, float bx, float by) {
        canvas.drawLine(cx + ax * size, cy + ay * size, cx + bx * size, cy + by * size, view.paint);
    }
}
