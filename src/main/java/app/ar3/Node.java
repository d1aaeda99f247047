package app.ar3;

/**
 * One node of the MeshBvh tree: the box (min x, y, z and max x, y, z) of the triangles
 * primitives[start, end). Inner nodes get both children; leaves keep them null.
 */
public final class Node {
    public final double[] min;
    public final double[] max;
    public final int start;
    public final int end;
    public Node left;
    public Node right;

    public Node(double[] min, double[] max, int start, int end) {
        this.min = min;
        this.max = max;
        this.start = start;
        this.end = end;
    }
}
