/*
 * Pairs an untyped anchor object with a float array and an ownership flag, and gives the pair
 * value semantics through equals, hashCode and toString.
 */
package app.qr;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class AnchorEntry {
    public final Object anchor;
    public final float[] local;
    public final boolean owned;

    public AnchorEntry(Object anchor, float[] local, boolean owned) {
        this.anchor = anchor;
        this.local = local;
        this.owned = owned;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof AnchorEntry other)) return false;

        if (!Intrinsics.areEqual(anchor, other.anchor)) return false;
        if (!local.equals(other.local)) return false;
        if (owned != other.owned) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // A null anchor contributes 0, the array is hashed by content with Arrays.hashCode, and
        // each step multiplies by 31 before the next field is added.
        int result = (anchor == null ? 0 : anchor.hashCode()) * 31;
        result = (result + Arrays.hashCode(local)) * 31;
        result = Boolean.hashCode(owned) + result;
        return result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Entry(anchor=");
        sb.append(anchor);
        sb.append(", local=");
        // The array is printed element by element rather than as an identity string.
        sb.append(Arrays.toString(local)).append(", owned=");
        return sb.append(owned).append(')').toString();
    }
}
