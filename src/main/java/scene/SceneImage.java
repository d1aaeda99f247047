/*
 * Immutable snapshot of one camera frame: its size, a grayscale byte buffer, intrinsics and camera
 * float arrays, and a timestamp. Equality compares the ints and the time by value and the arrays
 * through Kotlin's areEqual, and hashCode mixes all six fields with the usual multiply-by-31
 * chain.
 */
package scene;

import java.util.Arrays;
import kotlin.jvm.internal.Intrinsics;

public final class SceneImage {
    public final int width;
    public final int height;
    public final byte[] gray;
    public final float[] intrinsics;
    public final float[] camera;
    public final long time;

    public SceneImage(int width, int height, byte[] gray, float[] intrinsics, float[] camera, long time) {
        this.width = width;
        this.height = height;
        this.gray = gray;
        this.intrinsics = intrinsics;
        this.camera = camera;
        this.time = time;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SceneImage)) {
            return false;
        }
        SceneImage other = (SceneImage) o;
        if (this.width != other.width) {
            return false;
        }
        if (this.height != other.height) {
            return false;
        }
        if (!Intrinsics.areEqual(this.gray, other.gray)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.intrinsics, other.intrinsics)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.camera, other.camera)) {
            return false;
        }
        return this.time == other.time;
    }

    @Override
    public final int hashCode() {
        // Each step multiplies the running value by 31 before the next field is added, and a null
        // array adds 0; for width 2, height 3, null arrays and time 0 the chain gives 60028865.
        int result = Integer.hashCode(this.width) * 31;
        result = (result + Integer.hashCode(this.height)) * 31;
        result = (Arrays.hashCode(this.gray) + result) * 31;
        result = (result + Arrays.hashCode(this.intrinsics)) * 31;
        result = (result + Arrays.hashCode(this.camera)) * 31;
        return Long.hashCode(this.time) + result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("SceneImage(width=");
        sb.append(this.width);
        sb.append(", height=");
        sb.append(this.height);
        sb.append(", gray=");
        // Writes out every gray byte, so the text grows with the buffer length.
        sb.append(Arrays.toString(this.gray));
        sb.append(", intrinsics=");
        sb.append(Arrays.toString(this.intrinsics)).append(", camera=");
        sb.append(Arrays.toString(this.camera)).append(", time=");
        return sb.append(this.time).append(')').toString();
    }
}
