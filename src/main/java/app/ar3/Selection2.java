/*
 * Pair of integer id sets, layers and elements, with value equality over both.
 */
package app.ar3;

import java.util.Set;

public final class Selection2 {
    public final Set<Integer> elements;
    public final Set<Integer> layers;

    public Selection2(Set<Integer> set, Set<Integer> set2) {
        // The constructor takes layers first, then elements, the reverse of the field declaration
        // order.
        this.layers = set;
        this.elements = set2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Selection2)) {
            return false;
        }
        Selection2 selection = (Selection2) obj;
        // Set equality ignores order and implementation, so a HashSet and a LinkedHashSet with the
        // same ids compare equal.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(layers, selection.layers)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(elements, selection.elements)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return elements.hashCode() + (layers.hashCode() * 31);
    }

    public final String toString() {
        // Prints the type as Selection, not Selection2.
        return "Selection(layers=" + layers + ", elements=" + elements + ")";
    }
}
