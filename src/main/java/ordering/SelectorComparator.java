package ordering;

import java.util.Comparator;

/** Orders element indices by ascending volume (kind 3): the smallest container is tried first. */
public final class SelectorComparator implements Comparator<Object> {
    public final int kind;
    public final double[] volumes;

    public SelectorComparator(int kind, double[] volumes) {
        this.kind = kind;
        this.volumes = volumes;
    }

    @Override
    public int compare(Object a, Object b) {
        return Double.compare(volumes[((Number) a).intValue()], volumes[((Number) b).intValue()]);
    }
}
