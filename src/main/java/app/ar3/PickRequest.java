/*
 * Immutable request to pick a point at screen coordinates x, y against a MeasureState, tagged with
 * a generation counter, a DisplayMode, an optional blocked segment and a flag allowing snapping.
 * Equality and hashing cover all seven fields in declaration order of the constructor.
 */
package app.ar3;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class PickRequest {
    public final boolean allowSnap;
    public final float[] blockedSegment;
    /**
     * Compared first in equals, so requests from different generations never match, even at the
     * same point and mode.
     */
    public final long generation;
    public final DisplayMode mode;
    public final MeasureState view;
    public final float x;
    public final float y;

    public PickRequest(long j, MeasureState measureState, float f, float f2, DisplayMode displayMode, float[] fArr, boolean z) {
        Intrinsics.checkNotNullParameter(displayMode, "mode");
        this.generation = j;
        this.view = measureState;
        this.x = f;
        this.y = f2;
        this.mode = displayMode;
        // May be null; hashCode maps a null segment to 0 and toString prints it as null.
        this.blockedSegment = fArr;
        this.allowSnap = z;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PickRequest)) {
            return false;
        }
        PickRequest pickRequest = (PickRequest) obj;
        if (generation != pickRequest.generation) {
            return false;
        }
        if (!Intrinsics.areEqual(view, pickRequest.view)) {
            return false;
        }
        if (Float.compare(x, pickRequest.x) != 0) {
            return false;
        }
        if (Float.compare(y, pickRequest.y) != 0) {
            return false;
        }
        if (mode != pickRequest.mode) {
            return false;
        }
        // areEqual on arrays compares references, so a copy of the same segment counts as
        // different, while hashCode hashes its contents.
        if (!Intrinsics.areEqual(blockedSegment, pickRequest.blockedSegment)) {
            return false;
        }
        if (allowSnap != pickRequest.allowSnap) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int hashCode = Long.hashCode(generation) * 31;
        // Folds generation, view, x, y, mode, blockedSegment and allowSnap with multiplier 31;
        // view is dereferenced here, so it is expected non-null.
        return Boolean.hashCode(allowSnap) + ((((mode.hashCode() + (Float.hashCode(y) + (Float.hashCode(x) + (view.hashCode() + hashCode) * 31) * 31) * 31) * 31) + (blockedSegment == null ? 0 : Arrays.hashCode(blockedSegment))) * 31);
    }

    public final String toString() {
        StringBuilder append = new StringBuilder().append("PickRequest(generation=").append(generation).append(", view=").append(view).append(", x=").append(x).append(", y=").append(y).append(", mode=").append(mode).append(", blockedSegment=");
        // Arrays.toString prints the segment's coordinates rather than the array reference.
        append.append(Arrays.toString(blockedSegment)).append(", allowSnap=");
        return append.append(allowSnap).append(')').toString();
    }
}
