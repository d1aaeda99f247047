/*
 * Formats vertex i as "(a, b, c)" by reading three consecutive buffer values that start at i *
 * stride. Example: stride 6 and index 2 read positions 12, 13 and 14.
 */
package app.viewer;

import kotlin.jvm.functions.Function1;

public final class VertexFormatter implements Function1 {
    public final int stride;
    public final GlbMesh vertices;
    public VertexFormatter(int stride, GlbMesh vertices) {
        this.stride = stride;
        this.vertices = vertices;
    }

@Override public final Object invoke(Object p0) {
    int i = ((Integer) p0).intValue();
    int base = i * stride;
    GlbMesh mesh = vertices;
    return "(" + mesh.vertexBuffer.get(base) + ", " + mesh.vertexBuffer.get(base + 1) + ", " + mesh.vertexBuffer.get(base + 2) + ")";
}

}
