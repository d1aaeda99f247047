/*
 * A scroll anchor in the layer list: a path and a pixel offset. DelayedAdapterUpdate captures one
 * before the rows are rebuilt and restores it afterwards. Paths are compared with List.equals, so
 * they are compared by contents.
 */
package app.ar3;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class PathPosition {
    public PathPosition(List list, int i) {
        this.path = list;
        this.offset = i;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PathPosition)) {
            return false;
        }
        PathPosition pathposition = (PathPosition) obj;
        return Intrinsics.areEqual(this.path, pathposition.path) && this.offset == pathposition.offset;
    }

    @Override
    public int hashCode() {
        return (this.path.hashCode() * 31) + Integer.hashCode(this.offset);
    }

    @Override
    public String toString() {
        return "Position(path=" + this.path + ", offset=" + this.offset + ')';
    }

    public final List path;
    public final int offset;
}
