/*
 * Mutable point with coordinates, a confidence and a seen timestamp, compared field by field.
 */
package scene;

public final class ScenePoint {
    /**
     * The fields are public and mutable, and equals and hashCode read all of them, so changing one
     * after the point is stored as a hash key or set member leaves it unfindable.
     */
    public float x;
    public float y;
    public float z;
    public float confidence;
    public long seen;

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScenePoint)) {
            return false;
        }
        final ScenePoint scenePoint = (ScenePoint)o;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which == does
        // not.
        return Float.compare(this.x, scenePoint.x) == 0 && Float.compare(this.y, scenePoint.y) == 0 && Float.compare(this.z, scenePoint.z) == 0 && Float.compare(this.confidence, scenePoint.confidence) == 0 && this.seen == scenePoint.seen;
    }

    @Override
    public int hashCode() {
        int result = Float.hashCode(this.x) * 31;
        result = (result + Float.hashCode(this.y)) * 31;
        result = (result + Float.hashCode(this.z)) * 31;
        result = (result + Float.hashCode(this.confidence)) * 31;
        return Long.hashCode(this.seen) + result;
    }

    @Override
    public String toString() {
        return "Point(x=" + this.x + ", y=" + this.y + ", z=" + this.z + ", confidence=" + this.confidence + ", seen=" + this.seen + ")";
    }
}
