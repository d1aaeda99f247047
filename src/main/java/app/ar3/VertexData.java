/*
 * Per-vertex position, normal and color arrays with a fixed vertex count, plus a revision counter
 * and a dirty flag that starts false.
 */
package app.ar3;

public final class VertexData {
    public final float[] vertices;
    public final float[] normals;
    public final float[] colors;
    public final int vertexCount;
    public int revision;
    public boolean dirty;

    public VertexData(float[] vertices, float[] normals, float[] colors, int vertexCount) {
        this.vertices = vertices;
        this.normals = normals;
        this.colors = colors;
        this.vertexCount = vertexCount;
        // The revision starts at 1 rather than 0.
        this.revision = 1;
    }
}
