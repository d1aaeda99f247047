/*
 * Holds one saved place: when it was saved, a model matrix, the landmark list, the marker list and
 * two flags. isUsable decides whether the map is fit to keep by requiring a positive save time and
 * a landmark count inside a fixed range. equals, hashCode and toString cover every field.
 */
package scene;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.List;

public final class LocalSceneMap {
    public final long savedAt;
    public final float[] modelMatrix;
    public final List landmarks;
    public final List markers;
    public final boolean calibrated;
    public final boolean heightReliable;

    public LocalSceneMap(long savedAt, float[] modelMatrix, List landmarks, List markers, boolean calibrated, boolean heightReliable) {
        // Only markers is null-checked here. landmarks is dereferenced by isUsable and hashCode,
        // so it must be non-null as well.
        Intrinsics.checkNotNullParameter(markers, "markers");
        this.savedAt = savedAt;
        this.modelMatrix = modelMatrix;
        this.landmarks = landmarks;
        this.markers = markers;
        this.calibrated = calibrated;
        this.heightReliable = heightReliable;
    }

    public boolean isUsable() {
        if (this.savedAt > 0L) {
            int landmarksCount = this.landmarks.size();
            // The accepted range is 80 through 2400 inclusive: 79 landmarks fail, 80 and 2400
            // pass, and 2401 fails. A savedAt of 0 or less fails whatever the count.
            if (80 <= landmarksCount && landmarksCount < 2401) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LocalSceneMap)) {
            return false;
        }
        LocalSceneMap map = (LocalSceneMap) other;
        if (savedAt != map.savedAt) {
            return false;
        }
        // modelMatrix compares by reference through Intrinsics.areEqual, while hashCode hashes its
        // contents. Two maps holding equal but separate matrices are therefore unequal.
        if (!Intrinsics.areEqual(modelMatrix, map.modelMatrix)) {
            return false;
        }
        if (!Intrinsics.areEqual(landmarks, map.landmarks)) {
            return false;
        }
        if (!Intrinsics.areEqual(markers, map.markers)) {
            return false;
        }
        if (calibrated != map.calibrated) {
            return false;
        }
        return heightReliable == map.heightReliable;
    }

    @Override
    public int hashCode() {
        int result = Long.hashCode(savedAt) * 31;
        result = (result + Arrays.hashCode(modelMatrix)) * 31;
        result = (landmarks.hashCode() + result) * 31;
        result = ((markers.hashCode() + result) * 31 + Boolean.hashCode(calibrated)) * 31;
        return Boolean.hashCode(heightReliable) + result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("LocalSceneMap(savedAt=");
        builder.append(savedAt);
        builder.append(", modelMatrix=");
        builder.append(Arrays.toString(modelMatrix)).append(", landmarks=");
        return builder.append(landmarks).append(", markers=").append(markers)
                .append(", calibrated=").append(calibrated).append(", heightReliable=").append(heightReliable).append(')').toString();
    }
}
