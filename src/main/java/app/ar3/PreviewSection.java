/*
 * Value record describing a section cut for the preview: an axis, a cut fraction, a reverse flag,
 * a selected-only flag, an optional set of element indices and a low..high range. isElementVisible
 * tells whether an element passes this filter, and copy builds a changed copy steered by a bit
 * mask.
 */
package app.ar3;

import java.util.Set;

public final class PreviewSection {
    public final int axis;
    public final float fraction;
    public final boolean reverse;
    public final boolean selectedOnly;
    public final Set elements;
    public final float low;
    public final float high;

    public PreviewSection(int axis, float fraction, boolean reverse, boolean selectedOnly, Set elements, float low, float high) {
        this.axis = axis;
        this.fraction = fraction;
        this.reverse = reverse;
        this.selectedOnly = selectedOnly;
        this.elements = elements;
        this.low = low;
        this.high = high;
    }

    /**
     * Returns false for every element while the range is invalid; with a valid range a null set
     * admits every index and a non-null set only its members. The default section has fraction 0,
     * so it returns false for every element.
     */
    public final boolean isElementVisible(int modelIndex) {
        if (!this.hasValidRange()) {
            return false;
        }

        Object obj = this.elements;
        if (obj != null) {
            return ((Set) obj).contains(modelIndex);
        }
        return true;
    }

    public final boolean hasValidRange() {
        // Both must hold: fraction 0.5 with low 0 and high 1 is valid, while fraction 0 or high
        // equal to low is not.
        return this.fraction > 0.0f && this.high > this.low;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PreviewSection)) {
            return false;
        }
        PreviewSection section = (PreviewSection) other;
        if (this.axis != section.axis) return false;
        // Float.compare makes NaN equal to NaN and separates 0.0 from -0.0.
        if (Float.compare(this.fraction, section.fraction) != 0) return false;
        if (this.reverse != section.reverse) return false;
        if (this.selectedOnly != section.selectedOnly) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.elements, section.elements)) return false;
        if (Float.compare(this.low, section.low) != 0) return false;
        if (Float.compare(this.high, section.high) != 0) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int sum = Integer.hashCode(this.axis) * 31;
        int x1 = (sum + Float.hashCode(this.fraction)) * 31;
        int x2 = (((x1 + Boolean.hashCode(this.reverse)) * 31) + Boolean.hashCode(this.selectedOnly)) * 31;
        Object obj = this.elements;
        // A null set hashes as 0, matching equals, which treats two null sets as equal.
        int size = obj == null ? 0 : obj.hashCode();
        x2 = (x2 + size) * 31;
        return Float.hashCode(this.high) + (x2 + Float.hashCode(this.low)) * 31;
    }

    @Override
    public final String toString() {
        int sum = this.axis;
        float fraction = this.fraction;
        boolean reverse = this.reverse;
        boolean selectedOnly = this.selectedOnly;
        Object elements = this.elements;
        float low = this.low;
        float high = this.high;
        StringBuilder sb = new StringBuilder("PreviewSection(axis=");
        sb.append(sum);
        sb.append(", fraction=");
        sb.append(fraction);
        sb.append(", reverse=");
        sb.append(reverse);
        sb.append(", selectedOnly=");
        sb.append(selectedOnly);
        sb.append(", elements=");
        sb.append(elements);
        sb.append(", low=");
        sb.append(low);
        sb.append(", high=");
        sb.append(high);
        sb.append(")");
        return sb.toString();
    }

    // Axis 1, no cut, whole range
    public PreviewSection() {
        this(1, 0.0f, false, false, null, 0.0f, 1.0f);
    }

    /**
     * Each set bit in maskFlags keeps the field from section instead of the argument: 1 axis, 2
     * fraction, 4 reverse, 8 selectedOnly, 0x10 elements, 0x20 low, 0x40 high. With mask 0x7D
     * every bit but 2 is set, so only fraction takes the new value.
     */
    public static PreviewSection copy(PreviewSection section, int axis, float fraction, boolean reverse, boolean selectedOnly, Set elements, float low, float high, int maskFlags) {
        if ((maskFlags & 1) != 0) {
            axis = section.axis;
        }
        if ((maskFlags & 2) != 0) {
            fraction = section.fraction;
        }
        if ((maskFlags & 4) != 0) {
            reverse = section.reverse;
        }
        if ((maskFlags & 8) != 0) {
            selectedOnly = section.selectedOnly;
        }
        if ((maskFlags & 0x10) != 0) {
            elements = section.elements;
        }
        if ((maskFlags & 0x20) != 0) {
            low = section.low;
        }
        if ((maskFlags & 0x40) != 0) {
            high = section.high;
        }

        return new PreviewSection(axis, fraction, reverse, selectedOnly, elements, low, high);
    }
}
