/*
 * Value that bundles an optional source image with an array of OpenCV pixel points and a flat
 * descriptor byte array. The constructor rejects a null pixels array, while image and descriptors
 * may be null; hashCode and toString read the arrays' contents.
 */
package scene;

import java.util.Arrays;
import kotlin.jvm.internal.Intrinsics;
import org.opencv.core.Point;

public final class SceneFeatures {
    public final SceneImage image;
    public final Point[] pixels;
    public final byte[] descriptors;

    public SceneFeatures(SceneImage image, Point[] pixels, byte[] descriptors) {
        // Kotlin's check throws here before any field is set.
        Intrinsics.checkNotNullParameter(pixels, "pixels");
        this.image = image;
        this.pixels = pixels;
        this.descriptors = descriptors;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SceneFeatures)) {
            return false;
        }
        SceneFeatures other = (SceneFeatures) o;
        if (!Intrinsics.areEqual(this.image, other.image)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.pixels, other.pixels)) {
            return false;
        }
        return Intrinsics.areEqual(this.descriptors, other.descriptors);
    }

    @Override
    public final int hashCode() {
        // A null image hashes as 0, and Arrays.hashCode also returns 0 for a null array, so every
        // field but pixels may be null here.
        int result = this.image == null ? 0 : this.image.hashCode();
        result = 31 * result + Arrays.hashCode(this.pixels);
        return 31 * result + Arrays.hashCode(this.descriptors);
    }

    @Override
    public final String toString() {
        // Prints every point and every descriptor byte, so the text grows with the arrays.
        return "SceneFeatures(image=" + this.image + ", pixels=" + Arrays.toString(this.pixels) + ", descriptors=" + Arrays.toString(this.descriptors)
                + ")";
    }
}
