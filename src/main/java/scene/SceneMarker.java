/*
 * Immutable marker that links a non-null string id to a model point, a measured point and a
 * height-only flag. withMeasured builds an updated copy and leaves the original as it is, and the
 * value methods cover all four fields.
 */
package scene;

import java.util.Arrays;
import kotlin.jvm.internal.Intrinsics;

public final class SceneMarker {
    public final String id;
    public final float[] modelPoint;
    public final float[] measured;
    public final boolean heightOnly;

    public SceneMarker(String id, float[] modelPoint, float[] measured, boolean heightOnly) {
        // Kotlin's check throws if id is null, which lets hashCode call id.hashCode() with no
        // guard.
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.modelPoint = modelPoint;
        this.measured = measured;
        this.heightOnly = heightOnly;
    }

    /**
     * Returns a new marker with the same id, modelPoint and heightOnly and the given measured
     * array; the modelPoint array is passed by reference, so writes to it show through both
     * markers.
     */
    public static SceneMarker withMeasured(SceneMarker marker, float[] measured) {
        String id = marker.id;
        float[] modelPoint = marker.modelPoint;
        boolean heightOnly = marker.heightOnly;
        Intrinsics.checkNotNullParameter(id, "id");
        return new SceneMarker(id, modelPoint, measured, heightOnly);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SceneMarker)) {
            return false;
        }
        SceneMarker other = (SceneMarker) o;
        if (!Intrinsics.areEqual(this.id, other.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.modelPoint, other.modelPoint)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.measured, other.measured)) {
            return false;
        }
        return this.heightOnly == other.heightOnly;
    }

    @Override
    public final int hashCode() {
        // Starts from id.hashCode()*31 and folds in modelPoint, measured and heightOnly, where
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        int result = this.id.hashCode() * 31;
        result = (result + Arrays.hashCode(this.modelPoint)) * 31;
        result = (result + Arrays.hashCode(this.measured)) * 31;
        return Boolean.hashCode(this.heightOnly) + result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("SceneMarker(id=");
        sb.append(this.id);
        sb.append(", modelPoint=");
        sb.append(Arrays.toString(this.modelPoint)).append(", measured=");
        sb.append(Arrays.toString(this.measured)).append(", heightOnly=");
        return sb.append(this.heightOnly).append(')').toString();
    }
}
