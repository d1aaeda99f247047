/*
 * Describes a line through two points and linearly interpolates z as a function of x along it.
 */
package app.ar3;

public final class Segment {
  public final DoublePoint start;
  public final DoublePoint end;

  public Segment(DoublePoint start, DoublePoint end) {
    this.start = start;
    this.end = end;
  }

  public final double interpolate(double value) {
    // Example: start (x 0, z 10) and end (x 2, z 20) give 15 at value 1. Values outside the two
    // points are extrapolated. Equal x at both ends divides by zero, giving infinity or NaN.
    return (value - this.start.x) * (this.end.z - this.start.z) / (this.end.x - this.start.x)
        + this.start.z;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Segment)) {
      return false;
    }
    Segment that = (Segment) other;
    return kotlin.jvm.internal.Intrinsics.areEqual(this.start, that.start)
        && kotlin.jvm.internal.Intrinsics.areEqual(this.end, that.end);
  }

  @Override
  public final int hashCode() {
    return this.end.hashCode() + (this.start.hashCode() * 31);
  }

  @Override
  public final String toString() {
    return "Segment(a=" + this.start + ", b=" + this.end + ")";
  }
}
