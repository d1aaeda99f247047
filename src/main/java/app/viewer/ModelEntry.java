/*
 * Immutable record for one model entry: hash and axes must be non-null, name may be null, and
 * bytes and used are plain longs. equals, hashCode and toString all cover the same five fields.
 */
package app.viewer;

import kotlin.jvm.internal.Intrinsics;

public final class ModelEntry {
    public final String hash;
    public final String name;
    public final long bytes;
    public final long used;
    public final ModelAxes axes;

    public ModelEntry(String hash, String name, long bytes, long used, ModelAxes axes) {
        Intrinsics.checkNotNullParameter(hash, "hash");
        Intrinsics.checkNotNullParameter(axes, "axes");
        this.hash = hash;
        this.name = name;
        this.bytes = bytes;
        this.used = used;
        this.axes = axes;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ModelEntry)) {
            return false;
        }
        ModelEntry modelEntry = (ModelEntry) other;
        if (!Intrinsics.areEqual(this.hash, modelEntry.hash)) {
            return false;
        }
        // areEqual treats two null names as equal.
        if (!Intrinsics.areEqual(this.name, modelEntry.name)) {
            return false;
        }
        if (this.bytes != modelEntry.bytes) {
            return false;
        }
        return this.used == modelEntry.used && Intrinsics.areEqual(this.axes, modelEntry.axes);
    }

    @Override
    public final int hashCode() {
        // Fields fold in order with multiplier 31 and int overflow wraps; a null name adds 0, so
        // with name null the first step gives hash.hashCode() × 961. Entries that are equal
        // therefore always hash the same.
        int nameHash = (this.hash.hashCode() * 31 + (this.name == null ? 0 : this.name.hashCode())) * 31;
        long byteCount = this.bytes;
        int result = ((nameHash + Long.hashCode(byteCount)) * 31 + Long.hashCode(this.used)) * 31;
        return this.axes.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Entry(hash=" + this.hash + ", name=" + this.name + ", bytes=" + this.bytes + ", used=" + this.used + ", axes=" + this.axes + ")";
    }
}
