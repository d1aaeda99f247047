/*
 * Immutable value type carrying a float matrix, three doubles named rms, worst and coverage, and
 * an int count, with toString, hashCode and equals written out field by field. The matrix array is
 * stored as passed, not copied, so later writes to it by the caller show through this object and
 * change its hash.
 */
package app.qr;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class AlignmentResult {
    public final float[] matrix;
    public final double rms;
    public final double worst;
    public final double coverage;
    public final int count;

    public AlignmentResult(float[] matrix, double rms, double worst, double coverage, int count) {
        this.matrix = matrix;
        this.rms = rms;
        this.worst = worst;
        this.coverage = coverage;
        this.count = count;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder("Result(matrix=");
        builder.append(Arrays.toString(this.matrix)).append(", rms=");
        // The text starts with "Result(" just as FitResult's does, so log output of the two types
        // differs only in the fields listed.
        return builder.append(this.rms).append(", worst=").append(this.worst)
                .append(", coverage=").append(this.coverage).append(", count=").append(this.count).append(')').toString();
    }

    public int hashCode() {
        // Folds the fields in declaration order with the multiplier 31; the array contributes
        // through Arrays.hashCode, that is, from its elements.
        return (((((((((Arrays.hashCode(this.matrix) * 31) + Double.hashCode(this.rms)) * 31) + Double.hashCode(this.worst)) * 31) + Double.hashCode(this.coverage)) * 31) + Integer.hashCode(this.count)));
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AlignmentResult)) {
            return false;
        }
        AlignmentResult alignmentResult = (AlignmentResult) obj;
        if (!Intrinsics.areEqual(this.matrix, alignmentResult.matrix)) {
            return false;
        }
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Double.hashCode.
        if (Double.compare(this.rms, alignmentResult.rms) != 0) {
            return false;
        }
        if (Double.compare(this.worst, alignmentResult.worst) != 0) {
            return false;
        }
        if (Double.compare(this.coverage, alignmentResult.coverage) != 0) {
            return false;
        }
        if (this.count == alignmentResult.count) {
            return true;
        }
        return false;
    }
}
