/*
 * Immutable value of three ints that ties a feature index to a landmark index with a distance;
 * equality and hashing use all three fields.
 */
package scene;

public final class SceneFeatureMatch {
    public final int feature;
    public final int landmark;
    public final int distance;

    public SceneFeatureMatch(int feature, int landmark, int distance) {
        this.feature = feature;
        this.landmark = landmark;
        this.distance = distance;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SceneFeatureMatch)) {
            return false;
        }
        SceneFeatureMatch other = (SceneFeatureMatch) o;
        if (this.feature != other.feature) {
            return false;
        }
        if (this.landmark != other.landmark) {
            return false;
        }
        return this.distance == other.distance;
    }

    @Override
    public final int hashCode() {
        // Builds ((feature*31)+landmark)*31+distance, and overflow simply wraps; for (1, 2, 3)
        // that is (31+2)*31+3 = 1026.
        int result = Integer.hashCode(this.feature) * 31;
        int mixed = (result + Integer.hashCode(this.landmark)) * 31;
        return Integer.hashCode(this.distance) + mixed;
    }

    @Override
    public final String toString() {
        return new StringBuilder("SceneFeatureMatch(feature=").append(this.feature).append(", landmark=").append(this.landmark)
                .append(", distance=").append(this.distance).append(')').toString();
    }
}
