/*
 * Bundles one frame's extracted features with two int arrays. When constructed, it also
 * precomputes featureScales from the features' camera matrix through AppHelpers.invertTransform.
 */
package scene;

import kotlin.jvm.internal.Intrinsics;
import app.util.AppHelpers;

import java.util.Arrays;

public final class Keyframe {
    public final SceneFeatures features;
    public final int[] tracks;
    public final int[] pixelsByTrack;
    public final float[] featureScales;

    public Keyframe(SceneFeatures features, int[] tracks, int[] pixelsByTrack) {
        this.features = features;
        this.tracks = tracks;
        this.pixelsByTrack = pixelsByTrack;
        // Computed once here and never refreshed, so it reflects features.image.camera as it was
        // at construction.
        this.featureScales = AppHelpers.invertTransform(features.image.camera);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Keyframe)) {
            return false;
        }
        Keyframe keyframe = (Keyframe) other;
        if (!Intrinsics.areEqual(features, keyframe.features)) {
            return false;
        }
        // Both arrays go through Intrinsics.areEqual, which falls back to Object.equals, so
        // keyframes are equal only when they share the same array instances. hashCode, however,
        // hashes array contents. featureScales takes part in neither.
        if (!Intrinsics.areEqual(tracks, keyframe.tracks)) {
            return false;
        }
        return Intrinsics.areEqual(pixelsByTrack, keyframe.pixelsByTrack);
    }

    @Override
    public int hashCode() {
        int result = features.hashCode() * 31;
        result = (Arrays.hashCode(tracks) + result) * 31;
        return Arrays.hashCode(pixelsByTrack) + result;
    }

    @Override
    public String toString() {
        return "Keyframe(features=" + features + ", tracks=" + Arrays.toString(tracks) + ", pixelsByTrack="
                + Arrays.toString(pixelsByTrack) + ")";
    }
}
