/*
 * Immutable key of three long coordinates, with value equality and a natural ordering. compareKeys
 * passes three selectors to compareValuesBy, which returns the first nonzero comparison in order.
 */
package app.ar3;

import kotlin.comparisons.ComparisonsKt;

public final class PointKey implements Comparable {
    public final long posX;
    public final long posY;
    public final long posZ;

    public PointKey(long posX, long posY, long posZ) {
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
    }

    public final int compareKeys(PointKey other) {
        return ComparisonsKt.compareValuesBy(this, other, PointXProperty.X, PointKeyY.yProperty, ZAccessor.ZFIELD);
    }

    @Override
    public final int compareTo(Object o) {
        // Throws ClassCastException for anything that is not a PointKey.
        return compareKeys((PointKey) o);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PointKey)) return false;
        PointKey otherPointKey = (PointKey) other;
        if (this.posX != otherPointKey.posX) return false;
        if (this.posY != otherPointKey.posY) return false;
        return this.posZ == otherPointKey.posZ;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier combine. Example: (1, 2, 3) gives (1*31 + 2)*31 + 3 = 1026,
        // because Long.hashCode of a small non-negative value is the value itself.
        int hash = Long.hashCode(this.posX) * 31;
        int combined = (hash + Long.hashCode(this.posY)) * 31;
        return Long.hashCode(this.posZ) + combined;
    }

    @Override
    public final String toString() {
        return "PointKey(x=" + this.posX + ", y=" + this.posY + ", z=" + this.posZ + ")";
    }
}
