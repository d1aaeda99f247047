package app.ar3;

import java.util.ArrayList;
import java.util.List;

/**
 * Parent/child tree over the model elements (renderer element indices). It is built from the
 * parent array that ElementSpatialIndex.computeHierarchy finds by containment: parents[i] is the
 * element that contains element i, or -1 for a top-level element.
 */
public final class ElementHierarchy {
    public final int[] parents;
    private final int[][] children;

    public ElementHierarchy(int[] parents) {
        this.parents = parents.clone();
        int size = parents.length;
        int[] counts = new int[size];
        for (int i = 0; i < size; i++) {
            int parent = parents[i];
            if (parent >= 0 && parent < size && parent != i) counts[parent]++;
        }
        int[][] children = new int[size][];
        for (int i = 0; i < size; i++) {
            children[i] = new int[counts[i]];
            counts[i] = 0;
        }
        for (int i = 0; i < size; i++) {
            int parent = parents[i];
            if (parent >= 0 && parent < size && parent != i) children[parent][counts[parent]++] = i;
        }
        this.children = children;
    }

    /**
     * The element itself followed by all elements inside it, breadth first. An index outside the
     * tree gives just that index. Each element appears once, even if the parents form a cycle.
     */
    public List<Integer> descendantsOf(int element) {
        ArrayList<Integer> result = new ArrayList<>();
        result.add(element);
        if (element < 0 || element >= children.length) return result;
        boolean[] seen = new boolean[children.length];
        seen[element] = true;
        for (int next = 0; next < result.size(); next++) {
            for (int child : children[result.get(next)]) {
                if (!seen[child]) {
                    seen[child] = true;
                    result.add(child);
                }
            }
        }
        return result;
    }
}
