/*
 * Value holder pairing two integer indices with a title and a float direction, compared field by
 * field.
 */
package app.ar3;

import kotlin.jvm.internal.Intrinsics;

public final class Axes {
    public final int h;
    public final int v;
    public final String title;
    public final float verticalDirection;

    public Axes(int h, int v, String title, float verticalDirection) {
        this.h = h;
        this.v = v;
        this.title = title;
        this.verticalDirection = verticalDirection;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Axes) {
            Axes axes = (Axes) obj;
            // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike
            // ==, so equals stays consistent with the float hash.
            if (this.h == axes.h && this.v == axes.v && Intrinsics.areEqual(this.title, axes.title) && Float.compare(this.verticalDirection, axes.verticalDirection) == 0) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        // Folds h, v, title and verticalDirection with multiplier 31 in the order equals compares
        // them; title is dereferenced directly, so it is expected non-null.
        return Float.hashCode(verticalDirection) + (title.hashCode() + (Integer.hashCode(v) + Integer.hashCode(h) * 31) * 31) * 31;
    }

    public final String toString() {
        return "Axes(h=" + h + ", v=" + v + ", title=" + title + ", verticalDirection=" + verticalDirection + ")";
    }
}
