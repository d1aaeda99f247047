/*
 * Immutable value holding a start index and a count, plus an alpha, an element number, three flags
 * and an optional visibility. Equals, hashCode and toString cover all eight fields, so instances
 * compare by content.
 */
package app.ar3;

import kotlin.jvm.internal.Intrinsics;

public final class DrawRange {
    public final float alpha;
    public final boolean sectioned;
    public final boolean inside;
    public final boolean selected;
    public final int element;
    public final int indexCount;
    public final Float visibility;
    public final int firstIndex;

    public DrawRange(int indexCount) {
        // Defaults are start 0, not inside, alpha 1, not selected, element -1, not sectioned and
        // visibility null.
        this(0, indexCount, false, 1.0f, false, -1, false, null);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DrawRange)) {
            return false;
        }
        DrawRange that = (DrawRange) other;
        // Float.compare makes a NaN alpha equal to NaN and tells 0.0 from -0.0, which matches
        // Float.hashCode; visibility goes through a null-safe equals.
        if (this.firstIndex != that.firstIndex || this.indexCount != that.indexCount || this.inside != that.inside || Float.compare(this.alpha, that.alpha) != 0 || this.selected != that.selected || this.element != that.element || this.sectioned != that.sectioned || !Intrinsics.areEqual(this.visibility, that.visibility)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in the same order as equals with the usual multiply-by-31 chain, so
        // equal ranges hash alike; overflow simply wraps.
        int iHashBoolean = ((((Integer.hashCode(this.firstIndex) * 31) + Integer.hashCode(this.indexCount)) * 31) + Boolean.hashCode(this.inside)) * 31;
        int iHashBoolean2 = (((iHashBoolean + Float.hashCode(this.alpha)) * 31) + Boolean.hashCode(this.selected)) * 31;
        int iHashBoolean3 = (((iHashBoolean2 + Integer.hashCode(this.element)) * 31) + Boolean.hashCode(this.sectioned)) * 31;
        Float f = this.visibility;
        // A null visibility adds 0.
        return iHashBoolean3 + (f == null ? 0 : f.hashCode());
    }

    @Override
    public final String toString() {
        return "DrawRange(firstIndex=" + this.firstIndex + ", indexCount=" + this.indexCount + ", inside=" + this.inside + ", alpha=" + this.alpha + ", selected=" + this.selected + ", element=" + this.element + ", sectioned=" + this.sectioned + ", visibility=" + this.visibility + ")";
    }

    public DrawRange(int firstIndex, int indexCount, boolean inside, float alpha, boolean selected, int element, boolean sectioned, Float visibility) {
        this.firstIndex = firstIndex;
        this.indexCount = indexCount;
        this.inside = inside;
        this.alpha = alpha;
        this.selected = selected;
        this.element = element;
        this.sectioned = sectioned;
        this.visibility = visibility;
    }
}
