package app.ar3;

import java.util.Arrays;

public final class Surface2 {

    public final float[] point;
    public final float visibleDepth;
    public final boolean section;

    /**
     * point is stored as given, so later writes to the array change this object and its hash.
     */
    public Surface2(float[] point, float visibleDepth, boolean section) {
        this.point = point;
        this.visibleDepth = visibleDepth;
        this.section = section;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Surface2) {
                Surface2 other = (Surface2) obj;
                if (this.point.equals(other.point) && Float.compare(this.visibleDepth, other.visibleDepth) == 0 && this.section == other.section) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // Arrays.hashCode hashes the point's elements, which are then combined with the depth and
        // the flag by the 31-multiplier rule.
        int hash = Arrays.hashCode(this.point) * 31;
        int combined = (hash + Float.hashCode(this.visibleDepth)) * 31;
        return Boolean.hashCode(this.section) + combined;
    }

    @Override
    public final String toString() {
        // Arrays.toString lists the point's elements.
        StringBuilder builder = new StringBuilder("Surface(point=");
        builder.append(Arrays.toString(this.point)).append(", visibleDepth=");
        return builder.append(this.visibleDepth).append(", section=").append(this.section).append(')').toString();
    }
}
