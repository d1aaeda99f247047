/*
 * Holds one sample: an id kept as colorFilter, its owning DrawRange, a matrix array stored by
 * reference, and a weight starting at zero.
 */
package app.ar3;

public final class PlacementSample {
    public final int colorFilter;
    public final float[] matrix;
    public final DrawRange owner;
    public float weight;

    public PlacementSample(int id, DrawRange owner, float[] matrix) {
        this.colorFilter = id;
        this.owner = owner;
        this.matrix = matrix;
        this.weight = 0.0f;
    }
}
