package app.ar3;

import app.util.AppHelpers;

public final class HandleLayout {
    public boolean dragging;
    public p5.b_2 dragOffset;
    public final float density;
    public float height;
    public p5.b_2 offset;
    public boolean ready;
    public float startX;
    public float startY;
    public float width;

    public HandleLayout(float f) {
        this.density = f;
    }

    public final void reset() {
        this.dragging = false;
        this.dragOffset = null;
    }

    public final p5.b_2 computeHandlePosition() {
        p5.b_2 pair = this.offset;
        if (pair == null) {
            return null;
        }
        float f = this.density;
        float f2 = this.width;
        float f3 = 2;
        // The inset is 28 dp but never more than half the width or height, so the coerce range
        // below stays non-empty. With density 2 and width 40 the inset is min(56, 20, …) = 20.
        float fMin = Math.min(28 * f, Math.min(f2 / f3, this.height / f3));
        // The handle sits 58 dp right of and below the offset, and is kept within inset..size −
        // inset on each axis.
        Float coerceFloat = AppHelpers.coerceFloat(((Number) pair.b).floatValue() + (58 * f), fMin, this.width - fMin);
        float fFloatValue = ((Number) pair.c).floatValue() + (58 * f);
        float f4 = this.height;
        return new p5.b_2(coerceFloat, AppHelpers.coerceFloat(fFloatValue, fMin, f4 - fMin));
    }

    public final void setSize(int i, int i2) {
        float f = i < 0 ? 0.0f : i;
        this.width = f;
        float f2 = i2 < 0 ? 0.0f : i2;
        this.height = f2;
        // Until the layout is ready and both sides are non-zero, only the size is stored and the
        // offset is left as it is.
        if (!this.ready || f == 0.0f || f2 == 0.0f) {
            return;
        }
        p5.b_2 pair = this.offset;
        // An existing offset is coerced into the new bounds. Without one, it starts at 50 % of the
        // width and 45 % of the height.
        this.offset = pair != null ? new p5.b_2(AppHelpers.coerceFloat(((Number) pair.b).floatValue(), 0.0f, f), AppHelpers.coerceFloat(((Number) pair.c).floatValue(), 0.0f, this.height)) : new p5.b_2(Float.valueOf(f * 0.5f), Float.valueOf(this.height * 0.45f));
    }
}
