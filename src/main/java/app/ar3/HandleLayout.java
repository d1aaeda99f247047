/*
 * Tracks a view's size and a stored offset point. It clamps the offset back inside the view on
 * resize and places a drag handle 58·density to the right of and below that offset, kept a margin
 * away from the edges. setSize fills in the offset only after ready has been set. reset clears
 * just the drag fields.
 */
package app.ar3;

import kotlin.Pair;
import kotlin.ranges.RangesKt;

public final class HandleLayout {
    public boolean dragging;
    public Pair dragOffset;
    public final float density;
    public float height;
    public Pair offset;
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

    public final Pair computeHandlePosition() {
        Pair pair = this.offset;
        if (pair == null) {
            return null;
        }
        float f = this.density;
        float f2 = this.width;
        float f3 = 2;
        // The margin is min(28·density, width/2, height/2). With density 2 and a 400×80 view it is
        // min(56, 200, 40) = 40. An offset x of 10 then gives 10 + 116 = 126, which stays inside
        // [40, 360].
        float fMin = Math.min(28 * f, Math.min(f2 / f3, this.height / f3));
        // Because the margin never exceeds half a dimension, the clamp range is never inverted.
        // For a zero size both bounds are 0.
        Float coerceFloat = RangesKt.coerceIn(((Number) pair.getFirst()).floatValue() + (58 * f), fMin, this.width - fMin);
        float fFloatValue = ((Number) pair.getSecond()).floatValue() + (58 * f);
        float f4 = this.height;
        return new Pair(coerceFloat, RangesKt.coerceIn(fFloatValue, fMin, f4 - fMin));
    }

    public final void setSize(int i, int i2) {
        // Negative sizes are treated as 0.
        float f = i < 0 ? 0.0f : i;
        this.width = f;
        float f2 = i2 < 0 ? 0.0f : i2;
        this.height = f2;
        // The size is still recorded, but the offset is left untouched while not ready or while
        // either dimension is zero.
        if (!this.ready || f == 0.0f || f2 == 0.0f) {
            return;
        }
        Pair pair = this.offset;
        // The first time, the offset defaults to the horizontal centre at 45% of the height. After
        // that, the existing offset is clamped into [0, size].
        this.offset = pair != null ? new Pair(RangesKt.coerceIn(((Number) pair.getFirst()).floatValue(), 0.0f, f), RangesKt.coerceIn(((Number) pair.getSecond()).floatValue(), 0.0f, this.height)) : new Pair(Float.valueOf(f * 0.5f), Float.valueOf(this.height * 0.45f));
    }
}
