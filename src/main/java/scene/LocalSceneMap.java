package scene;

import common.HashUtils;
import runtime.Checks;

import java.util.List;

/**
 * A saved scene map. markers must be non-null, and isUsable and hashCode also call methods on
 * landmarks.
 */
public final class LocalSceneMap {
    public final long savedAt;
    public final float[] modelMatrix;
    public final List landmarks;
    public final List markers;
    public final boolean calibrated;
    public final boolean heightReliable;

    public LocalSceneMap(long savedAt, float[] modelMatrix, List landmarks, List markers, boolean calibrated, boolean heightReliable) {
        Checks.checkNotNullParameter(markers, "markers");
        this.savedAt = savedAt;
        this.modelMatrix = modelMatrix;
        this.landmarks = landmarks;
        this.markers = markers;
        this.calibrated = calibrated;
        this.heightReliable = heightReliable;
    }

    /**
     * Usable means savedAt is positive and there are 80 to 2400 landmarks inclusive. Both zero and
     * 2401 fail.
     */
    public boolean isUsable() {
        if (this.savedAt > 0L) {
            int landmarksCount = this.landmarks.size();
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
        if (!Checks.areEqual(modelMatrix, map.modelMatrix)) {
            return false;
        }
        if (!Checks.areEqual(landmarks, map.landmarks)) {
            return false;
        }
        if (!Checks.areEqual(markers, map.markers)) {
            return false;
        }
        if (calibrated != map.calibrated) {
            return false;
        }
        return heightReliable == map.heightReliable;
    }

    @Override
    public int hashCode() {
        // Fields are combined in the order equals compares them, each step multiplying by 31.
        int result = Long.hashCode(savedAt) * 31;
        result = HashUtils.addArrayHash(modelMatrix, result, 31);
        result = (landmarks.hashCode() + result) * 31;
        result = HashUtils.addBooleanHash((markers.hashCode() + result) * 31, 31, calibrated);
        return Boolean.hashCode(heightReliable) + result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("LocalSceneMap(savedAt=");
        builder.append(savedAt);
        builder.append(", modelMatrix=");
        HashUtils.appendArray(modelMatrix, builder, ", landmarks=");
        return HashUtils.appendBooleanAndClose(builder.append(landmarks).append(", markers=").append(markers)
                .append(", calibrated=").append(calibrated).append(", heightReliable="), heightReliable, ')');
    }
}
