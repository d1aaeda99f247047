/*
 * Holds one drag sample: an optional side flag, the point, a vertical offset and a time. Floats
 * are compared with Float.compare, so NaN equals NaN and 0.0 differs from -0.0, and hashCode
 * combines the same fields in the same order, keeping it consistent with equals.
 */
package app.ar3;

public final class DragState {
    /**
     * May be null; equals and hashCode both handle null, and null hashes as 0.
     */
    public final Boolean right;
    public final float pointX;
    public final float pointY;
    public final float offsetY;
    public final long time;
    public DragState(Boolean bool, float f, float f2, float f3, long j) {
        this.right = bool;
        this.pointX = f;
        this.pointY = f2;
        this.offsetY = f3;
        this.time = j;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DragState)) {
            return false;
        }
        DragState drageventstate = (DragState) obj;
        return kotlin.jvm.internal.Intrinsics.areEqual(this.right, drageventstate.right) && Float.compare(this.pointX, drageventstate.pointX) == 0 && Float.compare(this.pointY, drageventstate.pointY) == 0 && Float.compare(this.offsetY, drageventstate.offsetY) == 0 && this.time == drageventstate.time;
    }

    @Override
    public int hashCode() {
        Boolean bool = this.right;
        return ((((((((bool == null ? 0 : Boolean.hashCode(bool.booleanValue())) * 31) + Float.hashCode(this.pointX)) * 31) + Float.hashCode(this.pointY)) * 31) + Float.hashCode(this.offsetY)) * 31) + Long.hashCode(this.time);
    }

    @Override
    public String toString() {
        return "State(right=" + this.right + ", x=" + this.pointX + ", y=" + this.pointY + ", offsetY=" + this.offsetY + ", time=" + this.time + ")";
    }
}
