/*
 * Value record for one row of the layer list: the layer's path plus two Integer sets, one for the
 * layer itself and one for its whole subtree. Only path is checked for null in the constructor,
 * although hashCode calls methods on all three fields.
 */
package app.ar3;

import java.util.List;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class ElementLayerRow {
    public final List path;
    public final Set own;
    public final Set subtree;

    public ElementLayerRow(List path, Set own, Set subtree) {
        Intrinsics.checkNotNullParameter(path, "path");
        this.path = path;
        this.own = own;
        this.subtree = subtree;
    }

    /**
     * Compares sizes only: with own of size 2 and subtree of size 5 it returns true, meaning the
     * subtree holds more entries than the layer itself; equal sizes return false.
     */
    public final boolean hasSubtreeElements() {
        return this.subtree.size() > this.own.size();
    }

    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ElementLayerRow)) return false;

        ElementLayerRow elementLayerRow = (ElementLayerRow) obj;
        if (!Intrinsics.areEqual(this.path, elementLayerRow.path)) return false;
        if (!Intrinsics.areEqual(this.own, elementLayerRow.own)) return false;
        if (!Intrinsics.areEqual(this.subtree, elementLayerRow.subtree)) return false;

        return true;
    }

    public final int hashCode() {
        // Combines path, own and subtree with the factor 31, in that order.
        return this.subtree.hashCode() + ((this.own.hashCode() + (this.path.hashCode() * 31)) * 31);
    }

    public final String toString() {
        List list = this.path;
        Set set = this.own;
        Set set2 = this.subtree;
        StringBuilder sb = new StringBuilder("ElementLayerRow(path=");
        sb.append(list);
        sb.append(", own=");
        sb.append(set);
        sb.append(", subtree=");
        sb.append(set2);
        sb.append(")");
        return sb.toString();
    }
}
