/*
 * Value that pairs a float point with a byte descriptor; equality goes through Kotlin's areEqual
 * on both arrays, and hashCode combines their contents.
 */
package scene;

import java.util.Arrays;
import kotlin.jvm.internal.Intrinsics;

public final class SceneLandmark {
    public final float[] point;
    public final byte[] descriptor;

    public SceneLandmark(float[] point, byte[] descriptor) {
        this.point = point;
        this.descriptor = descriptor;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SceneLandmark)) {
            return false;
        }
        SceneLandmark other = (SceneLandmark) o;
        if (!Intrinsics.areEqual(this.point, other.point)) {
            return false;
        }
        return Intrinsics.areEqual(this.descriptor, other.descriptor);
    }

    @Override
    public final int hashCode() {
        // Gives 31*hash(point)+hash(descriptor); either array may be null and then adds 0.
        int result = Arrays.hashCode(this.point);
        return 31 * result + Arrays.hashCode(this.descriptor);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("SceneLandmark(point=");
        sb.append(Arrays.toString(this.point)).append(", descriptor=");
        return sb.append(Arrays.toString(this.descriptor)).append(')').toString();
    }
}
