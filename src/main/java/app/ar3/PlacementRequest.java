/*
 * Value record for a placement request: plan geometry, a ceiling value, a display mode and an axis
 * number.
 */
package app.ar3;

import kotlin.jvm.internal.Intrinsics;

public final class PlacementRequest {
    public final PlanGeometry geometry;
    public final float ceiling;
    public final DisplayMode mode;
    public final int axis;

    /**
     * Nothing is checked for null here, yet hashCode calls methods on geometry and mode, so both
     * must be set.
     */
    public PlacementRequest(PlanGeometry planGeometry, float ceiling, DisplayMode displayMode, int axis) {
        this.geometry = planGeometry;
        this.ceiling = ceiling;
        this.mode = displayMode;
        this.axis = axis;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PlacementRequest)) return false;

        PlacementRequest placementRequest = (PlacementRequest) obj;
        if (!Intrinsics.areEqual(this.geometry, placementRequest.geometry)) return false;
        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike ==.
        if (Float.compare(this.ceiling, placementRequest.ceiling) != 0) return false;
        // mode is compared by reference.
        if (this.mode != placementRequest.mode) return false;
        if (this.axis != placementRequest.axis) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Hashes geometry, ceiling, mode and axis with factor 31, in that order.
        return Integer.hashCode(this.axis) + ((this.mode.hashCode() + (Float.hashCode(this.ceiling) + this.geometry.hashCode() * 31) * 31) * 31);
    }

    @Override
    public final String toString() {
        // The printed name is Request, not the class name.
        StringBuilder sb = new StringBuilder("Request(geometry=");
        sb.append(this.geometry);
        sb.append(", ceiling=");
        sb.append(this.ceiling);
        sb.append(", mode=");
        sb.append(this.mode);
        sb.append(", axis=");
        return sb.append(this.axis).append(')').toString();
    }
}
