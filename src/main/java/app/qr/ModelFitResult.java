/*
 * Bundles a model-to-AR transform, stored as a float array, with two scalar fit figures named
 * correction and residual, and gives them value equality, hashing and a readable string.
 */
package app.qr;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class ModelFitResult {
    public final float[] modelToAr;
    public final float correction;
    public final float residual;

    public ModelFitResult(float[] modelToAr, float correction, float residual) {
        this.modelToAr = modelToAr;
        this.correction = correction;
        this.residual = residual;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ModelFitResult other)) return false;

        // The array matches only when both results share the same instance, because
        // Intrinsics.areEqual defers to Object.equals; the floats use Float.compare, so NaN equals
        // NaN.
        if (!Intrinsics.areEqual(modelToAr, other.modelToAr)) return false;
        if (Float.compare(correction, other.correction) != 0) return false;
        if (Float.compare(residual, other.residual) != 0) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Arrays.hashCode(modelToAr) * 31;
        result = (result + Float.hashCode(correction)) * 31;
        result = Float.hashCode(residual) + result;
        return result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        // The label printed is the generic Result rather than the class name.
        sb.append("Result(modelToAr=");
        sb.append(Arrays.toString(modelToAr)).append(", correction=");
        sb.append(correction);
        sb.append(", residual=");
        sb.append(residual);
        sb.append(')');
        return sb.toString();
    }
}
