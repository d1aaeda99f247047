/*
 * Immutable pair of crop coordinates, 0.5 on both axes by default, with value equality, hashing
 * and a readable toString.
 */
package app.ar3;

public final class Crop {
    public final float cropX;
    public final float cropY;

    public Crop() {
        this(0.5F, 0.5F);
    }

    public Crop(float cropX, float cropY) {
        this.cropX = cropX;
        this.cropY = cropY;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Crop)) return false;
        Crop otherCrop = (Crop) o;
        // Float.compare counts NaN equal to NaN and 0.0 unequal to -0.0, matching Float.hashCode,
        // so equal crops hash alike.
        if (Float.compare(this.cropX, otherCrop.cropX) != 0) return false;
        return Float.compare(this.cropY, otherCrop.cropY) == 0;
    }

    @Override
    public final int hashCode() {
        return Float.hashCode(this.cropX) * 31 + Float.hashCode(this.cropY);
    }

    @Override
    public final String toString() {
        return "Crop(x=" + this.cropX + ", y=" + this.cropY + ")";
    }
}
