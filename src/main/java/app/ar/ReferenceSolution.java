package app.ar;

import android.opengl.Matrix;

import java.util.ArrayList;
import java.util.List;

/**
 * The solved element alignment, kept relative to the first reference anchor so that it can be
 * re-applied while ARCore refines the anchors.
 *
 * referencePoses[i] is anchor i's pose at solve time relative to anchor 0 (so entry 0 is the
 * identity), points[i] the point measured at anchor i in that anchor's local frame, yAxis the
 * solved model matrix relative to anchor 0, and origin the model point that must stay in place
 * when the tilt is removed.
 */
public final class ReferenceSolution {
    public final float[] origin;
    public final List<float[]> points;
    public final List<float[]> referencePoses;
    public final float[] yAxis;

    /**
     * @param matrix  the solved model matrix (model to world, column-major)
     * @param poses   the world poses of the anchors at solve time, float[16] each
     * @param centres the measured points in the local frame of their anchor, float[3] each
     * @param point   the model point of the first target
     */
    public ReferenceSolution(float[] matrix, ArrayList poses, ArrayList centres, float[] point) {
        if (poses.isEmpty() || poses.size() != centres.size()) {
            throw new IllegalArgumentException("one point per anchor pose is required");
        }
        float[] firstInverse = new float[16];
        if (!Matrix.invertM(firstInverse, 0, (float[]) poses.get(0), 0)) {
            throw new IllegalArgumentException("anchor pose is not invertible");
        }
        ArrayList<float[]> relative = new ArrayList<>(poses.size());
        for (Object pose : poses) {
            float[] local = new float[16];
            Matrix.multiplyMM(local, 0, firstInverse, 0, (float[]) pose, 0);
            relative.add(local);
        }
        ArrayList<float[]> localPoints = new ArrayList<>(centres.size());
        for (Object centre : centres) {
            localPoints.add(((float[]) centre).clone());
        }
        float[] model = new float[16];
        Matrix.multiplyMM(model, 0, firstInverse, 0, matrix, 0);
        this.referencePoses = relative;
        this.points = localPoints;
        this.yAxis = model;
        this.origin = new float[]{point[0], point[1], point[2]};
    }
}
