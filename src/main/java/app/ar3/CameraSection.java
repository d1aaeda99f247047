/*
 * Immutable section-cut setting: a distance and an optional set of element ids that together
 * decide whether an element id is visible.
 */
package app.ar3;

import java.util.Set;

public final class CameraSection {
    public final float distance;
    public final Set<Integer> elements;

    public CameraSection() {
        // The no-argument form gives distance 0, so isVisible returns false for every id.
        this(0.0f, null);
    }

    public CameraSection(float f, Set<Integer> set) {
        this.distance = f;
        this.elements = set;
    }

    public final boolean isVisible(int i) {
        // A distance of zero or below hides everything; a null set means no filter, so any id
        // passes once distance is positive, e.g. distance 1.5 with set {3} shows 3 and hides 4.
        if (distance > 0.0f) {
            Set<Integer> set = this.elements;
            if (set == null || set.contains(i)) {
                return true;
            }
        }
        return false;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CameraSection)) {
            return false;
        }
        CameraSection cameraSection = (CameraSection) obj;
        if (Float.compare(distance, cameraSection.distance) != 0) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(elements, cameraSection.elements)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int hashCode = Float.hashCode(distance) * 31;
        Set s = elements;
        return hashCode + (s == null ? 0 : s.hashCode());
    }

    public final String toString() {
        return "CameraSection(distance=" + distance + ", elements=" + elements + ")";
    }
}
