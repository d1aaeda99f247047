/*
 * Value key made of a color list, a visibility float and a rebar flag; equality, hash and text are
 * all built from these three fields.
 */
package app.ar3;

import java.util.List;

public final class RebarKey {
    public final List color;
    public final float visibility;
    public final boolean rebar;

    public RebarKey(List color, float visibility, boolean rebar) {
        this.color = color;
        this.visibility = visibility;
        this.rebar = rebar;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RebarKey)) {
            return false;
        }
        RebarKey rebarKey = (RebarKey) other;
        // Float.compare treats two NaN visibilities as equal and 0.0 and -0.0 as different, unlike
        // ==, and this matches Float.hashCode.
        return kotlin.jvm.internal.Intrinsics.areEqual(this.color, rebarKey.color) && Float.compare(this.visibility, rebarKey.visibility) == 0 && this.rebar == rebarKey.rebar;
    }

    @Override
    public final int hashCode() {
        // Combined as (color*31 + visibility)*31 + rebar, using the same three fields that equals
        // compares.
        return Boolean.hashCode(this.rebar) + (this.color.hashCode() * 31 + Float.hashCode(this.visibility)) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Key(color=");
        sb.append(this.color);
        sb.append(", visibility=");
        sb.append(this.visibility);
        sb.append(", rebar=");
        return sb.append(this.rebar).append(')').toString();
    }
}
