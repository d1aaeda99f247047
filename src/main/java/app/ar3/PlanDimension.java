/*
 * Holds a dimension between two 3D points, measured in the plane given by the projection's
 * horizontal and vertical axes.
 */
package app.ar3;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class PlanDimension {
  public final float[] start;
  public final float[] end;
  public final ModelElement projection;

  public PlanDimension(float[] start, float[] end, ModelElement projection) {
    this.start = start;
    this.end = end;
    this.projection = projection;
  }

  /** Copies {@code source}, taking its start when bit 1 of {@code mask} is set and its end when bit 2 is. */
  public static PlanDimension copy(PlanDimension source, float[] start, float[] end, int mask) {
    if ((mask & 1) != 0) {
      start = source.start;
    }
    // For example, a mask of 3 keeps both of the source's points, and a mask of 0 uses both
    // arguments.
    float[] newEnd = (mask & 2) != 0 ? source.end : end;
    return new PlanDimension(start, newEnd, source.projection);
  }

  /**
   * Takes the hypotenuse of the differences on the two projected axes. With axes 0 and 2, points
   * (0,0,0) and (3,9,4) give 5; the middle coordinate is ignored.
   */
  public final float length() {
    ModelElement projection = this.projection;
    double dx = this.end[projection.horizontalAxis] - this.start[projection.horizontalAxis];
    double dy = this.end[projection.verticalAxis] - this.start[projection.verticalAxis];
    return (float) Math.hypot(dx, dy);
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof PlanDimension)) {
      return false;
    }
    PlanDimension that = (PlanDimension) other;
    // areEqual calls equals, which compares arrays by identity. Two dimensions built on distinct
    // arrays with the same numbers are therefore not equal, although they hash alike.
    return Intrinsics.areEqual(this.start, that.start)
        && Intrinsics.areEqual(this.end, that.end)
        && this.projection == that.projection;
  }

  @Override
  public final int hashCode() {
    return this.projection.hashCode()
        + (Arrays.hashCode(this.end) + Arrays.hashCode(this.start) * 31) * 31;
  }

  @Override
  public final String toString() {
    StringBuilder sb2 = new StringBuilder();
    sb2.append("PlanDimension(a=");
    sb2.append(Arrays.toString(this.start)).append(", b=");
    sb2.append(Arrays.toString(this.end)).append(", projection=");
    sb2.append(this.projection);
    sb2.append(')');
    return sb2.toString();
  }
}
