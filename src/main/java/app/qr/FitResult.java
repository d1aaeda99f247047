/*
 * Immutable value type holding a float matrix plus doubles named worst and rms, with
 * field-by-field toString, hashCode and equals; the array is kept as passed.
 */
package app.qr;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class FitResult {
    public final float[] matrix;
    public final double rms;
    public final double worst;

    /**
     * Takes worst before rms, the reverse of AlignmentResult's constructor, so callers must not
     * swap the two doubles.
     */
    public FitResult(float[] matrix, double worst, double rms) {
        this.matrix = matrix;
        this.worst = worst;
        this.rms = rms;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder("Result(matrix=");
        builder.append(Arrays.toString(this.matrix)).append(", worst=");
        return builder.append(this.worst).append(", rms=").append(this.rms).append(')').toString();
    }

    public int hashCode() {
        // Folds matrix, then worst, then rms, each step multiplied by 31.
        return ((Double.hashCode(this.worst) + (Arrays.hashCode(this.matrix) * 31)) * 31) + Double.hashCode(this.rms);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FitResult)) {
            return false;
        }
        FitResult fitResult = (FitResult) obj;
        if (!Intrinsics.areEqual(this.matrix, fitResult.matrix)) {
            return false;
        }
        // Double.compare makes NaN equal to itself and keeps 0.0 apart from -0.0.
        if (Double.compare(this.worst, fitResult.worst) != 0) {
            return false;
        }
        return Double.compare(this.rms, fitResult.rms) == 0;
    }
}
