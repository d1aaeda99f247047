/*
 * Hash key made of an ordered pair of GridKeys. equals compares first with first and second with
 * second, so (a, b) and (b, a) are different keys. hashCode is first times 31 plus second, and it
 * requires both to be non-null.
 */
package app.ar3;

import kotlin.jvm.internal.Intrinsics;

public final class SegmentKey {
    public final GridKey first;
    public final GridKey second;

    public SegmentKey(GridKey a, GridKey b) {
        this.first = a;
        this.second = b;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SegmentKey)) {
            return false;
        }
        SegmentKey key = (SegmentKey)obj;
        if (!Intrinsics.areEqual(this.first, key.first)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.second, key.second)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int i = this.first.hashCode() * 31;
        return i + this.second.hashCode();
    }

    @Override
    public String toString() {
        return "SegmentKey(a=" + this.first + ", b=" + this.second + ')';
    }
}
