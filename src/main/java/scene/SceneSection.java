/*
 * Describes one saved section of a scene: its index, its map, a 4x4 reference matrix and a
 * reference id. SectionIndex ranks sections by descriptor matches against the map's landmarks.
 * SceneProcessor multiplies an estimated pose by referenceMatrix and keys its pose priors by
 * referenceId. The three-argument constructor fills in an identity matrix, and copy rebuilds a
 * section field by field from a bitmask.
 */
package scene;

import java.util.Arrays;
import kotlin.jvm.internal.Intrinsics;

public final class SceneSection {
    public final int index;
    public final LocalSceneMap map;
    public final float[] referenceMatrix;
    public final String referenceId;

    public SceneSection(int index, LocalSceneMap map, float[] referenceMatrix, String referenceId) {
        Intrinsics.checkNotNullParameter(referenceId, "referenceId");
        this.index = index;
        this.map = map;
        this.referenceMatrix = referenceMatrix;
        this.referenceId = referenceId;
    }

    // Bit 8 of mask selects an empty reference id instead of "legacy".
    public SceneSection(int index, LocalSceneMap map, int mask) {
        // The array is the 4x4 identity; only bit 8 of mask is read here.
        this(index, map, new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f}, (mask & 8) != 0 ? "" : "legacy");
    }

    // Each set bit of mask takes that value from the given section instead of the argument.
    public static SceneSection copy(SceneSection section, int index, LocalSceneMap map, float[] referenceMatrix, String referenceId, int mask) {
        if ((mask & 1) != 0) {
            index = section.index;
        }
        if ((mask & 2) != 0) {
            map = section.map;
        }
        if ((mask & 4) != 0) {
            referenceMatrix = section.referenceMatrix;
        }
        if ((mask & 8) != 0) {
            referenceId = section.referenceId;
        }
        // The null checks run after substitution, so a null argument is accepted when its bit is
        // set. For example, copy(s, 5, null, null, null, 14) keeps index 5 and takes map, matrix
        // and id from s.
        Intrinsics.checkNotNullParameter(map, "map");
        Intrinsics.checkNotNullParameter(referenceMatrix, "referenceMatrix");
        Intrinsics.checkNotNullParameter(referenceId, "referenceId");
        return new SceneSection(index, map, referenceMatrix, referenceId);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SceneSection)) {
            return false;
        }
        SceneSection section = (SceneSection) other;
        if (index != section.index) {
            return false;
        }
        if (!Intrinsics.areEqual(map, section.map)) {
            return false;
        }
        // referenceMatrix compares by reference while hashCode hashes its contents. hashCode also
        // dereferences map, which the four-argument constructor does not check.
        if (!Intrinsics.areEqual(referenceMatrix, section.referenceMatrix)) {
            return false;
        }
        return Intrinsics.areEqual(referenceId, section.referenceId);
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(index) * 31;
        result = (map.hashCode() + result) * 31;
        result = (result + Arrays.hashCode(referenceMatrix)) * 31;
        return referenceId.hashCode() + result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("SceneSection(index=");
        builder.append(index);
        builder.append(", map=");
        builder.append(map);
        builder.append(", referenceMatrix=");
        builder.append(Arrays.toString(referenceMatrix)).append(", referenceId=");
        return builder.append(referenceId).append(')').toString();
    }
}
