package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.ar.SupportUtils;
import app.qr.AlignmentResult;
import app.qr.ArPoseResult;
import app.qr.ModelFitResult;
import app.qr.Vector3;
import app.util.AppHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The calibration maths of J49 (QR solve), J50 (height) and J52 (element alignment). */
public class AppUtilsTest {
    private static final double YAW = Math.toRadians(30);

    /** The AR position of a model point under a known yaw and shift. */
    private static float[] toAr(float[] p) {
        double c = Math.cos(YAW), s = Math.sin(YAW);
        return new float[]{(float) (c * p[0] + s * p[2] + 2.0), p[1] + 1.2f, (float) (-s * p[0] + c * p[2] - 4.0)};
    }

    private static void assertMaps(float[] matrix, float[] model, float[] ar) {
        float[] p = AppHelpers.transformPoint(matrix, model);
        for (int k = 0; k < 3; k++) {
            assertEquals(ar[k], p[k], 1e-3f);
        }
    }

    @Test
    public void twoQrMarkersSolveYawShiftAndHeight() {
        List<float[]> model = Arrays.asList(new float[]{0f, 0f, 0f}, new float[]{3f, 0.5f, 1f});
        List<float[]> ar = Arrays.asList(toAr(model.get(0)), toAr(model.get(1)));
        ArPoseResult result = AppUtils.computeLevelingTransform(model, ar, 0.05f, 0f, false);
        assertTrue(result.heightReliable);
        assertMaps(result.modelToAr, model.get(1), ar.get(1));
        assertMaps(result.arToModel, ar.get(0), model.get(0));
    }

    @Test
    public void twoElementPairsMoveTheModelOntoTheTargets() {
        List<Vector3> model = Arrays.asList(new Vector3(0, 0, 0), new Vector3(4, 1, 0), new Vector3(0, 2, 3));
        List<Vector3> measured = new ArrayList<>();
        for (Vector3 v : model) {
            float[] a = toAr(new float[]{(float) v.x, (float) v.y, (float) v.z});
            measured.add(new Vector3(a[0], a[1], a[2]));
        }
        AlignmentResult result = AppUtils.computeCalibrationTransform(model, measured);
        assertEquals(3, result.count);
        assertTrue(result.worst < 1e-3);
        assertMaps(result.matrix, new float[]{4f, 1f, 0f}, toAr(new float[]{4f, 1f, 0f}));
    }

    @Test
    public void heightFitMovesOnlyTheVerticalOffset() {
        float[] matrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 5, 2, 7, 1};
        ModelFitResult fit = SupportUtils.fitHeight(new ArrayList<>(Arrays.asList(0f, 3f)),
                new ArrayList<>(Arrays.asList(10.05f, 12.95f)), matrix);
        assertEquals(10.0f, fit.modelToAr[13], 1e-4f);
        assertEquals(8.0f, fit.correction, 1e-4f);
        assertEquals(5f, fit.modelToAr[12], 0f);
        assertEquals(2f, matrix[13], 0f);
    }

    @Test
    public void calibrationRefusesBadInput() {
        float[] tilted = {1, 0.1f, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        float[] level = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        ArrayList<Float> modelHeights = new ArrayList<>(Arrays.asList(0f, 3f));
        expectRefusal(() -> SupportUtils.fitHeight(modelHeights, new ArrayList<>(Arrays.asList(0f, 3f)), tilted));
        // A spread over 150 mm leaves the height unchanged.
        expectRefusal(() -> SupportUtils.fitHeight(modelHeights, new ArrayList<>(Arrays.asList(0f, 3.4f)), level));
        // Markers closer than 0.5 m in plan.
        expectRefusal(() -> AppUtils.computeLevelingTransform(Arrays.asList(new float[]{0, 0, 0}, new float[]{0.2f, 1, 0}),
                Arrays.asList(new float[]{0, 0, 0}, new float[]{0.2f, 1, 0}), 0.05f, 0f, false));
        // Marker heights that disagree keep the current height.
        ArPoseResult kept = AppUtils.computeLevelingTransform(Arrays.asList(new float[]{0, 0, 0}, new float[]{3, 0, 0}),
                Arrays.asList(new float[]{0, 1, 0}, new float[]{3, 1.5f, 0}), 0.05f, 0.7f, false);
        assertFalse(kept.heightReliable);
        assertEquals(0.7f, kept.modelToAr[13], 0f);
        // Element distances that do not match the model.
        expectRefusal(() -> AppUtils.computeCalibrationTransform(Arrays.asList(new Vector3(0, 0, 0), new Vector3(4, 0, 0)),
                Arrays.asList(new Vector3(0, 0, 0), new Vector3(5, 0, 0))));
        // One QR correction cannot move the model far.
        expectRefusal(() -> AppUtils.computeQrCorrection(new float[]{0, 0, 0}, new float[]{50, 0, 0}, level, false));
    }

    private static void expectRefusal(Runnable call) {
        try {
            call.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
