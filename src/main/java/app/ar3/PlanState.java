/*
 * Immutable values for placing a plan: altitude, base scale, two rotations, an optional initial
 * yaw, an optional calibration array and X and Z offsets. equals, hashCode and toString follow
 * data-class form, with a constant distance factor of 1.0 placed after altitude.
 */
package app.ar3;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class PlanState {
    public final float altitude;
    public final float baseScale;
    public final float[] calibration;
    public final Float initialYaw;
    public final float offsetX;
    public final float offsetZ;
    public final float rotation;
    public final float selfRotation;

    /**
     * initialYaw and calibration may be null; the other values are plain floats.
     */
    public PlanState(float altitude, float baseScale, float rotation, float selfRotation, Float initialYaw, float[] calibration, float offsetX, float offsetZ) {
        this.altitude = altitude;
        this.baseScale = baseScale;
        this.rotation = rotation;
        this.selfRotation = selfRotation;
        this.initialYaw = initialYaw;
        this.calibration = calibration;
        this.offsetX = offsetX;
        this.offsetZ = offsetZ;
    }

    // The distance factor is fixed at 1.0 and takes part in equals, hashCode and toString as a constant
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof PlanState) {
                PlanState planState = (PlanState) other;
                // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f,
                // unlike ==. calibration is compared by reference through areEqual.
                if (Float.compare(this.altitude, planState.altitude) != 0 || Float.compare(1.0f, 1.0f) != 0 || Float.compare(this.baseScale, planState.baseScale) != 0 || Float.compare(this.rotation, planState.rotation) != 0 || Float.compare(this.selfRotation, planState.selfRotation) != 0 || !Intrinsics.areEqual(this.initialYaw, planState.initialYaw) || !Intrinsics.areEqual(this.calibration, planState.calibration) || Float.compare(this.offsetX, planState.offsetX) != 0 || Float.compare(this.offsetZ, planState.offsetZ) != 0) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Fields are added in declaration order, each step multiplied by 31. A null yaw or
        // calibration adds 0, and calibration hashes by its contents.
        int hash = (Float.hashCode(this.altitude) * 31 + Float.hashCode(1.0f)) * 31;
        int hash2 = (((hash + Float.hashCode(this.baseScale)) * 31 + Float.hashCode(this.rotation)) * 31 + Float.hashCode(this.selfRotation)) * 31;
        Float yaw = this.initialYaw;
        int hash3 = (hash2 + (yaw == null ? 0 : yaw.hashCode())) * 31;
        float[] calibrationValues = this.calibration;
        return Float.hashCode(this.offsetZ) + ((hash3 + (calibrationValues != null ? Arrays.hashCode(calibrationValues) : 0)) * 31 + Float.hashCode(this.offsetX)) * 31;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("State(altitude=");
        sb.append(this.altitude);
        sb.append(", distanceFactor=1.0, baseScale=");
        sb.append(this.baseScale);
        sb.append(", rotation=");
        sb.append(this.rotation);
        sb.append(", selfRotation=");
        sb.append(this.selfRotation);
        sb.append(", initialYaw=");
        sb.append(this.initialYaw);
        sb.append(", calibration=");
        // The offsetX label is appended here too, so the next line adds only the value.
        sb.append(Arrays.toString(this.calibration)).append(", offsetX=");
        sb.append(this.offsetX);
        sb.append(", offsetZ=");
        sb.append(this.offsetZ);
        sb.append(')');
        return sb.toString();
    }
}
