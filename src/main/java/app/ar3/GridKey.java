/*
 * Immutable key for one grid cell, given as a pair of long X and Z cell indices. Equality and
 * hashing use both indices. The ordering compares by the first selector and uses the second only
 * to break ties. The key fits both hash maps and sorted collections.
 */
package app.ar3;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

public final class GridKey implements Comparable {
	public final long cellX;
	public final long cellZ;

	public GridKey(long cellX, long cellZ) {
		this.cellX = cellX;
		this.cellZ = cellZ;
	}

	@Override
	public final int compareTo(Object other) {
		// The cast runs before the null check, so a non-GridKey throws ClassCastException. A null
		// passes the cast and is then rejected by the check.
		GridKey that = (GridKey) other;
		Intrinsics.checkNotNullParameter(that, "other");
		return ComparisonsKt.compareValuesBy(this, that,
				PositionXAccessor.X_PROPERTY, ZProperty.INSTANCE);
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof GridKey)) return false;
		GridKey that = (GridKey) other;
		if (this.cellX != that.cellX) return false;
		if (this.cellZ != that.cellZ) return false;
		return true;
	}

	@Override
	public final int hashCode() {
		// Long.hashCode folds the high and low halves together. Cell (1, 2) hashes to 1 * 31 + 2 =
		// 33.
		return Long.hashCode(this.cellX) * 31 + Long.hashCode(this.cellZ);
	}

	@Override
	public final String toString() {
		return "Key(x=" + this.cellX + ", z=" + this.cellZ + ")";
	}
}
