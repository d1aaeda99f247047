/*
 * Text span that replaces its text with a rounded badge: a horizontal gradient background with
 * white bold text, vertically centred on the surrounding line. The constructor fixes the paints
 * and the badge width; getSize reports that width and enlarges the line's ascent and descent so
 * the badge fits, and draw paints the rounded rectangle and then the text using the same width and
 * a 6dp inset.
 */
package app.ar3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.style.ReplacementSpan;

import com.example.bim_inspector.R;

import androidx.core.content.res.ResourcesCompat;

public final class TypeBadgeSpan extends ReplacementSpan {
    public final Paint backgroundPaint;
    public final float density;
    public final String text;
    public final Paint textPaint;
    public final float width;

    public TypeBadgeSpan(Context context, String text, float textSizeSp) {
        int color;
        this.text = text;
        this.density = context.getResources().getDisplayMetrics().density;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        Paint paint = new Paint(1);
        // scaledDensity makes the size follow the user's font scale: 12sp at scaledDensity 3 gives
        // 36px.
        paint.setTextSize(context.getResources().getDisplayMetrics().scaledDensity * textSizeSp);
        Typeface typeface = ResourcesCompat.getFont(context, R.font.inter_bold);
        // The bundled bold font is required; if it cannot be loaded the constructor throws
        // IllegalArgumentException.
        if (typeface != null) {
            paint.setTypeface(typeface);
            // -1 as an ARGB int is opaque white.
            color = -1;
            paint.setColor(color);
            this.textPaint = paint;
            this.backgroundPaint = new Paint(1);
            // Text width plus 12dp, a 6dp inset on each side; text 100px wide at density 2 gives
            // 124px.
            this.width = paint.measureText(text) + 12 * context.getResources().getDisplayMetrics().density;
            return;
        }
        throw new IllegalArgumentException("Required value was null.");
    }

    @Override // android.text.style.ReplacementSpan
    public final void draw(Canvas canvas, CharSequence charSequence, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Paint textPaint = this.textPaint;
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        Paint.FontMetrics outerMetrics = paint.getFontMetrics();
        // Centre of the surrounding text's glyph band: ascent is negative, so y 100, ascent -40,
        // descent 10 gives 85.
        float centerY = y + ((outerMetrics.ascent + outerMetrics.descent) / 2.0f);
        float textHeight = fontMetrics.descent - fontMetrics.ascent;
        float density = this.density;
        // Badge height is the badge text height plus 5dp, split evenly above and below the centre.
        float halfHeight = (textHeight + (5 * density)) / 2;
        RectF rectF = new RectF(x, centerY - halfHeight, this.width + x, centerY + halfHeight);
        // Gradient runs from the badge's left edge to its right edge and is clamped beyond them.
        LinearGradient linearGradient = new LinearGradient(rectF.left, 0.0f, rectF.right, 0.0f, -9619751, -5814311, Shader.TileMode.CLAMP);
        Paint backgroundPaint = this.backgroundPaint;
        backgroundPaint.setShader(linearGradient);
        float padding = 6;
        // Corner radius equals the 6dp left text inset.
        canvas.drawRoundRect(rectF, padding * density, padding * density, backgroundPaint);
        // Baseline is placed so the badge text's glyph band is centred on centerY.
        canvas.drawText(this.text, x + (density * padding), centerY - ((fontMetrics.ascent + fontMetrics.descent) / 2), textPaint);
    }

    @Override // android.text.style.ReplacementSpan
    public final int getSize(Paint paint, CharSequence charSequence, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        // A null metrics object means only the width is asked for.
        if (fontMetricsInt != null) {
            Paint.FontMetricsInt outerMetrics = paint.getFontMetricsInt();
            Paint textPaint = this.textPaint;
            // Ascent takes the higher of the line's ascent and the badge ascent plus 3dp margin,
            // descent the lower, so the line grows to fit the badge; top and bottom are set to the
            // same values.
            fontMetricsInt.ascent = Math.min(outerMetrics.ascent, (int) (textPaint.getFontMetrics().ascent - (3 * this.density)));
            int max = Math.max(outerMetrics.descent, (int) (textPaint.getFontMetrics().descent + (this.density * 3)));
            fontMetricsInt.descent = max;
            fontMetricsInt.top = fontMetricsInt.ascent;
            fontMetricsInt.bottom = max;
        }
        // Width is rounded up to whole pixels so the badge is not clipped.
        return (int) ((float) Math.ceil(this.width));
    }
}
