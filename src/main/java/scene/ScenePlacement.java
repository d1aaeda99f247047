/*
 * Immutable record of a model placement: a float matrix, a raw list of markers, calibration and
 * height-reliability flags, and two anchor arrays. equals needs all six fields to match and calls
 * equals on the matrix, markers and anchor fields, so those must be non-null on the receiving
 * object; hashCode and toString accept null arrays but not a null list.
 */
package scene;

import java.util.ArrayList;
import java.util.Arrays;

public final class ScenePlacement {
    public final float[] matrix;
    /**
     * Raw list with no element type; the code here uses only its equals, hashCode and toString.
     */
    public final ArrayList markers;
    public final boolean calibrated;
    public final boolean heightReliable;
    public final float[] anchorLocal;
    public final float[] anchorInArea;

    public ScenePlacement(float[] matrix, ArrayList markers, boolean calibrated, boolean heightReliable, float[] anchorLocal, float[] anchorInArea) {
        this.matrix = matrix;
        this.markers = markers;
        this.calibrated = calibrated;
        this.heightReliable = heightReliable;
        this.anchorLocal = anchorLocal;
        this.anchorInArea = anchorInArea;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof ScenePlacement) {
            ScenePlacement other = (ScenePlacement) o;
            if (this.matrix.equals(other.matrix) && this.markers.equals(other.markers) && this.calibrated == other.calibrated && this.heightReliable == other.heightReliable && this.anchorLocal.equals(other.anchorLocal)) {
                return this.anchorInArea.equals(other.anchorInArea);
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int result = Arrays.hashCode(this.matrix) * 31;
        // Folds in markers, calibrated and heightReliable, multiplying by 31 at each step, so
        // swapping unequal flags changes the hash: Boolean.hashCode gives 1231 for true and 1237
        // for false.
        result = (((this.markers.hashCode() + result) * 31 + Boolean.hashCode(this.calibrated)) * 31 + Boolean.hashCode(this.heightReliable)) * 31;
        result = (result + Arrays.hashCode(this.anchorLocal)) * 31;
        return Arrays.hashCode(this.anchorInArea) + result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ScenePlacement(matrix=");
        sb.append(Arrays.toString(this.matrix)).append(", markers=");
        // The list prints through its own toString, which calls toString on each element.
        sb.append(this.markers);
        sb.append(", calibrated=");
        sb.append(this.calibrated);
        sb.append(", heightReliable=");
        sb.append(this.heightReliable);
        sb.append(", anchorLocal=");
        sb.append(Arrays.toString(this.anchorLocal)).append(", anchorInArea=");
        return sb.append(Arrays.toString(this.anchorInArea)).append(')').toString();
    }
}
