/*
 * Value type for a segment between two coordinate arrays, plus a cut flag.
 */
package app.ar3;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class Line {
    public final float[] start;
    public final float[] end;
    public final boolean cut;

    /**
     * The flag comes first in the argument list.
     */
    public Line(boolean z, float[] fArr, float[] fArr2) {
        this.start = fArr;
        this.end = fArr2;
        this.cut = z;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Line)) {
            return false;
        }
        Line line = (Line) obj;
        // Intrinsics.areEqual falls back to Object.equals, which compares arrays by reference. Two
        // lines built from separate arrays with the same numbers are therefore not equal.
        // hashCode, by contrast, hashes the contents.
        if (!Intrinsics.areEqual(this.start, line.start)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.end, line.end)) {
            return false;
        }
        return this.cut == line.cut;
    }

    @Override
    public final int hashCode() {
        int iHashCode = Arrays.hashCode(this.start);
        return Boolean.hashCode(this.cut) + ((iHashCode * 31) + Arrays.hashCode(this.end)) * 31;
    }

    @Override
    public final String toString() {
        // toString prints start as a and end as b.
        StringBuilder sb = new StringBuilder("Line(a=");
        sb.append(Arrays.toString(this.start)).append(", b=");
        sb.append(Arrays.toString(this.end)).append(", cut=");
        return sb.append(this.cut).append(')').toString();
    }
}
