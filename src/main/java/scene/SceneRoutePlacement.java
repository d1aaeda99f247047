/*
 * Immutable record of a save time, a float matrix, a raw marker list and two flags, with value
 * equality, hashing and text form over all five fields.
 */
package scene;

import java.util.ArrayList;
import java.util.Arrays;

public final class SceneRoutePlacement {
    public final long savedAt;
    public final float[] modelInAnchor;
    public final ArrayList markersInAnchor;
    public final boolean calibrated;
    public final boolean heightReliable;

    public SceneRoutePlacement(final long savedAt, final float[] modelInAnchor, final ArrayList markersInAnchor, final boolean calibrated, final boolean heightReliable) {
        super();
        this.savedAt = savedAt;
        this.modelInAnchor = modelInAnchor;
        this.markersInAnchor = markersInAnchor;
        this.calibrated = calibrated;
        this.heightReliable = heightReliable;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof SceneRoutePlacement) {
            final SceneRoutePlacement sceneRoutePlacement = (SceneRoutePlacement)o;
            // Calls equals on this object's modelInAnchor and markersInAnchor, so both must be
            // non-null here, and all five fields have to match.
            if (this.savedAt == sceneRoutePlacement.savedAt && this.modelInAnchor.equals(sceneRoutePlacement.modelInAnchor) && this.markersInAnchor.equals(sceneRoutePlacement.markersInAnchor) && this.calibrated == sceneRoutePlacement.calibrated) {
                return this.heightReliable == sceneRoutePlacement.heightReliable;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The chain runs savedAt, modelInAnchor, markersInAnchor, calibrated, heightReliable,
        // multiplying by 31 at each step; Long.hashCode XORs the two 32-bit halves, so a savedAt
        // of 1 gives a first term of 31.
        int result = Long.hashCode(this.savedAt) * 31;
        result = (result + Arrays.hashCode(this.modelInAnchor)) * 31;
        result = ((this.markersInAnchor.hashCode() + result) * 31 + Boolean.hashCode(this.calibrated)) * 31;
        return Boolean.hashCode(this.heightReliable) + result;
    }

    @Override
    public String toString() {
        final StringBuilder obj = new StringBuilder("SceneRoutePlacement(savedAt=");
        obj.append(this.savedAt);
        obj.append(", modelInAnchor=");
        obj.append(Arrays.toString(this.modelInAnchor)).append(", markersInAnchor=");
        // Finishes the text in one chained expression; the marker list prints through its own
        // toString.
        return obj.append(this.markersInAnchor).append(", calibrated=").append(this.calibrated).append(", heightReliable=").append(this.heightReliable).append(')').toString();
    }
}
