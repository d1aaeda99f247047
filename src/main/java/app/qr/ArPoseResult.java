/*
 * Carries the outcome of a pose estimate between AR space and a model: transforms in both
 * directions as float arrays, a fit error, and whether the height came out reliable, with its
 * error and a text reason.
 */
package app.qr;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class ArPoseResult {
    public final float[] arToModel;
    public final float[] modelToAr;
    public final float error;
    public final boolean heightReliable;
    public final float heightError;
    public final String heightReason;

    public ArPoseResult(float[] arToModel, float[] modelToAr, float error, boolean heightReliable, float heightError, String heightReason) {
        this.arToModel = arToModel;
        this.modelToAr = modelToAr;
        this.error = error;
        this.heightReliable = heightReliable;
        this.heightError = heightError;
        this.heightReason = heightReason;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ArPoseResult other)) return false;

        // Intrinsics.areEqual falls back to Object.equals, which float arrays do not override, so
        // the two transforms match only when both objects hold the same array instances.
        if (!Intrinsics.areEqual(arToModel, other.arToModel)) return false;
        if (!Intrinsics.areEqual(modelToAr, other.modelToAr)) return false;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==,
        // which keeps equals in step with Float.hashCode below.
        if (Float.compare(error, other.error) != 0) return false;
        if (heightReliable != other.heightReliable) return false;
        if (Float.compare(heightError, other.heightError) != 0) return false;
        if (!Intrinsics.areEqual(heightReason, other.heightReason)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Arrays.hashCode(arToModel) * 31;
        result = (result + Arrays.hashCode(modelToAr)) * 31;
        result = (result + Float.hashCode(error)) * 31;
        result = (result + Boolean.hashCode(heightReliable)) * 31;
        result = (result + Float.hashCode(heightError)) * 31;
        // A null reason hashes to 0, so a result without a reason still hashes without error.
        result = result + (heightReason == null ? 0 : heightReason.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Result(arToModel=");
        sb.append(Arrays.toString(arToModel)).append(", modelToAr=");
        sb.append(Arrays.toString(modelToAr)).append(", error=");
        sb.append(error);
        sb.append(", heightReliable=");
        sb.append(heightReliable);
        sb.append(", heightError=");
        sb.append(heightError);
        sb.append(", heightReason=");
        sb.append(heightReason);
        sb.append(')');
        return sb.toString();
    }
}
