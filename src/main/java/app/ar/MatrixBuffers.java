package app.ar;

/**
 * Scratch arrays of the orbit camera, reused by the preview renderer on every frame so that
 * building the view matrix allocates nothing. eye, position (the orbit target) and up are
 * 3-vectors; view is a column-major 4x4 matrix.
 */
public final class MatrixBuffers {
    public final int kind;
    public final float[] eyeBuffer = new float[3];
    public final float[] viewBuffer = new float[16];
    public final float[] positionBuffer = new float[3];
    public final float[] upBuffer = new float[3];

    public MatrixBuffers(int kind) {
        this.kind = kind;
    }
}
