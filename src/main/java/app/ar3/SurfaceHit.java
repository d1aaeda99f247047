/*
 * Value carrying a ray hit's world point as a three-element float array, together with the index
 * of the element hit.
 */
package app.ar3;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class SurfaceHit {
    public final int index;
    public final float[] point;

    public SurfaceHit(float[] point, int index) {
        this.index = index;
        this.point = point;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SurfaceHit)) {
            return false;
        }
        SurfaceHit surfaceHit = (SurfaceHit) obj;
        // The point is compared through Object equality, which for arrays is identity, while
        // hashCode and toString use the array contents.
        return this.index == surfaceHit.index && Intrinsics.areEqual(this.point, surfaceHit.point);
    }

    public final int hashCode() {
        return Arrays.hashCode(this.point) + (Integer.hashCode(this.index) * 31);
    }

    public final String toString() {
        return "Hit(index=" + this.index + ", point=" + Arrays.toString(this.point) + ")";
    }
}
