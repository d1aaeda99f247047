package app.ar3;

import android.view.View;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Comparator whose ordering is picked by kind; one instance serves many unrelated sorts, so each
 * kind expects its own element type and a mismatch fails with ClassCastException.
 */
public final class ColorSorter implements Comparator {
    public final int kind;

    public ColorSorter(int i) {
        this.kind = i;
    }

    @Override
    public int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // Panels whose "element_details_scroll" view is visible are ranked against hidden
                // ones; obj2 is passed first, so the order is the reverse of the argument order.
                View viewFindViewWithTag = ((SceneLabel) obj2).panel.findViewWithTag("element_details_scroll");
                Boolean boolValueOf = viewFindViewWithTag != null && viewFindViewWithTag.getVisibility() == 0;
                View viewFindViewWithTag2 = ((SceneLabel) obj).panel.findViewWithTag("element_details_scroll");
                return a.a_2.p(boolValueOf, viewFindViewWithTag2 != null && viewFindViewWithTag2.getVisibility() == 0);
            case 1:
                // Keys matching "net" or "бетон" get rank 0 and all others rank 1; keys of equal
                // rank compare as equal.
                return a.a_2.p(Integer.valueOf((m6.g_2.y0((CharSequence) ((Map.Entry) obj).getKey(), "net", true) || m6.g_2.y0((CharSequence) ((Map.Entry) obj).getKey(), "бетон", true)) ? 0 : 1), Integer.valueOf((m6.g_2.y0((CharSequence) ((Map.Entry) obj2).getKey(), "net", true) || m6.g_2.y0((CharSequence) ((Map.Entry) obj2).getKey(), "бетон", true)) ? 0 : 1));
            case 2:
                List list = (List) obj;
                e6.j.b(list);
                // Lowercased with Locale.ROOT so the order does not depend on the device language.
                String strLowerCase = ((String) q5.j.H0(list)).toLowerCase(Locale.ROOT);
                e6.j.d(strLowerCase, "toLowerCase(...)");
                List list2 = (List) obj2;
                e6.j.b(list2);
                String strLowerCase2 = ((String) q5.j.H0(list2)).toLowerCase(Locale.ROOT);
                e6.j.d(strLowerCase2, "toLowerCase(...)");
                return a.a_2.p(strLowerCase, strLowerCase2);
            case 3:
                return a.a_2.p(ElementSpatialIndex.volume((double[]) ((p5.b_2) obj).c), ElementSpatialIndex.volume((double[]) ((p5.b_2) obj2).c));
            case 4:
                // Arguments swapped: kinds 0, 4, 5 and 6 order by the second element first, unlike
                // the remaining kinds.
                return a.a_2.p((Long) ((Map.Entry) obj2).getValue(), (Long) ((Map.Entry) obj).getValue());
            case 5:
                return a.a_2.p(((PlacementSample) obj2).weight, ((PlacementSample) obj).weight);
            case 6:
                return a.a_2.p(((ValueBuffer) obj2).scale, ((ValueBuffer) obj).scale);
            case 7:
                return a.a_2.p((Comparable) ((p5.b_2) obj).c, (Comparable) ((p5.b_2) obj2).c);
            case 8:
                return a.a_2.p((Comparable) ((p5.f_2) obj).c, (Comparable) ((p5.f_2) obj2).c);
            case 9:
                return a.a_2.p(((File) obj).getName(), ((File) obj2).getName());
            case 10:
                return a.a_2.p((Float) ((p5.b_2) obj).c, (Float) ((p5.b_2) obj2).c);
            case 11:
                return a.a_2.p(((MaterialBatch) obj).key, ((MaterialBatch) obj2).key);
            default:
                // Any kind outside 0 to 11 falls through to MeshPart ordering.
                return a.a_2.p(((MeshPart) obj).vbo, ((MeshPart) obj2).vbo);
        }
    }

    // Always compares by element volume (kind 3).
    public ColorSorter(ElementSpatialIndex elementSpatialIndex) {
        this.kind = 3;
    }
}
